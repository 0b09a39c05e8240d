/*
 * Drives the test-beam trigger window with its counters, GBTX and scintillator frames, and checks
 * the register writes it records and the logbook entries it appends to elog.log. start deletes the
 * log so that the entries come from this run only, then builds one window on a recording device
 * that all tests share. entries rereads the log until enough entries with a subject appear, last
 * returns the latest data written to a register of base 0, and type edits a field found by its
 * preference key and fires its action so the value is stored and sent.
 */
package cbsw.lhcb;

import static cbsw.GuiTestSupport.button;
import static cbsw.GuiTestSupport.click;
import static cbsw.GuiTestSupport.find;
import static cbsw.GuiTestSupport.frame;
import static cbsw.GuiTestSupport.menuItem;
import static cbsw.GuiTestSupport.onEdt;
import static cbsw.GuiTestSupport.waitFor;
import static cbsw.GuiTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cbsw.RecordingDepp;

/** The test-beam trigger jobs, through the windows main builds, on the stand-in device. */
class TBTriggerJobsTest {
  static RecordingDepp usb;
  static JRichTBTrigger trigger;
  static JMenuBar menuBar = new JMenuBar();
  /**
   * Relative to the working directory, where the tests read the logbook entries back.
   */
  static final File LOG = new File("elog.log");

  @BeforeAll
  static void start() throws Exception {
    LOG.delete();
    usb = new RecordingDepp("Chimaera2");
    // The hardware entry that the menu test picks and expects stored as hardwareId.
    Preferences.userRoot().node("Hardware/Xilinx/bench1").put("connectionName", "Nexys3");
    onEdt(() -> {
      JFrame jf = new JFrame("JRichTBTrigger");
      jf.setJMenuBar(menuBar);
      trigger = new JRichTBTrigger(menuBar, usb);
      jf.getContentPane().add(trigger);
      jf.pack();
      jf.setVisible(true);
    });
  }

  /** Logbook entries with this subject, waited for until there are at least n. */
  static List<String> entries(String subject, int n) {
    List<String> found = new ArrayList<>();
    // found is cleared on each try, so a retry doesn't count an entry twice.
    waitFor(() -> {
      found.clear();
      try {
        // Until the log exists the try returns false and waitFor tries again.
        if (LOG.exists())
          for (String e : Files.readString(LOG.toPath()).split("--- entry"))
            if (e.contains("Subject: " + subject + "\n")) found.add(e);
      } catch (java.io.IOException ex) {
        throw new AssertionError(ex);
      }
      return found.size() >= n;
    });
    return found;
  }

  static byte[] last(int csr) {
    List<byte[]> w = usb.writesTo(0, csr);
    return w.get(w.size() - 1);
  }

  static void type(String prefsKey, String text) {
    JTextField tf = find(trigger, JTextField.class, t -> prefsKey.equals(t.getName()));
    onEdt(() -> {
      tf.setText(text);
      tf.postActionEvent();
    });
  }

  @Test
  void countersShowTheDeviceCountsAndTheRateFollows() throws Exception {
    JFrame counters = frame("JRichTbTrigger Counters");
    // The counter at address 28 (7*4): 0x2710 = 10000, shown zero-padded to ten digits.
    write(usb, 0, 7 * 4, (byte) 0x10, (byte) 0x27, (byte) 0, (byte) 0);
    waitFor(() -> find(counters, JTextField.class, t -> t.getText().equals("0000010000")) != null);
    long t0 = System.currentTimeMillis();
    // The first call sets the reference time and count; the second, 1000 ms later, gives (20000 -
    // 10000) / 1 s = 1.0e+04 Hz.
    onEdt(() -> trigger.countersPanel.updateRate(new Date(t0)));
    write(usb, 0, 7 * 4, (byte) 0x20, (byte) 0x4E, (byte) 0, (byte) 0);
    waitFor(() -> find(counters, JTextField.class, t -> t.getText().equals("0000020000")) != null);
    onEdt(() -> trigger.countersPanel.updateRate(new Date(t0 + 1000)));
    assertTrue(find(counters, JTextField.class, t -> t.getText().trim().equals("1.0e+04 Hz")) != null);
  }

