// Plain stand-in for ML Kit's FaceDetector (no served package finds faces on a JVM): each
// connected area of skin-coloured pixels that covers at least 1% of the image is one face.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
  /**
   * Detection runs here, synchronously, and the Task comes back already complete, unlike ML Kit,
   * whose process returns a pending Task and detects in the background.
   */
  public Task<List<Face>> process(InputImage image) {
    Bitmap bitmap = image.getBitmap();
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    boolean[] seen = new boolean[pixels.length];
    int[] stack = new int[pixels.length];
    List<Face> faces = new ArrayList<>();
    for (int start = 0; start < pixels.length; start++) {
      if (seen[start] || !isSkin(pixels[start])) continue;
      seen[start] = true;
      stack[0] = start;
      int size = 1, count = 0;
      Rect box = new Rect(width, height, 0, 0);
      while (size > 0) {
        int p = stack[--size], x = p % width, y = p / width;
        count++;
        box.union(x, y, x + 1, y + 1);
        int[] next = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, p - width, p + width};
        for (int n : next) {
          if (n >= 0 && n < pixels.length && !seen[n] && isSkin(pixels[n])) {
            seen[n] = true;
            stack[size++] = n;
          }
        }
      }
      if (count * 100L >= pixels.length) faces.add(new Face(box));
    }
    return Tasks.forResult(faces);
  }

  private static boolean isSkin(int color) {
    int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
    return r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15 && r - g > 15;
  }
}
