package oracle.i18n.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * DualInputStreamBuilder gives two streams that each deliver the whole
 * source from its first byte, while the source is read once: what one
 * stream has read and the other not yet is kept in memory. Closing the
 * first stream closes the source; closing the second leaves it open.
 */

public class DualInputStreamBuilder
{
  private final InputStream m_source;
  private byte[]            m_buf;      // bytes kept, from m_base on
  private long              m_base = 0; // source offset of m_buf[0]
  private int               m_len  = 0; // bytes held in m_buf
  private final Branch      m_first  = new Branch();
  private final Branch      m_second = new Branch();

  /**
   * @param bufferSize the initial size of the buffer, not a limit
   */
  public DualInputStreamBuilder(InputStream source, int bufferSize)
  {
    m_source = source;
    m_buf    = new byte[Math.max(bufferSize, 1)];
  } // DualInputStreamBuilder

  public InputStream getFirstInputStream()
  {
    return m_first;
  } // getFirstInputStream

  public InputStream getSecondInputStream()
  {
    return m_second;
  } // getSecondInputStream

  private synchronized int read(Branch b, byte[] dst, int off, int len)
    throws IOException
  {
    if (len == 0)
      return 0;

    if (b.m_pos == m_base + m_len)
    {
      // this stream leads: keep only what the other one has still to read
      Branch other = (b == m_first) ? m_second : m_first;
      int    keep  = other.m_closed ? 0 : (int) (m_base + m_len - other.m_pos);

      System.arraycopy(m_buf, m_len - keep, m_buf, 0, keep);
      m_base += m_len - keep;
      m_len   = keep;
      if (m_len + len > m_buf.length)
        m_buf = Arrays.copyOf(m_buf, Math.max(2 * m_buf.length, m_len + len));

      int n = m_source.read(m_buf, m_len, len);
      if (n <= 0)
        return n;
      m_len += n;
    }

    int start = (int) (b.m_pos - m_base);
    int n     = Math.min(len, m_len - start);
    System.arraycopy(m_buf, start, dst, off, n);
    b.m_pos += n;
    return n;
  } // read

  private class Branch
    extends InputStream
  {
    private long    m_pos    = 0;
    private boolean m_closed = false;

    public int read()
      throws IOException
    {
      byte[] one = new byte[1];
      return (read(one, 0, 1) == 1) ? (one[0] & 0xFF) : -1;
    } // read

    public int read(byte[] dst, int off, int len)
      throws IOException
    {
      return DualInputStreamBuilder.this.read(this, dst, off, len);
    } // read

    public void close()
      throws IOException
    {
      m_closed = true;
      if (this == m_first)
        m_source.close();
    } // close
  } // Branch
} // DualInputStreamBuilder
