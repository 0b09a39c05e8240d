/*
 * Swing panel for one MGT channel, numbered iMGT, on DB core iDB: its check boxes and text fields
 * keep rx and tx settings in preferences, and Send pushes them to the hardware. Sending takes two
 * steps: setStateFromPreferences copies each stored setting into depp under gt.<iMGT>.<key>, then
 * sendConfiguration writes the channel's 8 bytes to the config buffer. setStateOff changes the
 * depp values for resets and enables without sending them.
 */
package cbsw.lhcb;

import cbsw.gui.GuiJPanel;
import cbsw.instrument.adept.JniAdeptDepp;
import cbsw.instrument.adept.JniAdeptDepp.DeppException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class MGTPanel  extends GuiJPanel implements ActionListener {
	JniAdeptDepp depp;
	int iMGT;
	
	public MGTPanel(JniAdeptDepp _depp, int iDB, int _iMGT) {
		// iDB 0 and iMGT 2 give node DBJP.0 and prefix gt.2., the same text as the depp names used
		// below, such as gt.2.rxon.
		super(Preferences.userNodeForPackage(MGTPanel.class).node("DBJP."+iDB), "gt."+_iMGT+".");
		depp = _depp;
		iMGT = _iMGT;
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.weightx = 1.;
		gbc.weighty = 1.;
		JCheckBox jcb;
		jcb = makeCheckBox("rxon", "rxOn", false, true);
		gbc.gridwidth = 1;
		add(jcb, gbc);
		jcb = makeCheckBox("rxreset", "rxReset", false, true);
		gbc.gridwidth = 1;
		add(jcb, gbc);
		jcb = makeCheckBox("rxpolarity", "rxPol", false, true);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(jcb, gbc);
		jcb = makeCheckBox("txon", "txOn", false, true);
		gbc.gridwidth = 1;
		add(jcb, gbc);
		jcb = makeCheckBox("txreset", "txReset", false, true);
		gbc.gridwidth = 1;
		add(jcb, gbc);
		jcb = makeCheckBox("txpolarity", "txPol", false, true);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(jcb, gbc);
	  
		JTextField jtf= makeTF("precursor", "0", 6, "Precursor", "Precursor", true);
		gbc.gridwidth = 1;
		// makeTF returns the field inside its parent container, so the container is what goes in
		// the grid.
		add(jtf.getParent(), gbc);
		jtf= makeTF("postcursor", "0", 6, "Postcursor", "Postcursor", true);
		gbc.gridwidth = 1;
		add(jtf.getParent(), gbc);
		jtf= makeTF("diffctrl", "0", 6, "Diff ctrl", "Differential control", true);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(jtf.getParent(), gbc);
		jcb = makeCheckBox("loopback", "Loopback", false, true);
		gbc.gridwidth = 1;
		add(jcb, gbc);
		jcb = makeCheckBox("bitslip.enable", "Bitslip enable", true, true);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(jcb, gbc);
		JButton jb = new JButton("Send");
		jb.addActionListener(this);
		jb.setActionCommand("send");
		gbc.gridwidth = 1;
		add(jb, gbc);
		
		
		
	}
	
	/**
	 * Sets both resets and turns rx and tx off in depp; it does not call sendConfiguration.
	 */
	public void setStateOff() {
		depp.set("gt."+iMGT+".rxreset", true);
		depp.set("gt."+iMGT+".txreset", true);
		depp.set("gt."+iMGT+".rxon", false);
		depp.set("gt."+iMGT+".txon", false);
	}
	
	/**
	 * Copies eleven settings, eight flags and three values, from prefs into depp; the key suffixes
	 * must match those given to the controls.
	 */
	public void setStateFromPreferences() {
		depp.setBoolean("gt."+iMGT+".rxreset", prefs);
		depp.setBoolean("gt."+iMGT+".txreset", prefs);
		depp.setBoolean("gt."+iMGT+".rxon", prefs);
		depp.setBoolean("gt."+iMGT+".txon", prefs);
		depp.setBoolean("gt."+iMGT+".rxpolarity", prefs);
		depp.setBoolean("gt."+iMGT+".txpolarity", prefs);
		depp.setBoolean("gt."+iMGT+".bitslip.enable", prefs);
		depp.setBoolean("gt."+iMGT+".loopback", prefs);
		depp.set("gt."+iMGT+".precursor", prefs);
		depp.set("gt."+iMGT+".postcursor", prefs);
		depp.set("gt."+iMGT+".diffctrl", prefs);
	}

	public void sendConfiguration() {
		try {
			// Each channel owns 8 bytes from offset 64 of the config buffer, so iMGT 3 sends
			// offsets 88 to 95 of depp's array to the same offsets.
			depp.put(DeppBuffer.CONFIG.base, 8*iMGT+64, depp.getByteArray(8, 8*iMGT+64));
		} catch (DeppException e) {
			System.err.println("MGTPanel.putConfiguration(): Depp exception for MGT "+iMGT+". Code="+e.getDescription());
		}
	}
	
	/**
	 * The preferences are copied before the send so the pushed bytes hold the panel's settings.
	 */
	public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		if (cmd.equals("send")) {
			setStateFromPreferences();
			sendConfiguration();
		}
	}
	
	
}
