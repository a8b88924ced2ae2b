package testing.realstake.net.kycframeprocessor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.DisplayMetrics;

import androidx.camera.core.ImageProxy;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class BitmapUtils {
  /**
   * EXIF gives the clockwise turn and, for the four flipped orientations, a left-right mirror before
   * it; after the turn that mirror is left-right again at 0 and 180 degrees, top-bottom at 90 and 270.
   */
  public static ImageOrientation getImageOrientation(ExifInterface exif) {
    int rotationDegrees = exif.getRotationDegrees();
    boolean flipped = exif.isFlipped();
    return new ImageOrientation(rotationDegrees, flipped && rotationDegrees % 180 == 0, flipped && rotationDegrees % 180 != 0);
  }

  /** Turns clockwise by the degrees, then mirrors left-right (flipX) and top-bottom (flipY). */
  public static Bitmap rotateBitmap(Bitmap bitmap, int rotationDegrees, boolean flipX, boolean flipY) {
    if (rotationDegrees == 0 && !flipX && !flipY) return bitmap;
    Matrix matrix = new Matrix();
    matrix.postRotate(rotationDegrees);
    matrix.postScale(flipX ? -1.0f : 1.0f, flipY ? -1.0f : 1.0f);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }

  /** Keeps the aspect ratio; the longer side becomes maxSize. */
  public static Bitmap scaleDown(Bitmap bitmap, int maxSize, boolean filter) {
    float ratio = Math.min((float) maxSize / bitmap.getWidth(), (float) maxSize / bitmap.getHeight());
    return Bitmap.createScaledBitmap(
        bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio), filter);
  }

  public static String toBase64(Bitmap bitmap) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
    return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
  }

  /** The picture upright, cropped to what the screen showed (object-cover); null for no picture. */
  public static Bitmap preprocessInput(String base64, DisplayMetrics displayMetrics) throws IOException {
    byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    if (bitmap == null) return null;

    ImageOrientation orientation = getImageOrientation(new ExifInterface(new ByteArrayInputStream(bytes)));
    bitmap = rotateBitmap(bitmap, orientation.getRotationDegrees(), orientation.isFlipX(), orientation.isFlipY());
    if (displayMetrics.widthPixels == 0 || displayMetrics.heightPixels == 0) return bitmap;

    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    float scale = Math.max((float) displayMetrics.widthPixels / width, (float) displayMetrics.heightPixels / height);
    int cropWidth = Math.min(width, Math.round(displayMetrics.widthPixels / scale));
    int cropHeight = Math.min(height, Math.round(displayMetrics.heightPixels / scale));
    return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
  }

  /** Converts a YUV_420_888 frame to an upright ARGB_8888 bitmap; null for any other format. */
  public static Bitmap getBitmap(ImageProxy image) {
    if (image.getFormat() != ImageFormat.YUV_420_888) return null;
    int width = image.getWidth();
    int height = image.getHeight();
    ImageProxy.PlaneProxy[] planes = image.getPlanes();
    ByteBuffer y = planes[0].getBuffer();
    ByteBuffer u = planes[1].getBuffer();
    ByteBuffer v = planes[2].getBuffer();
    int[] argb = new int[width * height];
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int luma = y.get(row * planes[0].getRowStride() + col * planes[0].getPixelStride()) & 0xff;
        // U and V share their strides in YUV_420_888.
        int chroma = row / 2 * planes[1].getRowStride() + col / 2 * planes[1].getPixelStride();
        int cb = (u.get(chroma) & 0xff) - 128;
        int cr = (v.get(chroma) & 0xff) - 128;
        int r = clamp(luma + 1.402f * cr);
        int g = clamp(luma - 0.344136f * cb - 0.714136f * cr);
        int b = clamp(luma + 1.772f * cb);
        argb[row * width + col] = 0xff000000 | r << 16 | g << 8 | b;
      }
    }
    Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    return rotateBitmap(bitmap, image.getImageInfo().getRotationDegrees(), false, false);
  }

  private static int clamp(float value) {
    return Math.max(0, Math.min(255, Math.round(value)));
  }
}
