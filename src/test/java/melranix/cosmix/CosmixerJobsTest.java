/*
 * Drives the scintillator coincidence window and its frames, and checks the register writes
 * recorded on a device that all tests share. start builds the window, calls init with the device
 * and keeps a copy of the writes made so far, so the start-up checks don't see the writes of later
 * tests. show returns a frame already on screen or toggles it on through its menu item, and
 * sentAtStart and last pick data by base and register from that copy or from the live list. read
 * and lines let the logger test poll a CSV file that may not exist yet.
 */
package melranix.cosmix;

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
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cbsw.RecordingDepp;
import cbsw.instrument.adept.JniAdeptDepp;

/** The scintillator counter jobs, through the windows the program builds, on the stand-in. */
class CosmixerJobsTest {
  static RecordingDepp depp;
  static JCosmixerDepp cosmixer;
  static JMenuBar menuBar = new JMenuBar();

  @BeforeAll
  static void start() throws Exception {
    depp = new RecordingDepp("Chimaera2");
    onEdt(() -> {
      JFrame jF = new JFrame("JCosmixerDepp");
      jF.setJMenuBar(menuBar);
      cosmixer = new JCosmixerDepp(menuBar);
      jF.getContentPane().add(cosmixer);
      // init runs on the event thread before the frame is shown; the writes it makes are what
      // atStart captures.
      cosmixer.init(depp);
      jF.pack();
      jF.setVisible(true);
    });
    // Copied because later tests clear depp.writes.
    atStart = new ArrayList<>(depp.writes);
  }

  static List<RecordingDepp.Write> atStart;

  /** The frame a Main menu item toggles, shown. */
  static JFrame show(String item, String title) {
    for (java.awt.Window w : java.awt.Window.getWindows())
      if (w instanceof JFrame && title.equals(((JFrame) w).getTitle()) && w.isShowing()) return (JFrame) w;
    click(menuItem(menuBar, item));
    return frame(title);
  }

  static List<byte[]> sentAtStart(int base, int csr) {
    return RecordingDepp.dataOf(atStart, base, csr);
  }

  static byte[] last(int base, int csr) {
    List<byte[]> w = depp.writesTo(base, csr);
    return w.get(w.size() - 1);
  }

  @Test
  void startSendsThresholdsStretchesAndMasks() {
    // Six mask registers from 72, each with the inverse of mask 0x03 in the fifth byte.
    for (int i = 0; i < 6; i++) assertArrayEquals(new byte[] {0, 0, 0, 0, (byte) ~3}, sentAtStart(16, 72 + i).get(0));
    // Four stretch registers from 68, each set to 1.
    for (int i = 0; i < 4; i++) assertArrayEquals(new byte[] {0, 0, 0, 0, 1}, sentAtStart(16, 68 + i).get(0));
    List<byte[]> thresholds = sentAtStart(96, 0);
    // One threshold write per stream, four in all.
    assertEquals(4, thresholds.size());
    // 100 mV times the default scale 4 is 400; bit 3 of the last byte picks the odd stream
    assertArrayEquals(new byte[] {0, 0, 0, 0, (byte) 0x90, 0x01, 0x08}, thresholds.get(3));
  }

  @Test
  void editedThresholdStretchAndMaskAreSent() {
    JCosmixerDepp.ThresholdPanel stream2 = find(cosmixer, JCosmixerDepp.ThresholdPanel.class, p -> p.index == 2);
    onEdt(() -> {
      // 200.5 mV times scale 4 is 802 = 0x0322, little-endian 0x22, 0x03; the last byte is 0
      // because stream 2 is even.
      stream2.text.setText("200.5");
      stream2.text.postActionEvent();
      stream2.stretchTF.setText("7");
      stream2.stretchTF.postActionEvent();
    });
    assertArrayEquals(new byte[] {0, 0, 0, 0, 0x22, 0x03, 0}, last(96, 0));
    // Byte 4 of register 65 becomes 2 for stream 2.
    assertArrayEquals(new byte[] {2}, java.util.Arrays.copyOfRange(last(16, 65), 4, 5));
    // The stretch of stream 2 goes to register 68 + 2 = 70.
    assertArrayEquals(new byte[] {0, 0, 0, 0, 7}, last(16, 70));

    JFrame coincidences = show("Coincidence setup...", "Coincidence configuration");
    JCheckBox stream3 = find(coincidences, JCheckBox.class, b -> b.getParent() instanceof JCosmixerDepp.CoincidenceSetupPanel
        && ((JCosmixerDepp.CoincidenceSetupPanel) b.getParent()).index == 4 && "3".equals(b.getText()));
    click(stream3);
    // Panel 4's mask 0x03 gains stream 3 (0x08) to give 0x0B, written inverted to register 72 + 4
    // = 76.
    assertArrayEquals(new byte[] {0, 0, 0, 0, (byte) ~0x0B}, last(16, 76));
  }

