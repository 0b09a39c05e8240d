/*
 * Action handler that, each time it fires, calls GuiPreferences.exportPreferences with a null
 * argument.
 */
package cbsw.lhcb;

import cbsw.gui.GuiPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExportPreferencesListener implements ActionListener {
  final JPDMDBDepp owner;
	ExportPreferencesListener(JPDMDBDepp _parent) {
		owner = _parent;
	}

  public void actionPerformed(ActionEvent ae) {
    GuiPreferences.exportPreferences(null);
  }
}
