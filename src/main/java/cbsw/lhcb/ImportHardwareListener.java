/*
 * Action handler that, each time it fires, has JniAdeptDepp import hardware settings from one
 * fixed XML location held in the code.
 */
package cbsw.lhcb;

import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ImportHardwareListener implements ActionListener {
	final JPDMDBDepp owner;

	ImportHardwareListener(JPDMDBDepp _parent) {
		owner = _parent;
	}

	public void actionPerformed(ActionEvent ae) {
		JniAdeptDepp.importHardware("http://prefs-host.example/lhcb/RICHEC/xml/XilinxHardwarePrefs.xml");
	}
}
