/*
 * Checks how locale strings turn into Locale objects and Oracle language names, and how character
 * set names map to IANA and Java names.
 */
package oracle.i18n.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class LocaleMapperTest
{
  @Test
  void mapsLocalesToOracleLanguages()
  {
    assertEquals(new Locale("zh", "TW"), LocaleMapper.getLocaleFromString("zh-TW"));
    // An empty string gives a Locale with an empty language, not null.
    assertEquals("", LocaleMapper.getLocaleFromString("").getLanguage());
    assertEquals("TRADITIONAL CHINESE", LocaleMapper.getOraLanguage(LocaleMapper.getLocaleFromString("zh_TW")));
    assertEquals("SIMPLIFIED CHINESE", LocaleMapper.getOraLanguage(new Locale("zh", "CN")));
    assertNull(LocaleMapper.getOraLanguage(new Locale("xx")));
  }

  @Test
  void mapsCharacterSetNames()
  {
    assertEquals("UTF-8", LocaleMapper.getIANACharacterSet(1, "AL32UTF8"));
    assertEquals("x-windows-949", LocaleMapper.getJavaCharacterSet(1, "KO16MSWIN949"));
    // A lower-case name comes back in the Java spelling, "KOI8-R".
    assertEquals("KOI8-R", LocaleMapper.getJavaCharacterSet(2, "koi8-r"));
    // An empty name stays empty, while null and an unknown name both give null.
    assertEquals("", LocaleMapper.getJavaCharacterSet(2, ""));
    assertNull(LocaleMapper.getJavaCharacterSet(2, null));
    assertNull(LocaleMapper.getJavaCharacterSet(2, "x-unknown"));
    assertNull(LocaleMapper.getIANACharacterSet(1, "UTF-8"));
  }
}
