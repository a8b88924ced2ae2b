// Stand-in for ML Kit's FaceDetectorOptions.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
  public static final int PERFORMANCE_MODE_ACCURATE = 2;

  public static class Builder {
    /**
     * Ignored here; ML Kit uses it to trade speed for accuracy.
     */
    public Builder setPerformanceMode(int performanceMode) {
      return this;
    }

    public FaceDetectorOptions build() {
      return new FaceDetectorOptions();
    }
  }
}
