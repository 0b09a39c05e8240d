/*
 * Builds a Swing panel that edits a tree of java.util.prefs nodes under the user root "RICH". The
 * user picks an elementary cell (EC) from a combo box, selects anodes on a 16x16 CellArray, and
 * writes CLARO or MAROC settings for those anodes into a named preference set. Each selected cell
 * becomes a key under RICH/xy, whose pd and anode values lead to a channel map under
 * RICH/<front-end type>/PD. Per-EC choices (board DNAs, preference set, display rotation) live
 * under RICH/EC/<name>; listeners write them back when a widget changes, and updateEcSet copies
 * them into the widgets. The constructor adds File, Settings and Display menus to a caller's menu
 * bar and then lays out the panel, while main wraps the panel in a frame.
 */
package cbsw.lhcb;

import cbsw.gui.CellArray;
import cbsw.gui.GuiJPanel;
import cbsw.gui.GuiPreferences;
import cbsw.gui.NetPreferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * GUI front-end for configuration of RICH boards and front-end ASICs.
 * In this GUI, we select an elementary cell set, and settings for boards and ASICs.
 */
public class JRichEcConfigurator extends GuiJPanel {

    // Various Swing objects
    CellArray ec;	    // Selection window for anodes
    /**
     * Set to the inherited prefs node in the constructor; the shown code stores only the last
     * chosen EC name here, under key "EC", and also hands this node to DbPreferencesJP.
     */
    Preferences guiPrefs;   // Non-board-specific preferences only
    /**
     * Absolute user node that every RICH path here hangs off: EC, xy, DB, PC, preferences, CLARO,
     * MAROC3 and the timestamp key.
     */
    Preferences richPrefs; // The RICH preferences tree
    /**
     * db0CB, db1CB and preferencesCB are named after the EC keys they store (db0.dna, db1.dna,
     * preferences), so the shared item listeners can use getName() as the key.
     */
    JComboBox<String> elementaryCellCB, preferencesCB, db1CB, db0CB;
    /**
     * Holds the four radio items whose names, rotate0 to rotate3, updateEcSet matches against the
     * stored rotation.
     */
    JMenu rotateMenu;
    /**
     * Read-only two-line key of PD letters for the current rotation, rewritten by setRotation.
     */
    JTextArea rotationKeyTA;
    /**
     * Built once by makeClaroJF and afterwards only shown or hidden; claroGlobalJP holds the
     * per-PD widgets and claroChannelJP the per-anode widgets.
     */
    JFrame claroJF;
    JPanel claroGlobalJP;
    JPanel claroChannelJP;
    /**
     * Built once by makeMarocJF; marocSettingsJP holds only the global check boxes.
     */
    JFrame marocJF;
    JPanel marocSettingsJP;
    /**
     * The DAC fields sit outside marocSettingsJP, so setMarocButtonAL stores their text with
     * explicit puts.
     */
    JTextField marocDac0TF;
    JTextField marocDac1TF;
    /**
     * Per-anode MAROC widgets, each copied by hand into the anode node by setMarocButtonAL under
     * the same key it was created with.
     */
    JTextField marocGainTF;
    JCheckBox marocSumCB, marocCtestCB;
    JCheckBox marocMaskOr1CB, marocMaskOr2CB;
    /**
     * Log of the anodes handled by the last Show, Set CLARO or Set MAROC action; each of those
     * clears it first.
     */
    JTextArea textArea;
    JScrollPane textSP;

    /**
     * ActionListener for exitAL JMenuItem.
     */
    ActionListener exitAL = new ActionListener() {

        // Terminates the JVM with status 0, with no confirmation.
        public void actionPerformed(ActionEvent e) {
            System.exit(0);
        }
    };

    /**
     * Set the rotation (refresh the display).
     * The rotation is applied to the anode selector and stored for the current EC.
     * @param rotation an integer representing the rotation state, used by the CellArray manager.
     */
    public void setRotation(int rotation) {
        // The rotation is stored per EC, under the node of whichever EC is selected when this
        // runs, so updateEcSet restores it when that EC is chosen again.
        Preferences rotPrefs = richPrefs.node("EC").node((String) elementaryCellCB.getSelectedItem());
        // Values outside 0..3 still reach ec and the stored preference, but leave the key text
        // below empty.
        ec.setRotation(rotation);
        rotPrefs.putInt("display.rotation", rotation);
        // Update the PD rotation key
        rotationKeyTA.setText(null);
        // Each layout lists the PD letters in two rows and turns a quarter per step: from 0 to 1,
        // DB/CA becomes CD/AB, so C moves from bottom-left to top-left and D from top-left to
        // top-right.
        if (rotation == 0) {
            rotationKeyTA.append("DB\nCA");
        } else if (rotation == 1) {
            rotationKeyTA.append("CD\nAB");
        } else if (rotation == 2) {
            rotationKeyTA.append("AC\nBD");
        } else if (rotation == 3) {
            rotationKeyTA.append("BA\nDC");
        }
    }

