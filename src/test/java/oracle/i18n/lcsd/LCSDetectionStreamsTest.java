/*
 * Exercises the detection streams and readers on built byte sources. They pass bytes through,
 * replacing ill-formed UTF-8, and detect only HTML text when filtered. They decode in either the
 * declared or the detected charset and detect the language of characters read from a Reader.
 * HTMLFilter shows how a caller can plug in its own filter, and PAGE builds pages whose markup
 * outweighs their text.
 */
package oracle.i18n.lcsd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class LCSDetectionStreamsTest
{
  /**
   * The style and script are English-like ASCII, so detection over the whole page differs from
   * detection over its text. The three %s take the charset, the cell text and the alt value.
   */
  static final String PAGE =
      "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=%s\">"
    + "<style>body { font-family: sans-serif; background-color: white; }</style>"
    + "<script type=\"text/javascript\">function showTheWindow(event) { if (event.target.checked) "
    + "{ document.getElementById('theWindow').style.display = 'block'; } return false; }</script>"
    + "</head><body class=\"main-page\"><table><tr><td>%s</td></tr></table>"
    + "<img src=\"photo.png\" alt=\"%s\"></body></html>";

  static String page(String charset, String text, String alt)
  {
    return String.format(PAGE, charset, text, alt);
  }

  static String read(Reader r) throws Exception
  {
    StringWriter w = new StringWriter();
    r.transferTo(w);
    return w.toString();
  }

  // a caller's own filter around HTMLFilterStream
  static class HTMLFilter implements LCSDetectionFilter
  {
    /**
     * Set by doFilter; getCharset reads the stream of the last doFilter call, so doFilter must
     * come first.
     */
    private HTMLFilterStream m_html;

    public InputStream doFilter(InputStream is)
    {
      return m_html = new HTMLFilterStream(is);
    }

    public String getCharset()
    {
      return m_html.getCharset();
    }
  }

  @Test
  void inputStreamPassesTheSourceOnAndDetectsIt() throws Exception
  {
    ByteArrayOutputStream source = new ByteArrayOutputStream();
    // Repeats the German text until it passes 30000 bytes, beyond the 20000-byte sample given at
    // construction.
    while (source.size() < 30000)
      source.write(LCSDetectorTest.DE.getBytes("UTF-8"));
    byte[] text = source.toByteArray();
    // 0xFF is never valid in UTF-8. The expected output replaces it with EF BF BD even though it
    // lies past the sample, and keeps every other byte.
    source.write(new byte[] {'x', (byte) 0xFF, 'y'});   // past the sample

    LCSDetectionInputStream is = new LCSDetectionInputStream(new ByteArrayInputStream(source.toByteArray()), 20000);
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    expected.write(text);
    expected.write(new byte[] {'x', (byte) 0xEF, (byte) 0xBF, (byte) 0xBD, 'y'});

    assertArrayEquals(expected.toByteArray(), is.readAllBytes());
    assertEquals("de AL32UTF8", is.getResult().getISOLanguage() + " " + is.getResult().getORACharacterSet());

    // Four bytes are too short to detect, so getResult throws EOFException carrying the
    // NOT_ENOUGH_SAMPLING text.
    EOFException e = assertThrows(EOFException.class,
        () -> new LCSDetectionInputStream(new ByteArrayInputStream(new byte[] {'a', 'b', 'c', 'd'})).getResult());
    assertEquals(GDKMessage.getMessage(GDKMessage.NOT_ENOUGH_SAMPLING), e.getMessage());
  }

  @Test
  void htmlInputStreamDetectsOnlyThePageText() throws Exception
  {
    byte[] raw = page("ISO-8859-1", LCSDetectorTest.FR, "Une photo").getBytes("ISO-8859-1");
    LCSDetectionHTMLInputStream is = new LCSDetectionHTMLInputStream(new ByteArrayInputStream(raw));

    // The stream gives back the raw bytes, markup included; only the detection sees the filtered
    // text.
    assertArrayEquals(raw, is.readAllBytes());
    assertEquals("fr", is.getResult().getISOLanguage());
    // the markup and the script alone are English
    assertEquals("en", new LCSDetectionInputStream(new ByteArrayInputStream(raw)).getResult().getISOLanguage());
  }

  @Test
  void htmlFilterStreamKeepsTextAndAttributeValues() throws Exception
  {
    HTMLFilterStream f = new HTMLFilterStream(new ByteArrayInputStream(
        page("KOI8-R", "Bonjour", "Une photo").getBytes("US-ASCII")));

    // Only the cell text and the alt value survive, and the charset comes from the first META.
    assertEquals("BonjourUne photo", new String(f.readAllBytes(), "US-ASCII"));
    assertEquals("KOI8-R", f.getCharset());

    // a later META without a charset; a valueless attribute and a space end tags
    f = new HTMLFilterStream(new ByteArrayInputStream(("<meta content=\"text/html; charset=KOI8-R\">"
        + "<meta name=\"keywords\" content=\"news;        x\"><option selected>One<table >Two")
        .getBytes("US-ASCII")));
    // The second META leaves the reported charset as it was.
    assertEquals("OneTwo", new String(f.readAllBytes(), "US-ASCII"));
    assertEquals("KOI8-R", f.getCharset());
  }

  @Test
  void readerDecodesInTheDetectedCharset() throws Exception
  {
    // No charset is declared, so each text decodes back exactly only if detection picks KOI8-R and
    // Shift_JIS.
    assertEquals(LCSDetectorTest.RU, read(new LCSDetectionReader(
        new ByteArrayInputStream(LCSDetectorTest.RU.getBytes("KOI8-R")))));
    assertEquals(LCSDetectorTest.JA, read(new LCSDetectionReader(
        new ByteArrayInputStream(LCSDetectorTest.JA.getBytes("Shift_JIS")))));
  }

  @Test
  void readerDecodesInTheDeclaredCharset() throws Exception
  {
    // the sample is ASCII only: the declared UTF-8 decodes what follows
    String text = LCSDetectorTest.EN + " The menu of the café is new.";
    String html = page("utf-8", text, "");
    LCSDetectionReader r = new LCSDetectionReader(null, new ByteArrayInputStream(html.getBytes("UTF-8")),
                                                  100, new HTMLFilter(), 1);
    // The whole page must come back unchanged, including the é, two bytes in UTF-8.
    assertEquals(html, read(r));

    // an unknown name: the detected charset
    html = page("x-unknown", LCSDetectorTest.RU, "");
    r = new LCSDetectionReader(null, new ByteArrayInputStream(html.getBytes("windows-1251")),
                               8192, new HTMLFilter(), 1);
    assertEquals(html, read(r));
  }

  @Test
  void readerOfCharactersDetectsTheirLanguage() throws Exception
  {
    LCSDetectionReader r = new LCSDetectionReader(new StringReader(LCSDetectorTest.JA));
    assertEquals(LCSDetectorTest.JA, read(r));
    // Characters are detected as UTF-16 bytes, so the reported charset is AL16UTF16 whatever the
    // text.
    assertEquals("ja AL16UTF16", r.getResult().getISOLanguage() + " " + r.getResult().getORACharacterSet());

    r = new LCSDetectionReader(new StringReader(LCSDetectorTest.RU));
    assertEquals("ru", r.getResult().getISOLanguage());
  }
}
