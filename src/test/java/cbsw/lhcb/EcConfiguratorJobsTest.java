/*
 * Drives the RICH elementary-cell editor through a frame and menu bar built in start. Fixture
 * nodes under the RICH preferences root give two ECs, two DBs and two preference sets, plus one
 * anode mapped to PD B anode 5 and its CLARO address. The tests pick ECs, DBs and sets through
 * combo boxes, select anode (3,12) with mouse events, and fill the CLARO and MAROC windows. They
 * also answer the settings dialogs and round-trip a subtree through export and import. All the
 * tests share one editor and one preference tree.
 */
package cbsw.lhcb;

import static cbsw.GuiTestSupport.answer;
import static cbsw.GuiTestSupport.button;
import static cbsw.GuiTestSupport.chooseFile;
import static cbsw.GuiTestSupport.click;
import static cbsw.GuiTestSupport.clickLater;
import static cbsw.GuiTestSupport.find;
import static cbsw.GuiTestSupport.frame;
import static cbsw.GuiTestSupport.menuItem;
import static cbsw.GuiTestSupport.onEdt;
import static cbsw.GuiTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The EC settings editor jobs, through the windows main builds. */
class EcConfiguratorJobsTest {
  static JRichEcConfigurator editor;
  /**
   * The editor is given this bar for its menus, and the tests look up menu items in it by text.
   */
  static JMenuBar menuBar = new JMenuBar();
  static final Preferences RICH = Preferences.userRoot().node("RICH");

  @BeforeAll
  static void start() {
    RICH.node("EC/EC-Jura").put("type", "R");
    RICH.node("EC/EC-Alps").put("type", "R");
    RICH.node("DB/AAAA 0001").put("net.ip.ttl", "40");
    RICH.node("DB/AAAA 0002").put("net.ip.ttl", "40");
    RICH.node("preferences/otherset").put("owner", "test");
    RICH.node("preferences/testset").put("owner", "test");
    // Anode 0312 of the xy map, cell (3,12), belongs to PD B anode 5. Its CLARO entry places it at
    // DB 0, FEB 1, ASIC 3, channel 7.
    RICH.node("xy/0312").put("pd", "B");
    RICH.node("xy/0312").put("anode", "5");
    Preferences chan = RICH.node("CLARO/PD/B/5");
    chan.put("db", "0");
    chan.put("feb", "1");
    chan.put("asic", "3");
    chan.put("channel", "7");
    onEdt(() -> {
      JFrame frame = new JFrame("JRichEcConfigurator");
      frame.setJMenuBar(menuBar);
      editor = new JRichEcConfigurator(menuBar);
      frame.getContentPane().add(editor);
      frame.pack();
      frame.setVisible(true);
    });
  }

  /** Selects anode (3,12) by a press and release on it, unless it is selected already. */
  static void selectAnode() {
    // The 0 deg rotation is chosen first so that cell (3,12) sits where the events point, since
    // another test leaves the display at 90 deg.
    click(menuItem(menuBar, "0 deg"));
    // Returning early keeps a second call from pressing the cell again, whatever order the tests
    // run in.
    if (editor.ec.getSelectedCells().contains(new Point(3, 12))) return;
    onEdt(() -> {
      // Cells are 16 pixels square, so x = 3*16+8 = 56 and y = 12*16+8 = 200 fall in the centre of
      // cell (3,12).
      for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
        editor.ec.dispatchEvent(new MouseEvent(editor.ec, id, 0, InputEvent.BUTTON1_DOWN_MASK,
            3 * 16 + 8, 12 * 16 + 8, 1, false, MouseEvent.BUTTON1));
    });
    assertEquals(1, editor.ec.getSelectedCells().size());
  }

  @Test
  void ecDbAndPreferenceChoicesAreStoredUnderTheEc() {
    // The EC choice is stored under key EC in the editor's own preferences. The DB, set and
    // rotation choices that follow go to the chosen EC's node.
    onEdt(() -> editor.elementaryCellCB.setSelectedItem("EC-Alps"));
    assertEquals("EC-Alps", editor.guiPrefs.get("EC", ""));
    onEdt(() -> {
      editor.db0CB.setSelectedItem("AAAA 0002");
      editor.db1CB.setSelectedItem("AAAA 0002");
      // Selecting otherset and then testset leaves the last choice stored.
      editor.preferencesCB.setSelectedItem("otherset");
      editor.preferencesCB.setSelectedItem("testset");
    });
    click(menuItem(menuBar, "90 deg"));
    Preferences alps = RICH.node("EC/EC-Alps");
    assertEquals("AAAA 0002", alps.get("db0.dna", ""));
    assertEquals("AAAA 0002", alps.get("db1.dna", ""));
    assertEquals("testset", alps.get("preferences", ""));
    // The 90 deg rotation is stored as 1.
    assertEquals(1, alps.getInt("display.rotation", 0));
  }

