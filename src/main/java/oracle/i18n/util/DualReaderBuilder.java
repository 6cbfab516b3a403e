package oracle.i18n.util;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

/**
 * DualReaderBuilder gives two readers that each deliver the whole
 * source from its first character, while the source is read once: what one
 * reader has read and the other not yet is kept in memory. Closing the
 * first reader closes the source; closing the second leaves it open.
 */

public class DualReaderBuilder
{
  private final Reader      m_source;
  private char[]            m_buf;      // characters kept, from m_base on
  private long              m_base = 0; // source offset of m_buf[0]
  private int               m_len  = 0; // characters held in m_buf
  private final Branch      m_first  = new Branch();
  private final Branch      m_second = new Branch();

  /**
   * @param bufferSize the initial size of the buffer, not a limit
   */
  public DualReaderBuilder(Reader source, int bufferSize)
  {
    m_source = source;
    m_buf    = new char[Math.max(bufferSize, 1)];
  } // DualReaderBuilder

  public Reader getFirstReader()
  {
    return m_first;
  } // getFirstReader

  public Reader getSecondReader()
  {
    return m_second;
  } // getSecondReader

  private synchronized int read(Branch b, char[] dst, int off, int len)
    throws IOException
  {
    if (len == 0)
      return 0;

    if (b.m_pos == m_base + m_len)
    {
      // this reader leads: keep only what the other one has still to read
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
    extends Reader
  {
    private long    m_pos    = 0;
    private boolean m_closed = false;

    public int read(char[] dst, int off, int len)
      throws IOException
    {
      return DualReaderBuilder.this.read(this, dst, off, len);
    } // read

    public void close()
      throws IOException
    {
      m_closed = true;
      if (this == m_first)
        m_source.close();
    } // close
  } // Branch
} // DualReaderBuilder
