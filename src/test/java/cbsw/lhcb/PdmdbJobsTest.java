/*
 * Drives the PDMDB board window and its master link panels, and checks the registers and frames
 * they produce. The board frame is built once, and its register memory is read and preset through
 * a second connection opened on a device name; each master link panel instead gets its own
 * recording device, so its pushes can be checked on their own. The loops step through 16-byte
 * command slots after four leading bytes and decode each one with scaCommand, and jtagData gathers
 * the JTAG data words from a list of pushes. File paths reach the panels through preferences that
 * are set before the button that reads them is clicked.
 */
package cbsw.lhcb;

import static cbsw.GuiTestSupport.button;
import static cbsw.GuiTestSupport.click;
import static cbsw.GuiTestSupport.find;
import static cbsw.GuiTestSupport.frame;
import static cbsw.GuiTestSupport.onEdt;
import static cbsw.GuiTestSupport.read;
import static cbsw.RecordingDepp.scaCommand;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cbsw.RecordingDepp;
import cbsw.instrument.adept.JniAdeptDepp;

/** The PDMDB data board jobs, through the windows JPDMDBDepp builds, on the stand-in device. */
class PdmdbJobsTest {
  static JPDMDBDepp board;
  static JniAdeptDepp device;
  /**
   * Preference node of the master link panels; tests put file names here before the panel's button
   * reads them.
   */
  static final Preferences SCA = Preferences.userNodeForPackage(ScaPanel.class).node("SCA");

  @BeforeAll
  static void start() throws Exception {
    onEdt(() -> {
      board = new JPDMDBDepp();
      JFrame f = board.makeFrame("JPDMDBDepp");
      f.pack();
      f.setVisible(true);
    });
    // Opened after the frame is built; every memory check in the board tests relies on this
    // connection reaching the memory that the board's buttons write.
    device = new JniAdeptDepp("Nexys3");
    device.open();
  }

  static byte[] memory(int base, int address, int n) {
    return read(device, base, address, n);
  }

  static void write(int base, int address, byte... data) {
    cbsw.GuiTestSupport.write(device, base, address, data);
  }

  static AbstractButton named(Container root, String name) {
    return find(root, AbstractButton.class, b -> name.equals(b.getName()));
  }

  static Container component(Container root, String name) {
    return find(root, Container.class, c -> name.equals(c.getName()));
  }

  /**
   * Sets the text and fires the field's action, as pressing Enter would, so the listeners that
   * store or send on Enter run.
   */
  static void type(JTextField tf, String text) {
    onEdt(() -> {
      tf.setText(text);
      tf.postActionEvent();
    });
  }

  static JTextField field(Container root, String name) {
    return find(root, JTextField.class, t -> name.equals(t.getName()));
  }

  @Test
  void controlPanelWritesTheRegisterBytesOfEachCommand() {
    click(named(board, "init"));
    // init sets bits 0, 2 and 3 of register 0x18 (mask 0x0D); the other bits are not checked.
    assertEquals(0x0D, memory(0x00, 0x18, 1)[0] & 0x0D);
    click(named(board, "shutdown"));
    assertEquals(0, memory(0x00, 0x18, 1)[0] & 0x0D);

    click(named(board, "enable"));
    assertEquals(1, memory(0x00, 0x26, 1)[0]);
    click(named(board, "disable"));
    assertEquals(0, memory(0x00, 0x26, 1)[0]);

    // Presetting 0xFF makes the clear done by reset visible.
    write(0x00, 0x27, (byte) 0xFF);
    click(named(board, "reset"));
    assertEquals(0, memory(0x00, 0x27, 1)[0]);

    click(named(board, "trigger"));
    assertEquals(1, memory(0x00, 0x80, 1)[0] & 1);

    String[] tfc = {"tfc-trigger", "tfc-sync", "tfc-bxreset", "tfc-tp"};
    // Each button's whole byte at 0x81 is compared exactly; sync sets two bits, 0x06.
    int[] bits = {0x01, 0x06, 0x04, 0x08};
    for (int k = 0; k < tfc.length; k++) {
      click(named(board, tfc[k]));
      assertEquals(bits[k], memory(0x00, 0x81, 1)[0], tfc[k]);
    }
  }

