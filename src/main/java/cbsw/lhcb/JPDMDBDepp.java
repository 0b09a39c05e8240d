/*
 * Top-level Swing panel and program entry point. main sets the look and feel and colors, then on
 * the event thread builds the panel, its frame and the Main menu. The panel holds one tab per DB
 * core, each a DBJP built with the shared menu bar and its index.
 */
package cbsw.lhcb;

import cbsw.gui.GuiJPanel;
import cbsw.gui.GuiPreferences;
import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class JPDMDBDepp extends GuiJPanel {
	/**
	 * Number of DB cores; it sizes both arrays and the tab loop.
	 */
	final int nDB = 1;
	JFrame dbJF[] = new JFrame[nDB];
	DBJP dbJP[] = new DBJP[nDB];

	public JPDMDBDepp() {
		super(Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp"), "");

		JTabbedPane tabbedPane = new JTabbedPane();

		for (int i = 0; i < nDB; i++) {
			dbJP[i] = new DBJP(this.getMenuBar(), i);
			dbJP[i].setName("DB core " + i);
			tabbedPane.add(dbJP[i]);
		}
		add(tabbedPane);
	}

	/**
	 * Builds the menu from the DEPP and preferences items, a separator and Exit; its title is
	 * always Main, whatever name is passed.
	 */
	public JMenu makeMainMenu(String name) {
	  JMenu menuMF = new JMenu("Main");
	  JniAdeptDepp.addMenuItems(menuMF);
	  GuiPreferences.addMenuItems(menuMF);
	  menuMF.addSeparator();
	  JMenuItem jmi;
	  jmi = new JMenuItem("Exit");
	  jmi.addActionListener(this.exitAL);
	  menuMF.add(jmi);
	  return menuMF;
	}

	ActionListener exitAL = new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
			System.exit(0);
		}
	};

	public static void main(String[] args) {
	  try {
      // Waits one second before any Swing setup; an interrupt only prints a warning and startup
      // goes on.
      Thread.sleep(1000);
		}
		catch (InterruptedException e) {
			System.err.println("Warning: " + e.getMessage());
		}
		String laf = javax.swing.UIManager.getCrossPlatformLookAndFeelClassName();
		try {
			javax.swing.UIManager.setLookAndFeel(laf);
		}
		catch (UnsupportedLookAndFeelException e) {
			System.err.println("Warning: UnsupportedLookAndFeel: " + laf);
		}
		catch (Exception e) {
			System.err.println("Error loading " + laf + ": " + e);
		}
		// Colors are set before any component is created, so components built afterwards pick them
		// up.
		UIManager.put("Button.background", new Color(220, 220, 220));
		UIManager.put("TextField.background", new Color(240, 240, 240));
		UIManager.put("TextArea.background", new Color(240, 240, 240));
		UIManager.put("Table.background", new Color(240, 240, 240));

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JPDMDBDepp jpdmdb = new JPDMDBDepp();
				JFrame jf = jpdmdb.makeFrame("JPDMDBDepp");
				// The menu is added after the frame is made and before pack, so the frame is sized
				// with it.
				jpdmdb.getMenuBar().add(jpdmdb.makeMainMenu("Main"));
				jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				jf.pack();
				jf.setVisible(true);
			}
		});
	}

}
