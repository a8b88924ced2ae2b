/*
 * A React Native module that runs on-device identity checks and holds the static state that camera
 * frame processors share. initialProcessor builds an ML Kit face detector, a TensorFlow Lite
 * interpreter and an image preprocessor. getFaceEmbedding needs all three and resolves false until
 * they exist. Other bridge methods crop or resize images into base64 strings and read a QR code
 * from a file. Static fields are shared by every instance and by the plugins: processing, stepID
 * and isFallback are set by startFrameProcessor and stopFrameProcessor and advanced by
 * processingKYCStep, while QRCodeFrameProcessorPlugin fills qrCodeValue and resetQRCode clears it.
 */
package testing.realstake.net.kycframeprocessor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.support.common.FileUtil;
import org.tensorflow.lite.support.common.ops.NormalizeOp;
import org.tensorflow.lite.support.image.ImageProcessor;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.image.ops.ResizeOp;

public class KYCModule extends ReactContextBaseJavaModule {
  private static final String TAG = "KYCModule";
  /**
   * Set by initialProcessor. It resizes a crop to 112x112 with bilinear sampling, then
   * NormalizeOp(0, 255) maps each value v to v/255, so 255 becomes 1.0. It stays null until
   * initialProcessor succeeds.
   */
  public static ImageProcessor faceNetImageProcessor; // NormalizeOp: 0 to 1
  /**
   * Memory-mapped from the app asset mobile_face_net.tflite by initialProcessor; null until that
   * call succeeds.
   */
  public static Interpreter faceNetInterpreter;

  private final ReactApplicationContext reactContext;
  public static final int FACE_NET_INPUT_IMAGE_SIZE = 112;
  public static final String ERROR_INTERPRETER_NOT_INITIALIZED = "ERROR_INTERPRETER_NOT_INITIALIZED";
  public static final String ERROR_FACE_DETECTOR_NOT_INITIALIZED = "ERROR_FACE_DETECTOR_NOT_INITIALIZED";
  public static final String ERROR_INVALID_FACE_SIZE = "ERROR_INVALID_FACE_SIZE";
  public static final String ERROR_CANNOT_CROP_FACE = "ERROR_CANNOT_CROP_FACE";
  /**
   * Here and for ERROR_NO_FACE_FOUND the string value differs from the field name. getConstants
   * uses the value as the key, so JavaScript sees these codes as CANNOT_CROP_ROI and
   * NO_FACE_FOUND.
   */
  public static final String ERROR_CANNOT_CROP_ROI = "CANNOT_CROP_ROI";
  public static final String ERROR_CONVERT_IMAGE = "ERROR_CONVERT_IMAGE";
  public static final String ERROR_NO_FACE_FOUND = "NO_FACE_FOUND";
  public static final String ERROR_MANY_FACES_FOUND = "ERROR_MANY_FACES_FOUND";
  public static final String ERROR_UNKNOWN = "ERROR_UNKNOWN";
  public static final String ERROR_FACE_NOT_MATCHING = "ERROR_FACE_NOT_MATCHING";

  /**
   * cropImage scales its output to 960x720. cropAndResize uses only IMAGE_HEIGHT, which gives a
   * 720x720 square.
   */
  public static final int IMAGE_WIDTH = 960;
  public static final int IMAGE_HEIGHT = 720;
  public static FaceDetector faceDetector;
  // standard face sample.
  public static float[][] faceSample = new float[1][192];
  /**
   * True from startFrameProcessor until stopFrameProcessor runs or processingKYCStep finishes the
   * LEFT step.
   */
  public static boolean processing = false;
  public static boolean isFallback = false;
  public static boolean isSucceed = false;

  // for display prompt messages to the customer
  // 0: front - default
  // 1: right turn
  // 2: left turn
  enum StepID {
    CENTER,
    RIGHT,
    LEFT
  }

  /**
   * First QR value captured by the frame plugin. While it is null the plugin keeps scanning
   * frames; resetQRCode sets it back to null.
   */
  public static String qrCodeValue;
  public static StepID stepID = StepID.CENTER;

  public KYCModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  /**
   * Must resolve before getFaceEmbedding can work. If the model file fails to load, the promise is
   * rejected with the code "KYCModule", but faceDetector has already been assigned by then.
   */
  @ReactMethod
  public void initialProcessor(Promise promise) {
    try {
      FaceDetectorOptions faceDetectorOptions =
          new FaceDetectorOptions.Builder()
              .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
              .build();
      faceDetector = FaceDetection.getClient(faceDetectorOptions);

      faceNetInterpreter =
          new Interpreter(
              FileUtil.loadMappedFile(reactContext, "mobile_face_net.tflite"),
              new Interpreter.Options());

      faceNetImageProcessor =
          new ImageProcessor.Builder()
              .add(
                  new ResizeOp(
                      FACE_NET_INPUT_IMAGE_SIZE,
                      FACE_NET_INPUT_IMAGE_SIZE,
                      ResizeOp.ResizeMethod.BILINEAR))
              .add(new NormalizeOp(0.0f, 255.0f))
              .build();
      promise.resolve(true);
    } catch (IOException ex) {
      ex.printStackTrace();
      promise.reject(TAG, ex);
    }
  }