  @Test
  void setWritesTheDataAtTheAddress() {
    onEdt(() -> {
      // Both fields are decimal: 171 is 0xAB, hence the byte cast in the check.
      board.dbJP[0].addrTF.setText("48");
      board.dbJP[0].dataTF.setText("171");
    });
    click(named(board, "set"));
    assertEquals((byte) 171, memory(0x00, 48, 1)[0]);
  }

  @Test
  void pulseFiresThePulserSetUpFromItsCountAndDelay() {
    // Count and delay are hex: 0x1234 and 0xBEEF land little-endian at 0x21 to 0x24 once pulse is
    // clicked after init.
    type(field(board, "pulser.count"), "1234");
    type(field(board, "pulser.delay"), "BEEF");
    click(named(board, "init"));
    click(named(board, "pulse"));
    assertArrayEquals(new byte[] {0x34, 0x12, (byte) 0xEF, (byte) 0xBE}, memory(0x00, 0x21, 4));
    assertEquals(0x02, memory(0x00, 0x80, 1)[0] & 0x02);
  }

  @Test
  void statusPanelDecodesTheStatusWindow() {
    // 0x01, 0x02 read little-endian is 0x0201 = 513, which ttc-a shows in decimal.
    write(0x00, 0x04, (byte) 0x01, (byte) 0x02, (byte) 0, (byte) 0);
    // Channel registers start at 0x80, 16 bytes each; fifo-in is at offset 6, so channel 5's is at
    // 0x80 + 80 + 6 = 0xD6.
    write(0x00, 0x80 + 16 * 5 + 6, (byte) 77);
    JTextField ttcA = field(board, "ttc-a");
    JTextField fifo = field(board, "ch.5.fifo-in");
    // The panel reads the device on its own; waitFor retries until both fields show the written
    // values.
    cbsw.GuiTestSupport.waitFor(() -> "513".equals(ttcA.getText()) && "77".equals(fifo.getText()));
  }

  @Test
  void masterConfigurationShowsTheVtrxFrameAgain() {
    JFrame vtrx = frame("VTRX I2C");
    // Hiding the frame first makes isShowing depend on the menu item alone.
    onEdt(() -> vtrx.setVisible(false));
    click(cbsw.GuiTestSupport.menuItem(board.getMenuBar(), "Master configuration"));
    assertTrue(vtrx.isShowing());
    assertEquals("DB 0", board.getMenuBar().getMenu(0).getText());
  }

  @Test
  void drpReadWriteAndEyeScanFillsTheColourArray() {
    // The predicate accepts any DrpPanel, so this is the first one found.
    DrpPanel drp = find(board, DrpPanel.class, p -> true);
    onEdt(() -> {
      drp.addrTF.setText("0010");
      drp.dataTF.setText("BEEF");
    });
    click(named(drp, "drp-write"));
    // BEEF is written little-endian as data at 0x20 of base 48.
    assertArrayEquals(new byte[] {(byte) 0xEF, (byte) 0xBE}, memory(48, 0x20, 2));
    // Presets the read result at 0x22; drp-read shows it as 0x1234, high byte first.
    write(48, 0x22, (byte) 0x34, (byte) 0x12);
    onEdt(() -> drp.addrTF.setText("0011"));
    click(named(drp, "drp-read"));
    assertEquals("1234", drp.dataTF.getText());

    // scan done, 100 samples and no errors at every point: the whole eye is black
    write(48, 670, (byte) 0, (byte) 0, (byte) 100, (byte) 0, (byte) 1);
    click(named(drp, "eyescan"));
    // Painting into an off-screen 128x128 image lets the test read pixel colours whatever the
    // screen shows; (5,5) and (125,125) lie near opposite corners.
    java.awt.image.BufferedImage shown = new java.awt.image.BufferedImage(128, 128, java.awt.image.BufferedImage.TYPE_INT_RGB);
    onEdt(() -> drp.ca.paint(shown.getGraphics()));
    assertEquals(java.awt.Color.black.getRGB(), shown.getRGB(5, 5));
    assertEquals(java.awt.Color.black.getRGB(), shown.getRGB(125, 125));

    // prescale 30 scales 100 samples to 100 * 2^31: one error everywhere is then the worst
    // ratio (blue), not an empty count (white)
    write(48, 670, (byte) 1, (byte) 0, (byte) 100, (byte) 0, (byte) 1);
    onEdt(() -> drp.drpPrescaleTF.setText("30"));
    click(named(drp, "eyescan"));
    onEdt(() -> drp.ca.paint(shown.getGraphics()));
    assertEquals(java.awt.Color.blue.getRGB(), shown.getRGB(5, 5));
  }

