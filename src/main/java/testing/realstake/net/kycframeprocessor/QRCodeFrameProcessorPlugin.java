/*
 * A camera frame processor plugin, registered as "scanQRCode", that looks for one QR code inside
 * the on-screen scan square. Each frame is converted to a bitmap, mapped from screen coordinates
 * to frame coordinates with an object-cover scale, cropped to the square, mirrored horizontally,
 * and passed to ML Kit. The first value found is stored in KYCModule.qrCodeValue and returned.
 * After that every frame returns null until resetQRCode clears the value.
 */
package testing.realstake.net.kycframeprocessor;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.camera.core.ImageProxy;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.mrousavy.camera.frameprocessor.FrameProcessorPlugin;

import java.util.List;

public class QRCodeFrameProcessorPlugin extends FrameProcessorPlugin {
  // in dp, scaled by the display density
  private static float CAMERA_SIZE = 250;
  /**
   * Distance in dp from the top of the screen to the top of the scan square.
   */
  private static float CAMERA_OFFSET_Y = 250;

  private static final String TAG = "QRCodePlugin";
  private ReactApplicationContext reactContext;


  private BarcodeScannerOptions options =
      new BarcodeScannerOptions.Builder()
          .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
          .build();
  /**
   * Scanner is created once per plugin instance and reused for every frame.
   */
  private BarcodeScanner scanner = BarcodeScanning.getClient(options);

  protected QRCodeFrameProcessorPlugin(ReactApplicationContext reactContext) {
    super("scanQRCode");
    this.reactContext = reactContext;
  }

  @Override
  public Object callback(ImageProxy image, Object[] params) {
    try {
      // Once a value has been captured, frames are skipped without any decoding.
      if (KYCModule.qrCodeValue == null) {
        Bitmap bitmap = BitmapUtils.getBitmap(image);

        if (bitmap == null) return null;

        float frameWidth = bitmap.getWidth();
        float frameHeight = bitmap.getHeight();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        reactContext
          .getCurrentActivity()
          .getWindowManager()
          .getDefaultDisplay()
          .getMetrics(displayMetrics);

        // The larger ratio makes the frame cover the whole screen. Example: a 720x1280 frame on a
        // 1080x2340 screen gives max(1.828, 1.5) = 1.828. With density 3, startPointX = (658 -
        // 375) / 1.828 ≈ 155, startPointY = 750 / 1.828 ≈ 410, and cropSize ≈ 410.
        float scale = Math.max(displayMetrics.heightPixels / frameHeight, displayMetrics.widthPixels / frameWidth);
        float scaleFrameWidth = frameWidth * scale;
        float scaleFrameHeight = frameHeight * scale;
        // crop same as object-cover css style
        float startPointX = (scaleFrameWidth / 2 - (CAMERA_SIZE * displayMetrics.density) / 2) / scale;
        float startPointY = (CAMERA_OFFSET_Y * displayMetrics.density + Math.abs(scaleFrameHeight - displayMetrics.heightPixels) / 2) / scale;

        Log.d(TAG,
          "frameWidth = " + frameWidth +
            ", frameHeight = " + frameHeight +
            ", scale = " + scale +
            ", scaleFrameWidth = " + scaleFrameWidth +
            ", scaleFrameHeight = " + scaleFrameHeight +
            ", pixelWidth = " + displayMetrics.widthPixels +
            ", pixelHeight = " + displayMetrics.heightPixels +
            ", density = " + displayMetrics.density +
            ", x = " + startPointX +
            ", y = " + startPointY
        );

        int cropSize = (int)(CAMERA_SIZE * displayMetrics.density / scale);

        Matrix matrix = new Matrix();
        // The crop region is chosen in source coordinates; the matrix then flips only the cropped
        // pixels left to right.
        matrix.preScale(-1.0f, 1.0f);

        // crop target bitmap
        Bitmap targetBitmap = Bitmap.createBitmap(bitmap, (int)startPointX, (int)startPointY, cropSize, cropSize, matrix, true);

        if (targetBitmap != null) {
          InputImage inputImage = InputImage.fromBitmap(targetBitmap, 0);
          List<Barcode> barcodes = Tasks.await(scanner.process(inputImage));

          // No code or several codes returns null, so scanning continues on the next frame.
          if (barcodes.size() != 1) {
            return null;
          }

          String value = barcodes.get(0).getRawValue();

          // Re-checked so that a value already stored is never overwritten.
          if (KYCModule.qrCodeValue == null) {
            KYCModule.qrCodeValue = value;
            return value;
          }
        }
      }

      return null;
    } catch (Exception e) {
      return null;
    }
  }
}
