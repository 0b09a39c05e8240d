/*
 * Builds the panel for one SCA connection: it wraps the given device object in a single ScaDepp
 * and passes that same instance to an SCA control panel, to four EcControl tabs (indices 0 to 3)
 * and to three DtmControl tabs (indices 0 to 2), so every child panel sends its traffic through
 * the one shared ScaDepp.
 */
package cbsw.lhcb;

import cbsw.gui.GuiJPanel;
import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.prefs.Preferences;

import javax.swing.JTabbedPane;

public class ScaPanel extends GuiJPanel {
	JniAdeptDepp depp;
	ScaDepp sca;
	public ScaPanel(JniAdeptDepp depp) {
		super(Preferences.userNodeForPackage(ScaPanel.class).node("SCA"),"");
		this.depp = depp;
		sca = new ScaDepp(this.depp);
		this.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.VERTICAL;
		c.anchor= GridBagConstraints.CENTER;
		c.insets = new Insets(1, 1, 1, 1);
		c.weightx = 1.0f; // all remaining horizontal space to ...
		c.weighty = 1.0f; // all remaining vertical space to ...
		c.fill = GridBagConstraints.BOTH;
		// add SCA control panel
		ScaControl scaControl = new ScaControl(sca);
		// REMAINDER closes the row after each added component, so the control panel and the two
		// tab sets stack as three full-width rows that share the extra space through the weights
		// of 1.
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.add(scaControl, c);
		JTabbedPane ecTabs = new JTabbedPane();
		for(int i = 0; i < 4; i++){
			EcControl ecControl = new EcControl(sca, i);
			ecTabs.add(ecControl);
		}
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.add(ecTabs, c);

		JTabbedPane dtmTabs = new JTabbedPane();
		for(int i = 0; i < 3; i++) {
			DtmControl dtmControl = new DtmControl(sca, i);
			dtmTabs.add(dtmControl);
		}
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.add(dtmTabs, c);
	}

}