  @Test
  void mgtSendWritesItsEightConfigurationBytes() {
    // The panel for MGT 3, whose eight bytes start at 0x40 + 8*3 = 0x58 in base 0x80.
    Container mgt = component(board, "MGT.3");
    for (String box : new String[] {"gt.3.rxon", "gt.3.txpolarity", "gt.3.loopback"}) {
      JCheckBox cb = find(mgt, JCheckBox.class, c -> box.equals(c.getName()));
      // Clicked only when clear, so the box ends up selected whatever an earlier run stored.
      if (!cb.isSelected()) click(cb);
    }
    // Values are hex: 1F, 5 and C land in bytes 1, 2 and 3.
    type(field(mgt, "gt.3.precursor"), "1F");
    type(field(mgt, "gt.3.postcursor"), "5");
    type(field(mgt, "gt.3.diffctrl"), "C");
    click(button(mgt, "Send"));
    // rxon bit 2, txpolarity bit 5, loopback bit 7; bitslip was never stored, so it is off
    assertArrayEquals(new byte[] {(byte) 0xA4, 0x1F, 0x05, 0x0C, 0, 0, 0, 0}, memory(0x80, 0x40 + 8 * 3, 8));
    // a shorter value clears the field's upper bits
    type(field(mgt, "gt.3.precursor"), "7");
    click(button(mgt, "Send"));
    assertEquals(0x07, memory(0x80, 0x40 + 8 * 3 + 1, 1)[0]);
  }

  @Test
  void vtrxWriteSendsTheFileAndReadShowsRegistersAndPowerUpState(@TempDir File dir) throws Exception {
    File gbt = new File(dir, "vtrx.gbt");
    // Two hex values, which Write sends after a five-byte header.
    Files.writeString(gbt.toPath(), "A5\n3C\n");
    Preferences gbtxPrefs = Preferences.userNodeForPackage(GbtxDepp.class).node("JPDMDBDepp");
    // Write reads its file name from the first key, and Read shows the text stored under the
    // second key for power-up state 7.
    gbtxPrefs.put("gbtx.0.file-name", gbt.getPath());
    gbtxPrefs.put("gbtx.powerup-state.7", "pu-ready");
    JFrame vtrx = frame("VTRX I2C");

    click(button(vtrx, "Write"));
    assertArrayEquals(new byte[] {5, 0, 2, 0, 0, (byte) 0xA5, 0x3C}, memory(0x60, 0, 7));
    // Write also sets bit 2 of byte 0x80 in base 0x80.
    assertEquals(0x04, memory(0x80, 0x80, 1)[0] & 0x04);

    byte[] registers = new byte[436];
    registers[0] = 0x11;
    registers[1] = 0x22;
    // 7 << 2 = 28 in register 431 makes Read report power-up state 7.
    registers[431] = 7 << 2;
    write(0xE0, 0, registers);
    click(button(vtrx, "Read"));
    // Read's header carries 0xB4, 0x01, little-endian 0x01B4 = 436, the number of registers placed
    // at base 0xE0.
    assertArrayEquals(new byte[] {(byte) 0xB4, 0x01, 2, 0, 0}, memory(0x60, 0, 5));
    assertEquals("pu-ready", find(vtrx, JTextField.class, t -> !t.isEditable() && "pu-ready".equals(t.getText())).getText());
    GbtxDepp panel = find(vtrx, GbtxDepp.class, p -> true);
    // Cell (0, 1) shows registers 1 and 0 as one hex number, the higher register first: 0x22 then
    // 0x11.
    assertEquals("0000000000002211", panel.guiTable.getStatusTable().getValueAt(0, 1));

    // efuse data: the efuse command 238 stands in the header
    File gbf = new File(dir, "fuses.gbf");
    Files.writeString(gbf.toPath(), "11\n22\n");
    // writeEfuseData opens a file chooser on the event thread; invokeLater leaves this thread free
    // to answer it with chooseFile.
    javax.swing.SwingUtilities.invokeLater(panel::writeEfuseData);
    cbsw.GuiTestSupport.chooseFile(gbf);
    cbsw.GuiTestSupport.waitFor(() -> Arrays.equals(new byte[] {5, 0, 2, (byte) 238, 0, 0x11, 0x22}, memory(0x60, 0, 7)));

    // with no file chosen, the field names the file that Write reads
    GbtxDepp[] fresh = new GbtxDepp[1];
    onEdt(() -> fresh[0] = new GbtxDepp("PDMDB7 VTRX I2C", device, 2, 7));
    assertEquals("VTRX.gbt", fresh[0].cfgTF.getText());
  }

