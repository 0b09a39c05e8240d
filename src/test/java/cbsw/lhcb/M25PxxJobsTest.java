/*
 * Drives the flash loader panel inside a real Swing frame and checks the bytes it pushes to a
 * recording device. start builds one frame and one loader that every test shares, so each test
 * also sees the pushes of earlier ones; checks therefore look only at the last push, or at pushes
 * after a count saved before the action. lastCommand checks that the last push went to the M25TX
 * buffer and returns its first bytes, and bytes turns int literals into a byte array so frames can
 * be written as they read. Device memory that the panel reads is preset with write before the
 * action that reads it.
 */
package cbsw.lhcb;

import static cbsw.GuiTestSupport.button;
import static cbsw.GuiTestSupport.chooseFile;
import static cbsw.GuiTestSupport.click;
import static cbsw.GuiTestSupport.menuItem;
import static cbsw.GuiTestSupport.onEdt;
import static cbsw.GuiTestSupport.waitFor;
import static cbsw.GuiTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cbsw.RecordingDepp;

/** The flash loader jobs, through the window main builds, on the stand-in device. */
class M25PxxJobsTest {
  /**
   * Shared by all tests: pushed and pushAddresses only grow, so a test looks at the last entry or
   * at the entries after a size it saved.
   */
  static RecordingDepp depp;
  static JM25Pxx loader;
  static JMenuBar menuBar = new JMenuBar();

  @BeforeAll
  static void start() throws Exception {
    // Saves a hardware entry named flash1 before the window is built; the status test picks it
    // from the menu and expects it stored as hardwareId.
    Preferences.userRoot().node("Hardware/Xilinx/flash1").put("connectionName", "Nexys3");
    depp = new RecordingDepp("Nexys3");
    // Swing components are made and shown on the event thread; onEdt returns once the block has
    // run, so loader is set when the tests start.
    onEdt(() -> {
      JFrame frame = new JFrame("M25PXX");
      frame.setJMenuBar(menuBar);
      loader = new JM25Pxx(menuBar, depp);
      frame.getContentPane().add(loader);
      frame.pack();
      frame.setVisible(true);
    });
  }

  /** The start of the last buffer pushed to the flash, after checking it went to M25TX. */
  static byte[] lastCommand(int n) {
    // The cast unboxes the recorded address so that assertEquals compares two ints rather than an
    // int with an Integer.
    assertEquals(DeppBuffer.M25TX.base, (int) depp.pushAddresses.get(depp.pushAddresses.size() - 1));
    return Arrays.copyOf(depp.last(), n);
  }

  static byte[] bytes(int... b) {
    byte[] r = new byte[b.length];
    // Each value keeps only its low eight bits, so literals such as 0xd8 and 0xff come out as the
    // negative bytes the panel sends.
    for (int i = 0; i < b.length; i++) r[i] = (byte) b[i];
    return r;
  }

  @Test
  void statusShowsTheTwoStatusBytesAndDevicesStoresTheChoice() throws Exception {
    // The two bytes at address 160 are little-endian 0x1234, which the field shows as four hex
    // digits, high byte first.
    write(depp, 0, 160, (byte) 0x34, (byte) 0x12);
    waitFor(() -> "1234".equals(loader.statusTF.getText()));
    click(menuItem(menuBar, "flash1"));
    assertEquals("flash1", Preferences.userNodeForPackage(JM25Pxx.class).node("M25Pxx").get("hardwareId", ""));
  }

  @Test
  void eachCommandPushesItsFramedCommand() {
    // The READ and Sector Erase frames both carry the bytes 0x01, 0x23, 0x45 from this text after
    // their opcode.
    onEdt(() -> loader.rawTF.setText("012345"));
    click(button(loader, "READ"));
    // The first two bytes hold the buffer length less four, little-endian: 72 here for a 76-byte
    // buffer.
    assertArrayEquals(bytes(72, 0, 0, 0x80, 68, 0, 3, 0x01, 0x23, 0x45), lastCommand(10));
    assertEquals(76, depp.last().length);
    click(button(loader, "RDSR"));
    assertArrayEquals(bytes(6, 0, 0, 0x80, 2, 0, 5, 0, 0, 0), lastCommand(10));
    click(button(loader, "RDID"));
    assertArrayEquals(bytes(25, 0, 0, 0x80, 21, 0, 0x9f), lastCommand(7));
    click(button(loader, "WREN"));
    assertArrayEquals(bytes(5, 0, 0, 0x80, 1, 0, 6, 0, 0), lastCommand(9));
    click(button(loader, "Sector Erase"));
    assertArrayEquals(bytes(11, 0, 0, 0, 1, 0, 6, 4, 0, 0xd8, 0x01, 0x23, 0x45, 0, 0), lastCommand(15));
    click(button(loader, "Bulk Erase"));
    assertArrayEquals(bytes(8, 0, 0, 0, 1, 0, 6, 1, 0, 0xc7, 0, 0), lastCommand(12));

    // Show reads the receive buffer; the bytes after the three written ones are zero, which gives
    // the trailing zeros in the hex text.
    write(depp, DeppBuffer.M25RX.base, 0, (byte) 0xC2, (byte) 0x20, (byte) 0x14);
    click(button(loader, "Show"));
    assertTrue(loader.textArea.getText().contains("c22014000000"), loader.textArea.getText());
  }

  @Test
  void programErasesThenWritesThePagesOfTheFile(@TempDir File dir) throws Exception {
    byte[] image = new byte[300];
    // i*3+1 makes each byte differ from its neighbours, so a page shifted by one byte fails the
    // compare.
    for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 3 + 1);
    File bin = new File(dir, "image.bin");
    Files.write(bin.toPath(), image);
    // Pushes are counted from here because earlier tests have already added to the list.
    int before = depp.pushed.size();

    click(button(loader, "Program"));
    chooseFile(bin);
    // The job runs off the test thread; the progress field reaching 0001 marks its end.
    waitFor(() -> "0001".equals(loader.progressTF.getText()));
    // Exactly two pushes: the bulk erase frame, then one burst that holds every page.
    assertEquals(before + 2, depp.pushed.size());
    assertArrayEquals(bytes(8, 0, 0, 0, 1, 0, 6, 1, 0, 0xc7, 0, 0), depp.pushed.get(before));
    byte[] burst = depp.last();
    assertEquals(1066, burst.length);
    // 1062 is 1066 less four, split into low byte then high byte; page 0 follows this 13-byte
    // header.
    assertArrayEquals(bytes(1062 & 0xff, 1062 >> 8, 0, 0x80, 1, 0, 6, 4, 1, 2, 0, 0, 0), Arrays.copyOf(burst, 13));
    assertArrayEquals(Arrays.copyOf(image, 256), Arrays.copyOfRange(burst, 13, 269));
    // The second page's header carries the address bytes 0, 1, 0, that is 0x000100 = 256, the
    // offset of the second 256-byte page.
    assertArrayEquals(bytes(1, 0, 6, 4, 1, 2, 0, 1, 0), Arrays.copyOfRange(burst, 269, 278));
    assertArrayEquals(Arrays.copyOfRange(image, 256, 300), Arrays.copyOfRange(burst, 278, 322));
    // the short last page is filled with the erased value and the end mark follows it
    byte[] erased = new byte[212];
    Arrays.fill(erased, (byte) 0xff);
    assertArrayEquals(erased, Arrays.copyOfRange(burst, 322, 534));
    assertArrayEquals(bytes(0, 0), Arrays.copyOfRange(burst, 534, 536));
  }
}
