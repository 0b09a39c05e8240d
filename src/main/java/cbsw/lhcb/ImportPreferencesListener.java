/*
 * Action listener that, when fired, imports preferences through GuiPreferences.importPreferences;
 * it keeps a reference to the trigger it was built with.
 */
package cbsw.lhcb;

import cbsw.gui.GuiPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ImportPreferencesListener implements ActionListener {
  final JRichTBTrigger trigger;

  ImportPreferencesListener(final JRichTBTrigger trigger) {
    this.trigger = trigger;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    GuiPreferences.importPreferences();
  }
}