  /** A master link panel on a device that keeps what is pushed to it. */
  static ScaPanel masterLink(RecordingDepp rec) {
    // The one-element array lets the lambda hand the panel built on the event thread back to the
    // calling thread.
    ScaPanel[] p = new ScaPanel[1];
    onEdt(() -> p[0] = new ScaPanel(rec));
    return p[0];
  }

  @Test
  void scaSetupPushesTheInterfaceAndSetupFrames() throws Exception {
    // A fresh recording device per panel keeps the pushes of other panels out of pushed.
    RecordingDepp rec = new RecordingDepp("Nexys3");
    ScaPanel link = masterLink(rec);
    click(button(link, "Setup"));
    assertEquals(2, rec.pushed.size());
    assertEquals(DeppBuffer.HDLCTX.base, (int) rec.pushAddresses.get(1));
    // The first push holds the network-controller commands in slots 0 and 2.
    byte[] nc = rec.pushed.get(0);
    assertArrayEquals(new int[] {0x00, 1, 0x02, 0x3e, 0, 0, 0}, scaCommand(nc, 0)); // NC_W_CRB
    assertArrayEquals(new int[] {0x00, 0, 0x03, 0, 0, 0, 0}, Arrays.copyOf(scaCommand(nc, 2), 7)); // NC_R_CRB
    byte[] setup = rec.last();
    // Eight 16-byte slots and five more bytes.
    assertEquals(16 * 8 + 5, setup.length);
    assertArrayEquals(new int[] {0x02, 4}, Arrays.copyOf(scaCommand(setup, 0), 2)); // GPIO_W_DATAOUT
    assertEquals(0x10, scaCommand(setup, 0)[2]);
    assertArrayEquals(new int[] {0x01, 2, 0x50}, Arrays.copyOf(scaCommand(setup, 3), 3)); // SPI_W_FREQ
    assertArrayEquals(new int[] {0x05, 1, 0x30}, Arrays.copyOf(scaCommand(setup, 7), 3)); // I2C_W_CTRL/2
  }

  @Test
  void connectPushesTheSabmFrame() throws Exception {
    RecordingDepp rec = new RecordingDepp("Nexys3");
    click(button(masterLink(rec), "Connect"));
    byte[] frame = rec.last();
    assertArrayEquals(new byte[] {0x18, 0, 0x2F}, Arrays.copyOfRange(frame, 4, 7));
  }

