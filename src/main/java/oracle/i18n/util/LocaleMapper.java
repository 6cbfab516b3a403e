package oracle.i18n.util;

import java.util.Locale;

/***************************************************************
  LocaleMapper Class: maps locales and character set names
***************************************************************/

public class LocaleMapper
{
  private static final String[][] LANGUAGES =
  {
    { "en", "ENGLISH" },
    { "fr", "FRENCH" },
    { "de", "GERMAN" },
    { "es", "SPANISH" },
    { "ru", "RUSSIAN" },
    { "ja", "JAPANESE" },
    { "ko", "KOREAN" },
    { "zh", "SIMPLIFIED CHINESE" },
    { "zh_TW", "TRADITIONAL CHINESE" },
  };

  // Oracle, IANA and Java names of each character set
  private static final String[][] CHARSETS =
  {
    { "US7ASCII",     "US-ASCII",     "US-ASCII" },
    { "WE8ISO8859P1", "ISO-8859-1",   "ISO-8859-1" },
    { "WE8MSWIN1252", "windows-1252", "windows-1252" },
    { "CL8ISO8859P5", "ISO-8859-5",   "ISO-8859-5" },
    { "CL8KOI8R",     "KOI8-R",       "KOI8-R" },
    { "CL8MSWIN1251", "windows-1251", "windows-1251" },
    { "JA16EUC",      "EUC-JP",       "EUC-JP" },
    { "JA16SJIS",     "Shift_JIS",    "Shift_JIS" },
    { "KO16MSWIN949", "windows-949",  "x-windows-949" },
    { "ZHS16GBK",     "GBK",          "GBK" },
    { "ZHT16BIG5",    "Big5",         "Big5" },
    { "AL32UTF8",     "UTF-8",        "UTF-8" },
    { "AL16UTF16",    "UTF-16BE",     "UTF-16" },
    { "AL16UTF16LE",  "UTF-16LE",     "UTF-16LE" },
  };

  private LocaleMapper()
  {
  } // LocaleMapper

  /**
   * Returns the locale of a string such as "fr", "zh_TW" or "zh-TW".
   */
  public static Locale getLocaleFromString(String str)
  {
    String[] parts = str.split("[_-]", 3);

    return new Locale(parts[0],
                      (parts.length > 1) ? parts[1] : "",
                      (parts.length > 2) ? parts[2] : "");
  } // getLocaleFromString

  /**
   * Returns the Oracle language name of the locale, null when unknown.
   */
  public static String getOraLanguage(Locale locale)
  {
    String ora = find(LANGUAGES, 0, locale.getLanguage() + "_" + locale.getCountry(), 1);

    return (ora != null) ? ora : find(LANGUAGES, 0, locale.getLanguage(), 1);
  } // getOraLanguage

  /**
   * Returns the IANA name of the character set named in the given type
   * (1: Oracle, 2: IANA); "" for "", null when unknown.
   */
  public static String getIANACharacterSet(int type, String name)
  {
    return find(CHARSETS, type - 1, name, 1);
  } // getIANACharacterSet

  /**
   * Returns the Java name of the character set named in the given type
   * (1: Oracle, 2: IANA); "" for "", null when unknown.
   */
  public static String getJavaCharacterSet(int type, String name)
  {
    return find(CHARSETS, type - 1, name, 2);
  } // getJavaCharacterSet

  private static String find(String[][] table, int from, String name, int to)
  {
    if (name == null || "".equals(name))
      return name;

    for (int i = 0; i < table.length; i++)
    {
      if (table[i][from].equalsIgnoreCase(name))
        return table[i][to];
    }
    return null;
  } // find
} // LocaleMapper
