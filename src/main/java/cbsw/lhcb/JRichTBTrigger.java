/*
 * A Swing control panel for a trigger board whose registers are read and written through a
 * JniAdeptDepp handle. The constructor builds the menus and a separate counters window, writes the
 * saved settings into the board's registers, builds the main panel, and then starts a 200 ms Swing
 * timer. Each tick polls ten counter registers and a gate-status register. Most button and field
 * handlers only store values in preferences; Start copies them into the registers, resets the
 * counters and can post a run entry through the external elog client. The handlers share the
 * static usb handle, shadow copies of the gate and switch registers, and two preference nodes.
 */
package cbsw.lhcb;

import melranix.cosmix.JCosmixerDepp;

import cbsw.gui.CellArray;
import cbsw.gui.GuiJPanel;
import cbsw.gui.GuiPreferences;
import cbsw.instrument.adept.JniAdeptDepp;
import cbsw.instrument.adept.JniAdeptDepp.DeppException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Random;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class JRichTBTrigger
extends GuiJPanel
implements ActionListener
{
	
    /**
     * Holds the elog settings, the autolog flag and the trigger-source label that Start records
     * for logStart, apart from the panel's own prefs node.
     */
    Preferences runprefs = Preferences.userRoot().node("RICHTB");
	
    /**
     * Both frames are built once in the constructor; their menu items only make them visible
     * again, so their contents stay alive between openings.
     */
    CosmixerFrame cosmixerFrame;
    GbtxFrame gbtxFrame;

    private Timer timer;
    private int ticks;
    /**
     * Timer period in milliseconds; with the 100-tick rate interval in actionPerformed, rates are
     * recomputed about every 20 s.
     */
    private int sleepyTime = 200;
    /**
     * Static so the inner frames and panels can reach the board; the constructor assigns it before
     * building them, and GbtxFrame reads it during its own construction.
     */
    private static JniAdeptDepp usb;

    private static boolean isUsbOpen = false;
	
    /**
     * Shadow of register 3: the register is written as a whole byte, so setAuxBits merges new bits
     * into this copy rather than reading the register back.
     */
    private int switches=0;              // Values written to the 'Switches' register

    /**
     * Shadow of the 10 gate bits spread over registers 1 and 10; setGates changes only the masked
     * bits here and rewrites both bytes.
     */
    private int gateMask;   // gate bitmap
    static final int nGates=10;
    /**
     * Set once logStart has posted a start entry, so that logStop posts a stop entry only for runs
     * that were logged.
     */
    boolean logEnd = false;
    private CellArray gateCA;
    private JRadioButton dbRB[];
    private JRadioButton trgRB[];
    private JRadioButton ledRB;
    public CountersPanel countersPanel;

    /**
     * A window hosting a JCosmixerDepp panel on the shared handle; the menu adds this frame as its
     * listener, and any action just shows it.
     */
    public class CosmixerFrame extends JFrame
    implements ActionListener
    {
        private Container cP = getContentPane();


        public CosmixerFrame(String label, JniAdeptDepp _usb) {
            super(label);
            cP.setLayout(new BorderLayout());

            JMenuBar cosmixerMB=new JMenuBar();
            setJMenuBar(cosmixerMB);
            JCosmixerDepp jcm = new JCosmixerDepp(cosmixerMB, _usb);
            cP.add(jcm,BorderLayout.NORTH);
            pack();
        }

        public void actionPerformed(ActionEvent evt) {
            this.setVisible(true);
        }
    }

    /**
     * Reads two bytes at address 0x2E and shows bit n of the 16-bit little-endian value as gate
     * cell n; gate 9, for example, is bit 1 of data[1]. A failed read leaves the cells as they
     * were.
     */
    private void updateGateCA()
    {
        byte data[] = new byte[2];
        int n;
        try {
            usb.getBytes(0, 0x2E, data);
            for(n=0; n<nGates; n++) {
                if( (data[n/8] & (1<<(n%8))) == 0) gateCA.setCellOff(n,0);
                else                                gateCA.setCellOn(n,0);
            }
        } catch(DeppException ex) {
        }
    }

///////////////////////////////////////////////////////////////////////////////
    private class CounterPanel
    extends JPanel
    {
        /**
         * Index of the counter; its 32-bit register sits at byte address id*4, so counter 3 is
         * read from address 12.
         */
        private int id;
        private int count=0;
        private int lastCount=0;
        private double rate=0;
        private int lastRateCount=0;
        /**
         * Time in ms of the previous rate update; it starts at 0, so the first interval spans the
         * whole epoch time and the first shown rate is near zero.
         */
        private long lastRateTime=0;
        private JTextField countTF;
        private JTextField rateTF;

        public CounterPanel(int _id, String label, int size, Color color)
        {
            // The field shows a random ten-digit placeholder until the first successful register
            // read replaces it.
            int randCount = new Random().nextInt(1000000);

            id = _id;
            setLayout(new GridLayout(2,1));
            setBorder(BorderFactory.createTitledBorder(label));
            countTF = new JTextField(String.format("%1$010d",randCount));
            countTF.setColumns(10);
            countTF.setBackground(Color.darkGray);
            countTF.setFont(new Font("Monospaced",Font.BOLD,size));
            countTF.setForeground(color);
            countTF.setHorizontalAlignment(JTextField.RIGHT);
            countTF.setEditable(false);
            add(countTF);

            rateTF = new JTextField();
            rateTF.setColumns(10);
            rateTF.setBackground(Color.darkGray);
            rateTF.setFont(new Font("Monospaced",Font.BOLD,size));
            rateTF.setForeground(color);
            rateTF.setHorizontalAlignment(JTextField.RIGHT);
            rateTF.setEditable(false);
            add(rateTF);
        }

        /**
         * Reads the 4 counter bytes, least significant first, and builds an 8-digit hex string
         * with the most significant byte first; %02x on a byte prints its unsigned two-digit form.
         * For bytes {0x10,0x27,0,0} the string is "00002710" and count becomes 10000.
         */
        public int updateCount() {
            byte regValue[] = new byte[4];

            try {
                usb.getBytes(0, id*4, regValue);
                String s = String.format("%1$02x%2$02x%3$02x%4$02x",
                regValue[3],regValue[2],regValue[1],regValue[0]);
                // Only values with the top bit clear are taken, which keeps parseInt within int
                // range; otherwise, or when the read fails, the previous count is kept and
                // returned.
                if( (regValue[3]&0x80)==0 ) {
                    count = Integer.parseInt(s,16);
                    countTF.setText(String.format("%1$010d",count));
                }
            } catch(DeppException ex) {
            }
            return count;
        }

        public void updateRate(Date d) {
            long t=d.getTime();
            // Counts per second, since the times are in ms: 500 new counts over 20000 ms give
            // 1000*500/20000 = 25 Hz. An interval of zero gives 0 instead of a division by zero.
            rate = (t-lastRateTime)==0 ? 0.0 : 1000.0*(count-lastRateCount)/(t-lastRateTime);
            rateTF.setText(String.format("%1$7.2g Hz",rate));
            lastRateCount = count;
            lastRateTime = t;
        }
        
        public double getRate()
        {
            return(rate);
        }
    }
//------------------------------------------------------------------------------
    public void initTrigger()
    {
        // Pushes the saved settings into the board at startup: trigger source, LED bit 0x40, one
        // gate bit per board, and five 16-bit registers, ending with a synchronous reset. It runs
        // before initComponents, so it touches only hardware and preferences, not widgets.
        System.out.println("initTrigger()");
        int trgsrc = prefs.getInt("trgsrc",0);
        setTriggers(trgsrc);

        setAuxBits( prefs.getBoolean("led_en",false) ? 0x40 : 0x00, 0x40);
        for(int n=0; n<nGates; n++) {
            int mask = (1<<n);
            // A selected board clears its gate bit and an unselected one sets it, the same rule
            // the enDB handler uses.
            if(prefs.getBoolean("db"+n, false)) setGates(0,    mask);
            else                                setGates(mask, mask);
        }

        // The second argument is the register address, not a default: deadtime goes to 6, pulse
        // delay to 20, pulse period to 8 and the two trigger delays to 16 and 18.
        setRegisterFromPreference("deadtime",6);
        setRegisterFromPreference("pulse.delay",20);
        setRegisterFromPreference("pulse.period",8);
        setRegisterFromPreference("trigger.0.delay",16);
        setRegisterFromPreference("trigger.1.delay",18);

        synchronousReset();
    }

//    menu actions
    ActionListener exitAL  = new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
            // Closes the device before exiting the JVM.
            usb.close();
            System.exit(0);
        }
    };

    ActionListener deviceAL = new ActionListener() {
        // Only saves the chosen name; main reads hardwareId when choosing which device to open, so
        // a new choice takes effect on the next launch.
        public void actionPerformed(ActionEvent ae) {
            JMenuItem mi = (JMenuItem) ae.getSource();
            prefs.put("hardwareId", mi.getText());
        }
    };

    ActionListener importAL = new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
            GuiPreferences.importPreferences();
        }
    };

