package oracle.i18n.text;

/***************************************************************
  OraBoot Class: Oracle character set names and ids
***************************************************************/

public class OraBoot
{
  private static final OraBoot INSTANCE = new OraBoot();

  private static final String[][] CHARSETS =
  {
    { "US7ASCII",     "1" },
    { "WE8ISO8859P1", "31" },
    { "CL8ISO8859P5", "35" },
    { "CL8MSWIN1251", "171" },
    { "WE8MSWIN1252", "178" },
    { "CL8KOI8R",     "196" },
    { "JA16EUC",      "830" },
    { "JA16SJIS",     "832" },
    { "KO16MSWIN949", "846" },
    { "ZHS16GBK",     "852" },
    { "ZHT16BIG5",    "865" },
    { "AL32UTF8",     "873" },
    { "AL16UTF16",    "2000" },
    { "AL16UTF16LE",  "2002" },
  };

  private OraBoot()
  {
  } // OraBoot

  public static OraBoot getInstance()
  {
    return INSTANCE;
  } // getInstance

  /**
   * Returns the id of the named character set as a decimal string, null
   * when unknown.
   */
  public String getCharSetId(String name)
  {
    return find(0, name, 1);
  } // getCharSetId

  /**
   * Returns the name of the character set of the given decimal id, null
   * when unknown.
   */
  public String getCharSetName(String id)
  {
    return find(1, id, 0);
  } // getCharSetName

  private String find(int from, String key, int to)
  {
    for (int i = 0; i < CHARSETS.length; i++)
    {
      if (CHARSETS[i][from].equals(key))
        return CHARSETS[i][to];
    }
    return null;
  } // find
} // OraBoot