  @Test
  void dbGatesStartOffAsWrittenAndChoosingOneWritesTheGateRegisters() {
    // first start: every gate bit is set and no DB button shows selected
    assertArrayEquals(new byte[] {(byte) 0xFF}, cbsw.GuiTestSupport.read(usb, 0, 1, 1));
    // Register 10 starts at 0x03; gate 9 maps to its bit 1.
    assertArrayEquals(new byte[] {0x03}, cbsw.GuiTestSupport.read(usb, 0, 10, 1));
    for (int n = 0; n < JRichTBTrigger.nGates; n++) {
      String text = "DB " + n;
      assertFalse(find(trigger, JRadioButton.class, b -> text.equals(b.getText())).isSelected(), text);
    }
    JRadioButton db9 = find(trigger, JRadioButton.class, b -> "DB 9".equals(b.getText()));
    click(db9);
    // The first click clears bit 1 and the second sets it back, leaving db9 stored as false.
    assertEquals(0, last(10)[0] & 0x02);
    click(db9);
    assertEquals(0x02, last(10)[0] & 0x02);
    assertFalse(Preferences.userNodeForPackage(JRichTBTrigger.class).node("JRichTBTrigger").getBoolean("db9", true));
  }

  @Test
  void startAndStopWriteTheRunRegistersAndLogTheRun() {
    // Both flags are set so that Start and Stop write logbook entries.
    Preferences.userNodeForPackage(JRichTBTrigger.class).node("JRichTBTrigger").putBoolean("runtime.recording", true);
    Preferences.userRoot().node("RICHTB").putBoolean("autolog", true);
    type("deadtime", "300");
    type("pulse.delay", "50");
    type("pulse.period", "1000");
    type("trigger.0.delay", "7");
    type("trigger.1.delay", "900");
    click(find(trigger, JRadioButton.class, b -> "trg.2".equals(b.getText())));
    // Cleared so that the first write to register 2 below is Start's.
    usb.writes.clear();

    click(button(trigger, "Start"));
    // 300 = 0x012C, written low byte first to register 6.
    assertArrayEquals(new byte[] {0x2C, 0x01}, last(6));
    assertArrayEquals(new byte[] {50, 0}, last(20));
    // 1000 = 0x03E8 goes to register 8; below, 900 = 0x0384 goes to register 18.
    assertArrayEquals(new byte[] {(byte) 0xE8, 0x03}, last(8));
    assertArrayEquals(new byte[] {7, 0}, last(16));
    assertArrayEquals(new byte[] {(byte) 0x84, 0x03}, last(18));
    // Trigger source 2, from the trg.2 button.
    assertArrayEquals(new byte[] {2}, last(0));
    assertEquals(4, usb.writesTo(0, 2).get(0)[0]); // synchronous reset, then the counter reset
    // Start clears bit 0 of register 3 and Stop sets it.
    assertEquals(0, last(3)[0] & 1);
    String start = entries("Start", 1).get(0);
    assertTrue(start.contains("Trigger=trgsrc.2") && start.contains("Deadtime=300"), start);

    click(button(trigger, "Stop"));
    assertEquals(1, last(3)[0] & 1);
    assertTrue(entries("Stop", 1).get(0).contains("<td>Counter J</td>"));
  }

  @Test
  void logCountersListsTheTenCountersAndResetsWriteTheirBits() {
    Preferences.userRoot().node("RICHTB").putBoolean("autolog", true);
    JFrame counters = frame("JRichTbTrigger Counters");
    click(button(counters, "Log counters"));
    String entry = entries("Trigger counters", 1).get(0);
    for (char c = 'A'; c <= 'J'; c++) assertTrue(entry.contains("<td>Counter " + c + "</td>"), entry);

    String[] resets = {"All", "Pulser", "Beam"};
    for (int k = 0; k < 3; k++) {
      click(button(counters, resets[k]));
      // All, Pulser and Beam write 1, 2 and 4 to register 2.
      assertArrayEquals(new byte[] {(byte) (1 << k)}, last(2));
    }
  }

  @Test
  void extraMenuStoresTheDeviceAndOpensTheGbtxAndScintillatorFrames() {
    click(menuItem(menuBar, "bench1"));
    assertEquals("bench1", Preferences.userNodeForPackage(JRichTBTrigger.class).node("JRichTBTrigger").get("hardwareId", ""));
    click(menuItem(menuBar, "GBTX I2C..."));
    // The GbtxDepp's container holds two components.
    assertEquals(2, find(frame("GBTX I2C"), GbtxDepp.class, g -> true).getParent().getComponentCount());
    click(menuItem(menuBar, "Scintillators..."));
    assertTrue(frame("Scintillator trigger").isShowing());
    // Exit uses the window's own exit listener object.
    assertSame(trigger.exitAL, menuItem(menuBar, "Exit").getActionListeners()[0]);
  }
}
