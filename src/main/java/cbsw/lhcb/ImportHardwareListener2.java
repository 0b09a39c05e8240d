/*
 * Same behavior as the other hardware import handler: each action makes JniAdeptDepp import
 * hardware settings from the same fixed XML location.
 */
package cbsw.lhcb;

import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ImportHardwareListener2 implements ActionListener {
	final JPDMDBDepp owner;

	ImportHardwareListener2(JPDMDBDepp _parent) {
		owner = _parent;
	}

	public void actionPerformed(ActionEvent ae) {
		JniAdeptDepp.importHardware("http://prefs-host.example/lhcb/RICHEC/xml/XilinxHardwarePrefs.xml");
	}
}
