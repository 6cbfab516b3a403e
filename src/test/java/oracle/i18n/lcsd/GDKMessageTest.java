/*
 * Checks that GDKMessage prefixes the short-sample message with its GDK-06006 number.
 */
package oracle.i18n.lcsd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GDKMessageTest
{
  @Test
  void buildsTheMessageOfItsNumber()
  {
    assertEquals("GDK-06006: The sample is too short to detect language and character set",
                 GDKMessage.getMessage(GDKMessage.NOT_ENOUGH_SAMPLING));
  }
}
