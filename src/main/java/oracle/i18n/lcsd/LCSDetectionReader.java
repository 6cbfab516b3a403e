/*
 * Reader that decodes a byte stream with its detected character set, or passes a Reader through
 * while detecting the language of a sample. Byte constructors run detection through an
 * LCSDetectionInputStream, then wrap that stream in an InputStreamReader. Reader constructors
 * split the input with DualReaderBuilder, detect on up to 8192 chars of one copy and read from the
 * other. Every read, mark and close call delegates to m_reader.
 */
package oracle.i18n.lcsd;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import oracle.i18n.util.DualReaderBuilder;
import oracle.i18n.util.LocaleMapper;

public class LCSDetectionReader
  extends Reader
{
  protected static final int DEFAULT_SAMPLING_SIZE = 8192;
  private   static final String ORACHARSET_PREFIX  = "X-ORACLE-";

  /**
   * Exactly one of m_lcsdis and m_lcsd is non-null: byte constructors set m_lcsd to null, and
   * Reader constructors set m_lcsdis to null. getResult depends on this.
   */
  private   final Reader                   m_reader;
  private   final LCSDetectionInputStream  m_lcsdis;
  private   final LCSDetector              m_lcsd;

	public LCSDetectionReader (final InputStream is)
	  throws IOException, UTFDataFormatException
	{
		this(null, is, DEFAULT_SAMPLING_SIZE, null);
	}


	public LCSDetectionReader(final InputStream is, 
		                        int  samplingSize)
	  throws IOException, UTFDataFormatException
	{
	  this(null, is, samplingSize, null);
	}


	public LCSDetectionReader(final String expectedLocale, 
	                          final InputStream is)
	  throws IOException, UTFDataFormatException
	{
	  this(expectedLocale, is, DEFAULT_SAMPLING_SIZE, null);
	  
	}


	public LCSDetectionReader(final String expectedLocale, 
		                        final InputStream is, 
		                        int  samplingSize)
	  throws IOException, UTFDataFormatException
	{
    this(expectedLocale, is, samplingSize, null);
	}


	public LCSDetectionReader(final String expectedLocale, 
		                        final InputStream is, 
		                        int  samplingSize,
		                        final LCSDetectionFilter filter)
	  throws IOException, EOFException, UTFDataFormatException
	{
	  m_lcsdis  = new LCSDetectionInputStream(expectedLocale, is, samplingSize, filter); 

	  java.io.Reader r = null;

	  // getResult already throws EOFException when no language was found, before any charset is
	  // chosen.
	  LCSDResultSet rs = m_lcsdis.getResult();
	  
		String jcs = rs.getJavaCharacterSet();
		
		// An empty Java name means too little sampling. A null name means the Oracle charset has
		// no Java mapping, so the "X-ORACLE-" name path is used.
		if ("".equals(jcs))
		{
		  throw new EOFException(GDKMessage.getMessage(GDKMessage.NOT_ENOUGH_SAMPLING));
		}
		else if (jcs!=null)
		{
		  // Decoding reads from m_lcsdis, so the bytes include those consumed during sampling, and
		  // they are UTF-8 validated when UTF-8 was detected.
		  r = new InputStreamReader(m_lcsdis, jcs);
		}
		else
		{
		  r = createInputStreamReader(rs.getORACharacterSet());
		}
		
    m_reader  = r ;
    m_lcsd    = null;
    
	}


  public LCSDetectionReader (final String expectedLocale, 
                                  final InputStream is,
                                  int  samplingSize,
                                  final LCSDetectionFilter filter, int mode)
    throws IOException, EOFException, UTFDataFormatException
  { 
    m_lcsdis  = new LCSDetectionInputStream(expectedLocale, is, samplingSize, filter); 

    java.io.Reader r = null;
    String jcs = null;
    String declaredJavaCharset = new String();

    // mode 1: use the charset declared in the filtered content, if any
    if (mode == 1)
    {
      // Mode 1 requires a non-null filter. Its declared charset exists only after detection ran
      // inside the LCSDetectionInputStream constructor above.
      declaredJavaCharset = LocaleMapper.getJavaCharacterSet(2, filter.getCharset());
    }

    // The result is still fetched, so too little sampling throws EOFException even when a charset
    // was declared.
    LCSDResultSet rs = m_lcsdis.getResult();

    if (declaredJavaCharset == null || "".equals(declaredJavaCharset))
    {
      // no declared charset: use the detected one
      jcs = rs.getJavaCharacterSet();
    }
    else
    {
      jcs = declaredJavaCharset;
    }

    if ("".equals(jcs))
		{
		  throw new EOFException(GDKMessage.getMessage(GDKMessage.NOT_ENOUGH_SAMPLING));
		}
	    else if (jcs!=null)
		{
		  r = new InputStreamReader(m_lcsdis, jcs);
		}
		else
		{
		  r = createInputStreamReader(rs.getORACharacterSet());
		}

    m_reader  = r ;
    m_lcsd    = null;
  }



  public LCSDetectionReader(Reader rdr)
    throws IOException
  {
    this(null, rdr);
  } 

	public LCSDetectionReader(final String expectedLocale, Reader rdr)
	  throws IOException
	{
    // Both readers replay the same characters, so consuming the second for detection leaves the
    // first intact for callers.
    final DualReaderBuilder  drb = new DualReaderBuilder(rdr, DEFAULT_SAMPLING_SIZE);
    m_reader  = drb.getFirstReader();
    m_lcsdis  = null;
    m_lcsd    = (expectedLocale==null) 
                ? new LCSDetector()
                : new LCSDetector(expectedLocale);

    final Reader regen = drb.getSecondReader();
    final char[] buf = new char[DEFAULT_SAMPLING_SIZE];
    // One read may return fewer characters than the buffer holds. At end of input it returns -1,
    // and Math.max turns that into an empty sample.
    final int len = regen.read(buf);
    m_lcsd.detect(java.util.Arrays.copyOf(buf, Math.max(len, 0)));
    regen.close();
	}


  public synchronized LCSDResultSet getResult()
    throws IOException, UTFDataFormatException
  {
    return (m_lcsdis!=null)
           ? m_lcsdis.getResult()
           : m_lcsd.getResult();
  } // getResult


	public int read()
	  throws IOException, UTFDataFormatException
	{
	  return m_reader.read();
	} // read
	

  public int read (final char[] buf, int offset, int len)
    throws IOException, UTFDataFormatException
  {
    return m_reader.read(buf, offset, len);
  }
  
  public void close()
    throws IOException
  {
    m_reader.close();
  }

  public boolean ready()
    throws IOException
  {
    return m_reader.ready();
  }

  public boolean markSupported()
  {
    return m_reader.markSupported();
  }

  public void mark(int readAheadLimit)
    throws IOException
  {
    m_reader.mark(readAheadLimit);
  }

  public void reset()
    throws IOException
  {
    m_reader.reset();
  }

	
  public int read(char[] carr)
    throws IOException, UTFDataFormatException
  {
    return m_reader.read(carr);
  } // read


  // Creates a reader for the Oracle character set through its
  // "X-ORACLE-" prefixed charset name.
  private InputStreamReader createInputStreamReader(String orachset)
    throws UnsupportedEncodingException
  {
    InputStreamReader isr = null;
    // The prefix test ignores case: "ABC" becomes "X-ORACLE-ABC", while "x-oracle-ABC" is kept
    // unchanged.
    String javachset = (orachset.toUpperCase(Locale.US).startsWith(ORACHARSET_PREFIX))
                       ? orachset
                       : ORACHARSET_PREFIX + orachset;
    try
    {
      isr = new InputStreamReader(m_lcsdis, javachset);
    }
    catch (UnsupportedEncodingException uee)
    {
    	// The original exception is replaced by the GDK-06007 message text, without its cause.
    	throw new UnsupportedEncodingException(GDKMessage.getMessage(GDKMessage.UNSUPPORTED_ENCODING));
    }
    
    return isr;
  } // createInputStreamReader
} // LCSDetectionReader
