package cbsw.lhcb;

import cbsw.gui.GuiJPanel;
import cbsw.instrument.adept.GuiTable;
import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class JChimaera2Depp extends GuiJPanel {
  /**
   * Number of ROE buffers connected to this board.
   */
  final int nDB = 1;
  /**
   * A Swing timer that updates the status tables at regular intervals.
   */
  Timer timer;
  Preferences typePrefs; // Preferences node named after the type of this
  // particular cell.
  JniAdeptDepp depp; // A (shared) instance of the depp class, which
  // talks to the on-board controller.
  JFrame actionsJF; // The actions frame, closable
  int nTables; // How many tables are shown.
  /**
   * A panel that handles the display and updating of one buffer.
   */
  public class DBJP extends JPanel {
    /**
     * The buffer number, 0, 1, 2, ...
     */
    int iDB;
    /**
     * An array of GuiTable, one per table shown.
     */
    GuiTable[] guiTables;

    public DBJP(int iDB) {
      this.iDB = iDB;
      // Each DBJP overwrites the shared nTables from the "tables" preference (default 6), and
      // timerAL uses this value to walk guiTables in every buffer, so the count must match what
      // was built here.
      nTables = typePrefs.getInt("tables", 6);
      guiTables = new GuiTable[nTables];
      for (int i = 0; i < nTables; i++) {
        // Each table reads its own "base.i" and "size.i" preferences, defaulting to 0 and 0x40, so
        // cells of different types can map different windows.
        guiTables[i] = new GuiTable(depp, typePrefs.getInt("base." + i, 0),
            typePrefs.getInt("size." + i, 0x40));
        JTable table = guiTables[i].makeStatusTable(typePrefs.getInt("width."
            + i, 2));
        table.setPreferredScrollableViewportSize(new Dimension(120, 400));
        JScrollPane sp = new JScrollPane(table);
        JPanel jp = new JPanel();
        jp.add(sp);
        jp.setBorder(BorderFactory.createTitledBorder(typePrefs.get("title."
            + i, "Buffer " + i)));
        add(jp);
      }
    }
  }

  JFrame[] dbJF = new JFrame[nDB]; // Array of buffer JFrames
  DBJP[] dbJP = new DBJP[nDB]; // GUI element per buffer

  /**
   * Set up the buttons that operate on a particular depp module.
   * 
   * @return Return a newly created frame.
   */
  public JFrame makeActionsFrame() {
    JFrame frame = new JFrame("Actions");
    GuiJPanel jp = new GuiJPanel(typePrefs, "");
    jp.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.VERTICAL;
    c.anchor = GridBagConstraints.CENTER;
    c.insets = new Insets(2, 2, 2, 2);
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    for (int i = 0; i < 8; i++) {
      JButton b = new JButton(typePrefs.get("tog-button.label." + i, "Toggle"
          + i));
      b.setName("tog" + i);
      b.addActionListener(ctlButtonAL);
      // The eighth button ends the row, so the toggles form one row of eight and the checkboxes
      // start a new one.
      c.gridwidth = i < 7 ? 1 : GridBagConstraints.REMAINDER;
      jp.add(b, c);
    }
    for (int i = 0; i < 8; i++) {
      c.gridwidth = i < 7 ? 1 : GridBagConstraints.REMAINDER;
      JCheckBox cb = jp.makeCheckBox("cb" + i, "" + i, false, false);
      cb.addActionListener(ctlCheckBoxAL);
      jp.add(cb, c);
    }
    // Control TextField address
    JTextField tf = jp.makeTF("ctl-addr.0", "0", 4, "Control register",
        "Control register", true);
    // The two text fields span 3 columns each, and with the SEARRAY and MIIM buttons this fills
    // the eight columns of the rows above.
    c.gridwidth = 3;
    jp.add(tf, c);
    // Control TextField value
    tf = jp.makeTF("ctl-val.0", "0", 4, "Control register",
        "Control register", false);
    tf.addActionListener(ctlTFAL);
    c.gridwidth = 3;
    jp.add(tf, c);
    // The SEARRAY test button
    c.gridwidth = 1;
    JButton b = new JButton("SEARRAY test");
    b.setName("searray");
    b.addActionListener(searrayButtonAL);
    jp.add(b, c);
    // The MIIM button
    c.gridwidth = 1;
    b = new JButton("MIIM");
    b.setName("miim");
    b.addActionListener(miimButtonAL);
    jp.add(b, c);
    // The Dismiss button
    c.gridwidth = GridBagConstraints.REMAINDER;
    b = new JButton("Dismiss");
    b.setName("dismiss");
    b.addActionListener(ctlButtonAL);
    jp.add(b, c);
    frame.getContentPane().add(jp);
    frame.pack();
    return frame;
  }

  /**
   * Create one instance of a GuiJPanel.
   * 
   * @param d
   *          The instance of the Depp class which will be used to for com-
   *          munication with the on-board FPGA.
   * @param cellName
   *          The name by which this particular data-acquisition interface cell
   *          should be called.
   */
  public JChimaera2Depp(JniAdeptDepp d, String cellName) {
    // Settings live under the user preferences for this package, in the "JChimaera2Depp" node,
    // with one child node per cell name.
    super(Preferences.userNodeForPackage(JChimaera2Depp.class).node(
        "JChimaera2Depp"), "");
    depp = d;
    // typePrefs must be set before makeActionsFrame and the DBJP constructor run, because both
    // read their labels, sizes and keys from it.
    typePrefs = prefs.node(cellName);
    setLayout(new BorderLayout());
    // Add the combo box that allows the selection of the USB connector
    add(JniAdeptDepp.makeDeviceComboBox(
      prefs.get("hardwareId", "default"), deviceAL, cellName), "North");
    // The actions frame is built once here and hidden or shown later; Dismiss only hides it and
    // the menu item shows it again.
    actionsJF = makeActionsFrame(); 
    for (int i = 0; i < nDB; i++) {
      // Make and add the panel for the buffer
      dbJP[i] = new DBJP(i);
      // Every buffer panel is placed in the SOUTH region, so with nDB = 1 the single panel sits
      // below the device combo box.
      add(dbJP[i], BorderLayout.SOUTH);
    }
    // Set up and start the timer
    timer = new Timer(1000, timerAL);
    timer.addActionListener(timerAL);
    // The first refresh comes one second after start, the same as the period.
    timer.setInitialDelay(1000);
    // With coalescing off, ticks that queue up while an update is slow are each delivered rather
    // than merged into one.
    timer.setCoalesce(false);
    timer.start();
  }

  /**
   * An object to be activated by the timer. This re-loads and re-renders the
   * data in all the enabled tables.
   */
  ActionListener timerAL = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      // Go through all the buffers
      for (int i = 0; i < nDB; i++) {
          // Go through all the tables
          for (int j = 0; j < nTables; j++) {
              // The enable flag is read on every tick, so changing "enable.j" takes effect on the
              // next refresh without rebuilding the panel.
              if (typePrefs.getBoolean("enable." + j, true))
                  dbJP[i].guiTables[j].updateStatusTable();
          }
      }
    }
  };
  /**
   * An object to take care of the control page.
   */
  ActionListener ctlButtonAL = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      JButton jb = (JButton) e.getSource();
      try {
        for (int i = 0; i < 8; i++) {
          if (jb.getName().equals("tog" + i)) {
              // The final byte is a one-hot mask of the pressed button, for example tog3 gives 1
              // << 3 = 0x08.
              byte[] data = { 0, 0, 1, 0, 2, (byte) (1 << i) };
          depp.put(data);
          }
        }
        if (jb.getName().equals("dismiss")) {
            actionsJF.setVisible(false);
        }
      } catch (JniAdeptDepp.DeppException ex) {
        System.out.println("DEPP IO error");
      }
    }
  };
  /**
   * Writes MIIM registers of the PHY and reads back register 26.
   */
  ActionListener miimButtonAL = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      try {
        byte[] ba = new byte[2];
        // Write to register 22 on port 0 (first chip) PHYAD = 0xC0,
        ba[1] = (byte) 0x81;
        ba[0] = (byte) 0x04;
        depp.put(0xC0, 22, ba);
        depp.put(0xC0, 22, ba);
        // Write to register 24 on port 0 (first chip) PHYAD = 0xC0,
        ba[1] = (byte) 0x70;
        ba[0] = (byte) 0x77;
        depp.put(0xC0, 24, ba);
        depp.put(0xC0, 24, ba);
        // Write to register 22 on port 0 (first chip) PHYAD = 0xC0,
        ba[1] = (byte) 0x01;
        ba[0] = (byte) 0x04;
        depp.put(0xC0, 22, ba);
        depp.put(0xC0, 22, ba);
        // Read from register 26
        depp.getBytes(0xC0, 26, ba);
        depp.getBytes(0xC0, 26, ba);
        depp.getBytes(0xC0, 26, ba);
        // The high byte is printed first, so ba[1] = 0x12 and ba[0] = 0x34 print as
        // "miim[0]=1234".
        System.out.format("miim[0]=%1$02x%2$02x%n", ba[1], ba[0]);
      } catch (JniAdeptDepp.DeppException ex) {
        System.out.println("DEPP IO error");
      }
    }
  };
  /**
   * Tests the SEARRAY pin groups by driving them high, low and tri-stated.
   */
  ActionListener searrayButtonAL = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      try {
        byte[] ba = new byte[3];
        // Set the direction pins to all output
        depp.put(0, 0x40, (byte) 0);
        // Group 0: Clocks
        depp.put(0, 0x44, (byte) 1);
        depp.put(0, 0x45, (byte) 0);
        depp.put(0, 0x46, (byte) 0);
        // Expect a pattern of 03ffff on the pins
        depp.getBytes(0, 0, ba);
        if (ba[0] != (byte) 0xff || ba[1] != (byte) 0xff || ba[2] != (byte) 0x3)
          System.out.println("Group 0 assert high error");
        // Assert 0x0 on the clock port
        depp.put(0, 0x44, (byte) 0);
        depp.getBytes(0, 0, ba);
        if (ba[0] != (byte) 0x00 || ba[1] != (byte) 0x00 || ba[2] != (byte) 0x0)
          System.out.println("Group 0 assert low error");
        // Tri-state the clocks and read, another test for shorts
        depp.put(0, 0x40, (byte) 0xff);
        depp.getBytes(0, 0, ba);
        if (ba[0] != (byte) 0xff || ba[1] != (byte) 0xff || ba[2] != (byte) 0x3)
          System.out.println("Group 0 tri-state error");
        // Group 1: /R0, /R1, /RE
        depp.put(0, 0x40, (byte) 0);
        depp.put(0, 0x48, (byte) 1);
        depp.put(0, 0x49, (byte) 0);
        depp.put(0, 0x4A, (byte) 0);
        // Expect a pattern of 03ffff on the pins
        depp.getBytes(0, 3, ba);
        if (ba[0] != (byte) 0xff || ba[1] != (byte) 0xff || ba[2] != (byte) 0x3)
          System.out.println("Group 1 assert high error");
        // Assert 0x0 on the pins
        depp.put(0, 0x48, (byte) 0);
        depp.getBytes(0, 3, ba);
        if (ba[0] != (byte) 0x00 || ba[1] != (byte) 0x00 || ba[2] != (byte) 0x0)
          System.out.println("Group 1 assert low error");
        // Tri-state the pins and read, another test for shorts
        depp.put(0, 0x40, (byte) 0xff);
        depp.getBytes(0, 3, ba);
        if (ba[0] != (byte) 0xff || ba[1] != (byte) 0xff || ba[2] != (byte) 0x3)
          System.out.println("Group 1 tri-state error");
        // Group 2: WeA, OEA and BnA
        depp.put(0, 0x40, (byte) 0);
        depp.put(0, 0x4C, (byte) 1);
        depp.put(0, 0x4D, (byte) 0);
        depp.put(0, 0x4E, (byte) 0);
        // Expect a pattern of 03ffff on the pins
        depp.getBytes(0, 6, ba);
        if (ba[0] != (byte) 0xff || ba[1] != (byte) 0xff || ba[2] != (byte) 0x3)
          System.out.println("Group 2 assert high error");
        // Assert 0x0 on the pins
        depp.put(0, 0x4C, (byte) 0);
        depp.getBytes(0, 6, ba);
        if (ba[0] != (byte) 0x00 || ba[1] != (byte) 0x00 || ba[2] != (byte) 0x0)
          System.out.println("Group 2 assert low error");
        // Tri-state the pins and read, another test for shorts
        depp.put(0, 0x40, (byte) 0xff);
        depp.getBytes(0, 6, ba);
        if (ba[0] != (byte) 0xff || ba[1] != (byte) 0xff || ba[2] != (byte) 0x3)
          System.out.println("Group 2 tri-state error");
        // Group 3: WeB, OEB and BnB
        depp.put(0, 0x40, (byte) 0);
        depp.put(0, 0x50, (byte) 1);
        depp.put(0, 0x51, (byte) 0);
        depp.put(0, 0x52, (byte) 0);
        // Expect a pattern of 03ffff on the pins
        depp.getBytes(0, 9, ba);
        if (ba[0] != (byte) 0xff || ba[1] != (byte) 0xff || ba[2] != (byte) 0x3)
          System.out.println("Group 3 assert high error");
        // Assert 0x0 on the pins
        depp.put(0, 0x50, (byte) 0);
        depp.getBytes(0, 9, ba);
        if (ba[0] != (byte) 0x00 || ba[1] != (byte) 0x00 || ba[2] != (byte) 0x0)
          System.out.println("Group 3 assert low error");
        // Tri-state the pins and read, another test for shorts
        depp.put(0, 0x40, (byte) 0xff);
        depp.getBytes(0, 9, ba);
        if (ba[0] != (byte) 0xff || ba[1] != (byte) 0xff || ba[2] != (byte) 0x3)
          System.out.println("Group 3 tri-state error");
        // Group 4: OEC and BnC
        depp.put(0, 0x40, (byte) 0);
        depp.put(0, 0x54, (byte) 1);
        depp.put(0, 0x55, (byte) 0);
        depp.put(0, 0x56, (byte) 0);
        // Expect a pattern of 03ffff on the pins
        depp.getBytes(0, 12, ba);
        if (ba[0] != (byte) 0xff || ba[1] != (byte) 0xff || ba[2] != (byte) 0x3)
          System.out.println("Group 4 assert high error");
        // Assert 0x0 on the pins
        depp.put(0, 0x54, (byte) 0);
        depp.getBytes(0, 12, ba);
        if (ba[0] != (byte) 0x00 || ba[1] != (byte) 0x00 || ba[2] != (byte) 0x0)
          System.out.println("Group 4 assert low error");
        // Tri-state the pins and read, another test for shorts
        depp.put(0, 0x40, (byte) 0xff);
        depp.getBytes(0, 12, ba);
        if (ba[0] != (byte) 0xff || ba[1] != (byte) 0xff || ba[2] != (byte) 0x3)
          System.out.println("Group 4 tri-state error");
        // Group 5: OED and BnD
        depp.put(0, 0x40, (byte) 0);
        depp.put(0, 0x58, (byte) 1);
        depp.put(0, 0x59, (byte) 0);
        depp.put(0, 0x5A, (byte) 0);
        // Expect a pattern of 03ffff on the pins
        depp.getBytes(0, 15, ba);
        if (ba[0] != (byte) 0xff || ba[1] != (byte) 0xff || ba[2] != (byte) 0x3)
          System.out.println("Group 5 assert high error");
        // Assert 0x0 on the pins
        depp.put(0, 0x58, (byte) 0);
        depp.getBytes(0, 15, ba);
        if (ba[0] != (byte) 0x00 || ba[1] != (byte) 0x00 || ba[2] != (byte) 0x0)
          System.out.println("Group 5 assert low error");
        // Tri-state the pins and read, another test for shorts
        depp.put(0, 0x40, (byte) 0xff);
        depp.getBytes(0, 15, ba);
        if (ba[0] != (byte) 0xff || ba[1] != (byte) 0xff || ba[2] != (byte) 0x3)
          System.out.println("Group 5 tri-state error");
        // Group 6: BnA
        byte[] bb = new byte[1];
        depp.put(0, 0x40, (byte) 0);
        depp.put(0, 0x5C, (byte) 1);
        depp.getBytes(0, 18, bb);
        // Expect a pattern of 3f on the pins
        if (bb[0] != (byte) 0x3f)
          System.out.println("Group 6 assert high error");
        // Assert 0x0 on the pins
        depp.put(0, 0x5C, (byte) 0);
        depp.getBytes(0, 18, bb);
        if (bb[0] != (byte) 0x00)
          System.out.println("Group 6 assert low error");
        // Tri-state the pins and read, another test for shorts
        depp.put(0, 0x40, (byte) 0xff);
        depp.getBytes(0, 18, bb);
        if (bb[0] != (byte) 0x3f)
          System.out.println("Group 6 tri-state error");
        // Group 7: BnB
        depp.put(0, 0x40, (byte) 0);
        depp.put(0, 0x5D, (byte) 1);
        depp.getBytes(0, 19, bb);
        // Expect a pattern of 3f on the pins
        if (bb[0] != (byte) 0x3f)
          System.out.println("Group 7 assert high error");
        // Assert 0x0 on the pins
        depp.put(0, 0x5D, (byte) 0);
        depp.getBytes(0, 19, bb);
        if (bb[0] != (byte) 0x00)
          System.out.println("Group 7 assert low error");
        // Tri-state the pins and read, another test for shorts
        depp.put(0, 0x40, (byte) 0xff);
        depp.getBytes(0, 19, bb);
        if (bb[0] != (byte) 0x3f)
          System.out.println("Group 7 tri-state error");
        // Group 8: BnC
        depp.put(0, 0x40, (byte) 0);
        depp.put(0, 0x5E, (byte) 1);
        depp.getBytes(0, 20, bb);
        // Expect a pattern of f on the pins
        if (bb[0] != (byte) 0x0f)
          System.out.println("Group 8 assert high error");
        // Assert 0x0 on the pins
        depp.put(0, 0x5E, (byte) 0);
        depp.getBytes(0, 20, bb);
        if (bb[0] != (byte) 0x00)
          System.out.println("Group 8 assert low error");
        // Tri-state the pins and read, another test for shorts
        depp.put(0, 0x40, (byte) 0xff);
        depp.getBytes(0, 20, bb);
        if (bb[0] != (byte) 0x0f)
          System.out.println("Group 8 tri-state error");
        // Group 9: BnC
        depp.put(0, 0x40, (byte) 0);
        // Groups 9 to 11 are read two bytes each at offsets 21, 23 and 25.
        byte[] ca = new byte[2];
        // Expect a pattern of 3ff on the pins
        depp.put(0, 0x60, (byte) 1);
        depp.put(0, 0x61, (byte) 0);
        depp.getBytes(0, 21, ca);
        // The readback is low byte first: 0x03ff is ten pins high.
        if (ca[0] != (byte) 0xff || ca[1] != (byte) 0x03)
          System.out.println("Group 9 assert high error");
        // Assert 0x0 on the pins
        depp.put(0, 0x60, (byte) 0);
        depp.getBytes(0, 21, ca);
        if (ca[0] != (byte) 0x00 || ca[1] != (byte) 0x00)
          System.out.println("Group 9 assert low error");
        // Tri-state the pins and read, another test for shorts
        depp.put(0, 0x40, (byte) 0xff);
        depp.getBytes(0, 21, ca);
        if (ca[0] != (byte) 0xff || ca[1] != (byte) 0x03)
          System.out.println("Group 9 tri-state error");
        // Group 10: BnD
        depp.put(0, 0x40, (byte) 0);
        depp.put(0, 0x62, (byte) 1);
        depp.put(0, 0x63, (byte) 0);
        depp.getBytes(0, 23, ca);
        // Expect a pattern of 3ff on the pins
        if (ca[0] != (byte) 0xff || ca[1] != (byte) 0x03)
          System.out.println("Group 10 assert high error");
        // Assert 0x0 on the pins
        depp.put(0, 0x62, (byte) 0);
        depp.getBytes(0, 23, ca);
        if (ca[0] != (byte) 0x00 || ca[1] != (byte) 0x00)
          System.out.println("Group 10 assert low error");
        // Tri-state the pins and read, another test for shorts
        depp.put(0, 0x40, (byte) 0xff);
        depp.getBytes(0, 23, ca);
        if (ca[0] != (byte) 0xff || ca[1] != (byte) 0x03)
          System.out.println("Group 10 tri-state error");
        // Group 11: OeD, BnD
        depp.put(0, 0x40, (byte) 0);
        depp.put(0, 0x64, (byte) 1);
        depp.put(0, 0x65, (byte) 0);
        depp.getBytes(0, 25, ca);
        // Expect a pattern of 3fff on the pins
        if (ca[0] != (byte) 0xff || ca[1] != (byte) 0x3f)
          System.out.println("Group 11 assert high error");
        // Assert 0x0 on the pins
        depp.put(0, 0x64, (byte) 0);
        depp.getBytes(0, 25, ca);
        if (ca[0] != (byte) 0x00 || ca[1] != (byte) 0x00)
          System.out.println("Group 11 assert low error");
        // Tri-state the pins and read, another test for shorts
        depp.put(0, 0x40, (byte) 0xff);
        depp.getBytes(0, 25, ca);
        if (ca[0] != (byte) 0xff || ca[1] != (byte) 0x3f)
          System.out.println("Group 11 tri-state error");
      } catch (JniAdeptDepp.DeppException ex) {
        System.out.println("DEPP IO error");
      }
    }
  };
  /**
   * An object to take care of the control page checkboxes.
   */
  ActionListener ctlCheckBoxAL = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      JCheckBox jc = (JCheckBox) e.getSource();
      try {
        for (int i = 0; i < 8; i++) {
          if (jc.getName().equals("cb" + i)) {
            // The byte holds the bits of all eight boxes, for example cb5 and cb0 checked give
            // 0x21, so writing one box keeps the bits of the others.
            int bits = 0;
            for (Component c : jc.getParent().getComponents())
              if (c instanceof JCheckBox && ((JCheckBox) c).isSelected() && c.getName().matches("cb[0-7]"))
                bits |= 1 << (c.getName().charAt(2) - '0');
            byte[] data = { 0, 1, 1, 0, 2, (byte) bits };
            depp.put(data);
          }
        }
      } catch (JniAdeptDepp.DeppException ex) {
        System.out.println("DEPP IO error");
      }
    }
  };
  /**
   * An object to write the control register value text field.
   */
  ActionListener ctlTFAL = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      JTextField tf = (JTextField) e.getSource();
      int value = Integer.parseInt(tf.getText());
      // The address comes from the stored "ctl-addr.0" preference rather than from the address
      // field object itself.
      int addr = typePrefs.getInt("ctl-addr.0", 0);
      System.out.println("addr=" + addr + "val=" + value);
      // Only the low byte of the entered number is written, for example 300 (0x12C) is sent as
      // 0x2C.
      byte[] data = { (byte) (value & 0xFF) };
      try {
        depp.put(0, addr, data);
      } catch (JniAdeptDepp.DeppException ex) {
        System.out.println("DEPP IO error");
      }
    }
  };
  /**
   * An object to pop up the Actions frame.
   */
  ActionListener actionsAL = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
        actionsJF.setVisible(true);
    }
  };
  /**
   * An object to choose among all the Depp modules that have been combo boxed.
   */
  ActionListener deviceAL = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
        JComboBox cb = (JComboBox) e.getSource();
        // The chosen device is only stored here; it is read as the default selection the next time
        // a panel is built.
        prefs.put("hardwareId", (String) cb.getSelectedItem());
    }
  };
  /**
   * An object to exit the program.
   */
  ActionListener exitAL = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      // The device is closed before the JVM exits.
      depp.close();
      System.exit(0);
    }
  };
  /**
   * Creates a new menu with the main items.
   * 
   * @return Return a newly created menu.
   */
  public JMenu makeMainMenu(String name) {
    JMenu cmenu = new JMenu(name);
    JMenuItem cmi = new JMenuItem("Actions...");
    cmi.addActionListener(actionsAL);
    cmenu.add(cmi);
    cmi = new JMenuItem("Exit");
    cmi.addActionListener(exitAL);
    cmenu.add(cmi);
    return cmenu;
  }

  public static void main(String args[]) {
    try {
      // Short pause before start-up.
      Thread.sleep(1000);
    } catch (InterruptedException ex) {
      System.err.println("Warning: " + ex.getMessage());
    }
    // Set the GUI theme - the system look and feel
    String laf = UIManager.getSystemLookAndFeelClassName();
    try {
      // If the system look and feel cannot be set, a message is printed and Swing keeps its
      // default theme.
      UIManager.setLookAndFeel(laf);
    } catch (UnsupportedLookAndFeelException ex) {
      System.err.println("Warning: UnsupportedLookAndFeel: " + laf);
    } catch (Exception ex) {
      System.err.println("Error loading " + laf + ": " + ex);
    }

    // Create the Depp object, used to communicate with the
    // USB interface chip.
    Preferences prefs = JniAdeptDepp.getDevicePreferences(JChimaera2Depp.class,
      "JChimaera2Depp");
    // The connection name and the type name both come from the device preferences, defaulting to
    // "Nexys3" and "chimaera2v3".
    String connectionName = prefs.get("connectionName","Nexys3");
    System.out.println("Connecting to "+connectionName);
    JniAdeptDepp dp = new JniAdeptDepp(connectionName);
    try {
      dp.open();
      // If opening or enabling fails, the error is printed and the GUI is still built around the
      // unopened device.
      JniAdeptDepp.depp.enable();
    } catch (JniAdeptDepp.DeppException ex) {
      System.err.println("JChimaera2Depp.main(): Depp exception. " +
          ex.getDescription());
    }
    
    // Create the panel
    String typeName = prefs.get("typeName", "chimaera2v3");
    JChimaera2Depp tp = new JChimaera2Depp(dp, typeName);
    JFrame frame = tp.makeFrame("JChimaera2Depp");
    tp.getMenuBar().add(tp.makeMainMenu("Main"));
    // Closing the main window ends the program without going through exitAL, so the device is not
    // closed on this path.
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.pack();
    frame.setVisible(true);
  }
}
