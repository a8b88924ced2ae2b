/*
 * Robolectric tests of KYCModule along the paths the app uses: start builds the module through
 * KYCPackage, call runs a @ReactMethod with a recording Promise and returns what it resolved or
 * rejected, and scan feeds a synthetic YUV frame to the registered scanQRCode plugin. Pictures are
 * drawn on the fly (skin-coloured ovals as faces, red corner marks, ZXing-made QR codes) and
 * handed over as JPEG, base64 or temp files. KYCModule keeps static state such as faceDetector,
 * faceSample, processing and stepID, so several tests set or reset it first rather than trusting a
 * new module to start clean.
 */
package testing.realstake.net.kycframeprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.util.Base64;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.exifinterface.media.ExifInterface;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mrousavy.camera.frameprocessor.FrameProcessorPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * xxxhdpi is density 4, so the 360x780dp screen is 1440x3120 pixels, the size the crop and box
 * numbers below are worked from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KYCModuleTest {
  /**
   * r 224, g 172, b 105 passes the stub FaceDetector's isSkin (r over 95, r above g by 52), while
   * blue fails on r 0 and red on g 0.
   */
  private static final int SKIN = 0xffe0ac69;

  private KYCModule module;

  @Before
  public void setUp() {
    // A new module for each test, but KYCModule's static fields live on across tests in the same
    // JVM.
    module = start();
  }

  @Test
  public void startGivesTheModuleItsErrorCodesAndRegistersTheQRCodePlugin() {
    assertEquals("KYCModule", module.getName());
    // Each of the ten constants maps a key to a string equal to that key.
    assertEquals(10, module.getConstants().size());
    module.getConstants().forEach((key, value) -> assertEquals(key, value));
    // Present only because start went through KYCPackage.createNativeModules.
    assertTrue(FrameProcessorPlugin.get("scanQRCode") instanceof QRCodeFrameProcessorPlugin);
  }

  @Test
  public void initialProcessorMapsTheModel() throws Exception {
    assertEquals(List.of("resolve", true), call(module::initialProcessor));
  }

  @Test
  public void getFaceEmbeddingNeedsTheProcessorAndExactlyOneFace() throws Exception {
    // Cleared so the first call runs with no detector, as before initialProcessor; another test
    // may already have set one.
    KYCModule.faceDetector = null;
    // One oval over x 200 to 600 and y 150 to 450, about pi*200*150 = 94,000 of 480,000 pixels,
    // far above the stub detector's 1% floor.
    String face = base64(jpeg(photo(800, 600, SKIN)));
    assertEquals(List.of("resolve", false), call(p -> module.getFaceEmbedding(face, p)));

    call(module::initialProcessor);
    assertEquals(List.of("resolve", true), call(p -> module.getFaceEmbedding(face, p)));
    // Cloned so the comparison below still sees these values even if the module writes into the
    // same array.
    float[] first = KYCModule.faceSample[0].clone();
    assertTrue(first[0] > 0);
    // A darker skin (r 141, g 85, b 36, still skin to the stub) must give a different embedding;
    // the stub interpreter averages slices of the input floats, so other pixels change the result.
    call(p -> module.getFaceEmbedding(base64(jpeg(photo(800, 600, 0xff8d5524))), p));
    assertFalse(Arrays.equals(first, KYCModule.faceSample[0]));

    // Two ovals of about 47,000 pixels each give two faces, so the call resolves false rather than
    // rejecting.
    assertEquals(List.of("resolve", false), call(p -> module.getFaceEmbedding(base64(jpeg(photo(800, 600, SKIN, SKIN))), p)));
    // Bytes that decode to no picture also resolve false instead of rejecting.
    assertEquals(List.of("resolve", false), call(p -> module.getFaceEmbedding(base64("no picture".getBytes()), p)));
  }

  @Test
  public void cropImageTurnsThePhotoUprightByItsExif() throws Exception {
    File file = file(jpeg(marked(800, 600, 200)));
    ExifInterface exif = new ExifInterface(file);
    // EXIF orientation 6 means the stored pixels must turn 90 degrees clockwise, so the 800x600
    // picture stands 600x800.
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
    exif.saveAttributes();
    String photo = base64(Files.readAllBytes(file.toPath()));

    // After turning, the cover crop uses scale max(1440/600, 3120/800) = 3.9 and keeps
    // round(1440/3.9) = 369 of 600 columns, starting at x (600 - 369) / 2 = 115, with all 800
    // rows.
    Bitmap cropped = decode(call(p -> module.cropImage(photo, p)));
    assertEquals(960, cropped.getWidth());
    assertEquals(720, cropped.getHeight());
    // The red corner stored at the top left stands at the top right once upright; the crop to the
    // screen's shape (369 of 600 wide) moves its left edge from x 640 to 741.
    assertTrue(reddish(cropped.getPixel(900, 50)));
    assertFalse(reddish(cropped.getPixel(700, 50)));
    assertFalse(reddish(cropped.getPixel(900, 650)));
    // Valid base64 that holds no picture rejects with this code and message.
    assertEquals(List.of("reject", "ERROR_CONVERT_IMAGE", "Cannot convert base64 to bitmap"), call(p -> module.cropImage(base64("no picture".getBytes()), p)));
    // "A" is not valid base64, so decoding itself fails; only that the call rejects is checked,
    // not its code.
    assertEquals("reject", call(p -> module.cropImage("A", p)).get(0));
  }

  @Test
  public void cropAndResizeKeepsTheCentredSquare() throws Exception {
    // The face fills the centred square's middle row; beside the square there is only blue.
    String path = file(jpeg(photo(900, 300, SKIN))).getPath();

    Bitmap square = decode(call(p -> module.cropAndResize(path, p)));
    assertEquals(720, square.getWidth());
    assertEquals(720, square.getHeight());
    assertTrue(reddish(square.getPixel(10, 360)));
    assertTrue(reddish(square.getPixel(710, 360)));
    // A path with no file behind it rejects with code Error and this message.
    assertEquals(List.of("reject", "Error", "File not exists"), call(p -> module.cropAndResize(path + "x", p)));
  }

  @Test
  public void readQRCodeNeedsExactlyOneCode() throws Exception {
    String code = file(jpeg(qr("KYC-42", 300))).getPath();
    // A single 300-pixel code holding KYC-42 resolves with its text.
    assertEquals(List.of("resolve", "KYC-42"), call(p -> module.readQRCode(code, p)));
    String none = file(jpeg(photo(300, 300, SKIN))).getPath();
    // A photo with no code at all fails the one-code rule and rejects.
    assertEquals(List.of("reject", "Error", "Allow only one QR code in the photo"), call(p -> module.readQRCode(none, p)));
  }

  @Test
  public void scanQRCodeReadsTheOnScreenBoxOnceUntilReset() throws Exception {
    // Reset first so the first scan below starts from a cleared read.
    module.resetQRCode();
    // 640x480 frames on a 1440x3120 screen: the box is x 243 to 396, y 153 to 307.
    assertEquals("KYC-7", scanCodeAt(260, 170));
    // The same frame again gives null: a code is handed over once until resetQRCode.
    assertNull(scanCodeAt(260, 170));
    module.resetQRCode();
    // At (10, 350) the code spans x 10 to 130 and y 350 to 470, outside the box, so nothing is
    // read, and the next line shows that this miss does not use up the single read.
    assertNull(scanCodeAt(10, 350));
    assertEquals("KYC-7", scanCodeAt(260, 170));
  }

  @Test
  public void processingKYCStepWalksCentreRightLeft() {
    // Starts the walk; processing stays true until the third step has run.
    module.startFrameProcessor(false);
    for (int step = 0; step < 3; step++) {
      assertTrue(KYCModule.processing);
      // stepID counts 0, 1, 2, the centre, right and left of the test's name, one step per call
      // with an empty map.
      assertEquals(step, KYCModule.processingKYCStep(new JavaOnlyMap()).getInt("stepID"));
    }
    assertFalse(KYCModule.processing);
    module.stopFrameProcessor();
    // Stopping puts stepID back to CENTER.
    assertEquals(KYCModule.StepID.CENTER, KYCModule.stepID);
  }

  @Test
  public void everyExifOrientationTurnsUpright() throws Exception {
    // Where the red top-left corner stands once upright, and the width, tell all eight apart.
    int[][] expected = {{1, 5, 5}, {2, 35, 5}, {3, 35, 15}, {4, 5, 15}, {5, 5, 5}, {6, 15, 5}, {7, 15, 35}, {8, 5, 35}};
    Bitmap stored = marked(40, 20, 10);
    // Tags are changed only in memory; getImageOrientation reads this object, so nothing is saved.
    ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg(stored)));
    for (int[] e : expected) {
      exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(e[0]));
      ImageOrientation o = BitmapUtils.getImageOrientation(exif);
      Bitmap upright = BitmapUtils.rotateBitmap(stored, o.getRotationDegrees(), o.isFlipX(), o.isFlipY());
      // Orientations 5 to 8 include a quarter turn, so the 40x20 picture comes out 20 wide.
      assertEquals("orientation " + e[0], e[0] < 5 ? 40 : 20, upright.getWidth());
      // stored was drawn in memory and never JPEG-compressed, so the mark keeps its exact colour
      // and can be compared with Color.RED.
      assertEquals("orientation " + e[0], Color.RED, upright.getPixel(e[1], e[2]));
    }
  }

  private static Object scanCodeAt(int x, int y) throws Exception {
    // A 640x480 white frame with a 120-pixel KYC-7 code whose top-left corner sits at (x, y).
    Bitmap frame = picture(640, 480, Color.WHITE);
    new Canvas(frame).drawBitmap(qr("KYC-7", 120), x, y, null);
    return scan(frame(frame));
  }

  // The app's part, for KYCExample too: the host that loads KYCPackage, JS promises, camera frames.
  static KYCModule start() {
    // setup() takes the activity through create, start and resume, so the React context gets a
    // live activity.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ReactApplicationContext context = new ReactApplicationContext(activity);
    // Marks the host as resumed with this activity, so the context reports it as the current
    // activity.
    context.onHostResume(activity);
    // KYCModule is the only native module the package returns.
    return (KYCModule) new KYCPackage().createNativeModules(context).get(0);
  }

  /** Calls a @ReactMethod off the main thread; gives [resolve, value] or [reject, code, message]. */
  static List<Object> call(Consumer<Promise> method) throws Exception {
    List<Object> result = new ArrayList<>();
    // The Promise fake appends each call's method name and arguments here, so resolve(v) leaves
    // [resolve, v] and reject(code, message) leaves [reject, code, message].
    Promise promise = fake(Promise.class, Map.of(), result);
    // runAsync uses the common pool, away from the Robolectric main thread; get() waits, and an
    // exception from the method comes back wrapped in ExecutionException.
    CompletableFuture.runAsync(() -> method.accept(promise)).get();
    return result;
  }

  /** Hands the frame to scanQRCode off the main thread, as VisionCamera does. */
  static Object scan(ImageProxy frame) throws Exception {
    // Registered by start; null if no module has been started in this JVM.
    FrameProcessorPlugin plugin = FrameProcessorPlugin.get("scanQRCode");
    // params is null; the plugin's reply, the code's text or null, is what the tests compare.
    return CompletableFuture.supplyAsync(() -> plugin.callback(frame, null)).get();
  }

  /** A YUV_420_888 camera frame, rotation 0. */
  static ImageProxy frame(Bitmap picture) {
    int width = picture.getWidth();
    int height = picture.getHeight();
    // Y is full size and U and V a quarter each (4:2:0): 640x480 gives 307,200 bytes and two of
    // 76,800.
    ByteBuffer[] yuv = {ByteBuffer.allocate(width * height), ByteBuffer.allocate(width * height / 4), ByteBuffer.allocate(width * height / 4)};
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int c = picture.getPixel(x, y), r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        // JPEG's YCbCr formulas, the inverse of the 1.402, 0.344136, 0.714136 and 1.772 in
        // BitmapUtils.getBitmap; the double goes to int then byte, so 200.7 becomes 200, stored as
        // -56 and read back as 200 through & 0xff.
        yuv[0].put(y * width + x, (byte) (0.299 * r + 0.587 * g + 0.114 * b));
        // Each 2x2 block writes its U and V four times; the value kept is the last one, from the
        // block's bottom-right pixel.
        yuv[1].put(y / 2 * (width / 2) + x / 2, (byte) (128 - 0.168736 * r - 0.331264 * g + 0.5 * b));
        yuv[2].put(y / 2 * (width / 2) + x / 2, (byte) (128 + 0.5 * r - 0.418688 * g - 0.081312 * b));
      }
    }
    ImageProxy.PlaneProxy[] planes = new ImageProxy.PlaneProxy[3];
    for (int i = 0; i < 3; i++) {
      // Row stride width for Y and width/2 for U and V, with pixel stride 1, match how the buffers
      // were filled and are the strides BitmapUtils.getBitmap indexes with.
      planes[i] = fake(ImageProxy.PlaneProxy.class, Map.of("getRowStride", i == 0 ? width : width / 2, "getPixelStride", 1, "getBuffer", yuv[i]), new ArrayList<>());
    }
    // Rotation 0, so BitmapUtils.rotateBitmap returns the bitmap as it is.
    ImageInfo info = fake(ImageInfo.class, Map.of("getRotationDegrees", 0), new ArrayList<>());
    return fake(ImageProxy.class, Map.of("getFormat", ImageFormat.YUV_420_888, "getWidth", width, "getHeight", height,
        "getPlanes", planes, "getImageInfo", info), new ArrayList<>());
  }

  /** Answers by method name; records the calls and their arguments. */
  @SuppressWarnings("unchecked")
  private static <T> T fake(Class<T> type, Map<String, Object> answers, List<Object> calls) {
    // A method missing from answers returns null; for a primitive return type, such as an int
    // getter, that null makes the proxy call throw NullPointerException, so each such method the
    // code calls needs an answer.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      calls.add(method.getName());
      calls.addAll(Arrays.asList(args == null ? new Object[0] : args));
      return answers.get(method.getName());
    });
  }

  /** A photo with one oval face of each skin colour, side by side on blue. */
  private static Bitmap photo(int width, int height, int... skins) {
    Bitmap photo = picture(width, height, Color.BLUE);
    // Each face gets an equal slot of the width and its oval fills the middle half of the slot and
    // of the height, e.g. two faces on 800 sit at x 100 to 300 and 500 to 700.
    float slot = (float) width / skins.length;
    for (int i = 0; i < skins.length; i++) {
      new Canvas(photo).drawOval(slot * (i + 0.25f), height / 4f, slot * (i + 0.75f), height * 0.75f, paint(skins[i]));
    }
    return photo;
  }

  /** Blue, with a red square of the given side at the top left. */
  private static Bitmap marked(int width, int height, int side) {
    Bitmap marked = picture(width, height, Color.BLUE);
    new Canvas(marked).drawRect(0, 0, side, side, paint(Color.RED));
    return marked;
  }

  private static Bitmap qr(String text, int size) throws Exception {
    // The requested size is the whole image; ZXing places the code with a white margin inside it.
    BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    Bitmap code = picture(size, size, Color.WHITE);
    // i % size is x and i / size is y, walking the matrix row by row and blackening set modules on
    // the white picture.
    for (int i = 0; i < size * size; i++) if (matrix.get(i % size, i / size)) code.setPixel(i % size, i / size, Color.BLACK);
    return code;
  }

  private static Bitmap picture(int width, int height, int color) {
    Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    picture.eraseColor(color);
    return picture;
  }

  private static Paint paint(int color) {
    Paint paint = new Paint();
    paint.setColor(color);
    return paint;
  }

  private static boolean reddish(int color) {
    // Only red against blue is compared, since JPEG shifts exact colours; the pictures here put
    // red marks or skin on blue.
    return Color.red(color) > Color.blue(color);
  }

  private static Bitmap decode(List<Object> resolved) {
    // resolved is [resolve, base64 JPEG] as recorded by call.
    byte[] jpeg = Base64.decode((String) resolved.get(1), Base64.NO_WRAP);
    return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
  }

  private static byte[] jpeg(Bitmap bitmap) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
    return out.toByteArray();
  }

  private static String base64(byte[] bytes) {
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  private static File file(byte[] bytes) throws Exception {
    // A temp file with prefix kyc; its path is what cropAndResize and readQRCode take.
    return Files.write(Files.createTempFile("kyc", null), bytes).toFile();
  }
}
