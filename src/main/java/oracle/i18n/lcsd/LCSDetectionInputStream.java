package oracle.i18n.lcsd;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

import oracle.i18n.text.UTF8ValidationFilter;
import oracle.i18n.util.DualInputStreamBuilder;

/**
 *
 * LCSDetectionInputStream is an InputStream that is capable of 
 * detecting the language(s) and character set of the bytes 
 * that flow through this stream.
 * <p>
 * LCSDetectInputStream is a FilterInputStream that samples the first
 * bytes of an InputStream and detects the language(s) and 
 * character set using an internal instance of LCSDetector, and provides 
 * the methods in InputStream<br>
 * <p>
 * 
 * int read();<br>
 * int read(byte[] bBuf);<br>
 * int read(byte[] bBuf, int iOff, int iLen);<br>
 * <p>
 *  When UTF-8 is detected, UTF-8 validation is performed on the 
 *  entire stream and invalid sequences are replaced.
 *
 * @see oracle.i18n.lcsd.LCSDetector
 * @see oracle.i18n.lcsd.Profile
 * @see oracle.i18n.lcsd.LCSDResultSet
 * @see oracle.i18n.text.UTF8ValidationFilter
 */

public class LCSDetectionInputStream
  extends FilterInputStream
{
  protected final static int DEFAULT_SAMPLING_SIZE =  8192;
  private   final LCSDetector            m_lcsd;
  private   final DualInputStreamBuilder m_disb; 


  public LCSDetectionInputStream(final InputStream is)
    throws IOException, UTFDataFormatException
  {
    this(null, is, DEFAULT_SAMPLING_SIZE, null);
  } // LCSDetectionInputStream


	public LCSDetectionInputStream(final InputStream is, 
                                 int  samplingSize)
    throws IOException, UTFDataFormatException
  {
    this(null, is, samplingSize, null);
  } // LCSDetectionInputStream


  /**
   * Constructor. 
   *
   * @param   lc
   *            The ISO language name.
   * @param   bs
   *            The input stream to be used for detection.
   * @exception IOException
   *            If an Input/Output error occurs.
   * @exception UTFDataFormatException
   *            If the sampling includes invalid UTF-8 sequence 
   *            and charset detection was going to end up with UTF-8.
   * @see       java.util.Locale#getLanguage
   */
  public LCSDetectionInputStream(final String lc,  
                                 final InputStream bs)
    throws IOException, UTFDataFormatException
  {
    this(lc, bs, DEFAULT_SAMPLING_SIZE, null);
    
  } // LCSDetectionInputStream


	public LCSDetectionInputStream(final String expectedLocale, 
                                 final InputStream bs, 
                                 int  samplingSize)
	  throws IOException, UTFDataFormatException
  {
    this(expectedLocale, bs, samplingSize, null);
    
  } // LCSDetectionInputStream

    
  public LCSDetectionInputStream (final String expectedLocale, 
                                  final InputStream is,
                                  int  samplingSize,
                                  final LCSDetectionFilter filter)
    throws IOException, UTFDataFormatException
  { 
    super(is);

    // The input is split in two: the first stream serves this stream's reads, and the second is
    // consumed by detection, so sampling takes no bytes away from the caller.
    m_disb = new DualInputStreamBuilder(is, DEFAULT_SAMPLING_SIZE);
    in = m_disb.getFirstInputStream();

    m_lcsd = (expectedLocale==null) ? new LCSDetector() : new LCSDetector(expectedLocale);
    
    final InputStream original = m_disb.getSecondInputStream();
    // The filter applies to the detection copy only.
    final InputStream detect = (filter==null) ? original : filter.doFilter(original);
    // Detection runs inside the constructor, so construction blocks until the sample has been
    // read.
    m_lcsd.detect(detect, samplingSize);

    // Validation wraps only the reading stream, and only when the detected charset is UTF-8.
    // Invalid sequences are replaced rather than reported.
    if ("UTF-8".equals(m_lcsd.getResult().getIANACharacterSet())) 
    {
    	in = new UTF8ValidationFilter(in, 1024, UTF8ValidationFilter.ValidationBehavior.REPLACE);
    }
    
  } // LCSDectectionInputStream

  
  public LCSDResultSet getResult()
  	throws IOException, EOFException, UTFDataFormatException
  {
    LCSDResultSet tmp = m_lcsd.getResult();
    
  	// An empty Oracle language means the sample was too small, and this is reported as
  	// EOFException with NOT_ENOUGH_SAMPLING.
  	if ("".equals(tmp.getORALanguage()))
    {
      throw new EOFException(GDKMessage.getMessage(GDKMessage.NOT_ENOUGH_SAMPLING));
    }
    else
    {
      return tmp;
    }
  } // getResult


  /**
   * These delegate to FilterInputStream, whose underlying stream is the first split stream or its
   * UTF-8 validating wrapper.
   */
  public int read()
    throws IOException, UTFDataFormatException
  {
    return super.read();
  }
  
  public int read(final byte[] bBuf)
    throws IOException, UTFDataFormatException
  {
    return super.read(bBuf);
  } // FilteredInputStream.read(...)
    
  
  public int read(final byte[] bBuf, int iOff, int iLen) 
    throws IOException, UTFDataFormatException
  {
    return super.read(bBuf, iOff, iLen);
  } // FilteredInputStream.read(...)
  
}
