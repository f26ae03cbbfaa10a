package com.google.zxing.client.android;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.EnumSet;

/**
 * The barcode formats the scanner decodes, in groups. The decoders use all groups together.
 */
final class DecodeFormatManager {

  static final Collection<BarcodeFormat> PRODUCT_FORMATS = EnumSet.of(BarcodeFormat.UPC_A,
      BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14,
      BarcodeFormat.RSS_EXPANDED);
  static final Collection<BarcodeFormat> INDUSTRIAL_FORMATS = EnumSet.of(BarcodeFormat.CODE_39,
      BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR);
  static final Collection<BarcodeFormat> QR_CODE_FORMATS = EnumSet.of(BarcodeFormat.QR_CODE);
  static final Collection<BarcodeFormat> DATA_MATRIX_FORMATS =
      EnumSet.of(BarcodeFormat.DATA_MATRIX);
  static final Collection<BarcodeFormat> AZTEC_FORMATS = EnumSet.of(BarcodeFormat.AZTEC);
  static final Collection<BarcodeFormat> PDF417_FORMATS = EnumSet.of(BarcodeFormat.PDF_417);

  private DecodeFormatManager() {
  }

  /**
   * Every group above in one set.
   */
  static Collection<BarcodeFormat> allFormats() {
    Collection<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
    formats.addAll(PRODUCT_FORMATS);
    formats.addAll(INDUSTRIAL_FORMATS);
    formats.addAll(QR_CODE_FORMATS);
    formats.addAll(DATA_MATRIX_FORMATS);
    formats.addAll(AZTEC_FORMATS);
    formats.addAll(PDF417_FORMATS);
    return formats;
  }
}
