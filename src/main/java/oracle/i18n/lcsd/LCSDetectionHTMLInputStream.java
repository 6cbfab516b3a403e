/*
 * Detection input stream that hands a fresh LCSDHTMLFilter to LCSDetectionInputStream, so the
 * language and charset are detected on HTML text with markup removed. A null expected locale means
 * no expected locale, and the sampling size defaults to DEFAULT_SAMPLING_SIZE.
 */
package oracle.i18n.lcsd;

import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

/**
 *
 * LCSDetectionHTMLInputStream is an LCSDetectionInputStream that filters
 * the HTML markup out of the sample before detection.
 * @see oracle.i18n.lcsd.LCSDetectionInputStream
 */

public class LCSDetectionHTMLInputStream
extends LCSDetectionInputStream
{

  public LCSDetectionHTMLInputStream(final InputStream i) throws IOException, UTFDataFormatException
  { 
    // The filter applies only to the detection copy of the input, while read() returns the
    // unfiltered bytes.
    super( null, i, DEFAULT_SAMPLING_SIZE, new LCSDHTMLFilter());
  }
  
  public LCSDetectionHTMLInputStream(final String expectedLocale, final InputStream i) throws IOException, UTFDataFormatException
  {
    super( expectedLocale, i, DEFAULT_SAMPLING_SIZE, new LCSDHTMLFilter());
  } 

  public LCSDetectionHTMLInputStream(final InputStream i, int samplingSize) throws IOException, UTFDataFormatException
  {
    super( null, i, samplingSize, new LCSDHTMLFilter());
  }
  
  public LCSDetectionHTMLInputStream(final String expectedLocale, final InputStream i, int samplingSize) throws IOException, UTFDataFormatException
  {
    super( expectedLocale, i, samplingSize, new LCSDHTMLFilter());
  }
 

}
