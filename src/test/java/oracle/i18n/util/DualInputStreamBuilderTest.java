/*
 * Checks that both streams from the builder yield the same source bytes, even when the second
 * stream is read past the initial size and then closed.
 */
package oracle.i18n.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class DualInputStreamBuilderTest
{
  @Test
  void bothStreamsGetTheWholeSource() throws Exception
  {
    byte[] source = new byte[1000];
    for (int i = 0; i < source.length; i++)
      source[i] = (byte) i;

    DualInputStreamBuilder disb = new DualInputStreamBuilder(new ByteArrayInputStream(source), 16);
    InputStream second = disb.getSecondInputStream();
    byte[] sample = second.readNBytes(600);   // past the initial size
    second.close();

    assertArrayEquals(java.util.Arrays.copyOf(source, 600), sample);
    // This read comes after the second stream is closed, and it must still return all 1000 bytes.
    assertArrayEquals(source, disb.getFirstInputStream().readAllBytes());
  }
}
