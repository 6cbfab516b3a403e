/*
 * Checks that the language and character set detector reports the expected pair for short sample
 * texts in several languages and encodings. Each case encodes a fixed text, passes the bytes to a
 * new detector and reads the result set. The cases cover plain detection, narrowing by an expected
 * language, a sample too short to judge, a sample that is not well-formed UTF-8, the choice among
 * related single-byte sets, and UTF-16 with or without a byte-order mark.
 */
package oracle.i18n.lcsd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class LCSDetectorTest
{
  static final String EN = "Please remember to close the windows before you leave the office tonight. "
                         + "The weather service expects heavy rain and strong wind after midnight.";
  static final String FR = "Nous avons visité le musée de la ville samedi dernier. Les tableaux étaient "
                         + "magnifiques, mais il y avait beaucoup trop de monde dans les salles.";
  static final String DE = "Gestern Abend haben wir mit unseren Freunden gekocht. Es gab Kartoffelsuppe, "
                         + "frisches Brot und zum Nachtisch einen Apfelkuchen mit Sahne, wie früher bei Großmutter.";
  static final String ES = "Mañana por la mañana vamos a visitar el mercado central para comprar fruta, "
                         + "pescado y un poco de queso, y después tomaremos un café en la terraza.";
  static final String RU = "Вчера мы ходили в театр на новый спектакль. Актёры играли прекрасно, а музыка "
                         + "была очень красивой. После спектакля мы долго гуляли по набережной.";
  static final String JA = "昨日は雨が降っていたので、一日中家で映画を見ていました。夜になって雨がやんだので、"
                         + "近くのコンビニまで歩いて行き、おにぎりとお茶を買いました。";
  static final String ZT = "昨天下午我和朋友去圖書館借書，然後在附近的餐廳吃了晚飯。這家餐廳的菜很好吃，服務員也很熱情。";

  /**
   * Uses a fresh detector for each call, with no expected language when the argument is null, and
   * returns the result of its single detect pass over the sample.
   */
  static LCSDResultSet detect(String expected, byte[] sample) throws Exception
  {
    LCSDetector d = (expected == null) ? new LCSDetector() : new LCSDetector(expected);
    d.detect(new ByteArrayInputStream(sample), 8192);
    return d.getResult();
  }

  static void assertResult(String lang, String charset, LCSDResultSet rs)
  {
    // Joins both values into one string so that a failure shows the language and the character set
    // together.
    assertEquals(lang + " " + charset, rs.getISOLanguage() + " " + rs.getORACharacterSet());
  }

  @Test
  void detectsLanguageAndCharacterSet() throws Exception
  {
    assertResult("ru", "CL8KOI8R", detect(null, RU.getBytes("KOI8-R")));
    assertResult("ja", "JA16SJIS", detect(null, JA.getBytes("Shift_JIS")));
    assertResult("de", "AL32UTF8", detect(null, DE.getBytes("UTF-8")));

    // Big5 is also checked through the Oracle language name and the IANA character set name, not
    // only the ISO language and the Oracle character set.
    LCSDResultSet rs = detect(null, ZT.getBytes("Big5"));
    assertResult("zh_TW", "ZHT16BIG5", rs);
    assertEquals("TRADITIONAL CHINESE", rs.getORALanguage());
    assertEquals("Big5", rs.getIANACharacterSet());
  }

  @Test
  void siftsByTheExpectedLanguage() throws Exception
  {
    // French text with an expected language of "es" still comes back as "es", so the expected
    // language decides the result here.
    assertEquals("es", detect("es", FR.getBytes("ISO-8859-1")).getISOLanguage());
    assertEquals("zh_TW", detect("zh_TW", ZT.getBytes("UTF-8")).getISOLanguage());
    // A language the detector does not take is refused in the constructor, before any sample is
    // read.
    assertThrows(IllegalArgumentException.class, () -> new LCSDetector("it"));
  }

  @Test
  void givesTheEmptyResultForTooShortASample() throws Exception
  {
    // The four bytes "abcd" give empty strings, not null, for both the language and the character
    // set.
    LCSDResultSet rs = detect(null, "abcd".getBytes("US-ASCII"));
    assertEquals("", rs.getISOLanguage());
    assertEquals("", rs.getORACharacterSet());
  }

  @Test
  void excludesUTF8ForAnIllFormedSample() throws Exception
  {
    byte[] sample = DE.getBytes("UTF-8");
    // The byte 0xFF can never occur in well-formed UTF-8, so changing one byte must rule out
    // AL32UTF8 for a text that is otherwise valid UTF-8.
    sample[10] = (byte) 0xFF;
    assertNotEquals("AL32UTF8", detect(null, sample).getORACharacterSet());
  }

  @Test
  void demotesAndPromotesCharacterSets() throws Exception
  {
    // Pure ASCII English must give US7ASCII rather than a larger superset.
    assertResult("en", "US7ASCII", detect(null, EN.getBytes("US-ASCII")));
    assertResult("fr", "WE8ISO8859P1", detect(null, FR.getBytes("ISO-8859-1")));
    // In windows-1252 the curly quotes become 0x93 and 0x94, which fall in the 0x80 to 0x9F range
    // that ISO-8859-1 leaves to control codes, so this case must give WE8MSWIN1252.
    assertResult("fr", "WE8MSWIN1252", detect(null, ("\u201C" + FR + "\u201D").getBytes("windows-1252")));
  }

  @Test
  void relabelsUTF16WithoutMarkAsLittleEndian() throws Exception
  {
    assertResult("es", "AL16UTF16LE", detect(null, ES.getBytes("UTF-16LE")));
    // Java's "UTF-16" encoder writes a big-endian byte-order mark, while "UTF-16LE" writes no
    // mark.
    assertResult("es", "AL16UTF16", detect(null, ES.getBytes("UTF-16")));
    // Japanese little-endian bytes without a mark are expected as AL16UTF16, unlike the Spanish
    // case two lines above.
    assertResult("ja", "AL16UTF16", detect(null, JA.getBytes("UTF-16LE")));
  }
}
