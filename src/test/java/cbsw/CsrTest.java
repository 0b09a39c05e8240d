/*
 * Checks that Csr.main prints the register names of the tbtrigger description. Standard output is
 * swapped for an in-memory buffer during the call, and the last ten printed lines are compared in
 * order. The saved stream is restored in finally, so later tests still print normally if main
 * throws.
 */
package cbsw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class CsrTest {

  @Test
  void mainPrintsTheRegisterNamesOfTbtrigger() {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      Csr.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    String[] lines = buffer.toString().split("\n");
    assertEquals("trgsrc gates.low resets switches deadtime pulse.period gates.high trigger.0.delay trigger.1.delay pulse.delay",
        String.join(" ", java.util.Arrays.copyOfRange(lines, lines.length - 10, lines.length)));
  }
}