  @Test
  void anodeSelectorShowsItsBackgroundAndARightClickSelectsNothing() {
    // see-through cells show the blue background
    java.awt.image.BufferedImage shown = new java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_RGB);
    // With alpha 0 the cells paint nothing, so pixel (8,8) shows the blue background. Alpha is
    // then set back to 1 for the other tests.
    onEdt(() -> {
      editor.ec.setAlpha(0f);
      editor.ec.paint(shown.getGraphics());
      editor.ec.setAlpha(1f);
    });
    assertEquals(java.awt.Color.blue.getRGB(), shown.getRGB(8, 8));

    int selected = editor.ec.getSelectedCells().size();
    // A right press and release, marked as a popup trigger on the press, must leave the selection
    // unchanged. Clearing the selected menu path closes any popup the press opened.
    onEdt(() -> {
      for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
        editor.ec.dispatchEvent(new MouseEvent(editor.ec, id, 0, InputEvent.BUTTON3_DOWN_MASK,
            8, 8, 1, id == MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3));
      javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
    });
    assertEquals(selected, editor.ec.getSelectedCells().size());
  }

  @Test
  void showSelectedListsTheAnodeMapping() {
    selectAnode();
    click(button(editor, "Show selected"));
    // The line gives the PD and anode, then the DB, FEB, ASIC and channel from the fixture
    // mapping.
    assertEquals("B[5] [DB,FEB,ASIC,channel]=[0,1,3,7]\n", editor.textArea.getText());
  }

  @Test
  void setClaroAndSetMarocStoreTheSettingsOfTheSelectedAnodes() {
    selectAnode();
    // The CLARO and MAROC values are written into the chosen set, testset.
    onEdt(() -> editor.preferencesCB.setSelectedItem("testset"));
    click(button(editor, "Set CLARO"));
    JFrame claro = frame("CLARO settings");
    onEdt(() -> {
      find(claro, JTextField.class, t -> "claro.threshold".equals(t.getName())).setText("42");
      find(claro, JTextField.class, t -> "claro.mux".equals(t.getName())).setText("5");
    });
    click(button(claro, "Set selected"));
    Preferences set = RICH.node("preferences/testset");
    // Per-anode keys such as the threshold go to node B/5, while mux is kept per PD in node B.
    assertEquals("42", set.node("B/5").get("claro.threshold", ""));
    assertEquals("5", set.node("B").get("claro.mux", ""));

    click(button(editor, "Set MAROC"));
    JFrame maroc = frame("MAROC settings");
    onEdt(() -> {
      // The gain and DAC0 fields belong to the editor, so they are set on it directly.
      editor.marocGainTF.setText("200");
      editor.marocDac0TF.setText("300");
    });
    JCheckBox sum = find(maroc, JCheckBox.class, c -> "maroc.sum".equals(c.getName()));
    // Clicking only when the box is clear leaves it selected from either starting state.
    if (!sum.isSelected()) click(sum);
    click(button(maroc, "Set selected"));
    assertEquals("200", set.node("B/5").get("maroc.gain", ""));
    assertTrue(set.node("B/5").getBoolean("maroc.sum", false));
    assertEquals("300", set.node("B").get("maroc.dac.0", ""));
  }

  @Test
  void settingsDialogsSaveTheirFields() {
    // clickLater is needed because the item opens a modal dialog that would block onEdt. answer
    // then fills the named field and presses OK.
    clickLater(menuItem(menuBar, "DB network..."));
    answer("net.destination.mac.0", "0A");
    // With no DB chosen, the DB settings are stored under the node DB/---- ----.
    waitFor(() -> "0A".equals(RICH.node("DB/---- ----").get("net.destination.mac.0", "")));

    clickLater(menuItem(menuBar, "PC network..."));
    answer("net.source.ip.3", "C8");
    // PC network settings are stored in the PC node.
    waitFor(() -> "C8".equals(RICH.node("PC").get("net.source.ip.3", "")));

    clickLater(menuItem(menuBar, "DB control..."));
    answer("db.bb.dac.value", "17");
    waitFor(() -> "17".equals(RICH.node("DB/---- ----").get("db.bb.dac.value", "")));
  }

  @Test
  void exportAndImportRoundTripASubtree(@TempDir File dir) throws Exception {
    Preferences set = RICH.node("preferences/testset");
    set.put("claro.mux", "3");
    File xml = new File(dir, "testset.xml");
    clickLater(menuItem(menuBar, "Export..."));
    // A null name fills the first text field, here with the path of the subtree to export; the
    // file chooser comes next.
    answer(null, "RICH/preferences/testset");
    chooseFile(xml);
    waitFor(() -> xml.length() > 0);

    // The value is changed after the export, so only the import can bring 3 back.
    set.put("claro.mux", "6");
    clickLater(menuItem(menuBar, "Import..."));
    chooseFile(xml);
    waitFor(() -> "3".equals(set.get("claro.mux", "")));
  }
}
