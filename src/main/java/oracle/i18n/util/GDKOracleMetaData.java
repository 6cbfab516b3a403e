package oracle.i18n.util;

/***************************************************************
  GDKOracleMetaData Class: the library's version and data path
***************************************************************/

public class GDKOracleMetaData
{
  private static final String VERSION    = "1.0";
  private static final long   VERSION_ID = 1000000L;
  private static final String DATAPATH   = "oracle/i18n/data/";

  private GDKOracleMetaData()
  {
  } // GDKOracleMetaData

  /**
   * Returns the class-path folder of the profile files.
   */
  public static String getDataPath()
  {
    return DATAPATH;
  } // getDataPath

  public static long getOracleVersionID()
  {
    return VERSION_ID;
  } // getOracleVersionID

  /**
   * Returns the title with the library's version, ending with a line
   * separator.
   */
  public static String getBanner(String title)
  {
    return title + ": Release " + VERSION + System.getProperty("line.separator");
  } // getBanner
} // GDKOracleMetaData
