package oracle.i18n.lcsd;

import java.io.InputStream;

/***************************************************************
  LCSDHTMLFilter Class
***************************************************************/

class LCSDHTMLFilter
implements LCSDetectionFilter
{
  /**
   * Keeps the last stream created so getCharset can report its declared charset. Before doFilter
   * is called it reports "".
   */
  private HTMLFilterStream flt_in = null;

  /**
   * Wraps the given stream in an HTMLFilterStream, which also records the
   * charset declared in the HTML.
   */
  public InputStream doFilter(final InputStream is)
  {
      flt_in = new HTMLFilterStream(is);
      return flt_in;
  }

  public String getCharset()
  {
      if (flt_in != null) return flt_in.getCharset();
      else return "";
  }

}
