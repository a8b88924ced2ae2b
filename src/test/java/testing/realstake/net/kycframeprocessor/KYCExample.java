/*
 * Runs each KYCModule entry point once against a real photo and QR image and prints every outcome
 * for inspection by eye; nothing is asserted. It reuses KYCModuleTest's host, promise and frame
 * fakes, then drives the QR scan and the step walk the same way that test does.
 */
package testing.realstake.net.kycframeprocessor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Base64;

import androidx.camera.core.ImageProxy;

import com.facebook.react.bridge.JavaOnlyMap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Plays the app's part, the JS calls and the camera, with -Dphoto and -Dqr (see README.md). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KYCExample {
  @Test
  public void run() throws Exception {
    KYCModule module = KYCModuleTest.start();
    System.out.println(module.getName() + " constants: " + module.getConstants());
    // Both properties must be set; a missing one makes new File(null) throw NullPointerException
    // before any call is made.
    String photo = new File(System.getProperty("photo")).getAbsolutePath();
    String qr = new File(System.getProperty("qr")).getAbsolutePath();
    String base64 = Base64.encodeToString(Files.readAllBytes(Path.of(photo)), Base64.NO_WRAP);

    print("initialProcessor", KYCModuleTest.call(module::initialProcessor));
    print("cropImage", KYCModuleTest.call(p -> module.cropImage(base64, p)));
    print("cropAndResize", KYCModuleTest.call(p -> module.cropAndResize(photo, p)));
    print("getFaceEmbedding", KYCModuleTest.call(p -> module.getFaceEmbedding(base64, p)));
    // getFaceEmbedding leaves its result in the static faceSample; only the first five values are
    // shown.
    System.out.println("faceSample starts " + Arrays.toString(Arrays.copyOf(KYCModule.faceSample[0], 5)));
    print("readQRCode", KYCModuleTest.call(p -> module.readQRCode(qr, p)));

    // The code held in the on-screen box: 250dp square, 250dp down the 360x780dp screen.
    Bitmap view = Bitmap.createBitmap(360, 780, Bitmap.Config.ARGB_8888);
    view.eraseColor(Color.WHITE);
    // (360 - 250) / 2 = 55 centres the 250-wide box, so the code is drawn over x 55 to 305 and y
    // 250 to 500.
    new Canvas(view).drawBitmap(BitmapFactory.decodeFile(qr), null, new Rect(55, 250, 305, 500), null);
    ImageProxy frame = KYCModuleTest.frame(view);
    for (int i = 1; i <= 3; i++) {
      // The same frame is offered three times: as KYCModuleTest expects, the first gives the code,
      // the second null, and the reset before the third lets it be read again.
      if (i == 3) module.resetQRCode();
      System.out.println("scanQRCode frame " + i + ": " + KYCModuleTest.scan(frame));
    }

    module.startFrameProcessor(false);
    for (int i = 0; i < 3; i++) {
      // Each call advances one step; KYCModuleTest expects stepIDs 0, 1 and 2, with processing
      // false after the third.
      System.out.println("processingKYCStep " + KYCModule.processingKYCStep(new JavaOnlyMap()) + ", processing " + KYCModule.processing);
    }
    module.stopFrameProcessor();
  }

  private static void print(String method, List<Object> result) throws Exception {
    // Only the crop methods resolve with a base64 JPEG; it is saved under target/example and
    // replaced by its size so the log stays short.
    if (method.startsWith("crop") && result.get(0).equals("resolve")) {
      byte[] jpeg = Base64.decode((String) result.get(1), Base64.NO_WRAP);
      Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
      File file = new File("target/example/" + method + ".jpg");
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), jpeg);
      result = List.of("resolve", picture.getWidth() + "x" + picture.getHeight() + " picture, written to " + file);
    }
    System.out.println(method + " " + result);
  }
}
