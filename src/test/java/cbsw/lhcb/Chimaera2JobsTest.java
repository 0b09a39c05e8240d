/*
 * Drives the Chimaera2 monitor through its frame and main menu, on one device opened once for the
 * whole class. The tests check four things: the status table follows writes to the device, the
 * device combo box stores the chosen id, and the Actions window writes its registers and prints
 * MIIM register 26. They also check that GuiTable transfers throw on a device that was never
 * opened. Device reads and writes run on the event thread through GuiTestSupport, so they are not
 * mixed with the monitor's own accesses.
 */
package cbsw.lhcb;

import static cbsw.GuiTestSupport.button;
import static cbsw.GuiTestSupport.click;
import static cbsw.GuiTestSupport.find;
import static cbsw.GuiTestSupport.frame;
import static cbsw.GuiTestSupport.menuItem;
import static cbsw.GuiTestSupport.onEdt;
import static cbsw.GuiTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cbsw.instrument.adept.GuiTable;
import cbsw.instrument.adept.JniAdeptDepp;

/** The Chimaera2 monitor jobs, through the windows main builds, on the stand-in device. */
class Chimaera2JobsTest {
  static JniAdeptDepp device;
  static JChimaera2Depp monitor;

  @BeforeAll
  static void start() throws Exception {
    // Two hardware entries of the monitor's type give the combo box its two choices.
    Preferences.userRoot().node("Hardware/Xilinx/chim1").put("typeName", "chimaera2v3");
    Preferences.userRoot().node("Hardware/Xilinx/chim2").put("typeName", "chimaera2v3");
    device = new JniAdeptDepp("Nexys3");
    device.open();
    // The monitor and its frame are built on the event thread, as Swing components must be.
    onEdt(() -> {
      monitor = new JChimaera2Depp(device, "chimaera2v3");
      JFrame f = monitor.makeFrame("JChimaera2Depp");
      monitor.getMenuBar().add(monitor.makeMainMenu("Main"));
      f.pack();
      f.setVisible(true);
    });
  }

  static void write(int base, int address, byte... data) {
    cbsw.GuiTestSupport.write(device, base, address, data);
  }

  static int read(int base, int address) {
    // The mask keeps the result in 0-255, so 0xAB compares as 171 and not as -85.
    return cbsw.GuiTestSupport.read(device, base, address, 1)[0] & 0xff;
  }

  @Test
  void tablesShowWhatTheDeviceHolds() {
    // Address 0x3E gets CD and 0x3F gets AB. Row 31 of the first table is the word at 0x3E (31 =
    // 0x3E / 2), shown as abcd.
    write(0, 0x3E, (byte) 0xCD, (byte) 0xAB);
    waitFor(() -> "abcd".equals(monitor.dbJP[0].guiTables[0].getStatusTable().getValueAt(31, 1)));
  }

  @Test
  @SuppressWarnings("unchecked")
  void choosingADeviceStoresItsId() {
    JComboBox<String> box = find(monitor, JComboBox.class, b -> true);
    assertEquals(2, box.getItemCount());
    onEdt(() -> box.setSelectedItem("chim2"));
    // The chosen id is stored as hardwareId under the JChimaera2Depp node of the class's package.
    assertEquals("chim2", Preferences.userNodeForPackage(JChimaera2Depp.class).node("JChimaera2Depp").get("hardwareId", ""));
  }

  @Test
  void actionsWriteTheirRegistersAndMiimPrintsRegister26() {
    click(menuItem(monitor.getMenuBar(), "Actions..."));
    JFrame actions = frame("Actions");

    click(button(actions, "Toggle3"));
    // Toggle3 gives register 0 of group 0 the value 0x08, which is bit 3.
    assertEquals(0x08, read(0, 0));
    JCheckBox cb5 = find(actions, JCheckBox.class, c -> "cb5".equals(c.getName()));
    click(cb5);
    // cb5 drives bit 5 (0x20) of register 1. The expected value follows whatever state the click
    // left the box in.
    assertEquals(cb5.isSelected() ? 0x20 : 0, read(0, 1));
    // a second box keeps the first one's bit
    JCheckBox cb2 = find(actions, JCheckBox.class, c -> "cb2".equals(c.getName()));
    click(cb2);
    assertEquals((cb5.isSelected() ? 0x20 : 0) | (cb2.isSelected() ? 0x04 : 0), read(0, 1));

    JTextField addr = find(actions, JTextField.class, t -> "ctl-addr.0".equals(t.getName()));
    JTextField val = find(actions, JTextField.class, t -> "ctl-val.0".equals(t.getName()));
    // The address is posted before the value, so the value is written to address 40, and 171 lands
    // as 0xAB.
    onEdt(() -> {
      addr.setText("40");
      addr.postActionEvent();
      val.setText("171");
      val.postActionEvent();
    });
    assertEquals(171, read(0, 40));

    // Bytes 34 12 at register 26 of group 0xC0 form the word 1234, which MIIM prints as
    // miim[0]=1234.
    write(0xC0, 26, (byte) 0x34, (byte) 0x12);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      click(button(actions, "MIIM"));
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString().contains("miim[0]=1234"), printed.toString());

    click(button(actions, "Dismiss"));
    // Dismiss hides the Actions frame.
    assertFalse(actions.isShowing());
  }

  @Test
  void tableTransfersReportAFailedDevice() {
    // The device is never opened, so both table transfers fail with DeppException.
    GuiTable table = new GuiTable(new JniAdeptDepp("Missing"), 0, 4);
    assertThrows(JniAdeptDepp.DeppException.class, () -> table.writeArray(new byte[4]));
    assertThrows(JniAdeptDepp.DeppException.class, () -> table.readArray(new byte[4]));
  }
}
