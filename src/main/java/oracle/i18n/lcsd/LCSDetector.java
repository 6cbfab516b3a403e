package oracle.i18n.lcsd;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import oracle.i18n.util.LocaleMapper;

/**
 * LCSDetector detects the language and character set of a sample of bytes,
 * or the language of a sample of characters, with the profile lx70001.
 *
 * @see oracle.i18n.lcsd.LCSDResultSet
 */

public class LCSDetector
{
  private static final int    PROCESS_BYTES  = 1;
  private static final int    PROCESS_STRING = 2;
  private static final String ORA_UTF16      = "AL16UTF16";

  private final Profile m_profile;
  private String        m_lang = null;
  private int           m_flag = PROCESS_BYTES;

  public LCSDetector()
    throws IOException
  {
    try
    {
      m_profile = Profile.getInstance();
    }
    catch (IOException | RuntimeException e)
    {
      throw new IOException(GDKMessage.getMessage(GDKMessage.INVALID_PROFILE, e.getMessage()), e);
    }
  } // LCSDetector

  /**
   * @param expectedLocale the expected language, such as "fr" or "zh_TW"
   * @exception IllegalArgumentException
   *            If the profile has no model of that language.
   */
  public LCSDetector(String expectedLocale)
    throws IOException
  {
    this();
    Locale loc = LocaleMapper.getLocaleFromString(expectedLocale);
    m_lang = ("zh".equals(loc.getLanguage()) && "TW".equals(loc.getCountry()))
             ? "zt"
             : loc.getLanguage();

    if (!m_profile.isLangInProfile(m_lang))
      throw new IllegalArgumentException(GDKMessage.getMessage(GDKMessage.INVALID_ISO_LANG, expectedLocale));
  } // LCSDetector

  /**
   * Reads up to samplingSize bytes of the stream into the detection.
   */
  public void detect(InputStream is, int samplingSize)
    throws IOException
  {
    byte[] buf = new byte[samplingSize];
    int    len = 0;
    int    n;

    while (len < samplingSize && (n = is.read(buf, len, samplingSize - len)) != -1)
      len += n;

    m_profile.add(buf, len);
  } // detect

  /**
   * Adds the characters, as UTF-16BE bytes, to the detection.
   */
  public void detect(char[] chars)
  {
    m_profile.add(new String(chars).getBytes(StandardCharsets.UTF_16BE));
    m_flag = PROCESS_STRING;
  } // detect

  /**
   * Returns the result; it is empty while the sample is too short.
   */
  public LCSDResultSet getResult()
  {
    return new LCSDResultSet(m_profile.isSampledEnough() ? m_profile : null,
                             m_lang,
                             (m_flag == PROCESS_STRING) ? ORA_UTF16 : null,
                             m_flag);
  } // getResult
} // LCSDetector