  /**
   * Exposes every error code to JavaScript, each mapped to its own string, so JS can compare
   * rejection codes against these constants.
   */
  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();

    constants.put(ERROR_FACE_DETECTOR_NOT_INITIALIZED, ERROR_FACE_DETECTOR_NOT_INITIALIZED);
    constants.put(ERROR_INTERPRETER_NOT_INITIALIZED, ERROR_INTERPRETER_NOT_INITIALIZED);
    constants.put(ERROR_CANNOT_CROP_ROI, ERROR_CANNOT_CROP_ROI);
    constants.put(ERROR_CONVERT_IMAGE, ERROR_CONVERT_IMAGE);
    constants.put(ERROR_NO_FACE_FOUND, ERROR_NO_FACE_FOUND);
    constants.put(ERROR_MANY_FACES_FOUND, ERROR_MANY_FACES_FOUND);
    constants.put(ERROR_CANNOT_CROP_FACE, ERROR_CANNOT_CROP_FACE);
    constants.put(ERROR_UNKNOWN, ERROR_UNKNOWN);
    constants.put(ERROR_INVALID_FACE_SIZE, ERROR_INVALID_FACE_SIZE);
    constants.put(ERROR_FACE_NOT_MATCHING, ERROR_FACE_NOT_MATCHING);

