// Plain stand-in for TensorFlow Lite's Interpreter (Android-native only). It does not read the
// model: the output row gets the means of as many equal slices of the input floats as it has.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class Interpreter {
  public static class Options {}

  public Interpreter(ByteBuffer model, Options options) {}

  public void run(Object input, Object output) {
    ByteBuffer bytes = (ByteBuffer) input;
    FloatBuffer floats = bytes.duplicate().order(bytes.order()).rewind().asFloatBuffer();
    float[] row = ((float[][]) output)[0];
    int slice = floats.remaining() / row.length;
    for (int i = 0; i < row.length; i++) {
      float sum = 0;
      for (int j = 0; j < slice; j++) sum += floats.get(i * slice + j);
      row[i] = sum / slice;
    }
  }
}