  @Test
  void expertSendPushesTheChosenCommand() throws Exception {
    RecordingDepp rec = new RecordingDepp("Nexys3");
    ScaPanel link = masterLink(rec);
    Container expert = find(link, ScaControl.ScaExpert.class, e -> true);
    onEdt(() -> {
      ScaControl.ScaExpert e = (ScaControl.ScaExpert) expert;
      e.groupCB.setSelectedItem("I2C");
      e.commandCB.setSelectedItem("I2C_W_DAT1");
      // Each combo box is set by the item text it shows.
      e.channelCB.setSelectedItem("0x07");
      e.dataTF[0].setText("0x2A");
      e.dataTF[3].setText("0x5");
    });
    click(button(expert, "Send"));
    // The decoded slot holds channel 0x07, length 4, the I2C_W_DAT1 code 0x50 and the four data
    // fields in order: 0x2A, 0, 0, 5.
    assertArrayEquals(new int[] {0x07, 4, 0x50, 0x2A, 0, 0, 5}, scaCommand(rec.last(), 0));
  }

  @Test
  void dnaShowsTheDnaInTheStatusField() throws Exception {
    Container fpga = component(component(masterLink(new RecordingDepp("Nexys3")), "DTM.0"), "FPGA.0");
    click(button(fpga, "DNA"));
    assertTrue(find(fpga, JTextField.class, t -> t.getText().startsWith("DNA:")) != null);
  }

  @Test
  void ecTabSendsTheClaroImageAndTheDacValue(@TempDir File dir) throws Exception {
    byte[] images = new byte[256 * 4];
    // Adding i/256 shifts each 256-byte block by one: block 0 starts 3, 4, 5, 6 and block 1 (i =
    // 256) starts 4, 5, 6, 7, so a slot taken from the wrong block would not match.
    for (int i = 0; i < images.length; i++) images[i] = (byte) (i + 3 + i / 256);
    File spi = new File(dir, "claro.spi");
    Files.write(spi.toPath(), images);
    // Configure reads the image file from this preference key.
    SCA.put("claro.filename", spi.getPath());
    RecordingDepp rec = new RecordingDepp("Nexys3");
    ScaPanel link = masterLink(rec);
    Container ec1 = component(link, "EC.1");

    click(button(ec1, "Configure"));
    byte[] frames = rec.last();
    // the first chip's image of EC 1 (file block 1) goes out in SPI_W_MOSI0..3
    boolean found = false;
    // Steps through the 16-byte slots while the slot's bytes up to offset 10 lie inside the push;
    // the sought slot has channel 0x01, length 4 and code 0x00.
    for (int s = 0; 4 + 16 * s + 10 < frames.length && !found; s++) {
      int[] c = scaCommand(frames, s);
      found = c[0] == 0x01 && c[2] == 0x00 && c[1] == 4
          && Arrays.equals(new int[] {c[3], c[4], c[5], c[6]}, new int[] {4, 5, 6, 7});
    }
    assertTrue(found, "SPI_W_MOSI0 with the first image bytes");

    // EC 0 keeps its own images: its read-back of file block 0 verifies after EC 1 was configured
    EcControl ec0 = (EcControl) component(link, "EC.0");
    click(button(ec0, "Configure"));
    click(button(ec1, "Configure"));
    AbstractButton verify = button(ec0, "Verify");
    click(verify);
    byte[] rx = new byte[10 * 16 * 16];
    for (int i = 0; i < 256; i++) {
      int line = 10 * (i / 16) + 6 + i % 16 / 4;
      int at = ec0.sca.getRxIndex(line, i % 4);
      if (at >= 0) rx[16 * line + at] = images[i];
    }
    cbsw.GuiTestSupport.write(rec, DeppBuffer.HDLCRX.base, 0, rx);
    // The second Verify click reads the prepared buffer and turns the button green when it
    // matches.
    click(verify);
    cbsw.GuiTestSupport.write(rec, DeppBuffer.HDLCRX.base, 0, new byte[rx.length]); // the other jobs read zeros
    assertEquals(java.awt.Color.GREEN, verify.getBackground());

    type(find(ec1, JTextField.class, t -> t.isEditable()), "3F");
    click(button(ec1, "Set DAC"));
    // Channel 0x15, length 1, code 0x20, then the typed hex value 0x3F.
    assertArrayEquals(new int[] {0x15, 1, 0x20, 0x3F}, Arrays.copyOf(scaCommand(rec.last(), 0), 4)); // DAC_W_1
  }

