/*
 * Exercises two library helpers. Cbsw.unmarshal and Csr.unmarshall build a Csr from the
 * tbtrigger.xml description, and Cbsw.exec calls a static method of a class given as a
 * bar-separated name and arguments. The Csr test sets fields by number and by hex text, then
 * checks the hex read-back and the placement of the bytes in the register image.
 */
package cbsw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LibraryCallsTest {
  /**
   * Shared by the test methods and never cleared, so the exec check relies on only the exec calls
   * of one test filling it.
   */
  static List<String> calls = new ArrayList<>();

  public static void record(String a) {
    calls.add(a);
  }

  public static void record(String a, String b) {
    calls.add(a + "+" + b);
  }

  @Test
  void unmarshalReadsTheLocalFileAndExecCallsStaticMethods() {
    // the download address is never reached: tbtrigger.xml is in the working directory
    Csr csr = (Csr) Cbsw.unmarshal("https://daq.example/xml/tbtrigger.xml", Csr.class);
    assertEquals(22, csr.csrSize);
    assertEquals(10, csr.getDescriptors().size());

    // Text before the first bar names the method and the rest become String arguments. One
    // argument picks record(String) and two pick record(String, String); an unknown name adds no
    // call and does not throw.
    Cbsw.exec(LibraryCallsTest.class, "record|one");
    Cbsw.exec(LibraryCallsTest.class, "record|one|two");
    Cbsw.exec(LibraryCallsTest.class, "missing|one");
    assertEquals(List.of("one", "one+two"), calls);
  }

  @Test
  void csrFieldsSetAndReadAsHexAcrossBytesAndPlaceAtTheOffset() {
    Csr csr = Csr.unmarshall("https://daq.example/xml/tbtrigger.xml");
    csr.set("deadtime", 0x1AB);
    csr.set("trgsrc", "5");
    csr.set("trigger.0.delay", "FFFFF");
    assertEquals("01ab", csr.get("deadtime"));
    // FFFFF written to trigger.0.delay reads back as 3fff, so the value is cut to that width. The
    // value 0x1AB in deadtime reads back zero-padded to four hex digits.
    assertEquals("3fff", csr.get("trigger.0.delay"));
    byte[] image = csr.toByteArray(2);
    // With argument 2 the image is the 22-byte register block plus 2 bytes, with fields
    // little-endian from index 2 on: trgsrc at 2, deadtime at 8-9, and trigger.0.delay at 18-19.
    // getBytes with offset 0 returns only the field's own two bytes.
    assertEquals(24, image.length);
    assertEquals(5, image[2]);
    assertArrayEquals(new byte[] {(byte) 0xAB, 0x01}, new byte[] {image[8], image[9]});
    assertArrayEquals(new byte[] {(byte) 0xFF, 0x3F}, new byte[] {image[18], image[19]});
    assertArrayEquals(new byte[] {(byte) 0xAB, 0x01}, csr.getBytes("deadtime", 0));
  }
}
