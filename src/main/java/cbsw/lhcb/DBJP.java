/*
 * Builds the Swing control and monitoring panel for one readout board, chosen by a board index,
 * which talks to the hardware through a JniAdeptDepp link opened in the constructor. Per-board
 * settings live in a preferences node named after the index. The buffer layout (table count, base,
 * size, width, title, enable) comes from a type node shared by all boards with the same type name.
 * Button and checkbox handlers set named fields on depp and then write one byte, or the whole
 * control buffer at base.1, to the board. Two one-second Swing timers refresh the GuiTable views
 * and decode the status buffer at base.0 into StatusPanel's read-only fields.
 */
package cbsw.lhcb;

import cbsw.gui.GuiJPanel;
import cbsw.instrument.adept.GuiTable;
import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * Panel for one board; prefs, inherited from GuiJPanel, holds the per-board keys such as
 * hardwareId and the network, latency and pulser values that setStateFromPreferences uses.
 */
public class DBJP extends GuiJPanel {
    /**
     * Type-level node shared by boards of the same typeName; the handlers read base.0, base.1,
     * size.0, size.1, tables and enable.k from it again on each event, so edits to those keys
     * apply without rebuilding the panel.
     */
    Preferences typePrefs;
    Timer timer;
    /**
     * Board link passed to the inner panels, so they all read and write through this one object.
     */
    JniAdeptDepp depp;
    /**
     * Board index; it names the preferences node and the menu, and is passed to each MGTPanel.
     */
    int iDB;
    /**
     * One monitor table per entry of the tables preference, fixed in number at construction.
     */
    GuiTable guiTables[];
    /**
     * Assigned by each ControlPanel constructor, so the Set button reads whichever address and
     * data fields were created last.
     */
    JTextField addrTF, dataTF;
    /**
     * Indexed 0 to 7; the shutdown and preference loops assume all eight exist.
     */
    MGTPanel mgts[];
    /**
     * VTRX I2C frame, built late in the constructor and shown again by the menu item.
     */
    JFrame masterConfigurationJF;
    JMenuBar menuBar;
    