  @Test
  void dtmTabResetsTheGbtxAndReadsTheFpgaStatus() throws Exception {
    RecordingDepp rec = new RecordingDepp("Nexys3");
    ScaPanel link = masterLink(rec);
    Container dtm1 = component(link, "DTM.1");
    Container gbtx1 = component(dtm1, "GBTX.1");

    // no Setup before: the release frame must still clear the reset line
    click(button(gbtx1, "Reset"));
    // DTM1_GBT1RST_B (GPIO 16) driven, then released: the last two pushes are GPIO_W_DIRECTION
    int[] drive = scaCommand(rec.pushed.get(rec.pushed.size() - 2), 0);
    int[] release = scaCommand(rec.last(), 0);
    assertArrayEquals(new int[] {0x02, 4, 0x20}, Arrays.copyOf(drive, 3));
    assertArrayEquals(new int[] {0x02, 4, 0x20}, Arrays.copyOf(release, 3));
    // Bit 0 of data field 5 is set in the drive frame and clear in the release frame.
    assertEquals(1, drive[5] & 1);
    assertEquals(0, release[5] & 1);

    Container fpga = component(dtm1, "FPGA.0");
    click(button(fpga, "Status"));
    JTextField status = find(fpga, JTextField.class, t -> t.getText().startsWith("IDCODE"));
    // Status shows the IDCODE first, and its last push is a JTAG_W_CTRL on channel 0x13.
    assertTrue(status.getText().startsWith("IDCODE: 00000000"));
    assertEquals(0x13, scaCommand(rec.last(), 0)[0]); // JTAG_W_CTRL
  }

  @Test
  void dtmTabConfiguresTheGbtxAndLoadsTheFpgaFromTheirFiles(@TempDir File dir) throws Exception {
    RecordingDepp rec = new RecordingDepp("Nexys3");
    Container dtm1 = component(masterLink(rec), "DTM.1");

    // 17 values: 3 go with the first transfer (two data words), 14 in one block
    StringBuilder values = new StringBuilder();
    // Values 0xA0 to 0xB0, one hex value per line.
    for (int k = 0; k < 17; k++) values.append(Integer.toHexString(0xA0 + k)).append('\n');
    File gbt = new File(dir, "dtm.gbt");
    Files.writeString(gbt.toPath(), values);
    SCA.put("dtm1.gbtx1.file-name", gbt.getPath());
    int before = rec.pushed.size();
    click(button(component(dtm1, "GBTX.1"), "Configure"));
    byte[] frames = rec.pushed.get(before);
    assertArrayEquals(new int[] {0x04, 1, 0x30, 0x17}, Arrays.copyOf(scaCommand(frames, 0), 4)); // I2C_W_CTRL, 5 bytes
    assertArrayEquals(new int[] {0x04, 4, 0x50, 0xA2, 0, 0xA0, 0xA1}, scaCommand(frames, 2)); // I2C_W_DAT1
    assertArrayEquals(new int[] {0x04, 4, 0x40, 3, 0, 0xA3, 0xA4}, scaCommand(frames, 5)); // block at address 3
    // Slot 8 carries 0xAD to 0xB0, the last four of the 17 values.
    assertArrayEquals(new int[] {0x04, 4, 0x70, 0xAD, 0xAE, 0xAF, 0xB0}, scaCommand(frames, 8));
    assertArrayEquals(new int[] {0x04, 1, 0xDA, 2}, Arrays.copyOf(scaCommand(frames, 9), 4)); // I2C_M_7B_W

    // 300 bytes: one full group of 16 pages of 16 bytes, then 3 pages more
    byte[] bin = new byte[300];
    for (int i = 0; i < bin.length; i++) bin[i] = (byte) (i * 7 + 1);
    File file = new File(dir, "pdmdb.bin");
    Files.write(file.toPath(), bin);
    Preferences.userNodeForPackage(XilS7Control.class).node("JPDMDBDepp").put("bin.file-name", file.getPath());
    XilS7Control fpga = (XilS7Control) component(dtm1, "FPGA.0");
    before = rec.pushed.size();
    click(button(fpga, "Load FPGA"));
    // Load FPGA works on the thread pth; joining it for up to 10 s lets its pushes finish before
    // they are read.
    fpga.pth.join(10000);
    assertTrue(jtagData(rec.pushed.subList(before, rec.pushed.size()), false).contains(latin1(bin)), "every byte of the .bin");
  }