//------------------------------------------------------------------------------
    public JRichTBTrigger(JMenuBar mb, JniAdeptDepp _usb)
    {
        // Construction order matters: usb is set before the frames that use it, initComponents
        // creates gateCA and the widgets before the timer starts, and the timer's first tick fires
        // at once because the initial delay is 0.
        super(Preferences.userNodeForPackage( JRichTBTrigger.class ).node( "JRichTBTrigger" ),"");
        usb = _usb;

        JMenu extraMenu;
        mb.add(extraMenu = new JMenu("Extra"));

        JMenuItem mi;
        JMenu hardwareMenu = new JMenu("Devices");
        try {
            // Each child node under Hardware/Xilinx becomes a device menu item; if the store
            // cannot be read, the menu stays empty.
            for( String hwId: Preferences.userRoot().node("Hardware/Xilinx").childrenNames() ) {
                mi = new JMenuItem(hwId);
                mi.addActionListener(deviceAL);
                hardwareMenu.add(mi);
            }
        } catch ( BackingStoreException bse) {
        }
        extraMenu.add(hardwareMenu);

        mi = new JMenuItem("Import...");
        mi.addActionListener(importAL);
        extraMenu.add(mi);

        gbtxFrame = new GbtxFrame("GBTX I2C");
        mi = new JMenuItem("GBTX I2C...");
        mi.addActionListener(gbtxFrame);
        extraMenu.add(mi);

        cosmixerFrame = new CosmixerFrame("Scintillator trigger",usb);
        mi = new JMenuItem("Scintillators...");
        mi.addActionListener(cosmixerFrame);
        extraMenu.add(mi);

        mi = new JMenuItem("Exit");
        mi.addActionListener(exitAL);
        extraMenu.add(mi);

        JFrame jf;
        jf=new JFrame("JRichTbTrigger Counters");
        countersPanel = new CountersPanel(10);
        jf.getContentPane().add(countersPanel);
        jf.pack();
        jf.setVisible(true);

        initTrigger();

        initComponents();
        
        // The panel itself is the timer's listener; timer events carry a null action command,
        // which is how actionPerformed tells them apart from button events.
        timer = new Timer(sleepyTime,this);
        timer.setInitialDelay(0);
        timer.setCoalesce(false);	// timer ticks don't get coalesced.
        timer.start();
    }

    public void updateStatus() {
    }

    /**************************************************************************
     **	Posts an entry through the external 'elog' client when autologging
     **	is enabled.
     **************************************************************************/
    public void elog(String s, String cmt, Boolean openr) {
        // Runs the elog command with arguments built from runprefs, only when autolog is true. The
        // array form passes each argument as is, so spaces in the subject or text need no quoting.
        // openr selects "2" rather than "1" for -n; the stop and counter entries pass true. An
        // IOException from starting the process is printed and otherwise ignored.
        String lh = runprefs.get("logging.server","logbook.example");
        String pt = runprefs.get("logging.server-port","8080");
        String un = runprefs.get("logging.user","guest");
        String pw = runprefs.get("logging.password","");
        String ln = runprefs.get("logging.logbook-name","RICH upgrade testbeam");
        String sn = runprefs.get("logging.system-name","Rich");
        String au = runprefs.get("logging.author","RichTBTrigger");
        String om = openr ? "2" : "1";
        String[] cmd = {"elog", "-h", lh, "-p", pt, "-l", ln, "-u", un, pw, "-x",
            "-a", "Subject="+s,
            "-a", "System="+sn,
            "-a", "Author="+au,
            "-n",om, cmt };
        try {
            if( runprefs.getBoolean("autolog",false) ) Runtime.getRuntime().exec(cmd);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void actionPerformed(ActionEvent evt) {
        String cmd = evt.getActionCommand();
        Object src = evt.getSource();

        // Every tick re-reads all counters and the gate status; rates are updated only on every
        // 100th tick.
        if (cmd==null) {						// Timed event.
            ++ticks;
            Date d=new Date();
            countersPanel.updateCount();
            if( ticks % 100 == 0 ) countersPanel.updateRate(d);
            updateStatus();
            updateGateCA();
        } else if (cmd.startsWith("trgsrc.")) {
            // Strips the 7-character "trgsrc." prefix; decode also accepts hex forms such as
            // "0x8".
            int n = Integer.decode(cmd.substring(7));
            // Trigger-source, LED and numeric-field changes are only stored here and reach the
            // board on the next Start; board checkboxes (enDB) write the gate registers at once.
            prefs.putInt("trgsrc",n);
        } else if (cmd.equals("ledEn") ) {
            prefs.putBoolean("led_en",ledRB.isSelected());
        } else if (cmd.startsWith("enDB") ) {
            int n=Integer.parseInt(cmd.substring(4));
            // Ignores indices outside 0..9 before touching dbRB.
            if(n<0||n>=nGates) return;
            prefs.putBoolean("db"+n,dbRB[n].isSelected());
            int mask = (1<<n);
            if( dbRB[n].isSelected() ) setGates(0,       mask);
            else                       setGates(mask,    mask);
        } else if (cmd.equals("start") ) {
            // Start sequence: reload registers, reset, select the trigger source and LED bit,
            // record the source label for logStart, then hold aux bit 0x1 while the counters are
            // reset and the start entry is posted, and clear it to begin the run.
            setRegisterFromPreference("deadtime",6);
            setRegisterFromPreference("pulse.delay",20);
            setRegisterFromPreference("pulse.period",8);
            setRegisterFromPreference("trigger.0.delay",16);
            setRegisterFromPreference("trigger.1.delay",18);
            synchronousReset();
            int trgsrc = prefs.getInt("trgsrc",0);
            setTriggers(trgsrc); // selects just one trigger source
            if( prefs.getBoolean("led_en",false) ) setAuxBits(0x40,0x40);
            else                                   setAuxBits(0x00,0x40);
            // Falls back to "trgsrc.N" when no label is stored for source N.
            String lbl=prefs.get("trgsrc."+trgsrc+".label","trgsrc."+trgsrc);
            runprefs.put("RunControl.trigsource",lbl);

            setAuxBits(0x1, 0x1);
            countersPanel.resetCounts();
            logStart("Start",null);
            setAuxBits(0x0, 0x1);
        } else if (cmd.equals("stop") ) {
            // Stop sets aux bit 0x1 again and leaves it set; the next Start clears it.
            setAuxBits(0x1, 0x1);
            logStop(countersPanel.makeTable());
        } else if (cmd.equals("triggerDeadtime")) {
            // Each numeric field is clamped to its range before saving; deadtime 0 is stored as 1
            // and 600 as 511.
            int val=Integer.parseInt(((JTextField)src).getText(),10);
            if(val<1  ) val=  1;
            if(val>511) val=511;
            prefs.putInt("deadtime",val);
        } else if (cmd.equals("pulsePeriod")) {
            int val=Integer.parseInt(((JTextField)src).getText(),10);
            if(val<10   ) val=    10;
            if(val>65535) val= 65535;
            prefs.putInt("pulse.period",val);
        } else if (cmd.equals("pulseDelay")) {
            int val=Integer.parseInt(((JTextField)src).getText(),10);
            if(val<1    ) val=     1;
            if(val>16383) val= 16383;
            prefs.putInt("pulse.delay",val);
        } else if (cmd.equals("trigger0Delay")) {
            int val=Integer.parseInt(((JTextField)src).getText(),10);
            if(val<1    ) val=     1;
            if(val>16383) val= 16383;
            prefs.putInt("trigger.0.delay",val);
        } else if (cmd.equals("trigger1Delay")) {
            int val=Integer.parseInt(((JTextField)src).getText(),10);
            if(val<1    ) val=     1;
            if(val>16383) val= 16383;
            prefs.putInt("trigger.1.delay",val);
        }
    }

    public void logStart(String subj, String tag) {
        // Does nothing unless runtime.recording is true, and then logStop does nothing either,
        // because logEnd stays false.
        if( !prefs.getBoolean("runtime.recording",false) ) return;

        // These defaults affect only the logged text when a key is missing, not the register
        // values.
        int deadtime         = prefs.getInt( "deadtime",             4);
        int pulser_delay     = prefs.getInt( "pulse.delay",          1);
        int pulser_period    = prefs.getInt( "pulse.period",       300);
        int trigger0_delay   = prefs.getInt( "trigger.0.delay",      1);
        int trigger1_delay   = prefs.getInt( "trigger.1.delay",      1);
        boolean pulser       = prefs.getBoolean("led_en",         false);
        String trigsource= runprefs.get("RunControl.trigsource","unknown");

        String cmt = String.format(
        "Deadtime=%1$d%nPulser delay=%2$d%nPulser period=%3$d%nAuxtrg0 delay=%4$d%nAuxtrg1 delay=%5$d%nPulser output=%6$b",
        deadtime,
        pulser_delay,
        pulser_period,
        trigger0_delay,
        trigger1_delay,
        pulser
        );

        // With a null tag the first line is just "Trigger=<label>"; a tag is appended after the
        // label on the same line.
        String msg = (tag==null) ? String.format("Trigger=%1$s%n%2$s",     trigsource,   cmt) :
        String.format("Trigger=%1$s %2$s%n%3$s",trigsource, tag, cmt);

        elog(subj,msg,false);
        logEnd = true;
    }

    public void logStop(StringBuffer sb) {
        // logEnd is cleared before posting, so a second Stop without a logged Start posts nothing.
        if( !logEnd ) return;

        logEnd = false;
        elog("Stop",sb.toString(),true);
    }

    /**
     * Writes a stored value (1 if the key is missing) to a 16-bit register, low byte first: 300
     * becomes {0x2C, 0x01}. Only the low 16 bits are sent.
     */
    private void setRegisterFromPreference(String s, int address)
    {
        int val = prefs.getInt(s,1);
        byte dep[] = new byte[2];
        dep[0] = (byte) (val&0xFF);
        dep[1] = (byte)((val>>8)&0xFF);
        try {
            usb.putBytes(0, address, dep);
        }catch (DeppException de) {
            System.out.println("setRegisterFromPreference("+s+","+address+"): DeppException");
        }
    }
    /**
     * Writes 0x4 to register 2, the same register toggleButtonBits writes.
     */
    private void synchronousReset()
    {
        byte dep[] = {0x4};
        try {
            usb.putBytes(0, 2, dep);
        }catch (DeppException de) {
            System.out.println("synchronousReset(): DeppException");
        }
    }
    /**
     * Writes the selector to register 0 as one byte, so the radio-button index N is the register
     * value; only the low 8 bits are kept.
     */
    private void setTriggers(int sel)
    {
        byte dep[] = {(byte)(sel&0xff)};		// Select specified sources, no others.
        try {
            usb.putBytes(0, 0, dep);
        }catch (DeppException de) {
            System.out.println("setTriggers() DeppException: sel="+sel);
        }
    }

    private void setGates(int data, int mask)
    {
        // Example: with gateMask 0x3FF, setGates(0, 1<<9) clears bit 9, giving 0x1FF, so register
        // 1 gets 0xFF and register 10 gets 0x01.
        gateMask=(gateMask&~mask)|data;		// Mask out 'mask' bits and add 'data'
        byte dep1[] = {(byte)(gateMask&0xff)};	// Gates 01-08
        byte dep2[] = {(byte)((gateMask>>8)&0xff)};	// Gates 09-10 in register 0xa = bits 01-02
        try {
            usb.putBytes(0, 1, dep1);
            usb.putBytes(0, 10, dep2);
        }catch (DeppException de) {
            System.out.println("setGates() DeppException: bits="+data+" mask="+mask);
        }
    }

    /**
     * Same merge as setGates for register 3: bit 0x40 follows the LED preference and bit 0x1 is
     * driven around Start and Stop.
     */
    private void setAuxBits(int data, int mask)
    {
        switches=(switches&~mask)|data;		// Mask out 'mask' bits and add 'data'
        byte dep[] = {(byte)(switches&0xff)};	// Aux triggers and control bits.
        try {
            usb.putBytes(0, 3, dep);
        }catch (DeppException de) {
            System.out.println("setAuxBits() DeppException: bits="+data+" mask="+mask);
        }
    }

    /**
     * Writes the given bits straight to register 2 without a shadow copy; the counter reset
     * buttons use 0x1 for all, 0x2 for pulser and 0x4 for beam.
     */
    private void toggleButtonBits(int data)
    {
        try {
            byte []dep=new byte[1];
            dep[0]=(byte)(data&0xFF);
            usb.putBytes(0, 2, dep);
        }catch (DeppException de) {
            System.out.println("toggleButtonBits() DeppException");
        }
    }
    
///////////////////////////////////////////////////////////////////////////////
    public class CountersPanel
    extends JPanel
    implements ActionListener
    {
        /**
         * Ten CounterPanels in a two-per-row grid plus log and reset buttons. The constructor
         * fills indices 0 to 9, so nCounters must be at least 10 for the loops below.
         */
        private CounterPanel counterPanel[];
        private int nCounters;

        CountersPanel(int _nCounters) {
            nCounters=_nCounters;
            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.fill    = GridBagConstraints.NONE;
            c.anchor  = GridBagConstraints.CENTER;
            c.insets  = new Insets(0, 0, 0, 0);
            c.weightx = 1.0;
            c.weighty = 1.0;

            counterPanel = new CounterPanel[nCounters];
            
            counterPanel[0] = new CounterPanel(0, prefs.get("counter0_label","Counter A"), 32, Color.red);
            counterPanel[1] = new CounterPanel(1, prefs.get("counter1_label","Counter B"), 32, Color.red);
            counterPanel[2] = new CounterPanel(2, prefs.get("counter2_label","Counter C"), 32, Color.red);
            counterPanel[3] = new CounterPanel(3, prefs.get("counter3_label","Counter D"), 32, Color.red);
            counterPanel[4] = new CounterPanel(4, prefs.get("counter4_label","Counter E"), 32, Color.red);
            counterPanel[5] = new CounterPanel(5, prefs.get("counter5_label","Counter F"), 32, Color.red);
            counterPanel[6] = new CounterPanel(6, prefs.get("counter6_label","Counter G"), 32, Color.red);
            counterPanel[7] = new CounterPanel(7, prefs.get("counter7_label","Counter H"), 32, Color.red);
            counterPanel[8] = new CounterPanel(8, prefs.get("counter8_label","Counter I"), 32, Color.red);
            counterPanel[9] = new CounterPanel(9, prefs.get("counter9_label","Counter J"), 32, Color.red);
            
            // two counters per row
            c.gridwidth = 1;
            add(counterPanel[0],c);
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(counterPanel[1],c);
            c.gridwidth = 1;
            add(counterPanel[2],c);
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(counterPanel[3],c);
            c.gridwidth = 1;
            add(counterPanel[4],c);
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(counterPanel[5],c);
            c.gridwidth = 1;
            add(counterPanel[6],c);
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(counterPanel[7],c);
            c.gridwidth = 1;
            add(counterPanel[8],c);
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(counterPanel[9],c);

            JButton btn;
            btn = new JButton("Log counters");
            btn.setActionCommand("logCounters");
            btn.addActionListener(this);
            c.gridwidth = 1;
            add(btn,c);
            
            JPanel panel = new JPanel();
            panel.setBorder(BorderFactory.createTitledBorder("Counter resets"));

            btn = new JButton("All");
            btn.setActionCommand("resetCounterAll");
            btn.addActionListener(this);
            panel.add(btn);

            btn = new JButton("Pulser");
            btn.setActionCommand("resetCounterPulser");
            btn.addActionListener(this);
            panel.add(btn);

            btn = new JButton("Beam");
            btn.setActionCommand("resetCounterBeam");
            btn.addActionListener(this);
            panel.add(btn);

            c.gridwidth = GridBagConstraints.REMAINDER;
            add(panel,c);
        }

        /**
         * Reads the register again rather than returning a cached count.
         */
        public int getCount(int n) { return counterPanel[n].updateCount(); }
        public void resetCounts()  { toggleButtonBits(0x1); }
        public void updateRate(Date d) {
            for(int n=0; n<nCounters; ++n) counterPanel[n].updateRate(d);
        }
        public void updateCount() {
            for(int n=0; n<nCounters; ++n) counterPanel[n].updateCount();
        }
        /**
         * Takes fresh counts for an HTML table; the default label 'A'+n matches the constructor's
         * defaults, so counter 2 is "Counter C".
         */
        public StringBuffer makeTable() {
            StringBuffer msg = new StringBuffer();
            msg.append("<table><tr><th>Counter</th><th>Count</th></tr>");
            for(int n=0; n<nCounters; ++n) {
                int count=counterPanel[n].updateCount();
                String cnt=prefs.get("counter"+n+"_label","Counter "+(char)('A'+n));
                msg.append("<tr><td>"+cnt+"</td><td>"+count+"</td></tr>");
            }
            msg.append("</table>");
            return msg;
        }

        public void actionPerformed(ActionEvent evt) {
            String cmd = evt.getActionCommand();
            if (cmd.equals("resetCounterAll") ) {
                toggleButtonBits(0x1);
            } else if (cmd.equals("resetCounterPulser") ) {
                toggleButtonBits(0x2);
            } else if (cmd.equals("resetCounterBeam") ) {
                toggleButtonBits(0x4);
            } else if (cmd.equals("logCounters") ) {
                StringBuffer msg = makeTable();
                elog("Trigger counters",msg.toString(),true);
            }
        }

    }
    /**
     * A window with two GbtxDepp panels side by side on the shared handle, each configured with
     * its own base addresses; like CosmixerFrame it is built once and only shown on demand.
     */
    public class GbtxFrame extends JFrame
    implements ActionListener
    {
        private Container cP = getContentPane();


        public GbtxFrame(String label) {
            super(label);
            cP.setLayout(new GridLayout(1,2));

            GbtxDepp pdmdb0 = new GbtxDepp("PDMDB0 VTRX I2C", usb, 0x2, 0);
            pdmdb0.setDeppSmbBase(0xC0,0x40);
            pdmdb0.setDeppConfigBase(0x00,0x0e);
            cP.add(pdmdb0);

            GbtxDepp pdmdb1 = new GbtxDepp("PDMDB1 VTRX I2C", usb, 0x2, 1);
            pdmdb1.setDeppSmbBase(0xA0,0x20);
            pdmdb1.setDeppConfigBase(0x00,0x0f);
            cP.add(pdmdb1);
            pack();
        }

        public void actionPerformed(ActionEvent evt) {
            this.setVisible(true);
        }
    }
//------------------------------------------------------------------------------
    private void initComponents(){
        // Builds the main panel from the saved preferences: trigger-source buttons, Start and
        // Stop, the gate display, board checkboxes, the LED toggle and five numeric fields, each
        // wired to this panel's actionPerformed.
        int trgsrc = prefs.getInt("trgsrc",0);
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill    = GridBagConstraints.NONE;
        c.anchor  = GridBagConstraints.CENTER;
        c.insets  = new Insets(0, 0, 0, 0);
        c.weightx = 1.0;
        c.weighty = 1.0;

        JPanel panel;
        int n;
        // Sized 16 but filled only at 0–4 and 8–13; the blank label after the fifth button
        // completes the first row of the 2x6 grid, so sources 8–13 fill the second.
        trgRB = new JRadioButton[16];

        panel = new JPanel();
        panel.setLayout(new GridLayout(2,6));
        panel.setBorder(BorderFactory.createTitledBorder("Trigger source"));
        ButtonGroup bg = new ButtonGroup();
        for(n=0; n<5; ++n) {
            trgRB[n] = new JRadioButton(prefs.get("trgsrc."+n+".label","trg."+n));
            trgRB[n].setActionCommand("trgsrc."+n);
            trgRB[n].addActionListener(this);
            bg.add(trgRB[n]);
            panel.add(trgRB[n]);
            // The button group allows one selection, and the button matching the saved trgsrc
            // starts selected.
            trgRB[n].setSelected( n==trgsrc );
        }
        panel.add(new JLabel(""));
        for(n=8; n<14; ++n) {
            trgRB[n] = new JRadioButton(prefs.get("trgsrc."+n+".label","trg."+n));
            trgRB[n].setActionCommand("trgsrc."+n);
            trgRB[n].addActionListener(this);
            bg.add(trgRB[n]);
            panel.add(trgRB[n]);
            trgRB[n].setSelected( n==trgsrc );
        }
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(panel,c);

        JButton btn;
        btn = new JButton("Start");
        btn.addActionListener(this);
        btn.setActionCommand("start");
        c.gridwidth = 1;
        add(btn, c);

        btn = new JButton("Stop");
        btn.addActionListener(this);
        btn.setActionCommand("stop");
        c.gridwidth = 1;
        add(btn, c);
        
        panel = new JPanel();
        panel.setBorder(BorderFactory.createTitledBorder("Gates"));
        gateCA = new CellArray(null, 10, 1, 20, 20);
        panel.add(gateCA);
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(panel,c);

        panel = new JPanel();
        panel.setBorder(BorderFactory.createTitledBorder(prefs.get("connected-boards-border-label", "Connected DBs")));

        dbRB = new JRadioButton[nGates];
        for(n=0; n<nGates; ++n){
            dbRB[n] = new JRadioButton(prefs.get("connected-board-label-"+n,"DB "+n));
            // The default here is false, as in initTrigger and the enDB handler.
            dbRB[n].setSelected( prefs.getBoolean("db"+n,false) );
            dbRB[n].setActionCommand(String.format("enDB%1$d",n));
            dbRB[n].addActionListener(this);
            panel.add(dbRB[n]);
        }
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(panel,c);

        c.gridwidth = 1;
        ledRB = new JRadioButton("LED");
        ledRB.setSelected( prefs.getBoolean("led_en",false) );
        ledRB.setActionCommand("ledEn");
        ledRB.addActionListener(this);
        add(ledRB,c);

        JTextField tf;
        c.gridwidth = 1;
        tf = makeTF(new DecimalFormat("#"),"deadtime",     "255", 10, "Deadtime", "Trigger deadtime, 1=100ns, [1,511]",false);
        tf.setActionCommand("triggerDeadtime");
        tf.addActionListener(this);
        // The field's parent container, holding the field and its label, is added to the layout
        // rather than the bare field.
        add(tf.getParent(),c);

        c.gridwidth = 1;
        tf = makeTF(new DecimalFormat("#"),"pulse.delay",   "1", 10, "Pulse delay", "Pulse delay, 1=10ns, [1,16385]",false);
        tf.setActionCommand("pulseDelay");
        tf.addActionListener(this);
        add(tf.getParent(),c);

        c.gridwidth = GridBagConstraints.REMAINDER;
        tf = makeTF(new DecimalFormat("#"),"pulse.period", "100", 10, "Pulse period", "Pulse period, 1=100ns, [1,65535]",false);
        tf.setActionCommand("pulsePeriod");
        tf.addActionListener(this);
        add(tf.getParent(),c);

        c.gridwidth = 2;
        tf = makeTF(new DecimalFormat("#"),"trigger.0.delay",    "1", 10, "Trigger0 delay", "1=10ns,[1,16385]",false);
        tf.setActionCommand("trigger0Delay");
        tf.addActionListener(this);
        add(tf.getParent(),c);

        c.gridwidth = GridBagConstraints.REMAINDER;
        tf = makeTF(new DecimalFormat("#"),"trigger.1.delay",    "1", 10, "Trigger1 delay", "1=10ns,[1,16385]",false);
        tf.setActionCommand("trigger1Delay");
        tf.addActionListener(this);
        add(tf.getParent(),c);
    }

    /**
     * Sets the system look and feel, picks the device named by the saved hardwareId
     * (connectionName under Hardware/Xilinx), opens it and builds the panel. A failed open is only
     * reported, and the GUI is still built on the unopened handle.
     */
    public static void main(String[] args) {
        try { Thread.sleep(1000); } catch( InterruptedException e) {
            System.err.println("Warning: "+e.getMessage());
        }
        String lafClass = UIManager.getSystemLookAndFeelClassName();
        try {
            UIManager.setLookAndFeel(lafClass);
        } catch (UnsupportedLookAndFeelException e) {
            System.err.println("Warning: UnsupportedLookAndFeel: "+lafClass);
        } catch(Exception e) {
            System.err.println("Error loading "+lafClass+": "+e);
        }

        JFrame jf;
        jf=new JFrame("JRichTBTrigger");
        jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Container cP=jf.getContentPane();
        cP.setLayout(new BorderLayout());

        JMenuBar jmb=new JMenuBar();
        jf.setJMenuBar(jmb);

        Preferences prefs = Preferences.userNodeForPackage( JRichTBTrigger.class).node("JRichTBTrigger");
        Preferences hardware =Preferences.userRoot().node("Hardware/Xilinx");
        String hardwareID = prefs.get("hardwareId","default");
        
        // Both lookups fall back to built-in defaults when the preferences are missing.
        String serialNumber = hardware.node(hardwareID).get("connectionName","Chimaera2");
        
        System.out.println("Connecting to "+serialNumber );
        JniAdeptDepp usb = new JniAdeptDepp(serialNumber, null);
        try { usb.open(); } catch( DeppException ex ) {
            System.out.println("Failed to open device.");
        }
        cP.add(new JRichTBTrigger(jmb, usb), BorderLayout.NORTH);
        jf.pack();
        jf.setVisible(true);
    }
}