    /**
     * ActionListener for rotateAL JRadioButtonMenuItem.
     * Reorients the view of EC anode selector.
     */
    ActionListener rotateAL = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            // Action commands carry the angle in degrees (rotate0 to rotate270, set in the
            // constructor); they are mapped to the quarter-turn count 0..3 that setRotation and
            // display.rotation use, e.g. rotate180 gives 2.
            String rotate = e.getActionCommand();
            if (rotate.equals("rotate0")) {
                setRotation(0);
            } else if (rotate.equals("rotate90")) {
                setRotation(1);
            } else if (rotate.equals("rotate180")) {
                setRotation(2);
            } else if (rotate.equals("rotate270")) {
                setRotation(3);
            }
        }
    };

    /**
     * ActionListener for the DB control menu item with GUI for configuring the DB Control parameters.
     */
    ActionListener dbAL = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            // Opens the fixed node RICH/DB/---- ---- whatever DNAs the current EC has selected,
            // and passes the GUI prefs node and the key prefix db. along with it.
            Preferences prefs = Preferences.userRoot().node("RICH/DB/---- ----");
            DbPreferencesJP dbPrefsJP = new DbPreferencesJP(guiPrefs, prefs, "db.");
            // Settings are written only on OK; Cancel or closing the dialog leaves the node
            // untouched. The save targets the node the panel reports, not prefs directly.
            if (JOptionPane.showConfirmDialog(null, dbPrefsJP, "DB options", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                savePreferences(dbPrefsJP.getPrefsUserNode(), dbPrefsJP);
            }
        }
    };

    /**
     * ActionListener for exportSetAL JMenuItem.
     * Export EC preferences sets.
     */
    ActionListener exportSetAL = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            // The set name is the menu item's own text, so each item in the Export EC set submenu
            // exports RICH/preferences/<its name>.
            JMenuItem menuItem = (JMenuItem) e.getSource();
            String preferenceName = menuItem.getText();
            GuiPreferences.exportPreferences("RICH/preferences/" + preferenceName);
        }
    };

    /**
     * ActionListener for exportAL JMenuItem.
     * Export preferences.
     */
    ActionListener exportAL = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            // Passes a null path, unlike exportSetAL, which passes the path of one preference set.
            GuiPreferences.exportPreferences(null);
        }
    };

    /**
     * ActionListener for importAL JMenuItem.
     * Import preferences.
     */
    ActionListener importAL = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            // Combo boxes and the export submenu were filled at startup and are not rebuilt after
            // an import.
            GuiPreferences.importPreferences();
        }
    };

    /**
     * Create new JRichEcConfigurator.
     */
    public JRichEcConfigurator(final JMenuBar topMenuBar) {
        // Just call parent
        super(Preferences.userNodeForPackage(JRichEcConfigurator.class).node("JRichEcConfigurator"), "");
        // guiPrefs aliases the node the superclass keeps in prefs, the child JRichEcConfigurator
        // of this package's user node.
        guiPrefs = prefs;
        // Absolute path, so the RICH tree is shared with any other code that opens the same user
        // root node.
        richPrefs = Preferences.userRoot().node("RICH");
        // Add menus to the supplied menu bar, starting with a "File" menu
        JMenu menu = new JMenu("File");
        JMenuItem item = new JMenuItem("Export...");
        item.addActionListener(exportAL);
        menu.add(item);
        JMenu subMenu = new JMenu("Export EC set");
        // A failure while reading the children is swallowed, leaving the submenu with whatever
        // items were added before it.
        try {
            // The submenu lists only the sets present when the panel is built; a set created
            // later, e.g. by typing a new name into preferencesCB and pressing Set selected,
            // appears only after a restart.
            String[] names = richPrefs.node("preferences").childrenNames();
            for (int i = 0; i < names.length; i++) {
                item = new JMenuItem(names[i]);
                item.addActionListener(exportSetAL);
                subMenu.add(item);
            }
        } catch (Exception e) {
        }
        menu.add(subMenu);
        item = new JMenuItem("Import...");
        item.addActionListener(importAL);
        menu.add(item);
        menu.addSeparator();
        item = new JMenuItem("Exit");
        item.addActionListener(exitAL);
        menu.add(item);
        topMenuBar.add(menu);
        // Add various items to a new "Settings" menu
        menu = new JMenu("Settings");
        // DB network
        item = new JMenuItem("DB network...");
        // dnaMenuAL and pcNetMenuAL are declared below the constructor, but they are instance
        // field initializers, which Java runs right after super() and before this body, so they
        // are not null here.
        item.addActionListener(dnaMenuAL);
        menu.add(item);
        // DB control
        item = new JMenuItem("DB control...");
        item.addActionListener(dbAL);
        menu.add(item);
        // PC network
        item = new JMenuItem("PC network...");
        item.addActionListener(pcNetMenuAL);
        menu.add(item);
        topMenuBar.add(menu);
        // Sub-menu "Rotation of the display" array
        menu = new JMenu("Display");
        rotateMenu = new JMenu("Rotation");
        ButtonGroup bg = new ButtonGroup();
        JRadioButtonMenuItem rotbi = null;
        // Four radio items share one ButtonGroup so only one is selected. Item i gets text 90*i
        // deg, action command rotate plus the angle for rotateAL, and name rotate plus i for
        // updateEcSet, e.g. i=3 gives 270 deg, rotate270 and rotate3.
        for (int i = 0; i < 4; i++) {
            rotbi = new JRadioButtonMenuItem(90 * i + " deg");
            rotbi.addActionListener(rotateAL);
            rotbi.setActionCommand("rotate" + 90 * i);
            rotbi.setName("rotate" + i);
            // Rotation 0 is preselected; updateEcSet later selects the rotation stored for the EC.
            if (i == 0) {
                rotbi.setSelected(true);
            }
            rotateMenu.add(rotbi);
            bg.add(rotbi);
        }
        menu.add(rotateMenu);
        topMenuBar.add(menu);
        // Finally initialise the GUI objects
        initComponents();
    }

    /**
     * ActionListener for the DB network menu item.
     * Show GUI for configuring the DB network (DNA) parameters.
     */
    ActionListener dnaMenuAL = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            Preferences prefs = Preferences.userRoot().node("RICH/DB/---- ----");
            NetPreferences netPrefs = new NetPreferences(prefs, "net.");
            if (JOptionPane.showConfirmDialog(null, netPrefs, "DB Network preferences", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                savePreferences(netPrefs.getPrefsUserNode(), netPrefs);
            }
        }
    };

    /**
     * ActionListener for pcNetMenuItem JMenuItem with PC preferences.
     * Show GUI for configuring PC NIC parameters.
     */
    ActionListener pcNetMenuAL = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            Preferences prefs = Preferences.userRoot().node("RICH/PC");
            NetPreferences netPrefs = new NetPreferences(prefs, "net.");
            if (JOptionPane.showConfirmDialog(null, netPrefs, "PC network settings", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                savePreferences(prefs, netPrefs);
            }
        }
    };

    /**
     * Update front-end control of EC parameters.
     * Front-end objects are updated to show the current preferences from the tree.
     */
    public void updateEcSet() {
        Preferences ecPrefs = richPrefs.node("EC").node((String) elementaryCellCB.getSelectedItem());
        // Each stored value is looked up among the combo's items; with no match the combo keeps
        // its current selection, so a missing DNA leaves the previous EC's choice showing. A
        // change of index fires the item listeners, which write the matched value back to this EC.
        for (int i = 0; i < db0CB.getItemCount(); i++) {
            if (db0CB.getItemAt(i).equals(ecPrefs.get("db0.dna", "---- ----"))) {
                db0CB.setSelectedIndex(i);
            }
        }
        for (int i = 0; i < db1CB.getItemCount(); i++) {
            if (db1CB.getItemAt(i).equals(ecPrefs.get("db1.dna", "---- ----"))) {
                db1CB.setSelectedIndex(i);
            }
        }
        // The fallback set name default matches the one initComponents selects when no sets exist
        // yet.
        for (int i = 0; i < preferencesCB.getItemCount(); i++) {
            if (preferencesCB.getItemAt(i).equals(ecPrefs.get("preferences", "default"))) {
                preferencesCB.setSelectedIndex(i);
            }
        }
        // Set the rotation
        int rotation = ecPrefs.getInt("display.rotation", 0);
        // Selects the radio item named rotate plus the stored count, e.g. display.rotation 2
        // selects rotate2 (180 deg). setSelected fires no ActionEvent, so rotateAL does not run
        // and setRotation is called explicitly below.
        Component[] menuComps = rotateMenu.getMenuComponents();
        for (Component comp : menuComps) {
            if (comp instanceof JRadioButtonMenuItem) {
                if (comp.getName().equals("rotate" + rotation)) {
                    ((JRadioButtonMenuItem) comp).setSelected(true);
                }
            }
        }
        // Also writes the rotation back to this EC's node and refreshes the key text.
        setRotation(rotation);
    }

    /**
     * ActionListener for elementaryCellCB.
     * Change current EC selector.
     */
    ActionListener selectECAL = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            // The name is remembered in guiPrefs so the next start preselects it; it may be newly
            // typed text, for which richPrefs.node creates an empty EC node.
            guiPrefs.put("EC", (String) elementaryCellCB.getSelectedItem());
            updateEcSet();
        }
    };

    /**
     * ActionListener for showB.
     * Display which anodes are selected, and their DB/ASIC/ASIC_Channel correspondence.
     */
    ActionListener showButtonAL = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            // EC type R (the default) or H decides the PD name: for H every anode maps to PD H,
            // otherwise to the pd stored for its cell.
            String ecName = (String) elementaryCellCB.getSelectedItem();
            Preferences ecPrefs = richPrefs.node("EC").node(ecName);
            String ecType = ecPrefs.get("type", "R");
            textArea.setText(null);
            // Loop over selected anodes
            for (Point point : ec.getSelectedCells()) {
                // Cell keys use two zero-padded digits per axis, e.g. point (3,12) becomes node
                // 0312; both coordinates of the 16x16 array fit in two digits.
                Preferences anodePrefs = richPrefs.node("xy").node(String.format("%1$02d%2$02d", point.x, point.y));
                String pdName = anodePrefs.get("pd", "A");
                if (ecType.equals("H")) {
                    pdName = "H";
                }
                String anodeId = anodePrefs.get("anode", "1");
                // The front-end type is read from the sibling JRichEcControl node of this package,
                // defaulting to CLARO, and picks the channel-map subtree
                // RICH/<type>/PD/<pd>/<anode>.
                String runtime = Preferences.userNodeForPackage(JRichEcConfigurator.class).node("JRichEcControl").get("runtime.feb-type", "CLARO");
                Preferences chanPrefs = richPrefs.node(runtime).node("PD").node(pdName).node(anodeId);
                String dbId = chanPrefs.get("db", "1");
                String asic = chanPrefs.get("asic", "0");
                String chan = chanPrefs.get("channel", "0");
                // Only the CLARO line shows an FEB number; any other type prints DB, ASIC and
                // channel.
                if (runtime.equals("CLARO")) {
                    String feb = chanPrefs.get("feb", "0");
                    String str = String.format("%1$s[%2$s] [DB,FEB,ASIC,channel]=[%3$s,%4$s,%5$s,%6$s]", pdName, anodeId, dbId, feb, asic, chan);
                    textArea.append(str + "\n");
                } else {
                    String str = String.format("%1$s[%2$s] [DB,ASIC,channel]=[%3$s,%4$s,%5$s]", pdName, anodeId, dbId, asic, chan);
                    textArea.append(str + "\n");
                }
            }
        }
    };

    /**
     * ActionListener for setMarocButton.
     * Store the current MAROC settings for the selected anodes.
     */
    ActionListener setMarocButtonAL = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            // The set name is the preferencesCB selection; node() creates the set if the name was
            // just typed.
            Preferences prefs = richPrefs.node("preferences");
            Preferences setPrefs = prefs.node((String) preferencesCB.getSelectedItem());
            textArea.setText(null);
            // Write log summary
            boolean[] first = new boolean[4];
            for (int ip = 0; ip < 4; ip++) {
                first[ip] = true;
            }
            // Loop over selected anodes
            for (Point point : ec.getSelectedCells()) {
                Preferences anodePrefs = richPrefs.node("xy").node(String.format("%1$02d%2$02d", point.x, point.y));
                String pdName = anodePrefs.get("pd", "A");
                String anodeId = anodePrefs.get("anode", "1");
                // MAROC always uses the MAROC3 channel map and makes no H substitution, unlike the
                // CLARO and Show paths.
                Preferences chanPrefs = richPrefs.node("MAROC3").node("PD").node(pdName).node(anodeId);
                String dbId = chanPrefs.get("db", "1");
                String feb = chanPrefs.get("feb", "0");
                String asic = chanPrefs.get("asic", "0");
                String chan = chanPrefs.get("channel", "0");
                String str = String.format("%1$s[%2$s] [DB,FEB,ASIC,channel]=[%3$s,%4$s,%5$s,%6$s]", pdName, anodeId, dbId, feb, asic, chan);
                // We only want to write the MAROC settings once per PD
                boolean iPd = false;
                if (pdName.equals("A")) {
                    iPd = first[0];
                    first[0] = false;
                }
                if (pdName.equals("B")) {
                    iPd = first[1];
                    first[1] = false;
                }
                if (pdName.equals("C")) {
                    iPd = first[2];
                    first[2] = false;
                }
                if (pdName.equals("D")) {
                    iPd = first[3];
                    first[3] = false;
                }
                if (iPd) {
                    // Save the MAROC set globals for the PD, then DAC values
                    savePreferences(setPrefs.node(pdName), marocSettingsJP);
                    Preferences pdb = setPrefs.node(pdName);
                    pdb.put("maroc.dac.0", marocDac0TF.getText());
                    pdb.put("maroc.dac.1", marocDac1TF.getText());
                }
                // And write the channel settings for this anode
                Preferences pdb = setPrefs.node(pdName);
                Preferences adb = pdb.node(anodeId);
                adb.put("maroc.gain", marocGainTF.getText());
                adb.putBoolean("maroc.sum", marocSumCB.isSelected());
                adb.putBoolean("maroc.ctest", marocCtestCB.isSelected());
                adb.putBoolean("maroc.mask-or1", marocMaskOr1CB.isSelected());
                adb.putBoolean("maroc.mask-or2", marocMaskOr2CB.isSelected());
                // Write to log window
                textArea.append(str + "\n");
            }
            // All done
            marocJF.setVisible(false);
            // Log the date
            richPrefs.put("timestamp", DateFormat.getDateTimeInstance().format(new Date()));
            // flush covers setPrefs and its descendants, i.e. every PD and anode node written
            // above, but not the timestamp key on the RICH root.
            try {
                setPrefs.flush();
            } catch (BackingStoreException ex) {
                // A failed flush is only printed; the window is already hidden and the user sees
                // no error.
                ex.printStackTrace();
            }
        }
    };

    /**
     * ActionListener for cancelMarocButton.
     * Hides the MAROC settings window.
     */
    ActionListener cancelMarocButtonAL = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            // Hides without saving; widget values stay as edited and are shown again next time,
            // since the frame is reused.
            marocJF.setVisible(false);
        }
    };

    /**
     * ActionListener for setClaroButton.
     * Store the current CLARO settings for the selected anodes.
     */
    ActionListener setClaroButtonAL = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            // The set name, EC node and EC type are read once, before the loop, from the current
            // combo selections.
            String idName = (String) preferencesCB.getSelectedItem();
            Preferences prefs = richPrefs.node("preferences");
            Preferences setPrefs = prefs.node(idName);
            String ecName = (String) elementaryCellCB.getSelectedItem();
            Preferences ecPrefs = richPrefs.node("EC").node(ecName);
            // As in the Show listener, type H maps every anode to PD H.
            String ecType = ecPrefs.get("type", "R");
            // Write log summary
            textArea.setText(null);
            boolean[] first = new boolean[4];
            for (int ip = 0; ip < 4; ip++) {
                first[ip] = true;
            }
            // Loop over selected anodes
            for (Point point : ec.getSelectedCells()) {
                Preferences anodePrefs = richPrefs.node("xy").node(String.format("%1$02d%2$02d", point.x, point.y));
                String pdName = anodePrefs.get("pd", "A");
                if (ecType.equals("H")) {
                    pdName = "H";
                }
                String anodeId = anodePrefs.get("anode", "1");
                // The CLARO channel map is used here only for the log line; the settings
                // themselves are keyed by pd name and anode id.
                Preferences chanPrefs = richPrefs.node("CLARO").node("PD").node(pdName).node(anodeId);
                String dbId = chanPrefs.get("db", "1");
                String feb = chanPrefs.get("feb", "0");
                String asic = chanPrefs.get("asic", "0");
                String chan = chanPrefs.get("channel", "0");
                String str = String.format("%1$s[%2$s] [DB,FEB,ASIC,channel]=[%3$s,%4$s,%5$s,%6$s]", pdName, anodeId, dbId, feb, asic, chan);
                // Slot 0 serves both H and A; for an H-type EC every anode is H, so the flags
                // still give one global write per PD, as in the MAROC listener.
                boolean iPd = false;
                if (pdName.equals("H")) {
                    iPd = first[0];
                    first[0] = false;
                }
                if (pdName.equals("A")) {
                    iPd = first[0];
                    first[0] = false;
                }
                if (pdName.equals("B")) {
                    iPd = first[1];
                    first[1] = false;
                }
                if (pdName.equals("C")) {
                    iPd = first[2];
                    first[2] = false;
                }
                if (pdName.equals("D")) {
                    iPd = first[3];
                    first[3] = false;
                }
                if (iPd) {
                    // The global panel is saved once per PD into RICH/preferences/<set>/<pd>.
                    savePreferences(setPrefs.node(pdName), claroGlobalJP);
                }
                // The channel panel is saved for each selected anode into the child named by its
                // anode id, e.g. .../A/17 for anode 17 of PD A.
                savePreferences(setPrefs.node(pdName).node(anodeId), claroChannelJP);
                // And write to log window
                textArea.append(str + "\n");
            }
            // All done
            claroJF.setVisible(false);
            try {
                // Unlike the MAROC path's flush, sync also makes later reads of this subtree
                // reflect what the backing store holds.
                setPrefs.sync();
            } catch (BackingStoreException ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * ActionListener for cancelClaroButton.
     * Hides the CLARO settings window.
     */
    ActionListener cancelClaroButtonAL = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            claroJF.setVisible(false);
        }
    };

    /**
     * ActionListener for setClaroButton.
     * Shows the CLARO settings window.
     */
    ActionListener setClaroAL = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            // Only shows the window built at startup; the selected anodes are read later, when Set
            // selected is pressed.
            claroJF.setVisible(true);
        }
    };

    /**
     * ActionListener for setMarocButton.
     * Shows the MAROC settings window.
     */
    ActionListener setMarocAL = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            // As for CLARO, the anode selection is read only when the window's Set selected button
            // is pressed.
            marocJF.setVisible(true);
        }
    };

    /**
     * ItemListener for dbCBs.
     * Change DNA for the current EC.
     */
    ItemListener dbCBIL = new ItemListener() {

        public void itemStateChanged(ItemEvent e) {
            // Only SELECTED events act, so the DESELECTED event that each change also produces
            // does not write the old value.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                JComboBox cb = (JComboBox) e.getSource();
                Preferences ecPreferences = richPrefs.node("EC").node((String) elementaryCellCB.getSelectedItem());
                // The combo's name is the key (db0.dna or db1.dna), so one listener serves both
                // boards. The value goes to whichever EC is currently selected and may be text
                // typed into the editable combo.
                ecPreferences.put(cb.getName(), (String) cb.getSelectedItem());
            }
        }
    };

    /**
     * ItemListener for preferenceCBs.
     * Change EC display preferences set.
     */
    ItemListener prefsCBIL = new ItemListener() {

        public void itemStateChanged(ItemEvent e) {
            // Same scheme as dbCBIL with key preferences, which updateEcSet reads to reselect the
            // set when this EC is chosen again.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                JComboBox cb = (JComboBox) e.getSource();
                Preferences ecPreferences = richPrefs.node("EC").node((String) elementaryCellCB.getSelectedItem());
                ecPreferences.put(cb.getName(), (String) cb.getSelectedItem());
            }
        }
    };

    /**
     * This method is called from within the constructor to
     * initialize the GUI objects.
     */
    private void initComponents() {
        // One GridBagConstraints is reused for every add; gridwidth REMAINDER puts each block on
        // its own row, and fill NONE keeps blocks at preferred size until the log pane.
        setLayout(new GridBagLayout());
        GridBagConstraints cs = new GridBagConstraints();
        cs.fill = GridBagConstraints.NONE;
        cs.anchor = GridBagConstraints.CENTER;
        cs.insets = new Insets(0, 0, 0, 0);
        cs.weightx = 1.0;
        cs.weighty = 1.0;
        // The EC node for the remembered EC (default EC-Jura) is read before the combo exists, and
        // it supplies the board DNAs preselected below.
        Preferences ecPreferences = richPrefs.node("EC").node(guiPrefs.get("EC", "EC-Jura"));
        // Place user EC at the top
        JPanel tp = new JPanel();
        cs.gridwidth = GridBagConstraints.REMAINDER; //end row
        elementaryCellCB = new JComboBox();
        elementaryCellCB.setEditable(true);
        // Items are added before the action listener is attached, so filling and preselecting the
        // remembered EC does not run selectECAL; if the remembered name is absent, the first item
        // added stays selected.
        try {
            String[] names = richPrefs.node("EC").childrenNames();
            for (String name : names) {
                elementaryCellCB.addItem(name);
                if (name.equals(guiPrefs.get("EC", "EC-Jura"))) {
                    elementaryCellCB.setSelectedItem(name);
                }
            }
        } catch (Exception e) {
            System.out.println("Help");
        }
        elementaryCellCB.addActionListener(selectECAL);
        tp.add(addBorder(elementaryCellCB, "EC name"));
        // Allow select preferences if required
        preferencesCB = new JComboBox();
        preferencesCB.setName("preferences");
        preferencesCB.setEditable(true);
        // As with the EC list, the item listener is attached only after filling, so startup
        // selection writes nothing to the EC node.
        try {
            String[] names = richPrefs.node("preferences").childrenNames();
            for (String name : names) {
                preferencesCB.addItem(name);
            }
        } catch (Exception e) {
        }
        // With no set stored yet, the default set is shown, as updateEcSet uses.
        if (preferencesCB.getSelectedItem() == null) preferencesCB.setSelectedItem("default");
        preferencesCB.addItemListener(prefsCBIL);
        tp.add(addBorder(preferencesCB, "Preference set"));
        // The initial text matches rotation 0; updateEcSet replaces it with the EC's stored
        // rotation.
        rotationKeyTA = new JTextArea("DB\nCA", 2, 2);
        rotationKeyTA.setEditable(false);
        tp.add(rotationKeyTA);
        add(tp, cs);
        // Add EC selector to allow association of anodes with DBs
        //   At the moment we only support arrays of 16x16.
        ec = new CellArray(this, 16, 16, 16, 16);
        add(addBorder(ec, "Anode selector"), cs);
        // And now the DB cross-reference
        db0CB = new JComboBox();
        db0CB.setName("db0.dna");
        db0CB.setEditable(true);
        db0CB.setToolTipText("Unique identifier (DNA) of target board 0");
        db1CB = new JComboBox();
        db1CB.setName("db1.dna");
        db1CB.setEditable(true);
        db1CB.setToolTipText("Unique identifier (DNA) of target board 1");
        // Both combos list every child of RICH/DB, preselected from the EC node read earlier with
        // fallback AAAA AAAA, where updateEcSet uses ---- ----. Index i is valid because each loop
        // adds item i just before testing it.
        try {
            String[] names = richPrefs.node("DB").childrenNames();
            for (int i = 0; i < names.length; i++) {
                db0CB.addItem(names[i]);
                if (names[i].equals(ecPreferences.get("db0.dna", "AAAA AAAA"))) {
                    db0CB.setSelectedIndex(i);
                }
            }
            for (int i = 0; i < names.length; i++) {
                db1CB.addItem(names[i]);
                if (names[i].equals(ecPreferences.get("db1.dna", "AAAA AAAA"))) {
                    db1CB.setSelectedIndex(i);
                }
            }
        } catch (Exception e) {
        }
        db0CB.addItemListener(dbCBIL);
        db1CB.addItemListener(dbCBIL);
        tp = new JPanel();
        tp.add(addBorder(db1CB, "PDMDB (CD)"));
        tp.add(addBorder(db0CB, "PDMDB (AB)"));
        add(tp, cs);
        // It needs ec, rotationKeyTA and all three combos, so it runs here, after they exist and
        // before the buttons, to sync the combos and rotation with the selected EC.
        updateEcSet();
        // And other user operations
        tp = new JPanel();
        // Both settings windows are built now, stay hidden, and are reused by the Set CLARO and
        // Set MAROC buttons.
        claroJF = makeClaroJF();
        JButton claroB = new JButton("Set CLARO");
        claroB.addActionListener(setClaroAL);
        tp.add(claroB);
        marocJF = makeMarocJF();
        JButton marocB = new JButton("Set MAROC");
        marocB.addActionListener(setMarocAL);
        tp.add(marocB);
        JButton showB = new JButton("Show selected");
        showB.addActionListener(showButtonAL);
        tp.add(showB);
        cs.gridwidth = GridBagConstraints.REMAINDER; //end row
        add(tp, cs);
        // And a text display window at the bottom
        textArea = new JTextArea(8, 10);
        textArea.setEditable(false);
        textSP = new JScrollPane(textArea);
        // Only the log pane stretches horizontally.
        cs.fill = GridBagConstraints.HORIZONTAL;
        add(textSP, cs);
    }

    // Create the CLARO settings window
    private JFrame makeClaroJF() {
        // Two titled panels, global and per-channel, are stacked above the Set and Cancel buttons.
        // The shared cs has its gridwidth toggled between 1 and REMAINDER to lay out two check
        // boxes per row.
        JFrame jf = new JFrame("CLARO settings");
        GridBagConstraints cs = new GridBagConstraints();
        cs.gridwidth = 1;
        cs.gridheight = 1;
        JPanel tp = new JPanel();
        tp.setLayout(new GridBagLayout());
        claroGlobalJP = new JPanel();
        claroGlobalJP.setLayout(new GridBagLayout());
        claroGlobalJP.setBorder(BorderFactory.createTitledBorder("Global settings"));
        cs.fill = GridBagConstraints.HORIZONTAL;
        cs.anchor = GridBagConstraints.WEST;
        cs.gridwidth = GridBagConstraints.REMAINDER; //end row
        // makeTF returns the text field itself; its parent container, which holds it with its
        // label, is what gets laid out.
        claroGlobalJP.add(makeTF("claro.mux", "0", 1, "Mux", "Analogue multiplexer channel select", true).getParent(), cs);
        cs.gridwidth = 1;
        claroGlobalJP.add(makeCheckBox("claro.SEU-enb", "SEU detection enable", false, true), cs);
        cs.gridwidth = GridBagConstraints.REMAINDER; //end row
        claroGlobalJP.add(makeCheckBox("claro.intern-corr", "intern corr", false, true), cs);
        cs.gridwidth = 1;
        claroGlobalJP.add(makeCheckBox("claro.aux-TP", "aux TP", false, true), cs);
        cs.gridwidth = GridBagConstraints.REMAINDER; //end row
        claroGlobalJP.add(makeCheckBox("claro.TP-enb", "TP enable", false, true), cs);
        cs.gridwidth = 1;
        claroGlobalJP.add(makeCheckBox("claro.SEU-reset", "SEU reset", false, true), cs);
        cs.gridwidth = GridBagConstraints.REMAINDER; //end row
        tp.add(claroGlobalJP, cs);
        // Channel settings
        claroChannelJP = new JPanel();
        claroChannelJP.setLayout(new GridBagLayout());
        claroChannelJP.setBorder(BorderFactory.createTitledBorder("Channel settings"));
        cs.gridwidth = 1;
        cs.gridheight = 2;
        claroChannelJP.add(makeTF("claro.threshold", "7", 5, "Threshold", "Threshold [0,63]", true).getParent(), cs);
        cs.gridwidth = GridBagConstraints.REMAINDER; //end row
        claroChannelJP.add(makeTF("claro.attenuation", "0", 5, "Attenuation", "Attenuation [0,3]", true).getParent(), cs);
        cs.gridheight = 1;
        cs.anchor = GridBagConstraints.WEST;
        cs.gridwidth = 1;
        claroChannelJP.add(makeCheckBox("claro.input-enable", "Input enable", true, true), cs);
        cs.gridwidth = GridBagConstraints.REMAINDER; //end row
        claroChannelJP.add(makeCheckBox("claro.hysteresis-enable", "Hysteresis enable", false, true), cs);
        cs.gridwidth = 1;
        claroChannelJP.add(makeCheckBox("claro.testpulse-disable", "Test pulse disable", true, true), cs);
        cs.gridwidth = GridBagConstraints.REMAINDER; //end row
        claroChannelJP.add(makeCheckBox("claro.threshold-offset", "Offset thresholds", false, true), cs);
        cs.gridwidth = GridBagConstraints.REMAINDER; //end row
        tp.add(claroChannelJP, cs);
        // Finish up
        JButton setB = new JButton("Set selected");
        // Set selected runs setClaroButtonAL, which saves these two panels for the current anode
        // selection and then hides the frame.
        setB.addActionListener(setClaroButtonAL);
        cs.gridwidth = 1;
        // Both buttons are added without cs, so they take GridBag's default constraints rather
        // than the gridwidth set just above.
        tp.add(setB);
        JButton cancelB = new JButton("Cancel");
        cancelB.addActionListener(cancelClaroButtonAL);
        cs.gridwidth = GridBagConstraints.REMAINDER; //end row
        tp.add(cancelB);
        jf.getContentPane().add(tp);
        jf.pack();
        return jf;
    }

    // Create the MAROC settings window
    private JFrame makeMarocJF() {
        // The global MAROC flags, 39 check boxes in one column, sit in a 200x300 scroll pane above
        // the two DAC fields, the channel panel and the buttons.
        JFrame jf = new JFrame("MAROC settings");
        JPanel tp = new JPanel();
        tp.setLayout(new GridBagLayout());
        GridBagConstraints cs = new GridBagConstraints();
        marocSettingsJP = new JPanel();
        // With zero rows and one column, the grid grows one row per check box.
        marocSettingsJP.setLayout(new GridLayout(0, 1));
        marocSettingsJP.add(makeCheckBox("maroc.small_dac", "small_dac", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.enb_outADC", "enb_outADC", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.inv_startCmptGray", "inv_startCmptGray", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.ramp_8bit", "ramp_8bit", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.ramp_10bit", "ramp_10bit", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.cmd_CK_mux", "cmd_CK_mux", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.d1_d2", "d1_d2", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.inv_discriADC", "inv_discriADC", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.polar_discri", "polar_discri", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.enb_tristate", "enb_tristate", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.valid_dc_fsb2", "valid_dc_fsb2", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.sw_fsb2_50f", "sw_fsb2_50f", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.sw_fsb2_100f", "sw_fsb2_100f", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.sw_fsb2_100k", "sw_fsb2_100k", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.sw_fsb2_50k", "sw_fsb2_50k", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.valid_dc_fs", "valid_dc_fs", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.cmd_fsb_fsu", "cmd_fsb_fsu", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.sw_fsb1_50f", "sw_fsb1_50f", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.sw_fsb1_100f", "sw_fsb1_100f", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.sw_fsb1_100k", "sw_fsb1_100k", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.sw_fsb1_50k", "sw_fsb1_50k", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.sw_fsu_100k", "sw_fsu_100k", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.sw_fsu_50k", "sw_fsu_50k", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.sw_fsu_25k", "sw_fsu_25k", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.sw_fsu_40f", "sw_fsu_40f", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.sw_fsu_20f", "sw_fsu_20f", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.h1h2_choice", "h1h2_choice", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.en_adc", "en_adc", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.sw_ss_1200f", "sw_ss_1200f", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.sw_ss_600f", "sw_ss_600f", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.sw_ss_300f", "sw_ss_300f", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.onoff_ss", "onoff_ss", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.swb_buf_2p", "swb_buf_2p", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.swb_buf_1p", "swb_buf_1p", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.swb_buf_500f", "swb_buf_500f", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.swb_buf_250f", "swb_buf_250f", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.cmd_fsb", "cmd_fsb", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.cmd_ss", "cmd_ss", false, true));
        marocSettingsJP.add(makeCheckBox("maroc.cmd_fsu", "cmd_fsu", false, true));
        JScrollPane sp = new JScrollPane(marocSettingsJP);
        sp.setBorder(BorderFactory.createTitledBorder("Global settings"));
        sp.setPreferredSize(new Dimension(200, 300));
        cs.gridwidth = GridBagConstraints.REMAINDER; //end row
        tp.add(sp, cs);
        // DAC threshold values
        marocDac0TF = makeTF("maroc.dac.0", "128", 4, "DAC0 (threshold)", "Threshold DAC0 value [0,1023]", true);
        cs.gridwidth = 1;
        cs.fill = GridBagConstraints.HORIZONTAL;
        tp.add(marocDac0TF.getParent(), cs);
        marocDac1TF = makeTF("maroc.dac.1", "128", 4, "DAC1 (threshold)", "Threshold DAC1 value [0,1023]", true);
        cs.gridwidth = GridBagConstraints.REMAINDER; //end row
        tp.add(marocDac1TF.getParent(), cs);
        // Channel settings
        JPanel cp = new JPanel();
        cp.setLayout(new GridBagLayout());
        cp.setBorder(BorderFactory.createTitledBorder("Channel settings"));
        marocGainTF = makeTF("maroc.gain", "128", 5, "Gain", "Gain [0,255]", true);
        cs.gridwidth = 1;
        cs.gridheight = 2;
        cp.add(marocGainTF.getParent(), cs);
        marocSumCB = makeCheckBox("maroc.sum", "Include in sum", false, true);
        cs.gridwidth = GridBagConstraints.REMAINDER; //end row
        cs.gridheight = 1;
        cp.add(marocSumCB, cs);
        marocCtestCB = makeCheckBox("maroc.ctest", "Testpulse enable", false, true);
        cp.add(marocCtestCB, cs);
        cs.gridwidth = GridBagConstraints.REMAINDER; //end row
        // cp is added to tp before the mask boxes are put into it; they still show, since they
        // join the same panel before pack.
        tp.add(cp, cs);
        // Masks
        marocMaskOr1CB = makeCheckBox("maroc.mask-or1", "Mask OR1", false, true);
        cs.gridwidth = 1;
        cs.gridheight = 1;
        cp.add(marocMaskOr1CB, cs);
        marocMaskOr2CB = makeCheckBox("maroc.mask-or2", "Mask OR2", false, true);
        cs.gridwidth = GridBagConstraints.REMAINDER; //end row
        cs.gridheight = 1;
        cp.add(marocMaskOr2CB, cs);
        // Finish up
        cs.gridwidth = 1;
        JButton setB = new JButton("Set selected");
        setB.addActionListener(setMarocButtonAL);
        tp.add(setB, cs);
        cs.gridwidth = GridBagConstraints.REMAINDER;
        JButton cancelB = new JButton("Cancel");
        cancelB.addActionListener(cancelMarocButtonAL);
        tp.add(cancelB, cs);
        jf.getContentPane().add(tp);
        jf.pack();
        return jf;
    }

    /**
     * Exit the Application.
     */
    private void exitForm(WindowEvent evt) {
        // Ends the JVM with status 0 for the given window event.
        System.exit(0);
    }

    /**
     * Main routine.
     */
    public static void main(String args[]) {

        // The GUI is built on the event dispatch thread; the 1 s sleep runs on that thread as
        // well, so the UI is blocked for that second.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // Short pause before building the GUI
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    System.err.println("Warning: " + e.getMessage());
                }
                // Set the "look and feel"
                String lookAndFeel = UIManager.getSystemLookAndFeelClassName();
                // The look and feel is set before any component exists, so every widget uses it; a
                // failure is only reported and the default stays.
                try {
                    UIManager.setLookAndFeel(lookAndFeel);
                } catch (UnsupportedLookAndFeelException e) {
                    System.err.println("Warning: UnsupportedLookAndFeel: " + lookAndFeel);
                } catch (Exception e) {
                    System.err.println("Error loading " + lookAndFeel + ": " + e);
                }

                /* Create the frame */
                JFrame frame = new JFrame("JRichEcConfigurator");
                // Closing the window exits the JVM, as File > Exit does.
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                Container contentPane = frame.getContentPane();

                contentPane.setLayout(new java.awt.BorderLayout());
                JMenuBar menuBar = new JMenuBar();
                frame.setJMenuBar(menuBar);
                // The panel's constructor adds File, Settings and Display to this bar, and the
                // panel then goes in the NORTH region.
                contentPane.add(new JRichEcConfigurator(menuBar), BorderLayout.NORTH);

                // pack sizes the frame to the preferred sizes of the panel and menu bar.
                frame.pack();
                frame.setVisible(true);
            }
        });



    }
}
