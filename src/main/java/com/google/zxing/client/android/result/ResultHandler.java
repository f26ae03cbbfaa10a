package com.google.zxing.client.android.result;

import com.google.zxing.client.result.ParsedResult;

/**
 * A decoded result parsed into its type and fields, with the text shown for it.
 */
public class ResultHandler {

  public final ParsedResult parsedResult;

  ResultHandler(ParsedResult parsedResult) {
    this.parsedResult = parsedResult;
  }

  /**
   * The parsed result's display text, one field a line, without carriage returns.
   */
  public CharSequence getDisplayContents() {
    String contents = parsedResult.getDisplayResult();
    return contents.replace("\r", "");
  }
}
