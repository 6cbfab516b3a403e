/*
 * Command-line entry point that prints a banner and then the list of supported language and
 * character set models. It constructs and discards an LCSDetector, then asks the Profile singleton
 * to print every model.
 */
package oracle.i18n.lcsd;

import oracle.i18n.util.GDKOracleMetaData;

/***************************************************************
  LCSDModels Class
***************************************************************/

public class LCSDModels
{
    static final String BNR_TITLE    = "Language and Character Set File Scanner";
    static final String BNR_SUBTITLE = "List of supported language and character set models" +
                                      System.getProperty("line.separator") +
                                      System.getProperty("line.separator");

    private LCSDModels()
    {
    } // LCSDModels

    public void prt_banner()
    {
        System.out.printf("%s%s", GDKOracleMetaData.getBanner(BNR_TITLE), BNR_SUBTITLE);
    }

    public void prt_list()
    {
    
        try
        {
        
            // An LCSDetector is constructed before the Profile instance is fetched, and the
            // detector itself is not kept.
            new LCSDetector();
            Profile             p = Profile.getInstance();

            p.prt_allmodels();
        }
        catch (Exception e) 
        {
            // Any failure is printed as a stack trace, and main still returns normally.
            e.printStackTrace();
        }
    }


    public static final void main(String args[])
    {
        LCSDModels lcsdm = new LCSDModels();
        lcsdm.prt_banner();
        lcsdm.prt_list();
    }

}
