/*
 * Read-only view of a ranked detection result: rows of a "language_charset" string and a Float
 * score, taken from Profile.getResult. Index arguments are 1-based, and the no-argument forms mean
 * the top row. Language and charset come from splitting the string at its first '_'. ISO, Oracle,
 * IANA and Java names are derived from these through LocaleMapper.
 */
package oracle.i18n.lcsd;

import java.util.Locale;

import oracle.i18n.text.OraBoot;
import oracle.i18n.util.LocaleMapper;

/***************************************************************
  LCSDResultSet Class
***************************************************************/

public class LCSDResultSet
{
  private static final String EMPTY_LANG_CS = "_";
  private static int PROCESS_STRING = 2;
  private static String ORA_UTF16 = "AL16UTF16";
  
  Object[][]     resultArray = null;
  OraBoot        ob          = null;
  Profile        profile     = null;
  int            process_flag= 0;
  
  
  /**
   * Without a profile, the result is a single "_" row with score 0, which yields an empty language
   * and charset and a size of 0.
   */
  LCSDResultSet(Profile prf, String lang, String charset, int pf)
  {
    profile = prf;
    
    if (profile != null)
      resultArray = profile.getResult(lang, charset);
    else
    {
      resultArray = new Object[1][2];
      resultArray[0][0] = EMPTY_LANG_CS;
      resultArray[0][1] = new Float(0);
    }
    
    ob = OraBoot.getInstance();
    process_flag = pf;  
  } // LCSDResultSet


  public String getISOLanguage()
  {
  	return getISOLanguage(1);
  } // getISOLanguage

  public String getISOLanguage(int index)
  {
    String orales = (String) resultArray[index-1][0]; 
    // For the "_" placeholder, indexOf is 0, so the language is "". An entry with no '_' would
    // make substring throw.
    String lang = orales.substring(0, orales.indexOf('_'));
    
    if (lang.equalsIgnoreCase("zt"))
      return "zh_TW";
    else  
      return lang;
  } // getISOLanguage

  
  public String getORALanguage()
  {
  	return getORALanguage(1);
  } // getORALanguage
  
  
  public String getORALanguage(int index)
  {
    Locale target = LocaleMapper.getLocaleFromString(getISOLanguage(index));
    String tmp = target.getLanguage();

    // An empty language is passed through as "", which LCSDetectionInputStream.getResult treats as
    // too little sampling.
    if ("en".equals(tmp))
        return "ENGLISH";
    else if ("".equals(tmp)) 
        return "";
    else
        return LocaleMapper.getOraLanguage(target);
  } // getORALanguage
  
  
  public String getIANACharacterSet()
  {
    return getIANACharacterSet(1);
  } // getIANACharacterSet
  
  public String getIANACharacterSet(int index)
  {
    String tmp = getORACharacterSet(index);
    if ("".equals(tmp))
      return tmp;
    else
      return LocaleMapper.getIANACharacterSet(1, tmp);
  }


  public String getORACharacterSet()
  {
  	return getORACharacterSet(1);
  } // getORACharacterSet
  
  
  public String getORACharacterSet(int index)
  {
    String orales;
    
    // In string-processing mode (flag 2), only the top charset is forced to AL16UTF16. Lower ranks
    // still come from the array.
    if (process_flag==PROCESS_STRING && index==1)
    {
      return ORA_UTF16;
    }
    else
    {
      orales = (String) resultArray[index-1][0];
      return orales.substring(orales.indexOf('_') + 1);
    }
  } // getORACharacterSet
  

  public String getJavaCharacterSet()
  {
    return getJavaCharacterSet(1);
  } // getJavaCharacterSet
  
  
  public String getJavaCharacterSet(int index)
  {   
    return LocaleMapper.getJavaCharacterSet(1, getORACharacterSet(index));      
  } // getJavaCharacterSet
  

  public int getHiHitPairs()
  {  	
  	float top;
  	   
    // Compares the first two, and then the first three, scores by their drop relative to the top
    // score. For example, top 1.0 and second 0.97 give 0.03 < 0.05, so the second counts. A third
    // at 0.90 gives 0.10, so the method returns 2.
    if (EMPTY_LANG_CS.equals(resultArray[0][0])) return 0;
    
    top = (Float) resultArray[0][1]; 

    if ((top-(Float)resultArray[1][1])/top < 0.05)
    {
    	if ((top-(Float)resultArray[2][1])/top < 0.05)
    		return 3;
    	else
    		return 2;	
    }
    else 
    	return 1;
    
  } // getHiHitPairs


  public int getSize()
  {
  	int size = resultArray.length,
  		index = 0;

    for (index = 0; index < size; index++)
    {
    	// Counts leading rows until the first zero score, so a row with a nonzero score after a
    	// zero row is not counted.
    	if ( (Float)resultArray[index][1] == 0 ) break;
    }	
    return index;
    
  } // getSize  

  public float getRatio()
  {
    return getRatio(1);
  }
   
  public float getRatio(int index)
  {
    return (Float)resultArray[index-1][1];
  } // getRatio

}
