// Stand-in for ML Kit's BarcodeScannerOptions.
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
  public static class Builder {
    /**
     * Ignored here; in ML Kit it limits which formats are detected.
     */
    public Builder setBarcodeFormats(int format) {
      return this;
    }

    public BarcodeScannerOptions build() {
      return new BarcodeScannerOptions();
    }
  }
}
