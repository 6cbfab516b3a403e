package oracle.i18n.lcsd;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 *
 * This class filters HTML input: text content is passed through, the values
 * of the ALT, VALUE, STANDBY and SUMMARY attributes of selected tags are
 * returned in place of their tags, script and style blocks are skipped and
 * the charset declared in a META tag is extracted.
 */

public class HTMLFilterStream
extends FilterInputStream
{
private static final int BUFSIZE = 2048;
/**
 * Holds the value of the last matched attribute. read() serves it from currpos up to attrvaluelen
 * before consuming more input.
 */
private int [] attributevalue;
private int currpos;
private int attrvaluelen;
/**
 * True when the '>' of the current tag has already been consumed, so skipping routines must not
 * read on into the text after the tag.
 */
private boolean endoftag ;
private String charset= new String();

  /**
   * Create a wrapper HTMLFilterStream on the given InputStream 'is'. This
   * will used to extract the character set information of the html file by
   * filtering the meta tag information, thereby it can be used in char set
   * detection of the html file.
   * @param is The input stream to be wrapped
   */
  public HTMLFilterStream(final InputStream is)
  {
    super(is);
    attributevalue = new int [BUFSIZE];
    currpos =0;
    attrvaluelen =0;
    endoftag = false;
    charset = new String();
  }

  /**
    * Read bytes from the HTML file into the byte array.
    * This method will not return until one of the terminating conditions
    * occur.
    * @param b byte array to read bytes from the HTMLFilterStream
    * @exception IOException If an Input/Output error occurs
    * @return number of bytes read, -1 on the end-of-file
    */
  public int read(final byte [] b) throws IOException
  {
    return read (b, 0, b.length);
  }

  /**
    * Read bytes into the the byte array starting from off, for a length of len.
    * @param b   byte array to read bytes from the HTMLFilterStream
    * @param off the offset in the buffer
    * @param len the length of the buffer to be filled
    * @exception IOException If an I/O error has occurred.
    * @return number of bytes read, -1 on the end-of-file
    */
  public int read(final byte[] b, final int off, final int len)
    throws IOException
  {
    int c;
    int i;

    // bounds check
    if (   (off
          | len
          | (off + len)
          | (b.length - (off + len))) < 0) throw new IndexOutOfBoundsException();
    else if (len == 0) return 0;

    // Bytes come one at a time from the filtering read(). The next byte is fetched only while
    // there is room, so no filtered byte is read and then dropped. The result is -1 only when
    // nothing was stored.
    c = read();

    i = off;
    while (  (i < off + len)
          && (c != -1))
    {
      b[i++] = (byte) c;
      if (i != off + len)
      {
        c = read();
      }
    }
    if (i-off == 0) return -1;
    else return i-off;
  }
  /**
    * Read bytes from the HTMLFilterStream.
    * This method will not return until one of the terminating conditions
    * occur.
    * @exception IOException If an Input/Output error occurs
    * @return the next byte of data, or -1 if the end of the stream is reached.
    */
  public int read() throws IOException
  {
    int read;

    // return pending attribute value characters first
    if (currpos < attrvaluelen) return attributevalue[currpos++];

    // Each '<' starts a tag that is consumed here. Any other byte, including -1 at end of stream,
    // is returned as is.
    while ((read = in.read()) == '<')
    {
      String  tag = getTag();

      if (  tag.equalsIgnoreCase("APPLET")
         || tag.equalsIgnoreCase("AREA")
         || tag.equalsIgnoreCase("IMG")
         || tag.equalsIgnoreCase("INPUT")
         )
      {

        if (getAttribute("ALT"))
        {
          setAttributeValue();
          skipToTagEnd();
          return attributevalue[currpos++];
        }
        else
        {
          skipToTagEnd();
          continue;
        }

      }
      else if (  tag.equalsIgnoreCase("OPTION")
              || tag.equalsIgnoreCase("PARAM")
              )
      {
        if (getAttribute("VALUE"))
        {
          setAttributeValue();
          skipToTagEnd();
          return attributevalue[currpos++];
        }
        else
        {
          skipToTagEnd();
          continue;
        }

      }
      else if (tag.equalsIgnoreCase("OBJECT"))
      {

        if (getAttribute("STANDBY"))
        {
          setAttributeValue();
          skipToTagEnd();
          return attributevalue[currpos++];
        }
        else
        {
          skipToTagEnd();
          continue;
        }

      }
      else if (tag.equalsIgnoreCase("TABLE"))
      {
        if (getAttribute("SUMMARY"))
        {
          setAttributeValue();
          skipToTagEnd();
          return attributevalue[currpos++];
        }
        else
        {
          skipToTagEnd();
          continue;
        }

      }
      else if (tag.equalsIgnoreCase("META"))
      {

        if (getAttribute("CONTENT"))
        {

          // Only the charset is kept from the META content, and a later declaration overrides an
          // earlier one. The tag itself yields no output.
          String declared = extractCharset(getContent());
          if (declared != null) charset = declared;
        }

        skipToTagEnd();
        continue;
      }
      else if (tag.equalsIgnoreCase("script"))
      {
        // Script and style bodies are skipped up to the closing tag, so their code never reaches
        // detection.
        skipToCloseTag("/script");
      }
      else if (tag.equalsIgnoreCase("style"))
      {
        skipToCloseTag("/style");
      }
      else
      {
        skipToTagEnd();
      }

    }

    return read;

  }

  /**
    * Skip all the bytes till the tag ends ( i.e. greater-than symbol is met ).
    * @exception IOException If an I/O error has occurred.
    */
  private void skipToTagEnd() throws IOException
  {
    int ch;

    // The tag's '>' was already read; reading again would swallow following text.
    if (endoftag) return;

    do
    {
      ch =  in.read();
    } while ((ch != '>') && (ch != -1));

    endoftag = true;
  }

  /**
    * Skip all the bytes up to and including the given closing tag.
    * @param closeTag
    * @throws IOException If an Input/Output error occurs
    */
  private void skipToCloseTag(final String closeTag)
    throws IOException
  {
    int ch;
    String tag;

    // Finishes the opening tag first, then compares each following tag name case-insensitively.
    // Without a matching close tag, everything up to end of stream is skipped.
    skipToTagEnd();

    do
    {
      ch =  in.read();
      if (ch == '<')
      {
        tag = getTag();
        skipToTagEnd();
        if (tag.equalsIgnoreCase(closeTag)) return;
      }
    } while (ch != -1);
  }

  /**
    * Search for the next quote, store all the characters between the quotes
    * and make endoftag false and currpos 0.
    * @exception IOException If a I/O failure occurs
    */
  private void setAttributeValue() throws IOException
  {
    // Only double-quoted values are captured. An unquoted value, or '>' or end of stream before a
    // quote, stores nothing and marks the tag as ended. Values longer than BUFSIZE (2048) are
    // truncated.
    int ch;
    attrvaluelen = 0;
    currpos = 0;

    do
    {
      ch =  in.read();
    } while ((ch != '"') && (ch != -1) && (ch != '>'));

    if (ch != '"')
    {
      endoftag = true;
      return;
    }
    else ch = in.read();

    do
    {
      if (attrvaluelen < attributevalue.length)
      {
        attributevalue[attrvaluelen++]= ch;
      }
      ch =  in.read();
    } while ((ch != '"') && (ch != -1) && (ch != '>'));

    // The value ended at its closing quote, so the tag's '>' is still unread.
    if ((ch == '"')) endoftag = false;
    else endoftag = true;

  }

  /**
    * The String that identifies the tag i.e. the name of the tag is read here.
    * @return the name of the tag read
    * @exception IOException If an I/O error has occurred.
    */
  private String getTag()
    throws IOException
  {
    // A tag name ends at '>', a space or end of stream. Names longer than 1024 bytes are
    // truncated, and endoftag records whether '>' was the terminator.
    int ch;
    int len = 0;
    byte [] b = new byte[1024];

    ch =  in.read();

    while ((ch != '>') && (ch != ' ') && ch != -1)
    {
      if (len < b.length)
      {
        b[len++] = (byte) ch;
      }
      ch =  in.read();
    }

    if (ch == '>') endoftag = true;
    else endoftag = false;

    return new String (b,0,len,"ASCII");
  }

  /**
    * This gets the first occurrence of the attribute name passed to it.
    * @param attr attribute name for searching in the tag
    * @return true, if attribute is found
    * @exception IOException If an I/O error has occurred.
    */
  private boolean getAttribute(String attr)
    throws IOException
  {
    int ch;
    int len = 0;
    byte [] b = new byte[1024];

    ch =  endoftag ? '>' : in.read(); // a tag already ended has no attribute

    while ((ch != '>') && ch != -1)
    {

      while (ch == ' ') ch = in.read();

      // Attribute names are read as ASCII letters and '-' only. Any other byte ends the name.
      while (((97<=ch) && (ch <=122))
             || ((65<=ch) && (ch <= 90))
             || ((ch == 45) /*compare to '-' since we are reading ascii*/))
      {
        if (len < b.length)
        {
          b[len++] = (byte) ch;
        }
        ch = in.read();
      }

      if ((len > 0) && (ch != '>')) // a valueless attribute may end the tag
      {
        if (new String (b,0,len,"ASCII").equalsIgnoreCase(attr))
        {
          endoftag = false;
          return true;
        }
        else
        {
          skipAttrValue();
          len = 0;
        }
      }

      if (ch != '>') ch = endoftag ? '>' : in.read(); // the tag may have ended
    }

    endoftag = true;
    return false;
  }
  /**
    * In case,we encounter any other attribute than the one we are interested
    * in()i.e:desired attribute), we skip its value using this method.
    * @exception IOException If an I/O error occurs
    */
  private void skipAttrValue()
    throws IOException
  {
    // Skips the next double-quoted string. The tag counts as still open only if the closing quote
    // was found before '>' or end of stream.
    int ch;

    do
    {
      ch =  in.read();

    } while ((ch != '"') && (ch != '>') && (ch != -1));

    if (ch == '"')
    {
      do
      {
        ch =  in.read();
      } while ((ch != '"') && (ch != '>') && (ch != -1));

      if (ch == '"')
      {
        endoftag = false;
      }
      else
      {
        endoftag = true;
      }
    }
    else
    {
      endoftag = true;
    }
  }

  /**
    * Get all the characters between the next open double quote and the
    * closing double quote.
    * @exception IOException If an I/O error occurs.
    * @return a string which has all the chars encompassed in double quotes.
    */
  private String getContent()
    throws IOException
  {
    int len = 0;

    byte [] b = new byte[BUFSIZE];

    int ch = in.read();

    while ((ch != '"') && (ch != '>') && (ch != -1))
    {
      ch = in.read();
    }

    if ((ch == '"'))
    {
      ch = in.read();

      // Every byte read is stored, including the closing quote, which the final len-1 drops. An
      // empty value ("") stores just the quote and returns "".
      b[len++] = (byte) ch;

      while ((ch != '"') && (ch != '>') && (ch != -1))
      {
        ch = in.read();
        if (len < BUFSIZE)
        {
          b[len++] = (byte) ch;
        }
      }

    }
    else
    {
      // end of the tag or of the stream reached without a quoted value
      endoftag = true;
      return new String (b,0,len,"ASCII");
    }

    if ((ch == '"')) endoftag = false;
    else endoftag = true;

    return new String (b,0,len-1,"ASCII");
  }

  /**
    * Extract the character set from a "charset=..." entry in the content.
    * @param str content of the META tag. NULL string will
    * be returned if charset touple is not found
    * @exception IOException If an I/O error occurs.
    * @return the character set name specified on charset touple
    */
  private String extractCharset(String str)
    throws IOException
  {

   // Splits on ';' and takes the first token longer than 7 characters that starts, after trimming,
   // with "charset" in any case. For "text/html; charset=UTF-8" the token " charset=UTF-8" yields
   // "UTF-8". Returns null when no token qualifies.
   String charset = null;
   StringTokenizer parser  = null;
   String token = null;

   parser = new StringTokenizer(str, ";", false);

   while (parser.hasMoreTokens())
   {
       token = parser.nextToken();

       if (token.length() > 7 )
       {
           if (token.trim().regionMatches(true, 0, "charset", 0, 7))
           {
               charset = token.substring(token.indexOf('=') + 1);

               return charset.trim();
           }
       }
   }

   return null;
  }

  /**
   * Empty until a META charset has been parsed, so it is meaningful only after the stream has been
   * read.
   */
  public String getCharset()
  {
    return charset;
  }

}
