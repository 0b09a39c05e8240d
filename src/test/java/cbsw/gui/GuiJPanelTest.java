/*
 * Round-trips a text field and a check box through a Preferences node. savePreferences stores each
 * one under the panel prefix plus its key, and updateFields loads the stored values back into the
 * fields.
 */
package cbsw.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class GuiJPanelTest {

  @Test
  void savePreferencesAndUpdateFieldsRoundTripThePanelFields() {
    Preferences node = Preferences.userNodeForPackage(GuiJPanelTest.class).node("panel");
    GuiJPanel panel = new GuiJPanel(node, "p.");
    // The parent of the returned field is what gets added to the panel, so savePreferences and
    // updateFields reach the field through it.
    JTextField tf = panel.makeTF("threshold", "7", 4, "Threshold", "Threshold", false);
    JCheckBox cb = panel.makeCheckBox("enable", "Enable", false, false);
    panel.add(tf.getParent());
    panel.add(cb);

    tf.setText("42");
    cb.setSelected(true);
    GuiJPanel.savePreferences(node, panel);
    assertEquals("42", node.get("p.threshold", ""));
    assertTrue(node.getBoolean("p.enable", false));

    tf.setText("0");
    cb.setSelected(false);
    node.put("p.threshold", "43");
    GuiJPanel.updateFields(node, panel);
    assertEquals("43", tf.getText());
    // Only the threshold was changed in the node, yet the box also returns to the stored true, so
    // updateFields sets it from the node and not only the keys that changed.
    assertTrue(cb.isSelected());

    node.putBoolean("p.enable", false);
    GuiJPanel.updateFields(node, panel);
    assertFalse(cb.isSelected());
  }
}
