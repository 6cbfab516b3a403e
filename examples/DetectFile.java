/*
 * The library's example: detects the language and character set of a file.
 *
 *   java -cp target/lcsd-1.0.jar examples/DetectFile.java FILE
 */

import java.io.EOFException;
import java.io.FileInputStream;

import oracle.i18n.lcsd.LCSDResultSet;
import oracle.i18n.lcsd.LCSDetectionInputStream;

public class DetectFile
{
  public static void main(String[] args) throws Exception
  {
    try (LCSDetectionInputStream is = new LCSDetectionInputStream(new FileInputStream(args[0])))
    {
      LCSDResultSet rs = is.getResult();
      System.out.printf("%s %s (%s) %.2f%n", rs.getORALanguage(), rs.getORACharacterSet(),
                        rs.getIANACharacterSet(), rs.getRatio());
    }
    catch (EOFException e)
    {
      System.out.println(e.getMessage());
    }
  } // main
} // DetectFile
