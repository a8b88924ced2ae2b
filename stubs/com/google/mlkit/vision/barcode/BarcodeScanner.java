// Stand-in for ML Kit's BarcodeScanner: hands the bitmap's pixels to ZXing's QR code reader and
// gives one Barcode per code found, an empty list when there is none.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BarcodeScanner {
  public Task<List<Barcode>> process(InputImage image) {
    Bitmap bitmap = image.getBitmap();
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    List<Barcode> barcodes = new ArrayList<>();
    try {
      for (Result result :
          new QRCodeMultiReader()
              .decodeMultiple(
                  new BinaryBitmap(
                      new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                  Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE))) {
        barcodes.add(new Barcode(result.getText()));
      }
    } catch (NotFoundException e) {
      // no QR code
    }
    return Tasks.forResult(barcodes);
  }

  public void close() {}
}