  @Test
  void clearCountersResetsAndRestoresTheMasks() {
    // Counter 2 at 16 + 4*2 = 24 in base 16; 0x3039 = 12345.
    write(depp, 16, 16 + 4 * 2, (byte) 0x39, (byte) 0x30, (byte) 0, (byte) 0);
    JFrame counters = show("Counters...", "Coincidence counters");
    waitFor(() -> find(counters, JTextField.class, t -> "0000012345".equals(t.getText())) != null);

    // a failed read keeps the count shown
    JCosmixerDepp.CounterPanel counter2 = find(counters, JCosmixerDepp.CounterPanel.class, p -> p.id == 2);
    JniAdeptDepp failing = new JniAdeptDepp("Missing");
    onEdt(() -> {
      // The static device is swapped and restored within one event-thread task, so no other event
      // sees the failing one.
      JCosmixerDepp.depp = failing;
      counter2.updateCount();
      JCosmixerDepp.depp = depp;
    });
    assertEquals("0000012345", counter2.countTF.getText());

    // with snapshot rates set when a counter is made, its first rate is measured from then
    Preferences prefs = Preferences.userNodeForPackage(JCosmixerDepp.class).node("JCosmixerDepp");
    prefs.putBoolean("rate.snapshot", true);
    try {
      JCosmixerDepp.CounterPanel[] made = new JCosmixerDepp.CounterPanel[1];
      onEdt(() -> {
        // Made after the flag is set, since the snapshot is taken when the counter is created.
        made[0] = cosmixer.new CounterPanel(0, "Coinc.0", 10, java.awt.Color.yellow, false);
        made[0].updateRate(new java.util.Date());
      });
      assertEquals(0.0, made[0].getRate());
    } finally {
      // Removed in finally so later tests see the default.
      prefs.remove("rate.snapshot");
    }

    // Cleared so only the writes of Clear counters are counted.
    depp.writes.clear();
    click(menuItem(menuBar, "Clear counters"));
    List<byte[]> mask0 = depp.writesTo(16, 72);
    assertEquals(2, mask0.size());
    // Mask 0 is first set to all ones, then restored to the inverse of panel 0's mask.
    assertEquals((byte) 0xFF, mask0.get(0)[4]);
    JCosmixerDepp.CoincidenceSetupPanel panel0 = find(show("Coincidence setup...", "Coincidence configuration").getContentPane(),
        JCosmixerDepp.CoincidenceSetupPanel.class, p -> p.index == 0);
    assertEquals((byte) ~panel0.mask, mask0.get(1)[4]);
    // Clear counters also writes 1 to register 2 of base 0.
    assertArrayEquals(new byte[] {0, 0, 0, 0, 1}, last(0, 2));
  }

  @Test
  void loggingWritesHeaderAndRecordsAndPauseDropsThem(@TempDir File dir) throws Exception {
    File csv = new File(dir, "run.csv");
    JFrame logger = show("Log data...", "Data logger");
    DataLoggerControl control = find(logger, DataLoggerControl.class, c -> true);
    // a file that cannot be created leaves the logger stopped
    onEdt(() -> control.fileNameTF.setText(new File(dir, "none/run.csv").getPath()));
    click(button(logger, "Start"));
    // After the failed open, isLogging is false and Start stays enabled.
    assertTrue(!control.isLogging() && button(logger, "Start").isEnabled());
    onEdt(() -> {
      control.fileNameTF.setText(csv.getPath());
      control.intervalTF.setText("1");
      control.intervalTF.postActionEvent();
    });
    click(button(logger, "Start"));
    // A header line and at least two records.
    waitFor(() -> lines(csv) >= 3);
    assertTrue(read(csv).startsWith("DD/MM/YYYY HH:MM:SS , time , count0"));
    click(button(logger, "Pause"));
    // Lets a record already under way land before the count is taken.
    Thread.sleep(300);
    int paused = lines(csv);
    // No line may appear in the 2.2 s that follow.
    Thread.sleep(2200);
    assertEquals(paused, lines(csv));
    click(button(logger, "Resume"));
    waitFor(() -> lines(csv) > paused);
    click(button(logger, "Stop"));
    // date and time, milliseconds since Start, six counts
    String record = read(csv).split("\n")[1];
    assertTrue(record.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d , \\d+ ,(\\d+ , ){6}"), record);
  }

  static String read(File f) {
    try {
      // A file not yet created reads as empty, so lines gives 0.
      return f.exists() ? Files.readString(f.toPath()) : "";
    } catch (java.io.IOException e) {
      throw new AssertionError(e);
    }
  }

  static int lines(File f) {
    // Counts '\n' only, so a last line without its newline isn't counted.
    return (int) read(f).chars().filter(c -> c == '\n').count();
  }
}
