/*
 * Holds the view ids that a native ad renderer binds ad fields to. Only the layout, main-image and
 * icon ids differ between placements. Title, body, call-to-action and ad-choice always use the
 * shared ids. Rate and social ids are fixed at 0. AdManager passes these ids to the MoPub
 * builder's nativeRender call.
 */
package com.obmeren.common.ad;

import qr.code.barcode.reader.scanner.R;

/**
 * Ad Base Info
 */
public final class AdViewBinder {

  public final int layoutId;
  public final int titleId;
  public final int bodyId;
  public final int callToActionId;
  public final int mainImageId;
  public final int iconImageId;
  public final int adChoiceId;

  /**
   * Both are always 0 from the only constructor, so AdManager's withExtra branches never fire for
   * these binders.
   */
  public final int adRateId;
  public final int adSocialId;

  public AdViewBinder(int layoutId, int mainImageId, int iconImageId) {
    this.layoutId = layoutId;
    this.titleId = R.id.ad_title;
    this.bodyId = R.id.ad_desc;
    this.callToActionId = R.id.call_to_action;
    this.mainImageId = mainImageId;
    this.iconImageId = iconImageId;
    this.adChoiceId = R.id.ad_choice;
    this.adRateId = 0;
    this.adSocialId = 0;
  }

  /**
   * Used only for logging; it prints every id, including the fixed ones.
   */
  @Override
  public final String toString() {
    return "AdViewBinder{" +
        "layoutId=" + layoutId +
        ", titleId=" + titleId +
        ", bodyId=" + bodyId +
        ", callToActionId=" + callToActionId +
        ", mainImageId=" + mainImageId +
        ", iconImageId=" + iconImageId +
        ", adChoiceId=" + adChoiceId +
        ", adRateId=" + adRateId +
        ", adSocialId=" + adSocialId +
        '}';
  }
}