  static String latin1(byte[] b) {
    // ISO-8859-1 maps each byte to one char and back, so byte runs can be searched with
    // String.contains.
    return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  /** The data of the JTAG words (four file bytes each, in reverse order), and "GO" for each JTAG_GO if marked. */
  static String jtagData(java.util.List<byte[]> pushed, boolean markGo) {
    java.io.ByteArrayOutputStream sent = new java.io.ByteArrayOutputStream();
    // Each push is scanned slot by slot while the slot's bytes up to offset 10 lie inside it.
    for (byte[] b : pushed)
      for (int slot = 0; 4 + 16 * slot + 10 < b.length; slot++) {
        int[] c = scaCommand(b, slot);
        // Data words are channel 0x13, length 4, with a code whose 0x8F bits are clear; taking
        // c[6] down to c[3] restores file order.
        if (c[0] == 0x13 && c[1] == 4 && (c[2] & 0x8F) == 0) for (int k = 6; k >= 3; k--) sent.write(c[k]);
        // Code 0xA2 on channel 0x13 is written out as GO.
        if (markGo && c[0] == 0x13 && c[2] == 0xA2) sent.writeBytes("GO".getBytes());
      }
    return latin1(sent.toByteArray());
  }

  @Test
  void bothFpgaProgrammersSendTheWholeFileAndNothingWithoutIt(@TempDir File dir) throws Exception {
    // 288 bytes: one full group of 16 chunks of 16 bytes, two chunks more, then end of file
    byte[] bin = new byte[288];
    StringBuilder chunks = new StringBuilder();
    for (int i = 0; i < bin.length; i++) bin[i] = (byte) (i * 5 + 3);
    // The expected stream: each 16-byte chunk followed by GO, 18 chunks for 288 bytes.
    for (int i = 0; i < bin.length; i += 16) chunks.append(latin1(Arrays.copyOfRange(bin, i, i + 16))).append("GO");
    File file = new File(dir, "whole.bin");
    Files.write(file.toPath(), bin);
    Preferences node = Preferences.userNodeForPackage(XilS7Control.class).node("JPDMDBDepp");
    RecordingDepp rec = new RecordingDepp("Nexys3");
    Container dtm0 = component(masterLink(rec), "DTM.0");
    XilS7Control fpga = (XilS7Control) component(dtm0, "FPGA.0");
    // The same checks run with the button's thread and with ProgramThread.run called directly on
    // this thread.
    for (Runnable program : new Runnable[] {() -> {
      click(button(fpga, "Load FPGA"));
      try { fpga.pth.join(10000); } catch (InterruptedException e) { throw new AssertionError(e); }
    }, ((DtmControl) dtm0).new ProgramThread()::run}) {
      // Set again on each pass, since the missing-file check below replaces it.
      node.put("bin.file-name", file.getPath());
      // Cleared so the checks see only this run's pushes.
      rec.pushed.clear();
      program.run();
      // each chunk's words, then its GO, and no GO for the end of the file
      String sent = jtagData(rec.pushed, true);
      assertTrue(sent.contains(chunks), "every byte of the .bin, one GO per chunk");
      assertTrue(!sent.contains(chunks + "GO"), "no GO after the last chunk");
      // a file that cannot be opened: nothing is sent, the FPGA is not shut down
      node.put("bin.file-name", new File(dir, "missing.bin").getPath());
      rec.pushed.clear();
      program.run();
      assertEquals(0, rec.pushed.size());
    }
  }
}