    /**
     * The listener reads masterConfigurationJF only at click time, so it does not matter that the
     * constructor calls this before that frame exists.
     */
    public JMenu makeMainMenu(String label) {
        JMenu menu = new JMenu(label);
        JMenuItem mi;
        
        mi = new JMenuItem("Master configuration");
        mi.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                masterConfigurationJF.setVisible(true);                
            }
        });
        menu.add(mi);
        
        return menu;
    }
    
    public DBJP(JMenuBar _menuBar, int _iDB) {
        // One node per board index, e.g. DBJP.2 for board 2, keeps the settings of several boards
        // apart.
        super(Preferences.userNodeForPackage(DBJP.class).node("DBJP." + _iDB), "");
        
        menuBar = _menuBar;
        iDB = _iDB;
        // Each board adds its own menu, labelled with its index, to the shared menu bar.
        menuBar.add(makeMainMenu("DB " + iDB));
        
        Preferences hwPrefs = JniAdeptDepp.getDevicePreferences(DBJP.class, "DBJP." + iDB);
        // Missing entries fall back to the default type and connection names given here.
        String typeName = hwPrefs.get("typeName", "mudaq");
        String connection = hwPrefs.get("connectionName", "Nexys3");

        System.out.println("Connecting to " + connection);
        // The node path is JPDMDBDepp/<typeName> under this package, so boards of one type share
        // layout settings.
        typePrefs = Preferences.userNodeForPackage(DBJP.class).node("JPDMDBDepp").node(typeName);
        depp = new JniAdeptDepp(connection);
           
        // Open DEPP.
        try {
            // If opening fails the error is only printed and construction goes on, so the GUI is
            // still built.
            depp.open();
            JniAdeptDepp.depp.enable();
        } catch (JniAdeptDepp.DeppException de) {
            System.err.println("DBJP.DBJP(): Depp exception. " + de.getDescription());
        }
                     
        // Now build the GUI.
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(1,1,1,1);
        c.weightx = 1.0;
        c.weighty = 1.0;
        
        // deviceAL is an instance-field initializer, which Java runs before this constructor body,
        // so it is already set here; the saved hardwareId is passed along with the listener that
        // saves a new choice.
        JComboBox deviceJCB = JniAdeptDepp.makeDeviceComboBox(prefs.get("hardwareId", "default"), deviceAL, "mudaq");

        c.gridwidth = GridBagConstraints.REMAINDER;
        add(deviceJCB, c);

        // Make a panel for each of the monitor tables.
        int nTables = typePrefs.getInt("tables", 6);
        guiTables = new GuiTable[nTables];
        for (int k = 0; k < nTables; k++) {
            // Base and size come from base.k and size.k (defaults 0x00 and 64), and the column
            // count from width.k; these are read only once here, unlike enable.k, which the timer
            // checks on every tick.
            guiTables[k] = new GuiTable(depp, typePrefs.getInt("base." + k, 0x00), typePrefs.getInt("size." + k, 64));
            JTable table = guiTables[k].makeStatusTable(typePrefs.getInt("width." + k, 2));
            JScrollPane jsp = new JScrollPane(table);
            JPanel jp = new JPanel();
            jp.add(jsp);
            jp.setBorder(BorderFactory.createTitledBorder(typePrefs.get("title." + k, "Buffer " + k)));
            
            // Only the last table ends the row, so all tables sit side by side on the row below
            // the combo box.
            if (k == nTables - 1) {
                c.gridwidth = GridBagConstraints.REMAINDER;
            }
            else {
                c.gridwidth = 1;
            }
            add(jp, c);
        }
        
        JTabbedPane mgtTP = new JTabbedPane();
        
        // JTabbedPane.add(Component) titles each tab with the component's name, which is why each
        // panel is named MGT.k.
        mgts = new MGTPanel[8];
        for (int k = 0; k < 8; k++) {
            mgts[k] = new MGTPanel(depp, iDB, k);
            mgts[k].setName("MGT." + k);
            mgtTP.add(mgts[k]);
        }
        
        // The MGT tabs and the control panel each take two columns of the same row.
        c.gridwidth = 2;
        add(mgtTP, c);
        
        c.gridwidth = 2;
        add(new ControlPanel(menuBar, depp), c);
        
        // Column 0 puts the status panel below the MGT and control panels, on a row of its own.
        c.gridx = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(new StatusPanel(menuBar, depp), c);
        
        // Configuration programming.
        GbtxDepp vtrx = new GbtxDepp("PDMDB0 VTRX I2C", depp, 2, 0);
        // Points the VTRX I2C programmer at the board's SMB read and write buffers and at the
        // CONFIG buffer before its frame is built.
        vtrx.setDeppSmbBase(DeppBuffer.PDMDB0SMBRD.base, DeppBuffer.PDMDB0SMB.base);
        vtrx.setDeppConfigBase(DeppBuffer.CONFIG.base, 0x80);
        
        masterConfigurationJF = vtrx.makeFrame("VTRX I2C");
        masterConfigurationJF.pack();
        // Both this frame and the master link frame open at once as separate windows; the menu
        // item can show only the first one again.
        masterConfigurationJF.setVisible(true);
        
        JFrame jf = new ScaPanel(depp).makeFrame("Master Link");
        jf.pack();
        jf.setVisible(true);
       
        // First tick after one second, then every second; with coalescing off, queued ticks are
        // each delivered instead of being merged.
        timer = new Timer(1000, timerAL);
        timer.addActionListener(timerAL);
        timer.setInitialDelay(1000);
        timer.setCoalesce(false);
        timer.start();
    }
    
    /**
     * Set the DAQ to configured state.
     */
    void muDaqSetStateConfigure() {
        // Copies every saved board setting into depp first, then turns on the PHY, TFC receiver
        // and DCMs; the Init handler then writes the whole control buffer from depp.
        setStateFromPreferences();
        
        // Enable the PHY.
        depp.set("phy.enable", true);

        // Enable the TFC receiver.
        depp.set("tfc.enable", true);
        
        // Enable DCMs.
        depp.set("dcms.enable", true);
    }

    /**
     * Set the DAQ to shutdown state.
     */
    void muDaqSetStateShutdown() {
        // Disable the PHY.
        depp.set("phy.enable", false);
        
        // Disable the TFC receiver.
        depp.set("tfc.enable", false);
        
        // Disable DCMs.
        depp.set("dcms.enable", false);
        
        // Disable the MGTs.
        for (int k = 0; k < 8; k++) {
            // Unlike configure, shutdown also turns each MGT off through its own panel.
            mgts[k].setStateOff();
        }
    }
    
    /**
     * Reapplies only the MGT settings, leaving the network and pulser values in depp as they are.
     */
    void muDaqSetMgtStateFromPreferences() {
        for (int k = 0; k < 8; k++) {
            mgts[k].setStateFromPreferences();
        }
    }
    
    /**
     * Writes the low byte of the field's number to CONFIG offset 0x08 to 0x0B, chosen by the field
     * names txtf.0 to txtf.3, and any other name falls back to 0x08. Integer.decode accepts hex,
     * so 0x1F3 gives 499 and only 0xF3 is written. Non-numeric text throws NumberFormatException,
     * which the Depp catch does not cover.
     */
    ActionListener txTFAL = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent ae) {
            JTextField txtf = (JTextField) ae.getSource();
            String txtfName = txtf.getName();
            int data = Integer.decode(txtf.getText());
            int addr = 0x08;
            
            if (txtfName.equals("txtf.0")) {
                addr = 0x08;
            }
            else if (txtfName.equals("txtf.1")) {
                addr = 0x09;
            }
            else if (txtfName.equals("txtf.2")) {
                addr = 0x0A;
            }
            else if (txtfName.equals("txtf.3")) {
                addr = 0x0B;
            }
            
            try {
                depp.put(DeppBuffer.CONFIG.base, addr, (byte) (data & 0xFF));
            }
            catch (JniAdeptDepp.DeppException de) {
                System.out.println("txTFAL(): Depp error. " + de.getDescription());
            }
        }
    };
    
    ActionListener timerAL = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent ae) {
            if (guiTables == null) {
                return;
            }
            // The loop re-reads the "tables" preference on every tick, up to the tables built in
            // the constructor.
            for (int k = 0; k < Math.min(typePrefs.getInt("tables", 6), guiTables.length) && guiTables[k] != null; k++) {
                // A table whose enable.k is false keeps its last values until it is enabled again.
                if (typePrefs.getBoolean("enable." + k, true)) {
                    guiTables[k].updateStatusTable();
                }
            }
        }
    };
    
    /**
     * Writes 1 or 0 to CONFIG offset 0x40 for rx.reset and to 0x41 for tx.reset; a checkbox with
     * any other name writes nothing.
     */
    ActionListener cbAL = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent ae) {
            JCheckBox cb = (JCheckBox) ae.getSource();
            byte data = (byte) (cb.isSelected() ? 1 : 0);
            
            try {
                if (cb.getName().equals("rx.reset")) {
                    depp.put(DeppBuffer.CONFIG.base, 0x40, data);
                }
                else if (cb.getName().equals("tx.reset")) {
                    depp.put(DeppBuffer.CONFIG.base, 0x41, data);
                }
            }
            catch (JniAdeptDepp.DeppException de) {
                System.out.println("DBJP.cbAL()(): Depp exception for " + cb.getName() + ". " + de.getDescription());
            }
            
        }
    };
    
    /**
     * Stores the chosen device under hardwareId in this board's node, where the constructor reads
     * it the next time the panel is built.
     */
    ActionListener deviceAL = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent ae) {
            JComboBox cb = (JComboBox) ae.getSource();
            prefs.put("hardwareId", (String) cb.getSelectedItem());
        }
    };
    
    
    
    /**
     * Passes each key together with this board's node to depp: six MAC and four IP bytes for both
     * ends, IP protocol and TTL, MEP events, PHY MIIM flag, TFC and channel latencies, pulser
     * count and delay, and TX pattern. The MGT panels apply their own settings in between.
     */
    public void setStateFromPreferences() {
        System.out.println(prefs.absolutePath());
        int mac[] = new int[6];
        int ip[] = new int[4];
        
        try {
            // sync makes later reads reflect values committed to the store by any program; on
            // failure it only prints, and the in-memory values are used.
            prefs.sync();
        } catch (BackingStoreException bse) {
            bse.printStackTrace();
        }
        
        for (int k = 0; k < 6; k++) {
            depp.set("net.destination.mac." + k, prefs);
            depp.set("net.source.mac." + k, prefs);
        }

        for (int k = 0; k < 4; k++) {
            depp.set("net.destination.ip." + k, prefs);
            depp.set("net.source.ip." + k, prefs);
        }
        
        depp.set("net.ip.protocol", prefs);
        depp.set("net.ip.ttl", prefs);

        // Event building unit.
        depp.set("mep.events", prefs);
        
        // Gigabit Ethernet PHY.
        depp.setBoolean("phy.enable-miim", prefs);
        
        // TFC receiver.
        depp.set("tfc.latency", prefs);
        
        // Channels.
        for (int k = 0; k < 6; k++) {
            // Keys run from ch.0.latency to ch.5.latency.
            depp.set("ch." + k + ".latency", prefs);
        }
        
        // MGTs.
        for (int k = 0; k < 8; k++) {
            mgts[k].setStateFromPreferences();
        }
        
        // Pulser.
        depp.set("pulser.count", prefs);
        depp.set("pulser.delay", prefs);
        
        // TX pattern for MGT.
        depp.set("gt.txpattern", prefs);
    }
    
    /**
     * Checkbox cbK writes a byte with only bit K set, or zero when cleared, to CONFIG offset 0x01.
     * The byte is written whole, so checking cb3 sends 0x08 and clears every other bit, and
     * unchecking any box sends 0. For cb7, 1 << 7 is 0x80, which the byte cast keeps as the same
     * bit pattern.
     */
    ActionListener ctlCheckBoxAL = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent ae) {
            JCheckBox cb = (JCheckBox) ae.getSource();
            
            try {
                for (int k = 0; k < 8; k++) {
                    if (cb.getName().equals("cb" + k)) {
                        int data = (cb.isSelected() ? (1 << k) : 0);
                        depp.put(DeppBuffer.CONFIG.base, 0x01, (byte) (data & 0xFF));
                    }
                }
            }
            catch (JniAdeptDepp.DeppException de) {
                System.out.println("ctlCheckBoxAL(): Depp error. Code=" + de.getDescription());
            }
        }
    };
    
    /**
     * Standalone window holding another ControlPanel with its own menu bar; building one reassigns
     * addrTF and dataTF to its fields.
     */
    public class ControlPanelFrame extends JFrame {
        private Container cP;
        
        public ControlPanelFrame(String title, JniAdeptDepp depp) {
            super(title);
            
            cP = getContentPane();
            cP.setLayout(new BorderLayout());

            JMenuBar menuBar = new JMenuBar();
            setJMenuBar(menuBar);
            
            cP.add(new ControlPanel(menuBar, depp), BorderLayout.NORTH);
            pack();
        }
    }
    
    /** Control panel.
     */
    public class ControlPanel extends JPanel implements ActionListener {        
        /**
         * Lays out, from top to bottom, the address/data row, a row of six command buttons, the
         * pulser fields, the TFC buttons and a DRP panel. Every button uses this panel as listener
         * and is told apart by its name.
         */
        public ControlPanel(JMenuBar menuBar, JniAdeptDepp depp) {
            setLayout(new GridBagLayout());
            JButton b;
            
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.VERTICAL;
            c.anchor = GridBagConstraints.CENTER;
            c.insets = new Insets(2,2,2,2);
            c.weightx = 1.0;
            c.weighty = 1.0;
            // This second assignment overrides VERTICAL, so components stretch both ways.
            c.fill = GridBagConstraints.BOTH;
            
            // Configuration address/data panel.
            JPanel jpCommands = new JPanel();
            jpCommands.setBorder(BorderFactory.createTitledBorder("Configuration"));

            jpCommands.add(new JLabel("Address"));
            // These assign the outer fields, not locals, which is where the Set handler reads
            // them.
            addrTF = new JTextField(8);
            jpCommands.add(addrTF);

            jpCommands.add(new JLabel("Data"));
            dataTF = new JTextField(8);
            jpCommands.add(dataTF);

            b = new JButton("Set");
            b.setName("set");
            b.addActionListener(this);
            jpCommands.add(b);
            
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(jpCommands, c);
            b = new JButton("Shutdown");
            b.setName("shutdown");
            b.addActionListener(this);
            c.gridwidth = 1;
            add(b, c);

            b = new JButton("Init");
            b.setName("init");
            b.addActionListener(this);
            c.gridwidth = 1;
            add(b, c);

            b = new JButton("Reset");
            b.setName("reset");
            b.addActionListener(this);
            c.gridwidth = 1;
            add(b, c);

            b = new JButton("Enable");
            b.setName("enable");
            b.addActionListener(this);
            c.gridwidth = 1;
            add(b, c);

            b = new JButton("Disable");
            b.setName("disable");
            b.addActionListener(this);
            c.gridwidth = 1;
            add(b, c);

            b = new JButton("Trigger");
            b.setName("trigger");
            b.addActionListener(this);
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(b, c);
            
            JPanel pulserJP = new JPanel();
            pulserJP.setBorder(BorderFactory.createTitledBorder("Pulser"));
            pulserJP.add(new JLabel("Count"));
            // The field keys match pulser.count and pulser.delay, which setStateFromPreferences
            // passes to depp.set.
            JTextField tf = makeTF("pulser.count", "100", 10, "Pulser count", "Pulser count", true);
            tf.setFont(new Font("Monospaced", Font.PLAIN, 11));
            pulserJP.add(tf);
            pulserJP.add(new JLabel("Delay"));
            tf = makeTF("pulser.delay", "10000", 10, "Pulser delay", "Pulser delay", true);
            tf.setFont(new Font("Monospaced", Font.PLAIN, 11));
            pulserJP.add(tf);
            
            b = new JButton("Pulse");
            b.setName("pulse");
            b.addActionListener(this);
            pulserJP.add(b);
            
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(pulserJP, c);
            
            JPanel tfcJP = new JPanel();
            tfcJP.setBorder(BorderFactory.createTitledBorder("TFC"));
            b = new JButton("Trigger");
            b.setName("tfc-trigger");
            b.addActionListener(this);
            tfcJP.add(b);
            
            b = new JButton("SYNC");
            b.setName("tfc-sync");
            b.addActionListener(this);
            tfcJP.add(b);
            
            b = new JButton("Test pulse");
            b.setName("tfc-tp");
            b.addActionListener(this);
            tfcJP.add(b);
            
            b = new JButton("BX reset");
            b.setName("tfc-bxreset");
            b.addActionListener(this);
            tfcJP.add(b);
            
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(tfcJP, c);
            
            // DRP.
            JPanel jpDrp = new JPanel();
            jpDrp.setBorder(BorderFactory.createTitledBorder("DRP"));
            
            // DBJP.this.depp names the outer link because the constructor parameter depp shadows
            // it; the two differ only if a caller passes another link.
            DrpPanel drpPanel = new DrpPanel(DBJP.this.depp);
            jpDrp.add(drpPanel);
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(jpDrp, c);
            
        }
                        
        /**
         * Dispatches on the button name. Most commands set a named bit in depp, write the byte
         * holding it to its offset in the base.1 buffer, then clear the bit. For trigger, pulse
         * and the TFC commands the clearing set is not written, so it only readies depp for the
         * next write of that byte.
         */
        @Override
        public void actionPerformed(ActionEvent ae) {
            JButton b = (JButton) ae.getSource();
            // Read on each click, so changes to base.1 and size.1 apply at once.
            int base = typePrefs.getInt("base.1", 0x00);
            int size = typePrefs.getInt("size.1", 0x100);
            
            try {
                if (b.getName().equals("enable")) {
                    depp.set("ttc.enable", true);                
                    // The same offset, 0x26, is given to getByteArray and to put, so the single
                    // byte holding ttc.enable is written.
                    depp.put(base, 0x26, depp.getByteArray(1, 0x26));
                }
                else if (b.getName().equals("disable")) {
                    depp.set("ttc.enable", false);
                    depp.put(base, 0x26, depp.getByteArray(1, 0x26));
                }
                else if (b.getName().equals("init")) {
                    // Set it up.
                    muDaqSetStateConfigure();
                
                    // Init.
                    depp.put(base, 0x00, depp.getByteArray(size));
                }
                else if (b.getName().equals("shutdown")) {
                    // Shutdown.
                    muDaqSetStateShutdown();

                    // Write the whole control buffer.
                    depp.put(base, 0x00, depp.getByteArray(size));
                }
                else if (b.getName().equals("reset")) {
                    // Offset 0x27 is written twice, first with daq-reset set and then with it
                    // cleared.
                    depp.set("daq-reset", true);
                    depp.put(base, 0x27, depp.getByteArray(1, 0x27));

                    depp.set("daq-reset", false);
                    depp.put(base, 0x27, depp.getByteArray(1, 0x27));
                }
                else if (b.getName().equals("set")) {
                    // parseInt takes decimal only, unlike txTFAL's decode: address 38 and data 255
                    // write 0xFF at offset 38 of the base.1 buffer. Text such as 0x10 throws
                    // NumberFormatException, which the Depp catch does not handle.
                    int ca = Integer.parseInt(addrTF.getText());
                    byte b0 = (byte) (Integer.parseInt(dataTF.getText()) & 0xFF);
                    
                    depp.put(base, ca, b0);
                }
                else if (b.getName().equals("trigger")) {
                    depp.set("trigger-tog", true);
                    depp.put(base, 0x80, depp.getByteArray(1, 0x80));

                    depp.set("trigger-tog", false);
                }
                else if (b.getName().equals("pulse")) {
                    depp.set("pulser-go", true);
                    depp.put(base, 0x80, depp.getByteArray(1, 0x80));

                    depp.set("pulser-go", false);
                }
                else if (b.getName().equals("tfc-trigger")) {
                    depp.set("tfc-trigger", true);
                    depp.put(base, 0x81, depp.getByteArray(1, 0x81));

                    depp.set("tfc-trigger", false);
                }
                else if (b.getName().equals("tfc-sync")) {
                    // SYNC also raises tfc-bxreset, and both bits go out in the one write of
                    // offset 0x81.
                    depp.set("tfc-sync", true);
                    depp.set("tfc-bxreset", true);
                    depp.put(base, 0x81, depp.getByteArray(1, 0x81));

                    depp.set("tfc-sync", false);
                    depp.set("tfc-bxreset", false);
                }
                else if (b.getName().equals("tfc-bxreset")) {
                    depp.set("tfc-bxreset", true);
                    depp.put(base, 0x81, depp.getByteArray(1, 0x81));

                    depp.set("tfc-bxreset", false);
                }
                else if (b.getName().equals("tfc-tp")) {
                    depp.set("tfc-tp", true);
                    depp.put(base, 0x81, depp.getByteArray(1, 0x81));

                    depp.set("tfc-tp", false);
                }
            }
            catch (JniAdeptDepp.DeppException de) {
                System.err.println("DBJP.ControlPanel.actionPerformed(): Depp exception. Code=" + de.getDescription());
            }
        }
    }
    
    /** Panel from which state of the DAQ can be monitored.
     */
    public class StatusPanel extends JPanel implements ActionListener {
        /**
         * Builds read-only counters: three DAQ fields and six RGMII fields on one row, then a row
         * of eight FIFO-in fields and a row of eight FIFO-occupancy fields. updateFields matches
         * the keys passed to makeTF.
         */
        public StatusPanel(JMenuBar menuBar, JniAdeptDepp depp) {
            setLayout(new GridBagLayout());
            
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.VERTICAL;
            c.anchor = GridBagConstraints.CENTER;
            c.insets = new Insets(2,2,2,2);
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.BOTH;
            
            JTextField tf = makeTF("ttc-a", "0", 10, "TTC-A", "Received TTC-A counter", false);
            tf.setEditable(false);
            tf.setFont(new Font("Monospaced", Font.PLAIN, 11));
            c.gridwidth = 1;
            // The field's parent is added instead of the field itself; updateFields recurses into
            // that parent to reach the field.
            add(tf.getParent(), c);
            
            tf = makeTF("mep-free", "0", 10, "MEP free", "MEP buffer free space", false);
            tf.setEditable(false);
            tf.setFont(new Font("Monospaced", Font.PLAIN, 11));
            c.gridwidth = 1;
            add(tf.getParent(), c);
                    
            tf = makeTF("formatter-occ", "0", 10, "Formatter occ", "Formatter occupancy", false);
            tf.setEditable(false);
            tf.setFont(new Font("Monospaced", Font.PLAIN, 11));
            c.gridwidth = 1;
            add(tf.getParent(), c);
                    
            // RGMII I/Os.
            tf = makeTF("rgmii0-in", "0", 10, "RGMII0 in", "RGMII0 in counter", false);
            tf.setEditable(false);
            tf.setFont(new Font("Monospaced", Font.PLAIN, 11));
            c.gridwidth = 1;
            add(tf.getParent(), c);
            
            tf = makeTF("rgmii0-out", "0", 10, "RGMII0 out", "RGMII0 out counter", false);
            tf.setEditable(false);
            tf.setFont(new Font("Monospaced", Font.PLAIN, 11));
            c.gridwidth = 1;
            add(tf.getParent(), c);
                    
            tf = makeTF("rgmii0-status", "0", 10, "RGMII0 status", "RGMII0 status flags", false);
            tf.setEditable(false);
            tf.setFont(new Font("Monospaced", Font.PLAIN, 11));
            c.gridwidth = 1;
            add(tf.getParent(), c);
            
            tf = makeTF("rgmii1-in", "0", 10, "RGMII1 in", "RGMII1 in counter", false);
            tf.setEditable(false);
            tf.setFont(new Font("Monospaced", Font.PLAIN, 11));
            c.gridwidth = 1;
            add(tf.getParent(), c);
                        
            tf = makeTF("rgmii1-out", "0", 10, "RGMII1 out", "RGMII1 out counter", false);
            tf.setEditable(false);
            tf.setFont(new Font("Monospaced", Font.PLAIN, 11));
            c.gridwidth = 1;
            add(tf.getParent(), c);
                    
            tf = makeTF("rgmii1-status", "0", 10, "RGMII1 status", "RGMII1 status flags", false);
            tf.setEditable(false);
            tf.setFont(new Font("Monospaced", Font.PLAIN, 11));
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(tf.getParent(), c);

            // Channel FIFO IN counters.
            JLabel label = new JLabel("FIFO in");
            c.gridwidth = 1;
            add(label, c);
            
            for (int k = 0; k < 8; k++) {
                tf = makeTF("ch." + k + ".fifo-in", "0", 10, "ch " + k, "Event FIFO in counter", false);
                tf.setEditable(false);
                tf.setFont(new Font("Monospaced", Font.PLAIN, 11));
                // k % 8 == 7 holds only for k = 7, so the eighth field ends the row.
                c.gridwidth = (k % 8 == 7) ? GridBagConstraints.REMAINDER : 1;
                add(tf, c);
            }

            // Channel FIFO OCC counters.
            label = new JLabel("FIFO occ");
            c.gridwidth = 1;
            add(label, c);
            
            for (int k = 0; k < 8; k++) {
                tf = makeTF("ch." + k + ".fifo-occ", "0", 10, "ch " + k, "Event FIFO occupancy", false);
                tf.setEditable(false);
                tf.setFont(new Font("Monospaced", Font.PLAIN, 11));
                c.gridwidth = (k % 8 == 7) ? GridBagConstraints.REMAINDER : 1;
                add(tf, c);
            }
            
            // This timer fires both the outer timerAL and this panel's own handler each second, so
            // the monitor tables are refreshed by it in addition to the DBJP timer.
            Timer t = new Timer(1000, timerAL);
            t.addActionListener(this);
            t.setInitialDelay(1000);
            t.setCoalesce(false);
            t.start();
        }
                        
        @Override
        public void actionPerformed(ActionEvent ae) {           
            // Reads the whole status buffer, size.0 bytes from base.0, in one call each tick and
            // then decodes it.
            int base = typePrefs.getInt("base.0", 0x00);
            // size.0 must be at least 0xFC, because the highest offset decoded is channel 7
            // occupancy at 0x80 + 16*7 + 0x0B = 0xFB. A smaller buffer throws
            // ArrayIndexOutOfBoundsException, which the Depp catch does not cover.
            byte status[] = new byte[typePrefs.getInt("size.0", 0x100)];
            
            try {
                depp.getBytes(base, 0x00, status);
                updateFields(this, status);
            }
            catch (JniAdeptDepp.DeppException de) {
                System.err.println("DBJP.StatusPanel.actionPerformed(): Depp exception. Code=" + de.getDescription());
            }
            
        }      
        
        /**
         * Update the values in the text fields from the DEPP status mirror.
         */
        private void updateFields(Container cnt, byte status[]) {
            // Walks the component tree depth first and sets each known text field from status; a
            // null component is printed and skipped, and checkboxes are only checked for a name.
            if (cnt == null) {
                System.out.println("StatusPanel.updateFields(): Null container. Aborting...");
                return;
            }
            
            Component[] components = cnt.getComponents();
            
            // The JTextField test must come before the generic Container test, because a
            // JTextField is itself a Container; in the other order the fields would be recursed
            // into and never updated.
            for (Component c : components) {
                if (c == null) {
                    System.out.println("StatusPanel.updateFields(): Null component. Aborting...");
                }
                else if (c instanceof JCheckBox) {
                    if (c.getName() == null) {
                        System.out.println("StatusPanel.updateFields(): CheckBox component name is null");
                    }
                }
                else if (c instanceof JTextField) {
                    if (c.getName() == null) {
                        System.out.println("StatusPanel.updateFields(): TextField component name is null");
                    }
                    else if (((JTextField) c).getText() == null) {
                        System.out.println("TextField text is null");
                    }
                    else {
                        if (c.getName().equals("ttc-a")) {
                            // Little-endian 32-bit count from offsets 0x04 to 0x07. Each byte is
                            // sign-extended when promoted, so the masks keep only its own eight
                            // bits, and 0x7F drops bit 31 so the value stays non-negative: bytes
                            // 10 00 00 80 give 16.
                            int bytes = (status[0x04] & 0x000000FF) | (status[0x05] << 8 & 0x0000FF00) | 
                                        (status[0x06] << 16 & 0x00FF0000) | (status[0x07] << 24 & 0x7F000000);
                            ((JTextField) c).setText(Integer.toString(bytes));
                        }
                        else if (c.getName().equals("rgmii0-in")) {
                            int bytes = status[0x18] & 0x000000FF;
                            ((JTextField) c).setText(Integer.toString(bytes));
                        }
                        else if (c.getName().equals("rgmii0-out")) {
                            int bytes = status[0x19] & 0x000000FF;
                            ((JTextField) c).setText(Integer.toString(bytes));
                        }
                        else if (c.getName().equals("rgmii0-status")) {
                            // Flags appear as two uppercase hex digits, e.g. 10 shows as 0A.
                            int bytes = status[0x1A] & 0x000000FF;
                            ((JTextField) c).setText(String.format("%1$02X", bytes));
                        }
                        else if (c.getName().equals("rgmii1-in")) {
                            int bytes = status[0x1C] & 0x000000FF;
                            ((JTextField) c).setText(Integer.toString(bytes));
                        }
                        else if (c.getName().equals("rgmii1-out")) {
                            int bytes = status[0x1D] & 0x000000FF;
                            ((JTextField) c).setText(Integer.toString(bytes));
                        }
                        else if (c.getName().equals("rgmii1-status")) {
                            int bytes = status[0x1E] & 0x000000FF;
                            ((JTextField) c).setText(String.format("%1$02X", bytes));
                        }
                        else if (c.getName().equals("mep-free")) {
                            // 16-bit little-endian value from 0x33 and 0x34. With 0x34 = 0x90, the
                            // sign-extended shift gives 0xFFFF9000 and the mask leaves 0x9000;
                            // with 0x33 = 0x05 the result is 0x9005, or 36869.
                            int bytes = (status[0x33] & 0x000000FF) | (status[0x34] << 8 & 0x0000FF00);
                            ((JTextField) c).setText(Integer.toString(bytes));
                        }
                        else if (c.getName().equals("formatter-occ")) {
                            int bytes = (status[0x35] & 0x000000FF) | (status[0x36] << 8 & 0x0000FF00);
                            ((JTextField) c).setText(Integer.toString(bytes));
                        }
                        else if (c.getName().matches("ch\\.[0-7]\\.fifo-in")) {
                            // The regex allows a single digit from 0 to 7, so character 3 of
                            // ch.K.fifo-in is the channel; each channel has a 16-byte block from
                            // 0x80, so channel 3 reads 0x80 + 0x30 + 0x06 = 0xB6.
                            int chn = Integer.parseInt(((JTextField) c).getName().substring(3, 4));
                            int bytes = (status[0x80 + 16 * chn + 0x06] & 0x000000FF);
                            ((JTextField) c).setText(Integer.toString(bytes));
                        }
                        else if (c.getName().matches("ch\\.[0-7]\\.fifo-occ")) {
                            int chn = Integer.parseInt(((JTextField) c).getName().substring(3, 4));
                            // Occupancy sits at +0x0B in the channel's block, so channel 7 reads
                            // 0xFB.
                            int bytes = (status[0x80 + 16 * chn + 0x0B] & 0x000000FF);
                            ((JTextField) c).setText(Integer.toString(bytes));
                        }
                    }
                }
                else if (c instanceof Container) {
                    // Any other container, including the parents added by the constructor, is
                    // searched with the same status array.
                    updateFields((Container) c, status);
                }
            }
        }
    }
}
