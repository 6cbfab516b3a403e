package oracle.i18n.lcsd;

import java.io.InputStream;

/**
 * LCSDetectionFilter filters the bytes that the detection samples, such as
 * the markup of an HTML page.
 * @see oracle.i18n.lcsd.LCSDetectionInputStream
 */

public interface LCSDetectionFilter
{
  /**
   * Returns the stream of the filtered content of the given stream.
   */
  InputStream doFilter(InputStream is);

  /**
   * Returns the charset that the filtered content declares, "" or null
   * when none.
   */
  String getCharset();
}
