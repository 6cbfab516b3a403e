/*
 * Runs both command-line tools end to end. The first captures what the model lister prints and
 * checks its banner, two model lines and the summary. The second trains a profile into a file in
 * the working folder and deletes it afterwards.
 */
package oracle.i18n.lcsd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LCSDModelsTest
{
  @Test
  void listsTheModelsOfTheProfile()
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Output goes to a buffer and is restored in finally, so even a failing main leaves System.out
    // as it was.
    System.setOut(new PrintStream(buf, true));
    try
    {
      LCSDModels.main(new String[0]);
    }
    finally
    {
      System.setOut(out);
    }

    String list = buf.toString();
    assertTrue(list.startsWith("Language and Character Set File Scanner"), list);
    assertTrue(list.contains("\n 3:FRENCH  WE8ISO8859P1\n"), list);
    assertTrue(list.contains("\n29:TRADITIONAL CHINESE  AL16UTF16\n"), list);
    assertTrue(list.endsWith("==> Profile=lx70001, models=30, facts=0\n"), list);
  }

  @Test
  void trainsTheProfileIntoAFileNamedAlone() throws Exception
  {
    // A bare name with no folder part.
    File out = new File("lx70001-test.glb");
    try
    {
      ProfileBuilder.main(new String[] {"src/main/profile", out.getPath()});
      assertTrue(out.length() > 0);
    }
    finally
    {
      out.delete();
    }
  }
}
