/*
 * Checks that the UTF-8 validation filter in REPLACE mode puts the three bytes EF BF BD, the UTF-8
 * form of U+FFFD, in place of a bad byte or a cut-off sequence, and passes valid sequences through
 * unchanged.
 */
package oracle.i18n.text;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class UTF8ValidationFilterTest
{
  /**
   * Reads the whole filtered stream, so a sequence left unfinished at the end is handled too.
   */
  private static byte[] filter(int bufferSize, int... in) throws Exception
  {
    return new UTF8ValidationFilter(new ByteArrayInputStream(bytes(in)), bufferSize,
                                    UTF8ValidationFilter.ValidationBehavior.REPLACE).readAllBytes();
  }

  private static byte[] bytes(int... in)
  {
    byte[] b = new byte[in.length];
    // The cast keeps the low eight bits, so 0xFF becomes the byte -1.
    for (int i = 0; i < in.length; i++)
      b[i] = (byte) in[i];
    return b;
  }

  @Test
  void replacesIllFormedAndTruncatedSequences() throws Exception
  {
    // an ill-formed byte, then a sequence cut by the end of the stream
    assertArrayEquals(bytes('a', 0xEF, 0xBF, 0xBD, 'b', 0xEF, 0xBF, 0xBD),
                      filter(1024, 'a', 0xFF, 'b', 0xE2, 0x82));
    // well-formed sequences split across reads pass unchanged
    assertArrayEquals(bytes('a', 0xF0, 0x9F, 0x98, 0x80, 0xC3, 0xA9),
                      filter(2, 'a', 0xF0, 0x9F, 0x98, 0x80, 0xC3, 0xA9));
  }
}
