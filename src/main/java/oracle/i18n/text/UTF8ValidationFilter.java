package oracle.i18n.text;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * UTF8ValidationFilter is an InputStream that passes well-formed UTF-8
 * through unchanged and puts EF BF BD (U+FFFD) in place of each ill-formed
 * sequence, also when the sequence is split across reads or cut by the end
 * of the stream.
 */

public class UTF8ValidationFilter
  extends InputStream
{
  public enum ValidationBehavior
  {
    REPLACE
  }

  private final Reader m_reader; // the characters of the source
  private final char[] m_chars;
  private byte[]       m_out = new byte[0];
  private int          m_pos = 0;

  public UTF8ValidationFilter(InputStream is, int bufferSize,
                              ValidationBehavior behavior)
  {
    // The decoder's REPLACE yields U+FFFD for malformed input and for a sequence cut by the end of
    // the stream. Re-encoding writes that as EF BF BD.
    m_reader = new InputStreamReader(is, StandardCharsets.UTF_8.newDecoder()
                                     .onMalformedInput(CodingErrorAction.REPLACE)
                                     .onUnmappableCharacter(CodingErrorAction.REPLACE));
    // At least 2, so one slot is always left for a low surrogate.
    m_chars  = new char[Math.max(bufferSize, 2)];
  } // UTF8ValidationFilter

  public int read()
    throws IOException
  {
    byte[] one = new byte[1];
    return (read(one, 0, 1) == 1) ? (one[0] & 0xFF) : -1;
  } // read

  public int read(byte[] b, int off, int len)
    throws IOException
  {
    if (len == 0)
      return 0;

    // Loops while a read yields no bytes to hand out.
    while (m_pos == m_out.length)
    {
      // The last slot is kept free for the low surrogate appended below.
      int n = m_reader.read(m_chars, 0, m_chars.length - 1);
      if (n < 0)
        return -1;

      // keep a surrogate pair whole
      if (n > 0 && Character.isHighSurrogate(m_chars[n - 1]))
      {
        // Encoded on its own, a lone high surrogate would become a replacement byte and break a
        // valid pair.
        int c = m_reader.read();
        if (c >= 0)
          m_chars[n++] = (char) c;
      }
      m_out = new String(m_chars, 0, n).getBytes(StandardCharsets.UTF_8);
      m_pos = 0;
    }

    int n = Math.min(len, m_out.length - m_pos);
    System.arraycopy(m_out, m_pos, b, off, n);
    m_pos += n;
    return n;
  } // read

  public void close()
    throws IOException
  {
    m_reader.close();
  } // close
} // UTF8ValidationFilter
