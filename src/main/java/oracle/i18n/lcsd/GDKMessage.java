/*
 * Builds the text of numbered messages from the "oracle.i18n.lcsd.Messages" resource bundle as
 * "GDK-<key>: <text>", adding ": <detail>" when a detail is given. Integer message numbers are
 * zero-padded to five-digit keys before lookup, so 6006 becomes key "06006".
 */
package oracle.i18n.lcsd;

import java.util.ResourceBundle;

public class GDKMessage
{
   // message numbers
   public static final int INVALID_PROFILE                = 6001;
   public static final int INVALID_ISO_CHARSET            = 6002;
   public static final int INVALID_ISO_LANG               = 6003;
   public static final int IGNORE_FILTER                  = 6004;
   public static final int RESET_NEEDED                   = 6005;
   public static final int NOT_ENOUGH_SAMPLING            = 6006;
   public static final int UNSUPPORTED_ENCODING           = 6007;


   private GDKMessage()
   {
   } // GDKMessage
   
   
   private static final String M_C_MESSAGEFILE       = "oracle.i18n.lcsd.Messages";
   /**
    * The bundle is loaded once, at class initialization, so a missing bundle fails the first use
    * of the class rather than a later lookup.
    */
   private static final ResourceBundle bundle        = ResourceBundle.getBundle(M_C_MESSAGEFILE);
   private static final String GDK_PREFIX            = "GDK";
   private static final String KEY_BASE              = "00000";
   private static final int KEY_LENGTH               = KEY_BASE.length();

   private static String msg(String key, Object detail)
   {
      try
      {
         if (detail != null)
            return bundle.getString(key) + ": " + detail;
         else
            return bundle.getString(key);
      }
      catch (Exception e) 
      {
         // A missing key, or any other lookup failure, yields this fallback text instead of an
         // exception, so getMessage never throws here.
         return "Message [" + key + "] not found in '" + M_C_MESSAGEFILE + "'.";
      }
   } // msg


   public static String getMessage(String key, Object detail)
   {
      return GDK_PREFIX + "-" + key + ": " + msg(key, detail);
   } // getMessage


   public static String getMessage(int msgNumber)
   {
      return getMessage(msgNumber, null);
   } // getMessage


   public static String getMessage(int msgNumber, Object detail)
   {
      String key = new Integer(msgNumber).toString();

      // Padding takes as many leading zeros from KEY_BASE as the key is short: "6006" has length
      // 4, KEY_BASE.substring(4) is "0", giving "06006". Numbers of five or more digits are used
      // unchanged.
      if (key.length() < KEY_LENGTH)
      {
         // leading zeros
         key = KEY_BASE.substring(key.length()) + key;
      }

      return getMessage(key, detail);
   } // getMessage
} // class GDKMessage
