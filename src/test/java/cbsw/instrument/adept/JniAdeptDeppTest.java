/*
 * Tests JniAdeptDepp transfers and helpers. A byte and a block written to a group are read back
 * through get, getBytes and a GuiTable. Opening and transferring throw DeppException for an
 * unknown device name, and reading throws after close. A hardware description imported from a
 * preferences XML file yields the device's preferences node and a combo box filtered by type.
 */
package cbsw.instrument.adept;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JniAdeptDeppTest {

  @Test
  void putReadsBackThroughGetAndTable() throws Exception {
    JniAdeptDepp depp = new JniAdeptDepp("Nexys3");
    depp.open();
    depp.put(0x10, 0x0123, (byte) 0x5A);
    byte[] one = new byte[1];
    depp.get(0x10, 0x0123, one);
    assertEquals(0x5A, one[0]);

    // The four bytes go to addresses 0-3 of group 0x10, where the table below shows them as 16-bit
    // words.
    depp.put(0x10, 0, new byte[] {0x34, 0x12, 0x78, 0x56});
    byte[] four = new byte[4];
    depp.getBytes(0x10, 0, four);
    assertArrayEquals(new byte[] {0x34, 0x12, 0x78, 0x56}, four);

    GuiTable table = new GuiTable(depp, 0x10, 5);
    table.makeStatusTable(2);
    table.updateStatusTable();
    // Rows join byte pairs low byte first: 34 12 shows as 1234 and 78 56 shows as 5678. Row 2
    // shows 00.
    assertEquals("1234", table.getStatusTable().getValueAt(0, 1));
    assertEquals("5678", table.getStatusTable().getValueAt(1, 1));
    assertEquals("00", table.getStatusTable().getValueAt(2, 1));
  }

  @Test
  void transfersFailOnUnknownOrClosedDevice() throws Exception {
    JniAdeptDepp unknown = new JniAdeptDepp("NoSuchBoard");
    assertThrows(JniAdeptDepp.DeppException.class, unknown::open);
    // A transfer on a device whose open failed also throws, rather than doing nothing.
    assertThrows(JniAdeptDepp.DeppException.class, () -> unknown.put(0, 0, (byte) 1));

    JniAdeptDepp depp = new JniAdeptDepp("Chimaera2");
    depp.open();
    depp.put(0x20, 0, (byte) 1);
    depp.close();
    // After close, even a group that was written while open can no longer be read.
    assertThrows(JniAdeptDepp.DeppException.class, () -> depp.get(0x20, 0, new byte[1]));
  }

  @Test
  void importedHardwareGivesDevicePreferencesAndComboBox(@TempDir File dir) throws Exception {
    File xml = new File(dir, "hardware.xml");
    Files.writeString(xml.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!DOCTYPE preferences SYSTEM \"http://java.sun.com/dtd/preferences.dtd\">\n"
        + "<preferences EXTERNAL_XML_VERSION=\"1.0\"><root type=\"user\"><map/>"
        + "<node name=\"Hardware\"><map/><node name=\"Xilinx\"><map/>"
        + "<node name=\"bench7\"><map><entry key=\"typeName\" value=\"mudaq\"/>"
        + "<entry key=\"connectionName\" value=\"Chimaera2\"/></map></node>"
        + "<node name=\"scope3\"><map><entry key=\"typeName\" value=\"other\"/></map></node>"
        + "</node></node></root></preferences>\n");
    // The imported tree puts two devices under Hardware/Xilinx: bench7, with typeName mudaq and a
    // connectionName, and scope3, of another type.
    JniAdeptDepp.importHardware(xml.toURI().toString());

    Preferences.userNodeForPackage(JniAdeptDeppTest.class).node("bench").put("hardwareId", "bench7");
    // getDevicePreferences reads hardwareId bench7 from the child node bench of the class's
    // package node and returns that device's hardware node, so both imported keys come back.
    Preferences hw = JniAdeptDepp.getDevicePreferences(JniAdeptDeppTest.class, "bench");
    assertEquals("Chimaera2", hw.get("connectionName", ""));
    assertEquals("mudaq", hw.get("typeName", ""));

    // Only bench7 has typeName mudaq, so the box filtered on that type holds one item, and the id
    // given first is the one selected.
    JComboBox<String> box = JniAdeptDepp.makeDeviceComboBox("bench7", null, "mudaq");
    assertEquals(1, box.getItemCount());
    assertEquals("bench7", box.getSelectedItem());
  }
}