    return constants;
  }

  /**
   * Screen metrics are filled only when an activity exists; otherwise preprocessInput receives an
   * empty DisplayMetrics. The result is stretched to 960x720 without filtering, whatever the
   * source aspect ratio, and returned as base64.
   */
  @ReactMethod
  public void cropImage(String originalImage, Promise promise) {
    try {
      DisplayMetrics displayMetrics = new DisplayMetrics();

      Activity activity = getReactApplicationContext().getCurrentActivity();
      if (activity != null) {
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      }

      // load bitmap from base64 string
      Bitmap image = BitmapUtils.preprocessInput(originalImage, displayMetrics);
      if (image != null) {
        Bitmap resizedImage = Bitmap.createScaledBitmap(image, IMAGE_WIDTH, IMAGE_HEIGHT, false);
        promise.resolve(BitmapUtils.toBase64(resizedImage));
      } else {
        promise.reject(ERROR_CONVERT_IMAGE, "Cannot convert base64 to bitmap");
      }
    } catch (Exception e) {
      e.printStackTrace();
      promise.reject("Error", e.getMessage());
    }
  }

  /**
   * Crops a centred square whose side is the shorter image side, then scales it to 720x720.
   * Example: for a 1920x1080 file, x = (1920-1080)/2 = 420, the crop is 1080x1080, and the output
   * is 720x720. If there is no current activity, the chained call throws and the catch rejects
   * with "Error".
   */
  @ReactMethod
  public void cropAndResize(String filePath, Promise promise) {
    try {
      DisplayMetrics displayMetrics = new DisplayMetrics();

      getReactApplicationContext()
          .getCurrentActivity()
          .getWindowManager()
          .getDefaultDisplay()
          .getMetrics(displayMetrics);

      File imgFile = new File(filePath);

      if (imgFile.exists()) {
        // decodeFile returns null for a file that cannot be decoded; the getWidth call that
        // follows then throws, and the catch turns that into a rejection.
        Bitmap originalImage = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

        float frameWidth = originalImage.getWidth();
        float frameHeight = originalImage.getHeight();

        // crop a centered square
        Bitmap croppedBitmap;
        if (frameWidth > frameHeight) {
          croppedBitmap =
              Bitmap.createBitmap(
                  originalImage,
                  (int) ((frameWidth - frameHeight) / 2),
                  0,
                  (int) frameHeight,
                  (int) frameHeight);
        } else {
          croppedBitmap =
              Bitmap.createBitmap(
                  originalImage,
                  0,
                  (int) ((frameHeight - frameWidth) / 2),
                  (int) frameWidth,
                  (int) frameWidth);
        }

        Bitmap resizedImage = Bitmap.createScaledBitmap(croppedBitmap, IMAGE_HEIGHT, IMAGE_HEIGHT, false);

        promise.resolve(BitmapUtils.toBase64(resizedImage));
      } else {
        promise.reject("Error", "File not exists");
      }
    } catch (Exception e) {
      e.printStackTrace();
      promise.reject("Error", e.getMessage());
    }
  }

  /**
   * Each new session restarts the step sequence at CENTER.
   */
  @ReactMethod
  public void startFrameProcessor(boolean isFallback) {
    KYCModule.processing = true;
    KYCModule.stepID = StepID.CENTER;
    KYCModule.isFallback = isFallback;
  }

  @ReactMethod
  public void stopFrameProcessor() {
    KYCModule.processing = false;
    KYCModule.stepID = StepID.CENTER;
  }

  @ReactMethod
  public void resetQRCode() {
    KYCModule.qrCodeValue = null;
  }

  /**
   * Expected failures resolve false instead of rejecting: no initialisation, undecodable data, or
   * a face count other than one. Success resolves true after writing the embedding into
   * faceSample. Unexpected exceptions reject with "Error".
   */
  @ReactMethod
  public void getFaceEmbedding(String base64Image, Promise promise) {
    try {
      if (faceDetector == null
          || faceNetInterpreter == null
          || faceNetImageProcessor == null) {
        Log.e(TAG, "Face detector or interpreter not initialized");
        promise.resolve(false);
        return;
      }

      byte[] decodedString = Base64.decode(base64Image, Base64.NO_WRAP);
      Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

      if (bitmap == null) {
        Log.e(TAG, "Cannot convert base64 to bitmap");
        promise.resolve(false);
        return;
      }

      // The EXIF data is read from the same bytes, because decodeByteArray returns pixels without
      // applying the stored orientation.
      ExifInterface exif = new ExifInterface(new ByteArrayInputStream(decodedString));
      ImageOrientation imageOrientation = BitmapUtils.getImageOrientation(exif);
      Bitmap rotatedBitmap;

      // When either side exceeds 640, the bitmap goes through scaleDown with 640 first. Either way
      // it is then rotated and flipped per EXIF, so the rotation passed to InputImage below is 0.
      if (bitmap.getWidth() > 640 || bitmap.getHeight() > 640) {
        Bitmap scaledArgb8888 = BitmapUtils.scaleDown(bitmap, 640, false);
        rotatedBitmap = BitmapUtils.rotateBitmap(scaledArgb8888, imageOrientation.getRotationDegrees(), imageOrientation.isFlipX(), imageOrientation.isFlipY());
      } else {
        rotatedBitmap = BitmapUtils.rotateBitmap(bitmap, imageOrientation.getRotationDegrees(), imageOrientation.isFlipX(), imageOrientation.isFlipY());
      }

      InputImage inputImage = InputImage.fromBitmap(rotatedBitmap, 0);
      // Tasks.await blocks the calling thread until detection finishes.
      List<Face> faces = Tasks.await(faceDetector.process(inputImage));

      // only 1 face is allowed in the photo
      if (faces.size() != 1) {
        Log.e(TAG, "Only one face is allowed in the photo");
        promise.resolve(false);
        return;
      }

      Face baseImageFace = faces.get(0);

      // crop face
      Rect boundingBox = baseImageFace.getBoundingBox();

      // The crop uses the detector's bounding box directly. If the box extends past the bitmap,
      // createBitmap throws IllegalArgumentException and the method rejects.
      TensorImage tensorImage =
          TensorImage.fromBitmap(
              Bitmap.createBitmap(
                  rotatedBitmap,
                  boundingBox.left,
                  boundingBox.top,
                  boundingBox.width(),
                  boundingBox.height()));

      ByteBuffer faceByteBuffer  =
          faceNetImageProcessor
              .process(tensorImage)
              .getBuffer();

      // The normalised 112x112 buffer goes in, and the 192-value output is written into
      // faceSample[0].
      faceNetInterpreter.run(faceByteBuffer, faceSample);
      promise.resolve(true);
    } catch (Exception ex) {
      promise.reject("Error", ex.getMessage());
    }
  }

  /**
   * Creates and closes a scanner on each call. It rejects unless exactly one QR code is found and
   * does not touch qrCodeValue.
   */
  @ReactMethod
  public void readQRCode(String filePath, Promise promise) {
    try {
      File imgFile = new File(filePath);

      if (imgFile.exists()) {
        Bitmap originalImage = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

        BarcodeScannerOptions options =
            new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build();

        InputImage inputImage = InputImage.fromBitmap(originalImage, 0);
        BarcodeScanner scanner = BarcodeScanning.getClient(options);
        List<Barcode> barcodes = Tasks.await(scanner.process(inputImage));
        scanner.close();

        if (barcodes.size() != 1) {
          promise.reject("Error", "Allow only one QR code in the photo");
          return;
        }

        promise.resolve(barcodes.get(0).getRawValue());
      } else {
        promise.reject("Error", "File not exists");
      }
    } catch (Exception e) {
      promise.reject("Error", e.getMessage());
    }
  }

  /**
   * Writes the id of the current step and then advances: CENTER writes 0 and moves to RIGHT, RIGHT
   * writes 1 and moves to LEFT. LEFT writes 2, stays LEFT and ends processing, so three calls
   * yield 0, 1, 2 and any later call writes 2 again.
   */
  public static WritableMap processingKYCStep(WritableMap result) {
    if (KYCModule.stepID == StepID.CENTER) {
      KYCModule.stepID = StepID.RIGHT;
      result.putInt("stepID", 0);
    } else if (KYCModule.stepID == StepID.RIGHT) {
      KYCModule.stepID = StepID.LEFT;
      result.putInt("stepID", 1);
    } else if (KYCModule.stepID == StepID.LEFT) {
      result.putInt("stepID", 2);
      KYCModule.processing = false;
    }

    return result;
  }

  /**
   * The module is registered with JavaScript under the name "KYCModule".
   */
  @Override
  public String getName() {
    return TAG;
  }
}
