/*
 * Immutable holder of the clockwise turn and the two mirrors that BitmapUtils.getImageOrientation
 * derives from EXIF and rotateBitmap then applies, turn first.
 */
package testing.realstake.net.kycframeprocessor;

/** The rotation and mirroring that turn decoded pixels upright. */
public class ImageOrientation {
  private final int rotationDegrees;
  private final boolean flipX;
  private final boolean flipY;

  public ImageOrientation(int rotationDegrees, boolean flipX, boolean flipY) {
    this.rotationDegrees = rotationDegrees;
    this.flipX = flipX;
    this.flipY = flipY;
  }

  public int getRotationDegrees() {
    return rotationDegrees;
  }

  public boolean isFlipX() {
    return flipX;
  }

  public boolean isFlipY() {
    return flipY;
  }
}
