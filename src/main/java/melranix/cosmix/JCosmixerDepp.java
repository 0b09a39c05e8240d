/*
 * Runs a Swing control panel for a counter board reached through a JniAdeptDepp device. Four
 * stream panels send threshold and stretch values, six coincidence panels send complemented stream
 * masks, and six counter panels read 32-bit counts. init stores the device in a static field,
 * pushes every stored setting, then starts a Swing timer. Each tick can reopen a closed device and
 * calls actionPerformed, which reads all counts, recomputes rates every tenth tick, logs on the
 * data logger's interval and updates the chart once a minute. Every write goes through one shared
 * little-endian ByteBuffer, and settings persist in the prefs node this class uses but does not
 * declare.
 */
package melranix.cosmix;

import cbsw.gui.GuiJPanel;
import cbsw.instrument.adept.JniAdeptDepp;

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
import java.awt.event.WindowEvent;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Swing panel that drives the coincidence counter board through depp: it sends thresholds,
 * stretches and coincidence masks, polls six counters every sleepyTime ms and feeds the data
 * logger and rate chart.
 */
public class JCosmixerDepp extends GuiJPanel implements ActionListener {

    /**
     * Owns the log stream, the logging interval and the rate chart; the timer tick writes through
     * it and reads its interval.
     */
    private DataLoggerControl    dataLoggerControl;
    private JFrame               logDataFrame;
    private CounterFrame         counterFrame;
    private CoincidenceFrame     coincidenceFrame;

    /**
     * Filled by the CounterFrame constructor, not by this class's own code, so it is null until
     * initComponents has built that frame.
     */
    private CounterPanel []      counterPanel;
    private JButton              logDataButton;
    private ThresholdPanel[]     thresholdPanel;
    /**
     * Filled by the CoincidenceFrame constructor; clear and init both index it, so they need
     * initComponents to have run first.
     */
    private CoincidenceSetupPanel[] coPanels;

    Preferences rootPrefs;
    private javax.swing.Timer    timer;
    /**
     * Counts timer events since init; the rate, log and plot schedules are all multiples of it.
     */
    int                          ticks;
    /**
     * Timer period in milliseconds; the schedules use 1000/sleepyTime in integer division, so a
     * value above 1000 makes that factor zero.
     */
    int                          sleepyTime = 200;
    /**
     * Static so ReopenDeviceListener can reach the same device through JCosmixerDepp.depp; init
     * overwrites it for every instance.
     */
    static JniAdeptDepp          depp;

    final static int nCoincidences = 6;
    final static int nStreams = 4;
    final static int deppBufferSize = 1024;

    /**
     * Every write starts at position 4 and no write touches bytes 0 to 3, so those bytes keep the
     * zeros from allocate and each outgoing array starts with four zero bytes.
     */
    ByteBuffer                   deppBuffer;

    /**
     * One of these exists per coincidence; its low four mask bits select which of the four streams
     * take part, and the board receives the bitwise complement.
     */
    public class CoincidenceSetupPanel extends JPanel implements ActionListener {
        int index;
        JCheckBox []streamCB;
        byte mask;

        public CoincidenceSetupPanel(int index) {
            super();

            this.index = index;
            streamCB = new JCheckBox[nStreams];
            // With no stored mask the default 3 sets bits 0 and 1, so streams 0 and 1 start
            // checked.
            this.mask = (byte) (prefs.getInt(String.format("coincidence_mask%1$d",this.index),3)& 0xFF);
            setLayout(new GridLayout(1, nStreams));
            setBorder(BorderFactory.createTitledBorder(String.format("Coincidence %d",this.index)));

            for(int i=0; i<nStreams; i++) {
                streamCB[i] = new JCheckBox(String.format("%d",i), false);
                // The checkbox shows bit i of the mask, so a stored 5 checks streams 0 and 2.
                streamCB[i].setSelected( (this.mask & (1<<i))!=0 );
                streamCB[i].addActionListener(this);
                streamCB[i].setToolTipText("Select to include stream in coincidence");
                add(streamCB[i]);
            }
        }

        /**
         * Sends a caller-given mask, complemented, without touching or storing this.mask; clear
         * uses it with 0, which sends 0xFF. A failed put is dropped without a message.
         */
        public void sendCoincidenceMask(byte mask) {
            deppBuffer.clear();
            deppBuffer.position(4);
            deppBuffer.put( (byte) (~(mask))); // Complement
            deppBuffer.flip();

            // After flip the limit is 5, so the array holds four zero bytes followed by the
            // complemented mask.
            byte [] buffer = new byte[5];
            deppBuffer.get(buffer, 0, buffer.length);
            
            try{
                // Each panel writes its own address, 72 for index 0 up to 77 for index 5.
                depp.put(16,72+index,buffer);
            }
            catch (JniAdeptDepp.DeppException ex) {
            }
        }

        /**
         * Sends the stored mask, complemented; for the default 3 the byte sent is 0xFC.
         */
        public void sendCoincidenceMask() {
            deppBuffer.clear();
            deppBuffer.position(4);
            deppBuffer.put( (byte) (~(this.mask) & 0xFF )); // Complement
            deppBuffer.flip();

            byte [] buffer = new byte[5];
            deppBuffer.get(buffer, 0, buffer.length);
            
            try{
                depp.put(16,72+index,buffer);
            }
            catch (JniAdeptDepp.DeppException ex) {
                // We're losing data. Inform the user.
                System.out.println("JCosmixerDepp.sendCoincicenceMask(): DeppException "+ex.getMessage());
            }
        }

        /**
         * Rebuilds bits 0 to 3 from all four checkboxes, not just the one clicked, then stores the
         * mask and sends it, so the board and the preferences always see the same value.
         */
        public void actionPerformed(ActionEvent evt) {
            for(int i=0; i<nStreams; i++) {
                if (streamCB[i].isSelected()) {
                    mask |= (byte) (1 << i);
                }
                else {
                    mask &= ~(byte) (1 << i);
                }
            }
            prefs.putInt(String.format("coincidence_mask%1$d",this.index),mask);
            sendCoincidenceMask();
        }
    }

    /**
     * One per stream; the threshold field and the stretch field share this listener and are told
     * apart by their action commands.
     */
    public class ThresholdPanel extends JPanel implements ActionListener {
        JSlider           bar;
        JTextField        text;
        JTextField        stretchTF;
        JTextField        delayTF;
        int index;
        /**
         * Last value sent, clamped to 0..4095; it is computed in sendTHold from the preferences,
         * not from the text field.
         */
        int threshold;
        /**
         * Raw byte sent as the stretch; values are taken modulo 256 when parsed.
         */
        byte stretch;
        /**
         * delay and delayTF are declared but never set or read.
         */
        int delay;

        public ThresholdPanel(int index) {
            super();
            
            this.index = index;

            setLayout(new GridBagLayout());
            setBorder(BorderFactory.createTitledBorder(String.format("Stream %1$d",this.index)));
            
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.anchor = GridBagConstraints.CENTER;
            gridBagConstraints.insets = new Insets(1,1,1,1); //top,left,bottom,right
            gridBagConstraints.weightx = 1.0;

            // Create threshold text field.
            //
            text = new JTextField();
            text.setEditable(true);
            text.setFont(new Font("Monospaced", Font.BOLD, 20));
            text.setHorizontalAlignment(JTextField.CENTER);
            // Set up the user interaction
            //
            text.addActionListener(this);
            // Enter in this field calls actionPerformed with "threshold", and in the stretch field
            // with "stretch".
            text.setActionCommand("threshold");
            text.setBorder(BorderFactory.createTitledBorder("Vth [mV]"));
            add(text,gridBagConstraints);

            // Create stretch text field.
            //
            stretchTF = new JTextField();
            stretchTF.setEditable(true);
            stretchTF.setFont(new Font("Monospaced", Font.BOLD, 20));
            stretchTF.setHorizontalAlignment(JTextField.CENTER);
            // Set up the user interaction
            //
            stretchTF.addActionListener(this);
            stretchTF.setActionCommand("stretch");
            stretchTF.setBorder(BorderFactory.createTitledBorder("Nstr [20ns]"));
            // REMAINDER ends the row after the stretch field; it is reset to 1 so later additions
            // do not inherit it.
            gridBagConstraints.gridwidth=GridBagConstraints.REMAINDER;
            add(stretchTF,gridBagConstraints);
            gridBagConstraints.gridwidth=1;


            // Set initial values for the numerical parameters
            text.setText(
                prefs.get(String.format("threshold%1$d",this.index),"100.0")
            );

            // Load default stretch
            stretch = (byte) (prefs.getInt(String.format("stretch%1$d",this.index), 1) & 0xFF);
            // prefs.get on the integer key returns its text form, so the field shows the stored
            // stretch and falls back to "1".
            stretchTF.setText(
                prefs.get(String.format("stretch%1$d",this.index),"1")
            );
        }

        /**
         * Three writes, in order: 24 as a little-endian short to 0x42, a byte of 1 or 2 to 65,
         * then the threshold and a flag byte to 96,0. If any put throws, the later writes are
         * skipped and the error is only printed.
         */
        public void sendTHold() {
            // Reads the stored text as a double, so text that does not parse falls back to 100.0.
            // For example, threshold 100, offset 0 and scale 4 give (100+0)*4 = 400.
            threshold = Double.valueOf((prefs.getDouble(String.format("threshold%1$d",this.index),100.0)
                                        +prefs.getDouble(String.format("threshold-offset.%1$d",this.index),0.0))
                                       *prefs.getDouble(String.format("threshold-scale.%1$d",this.index),4.0)).intValue();
            // Clamps to 0..4095, so a negative sum sends 0 and a scaled 5000 sends 4095.
            threshold = threshold<0?0:threshold;
            threshold = threshold>4095?4095:threshold;
            System.err.println("Setting threshold " + index + " to " + threshold);

            try {

                // The threshold setup
                //

                // Select ADC_BUFFER register...
                deppBuffer.clear();
                deppBuffer.position(4);
                deppBuffer.putShort((short) 24);
                deppBuffer.flip();

                // Six bytes: four zeros, then 24 as a little-endian short, giving 24 and 0.
                byte [] buffer = new byte[6];
                deppBuffer.get(buffer, 0, buffer.length);
                depp.put(16,0x42,buffer);

                // Set reference voltage
                deppBuffer.clear();
                deppBuffer.position(4);
                // Streams 0 and 1 send 1 here and streams 2 and 3 send 2.
                if (this.index<2) {
                    deppBuffer.put((byte)1);
                } else {
                    deppBuffer.put((byte)2);
                }
                deppBuffer.flip();

                buffer = new byte[5];
                deppBuffer.get(buffer, 0, buffer.length);
                depp.put(16,65,buffer);

                deppBuffer.clear();
                deppBuffer.position(4);
                // Seven bytes: four zeros, the threshold low byte first, then (index&1)<<3. For
                // threshold 400 on stream 3 that is 0x90, 0x01 and 8; stream 2 sends 0 in the last
                // byte.
                deppBuffer.putShort((short)threshold);
                deppBuffer.put( (byte) ((index&0x1)<<3));

                deppBuffer.flip();

                buffer = new byte[7];
                deppBuffer.get(buffer, 0, buffer.length);
                depp.put(96,0,buffer);

            } 
            catch (JniAdeptDepp.DeppException ex) {
                System.err.println("JCosmixerDepp.sendTHold(): "+ex.getDescription());
            }

        }

        /**
         * Sends four zero bytes and the stretch byte; stream 0 writes address 68 and stream 3
         * writes 71.
         */
        public void sendStretch() {
            try{        
                // Send stretch
                deppBuffer.clear();
                deppBuffer.position(4);
                deppBuffer.put(stretch);
                deppBuffer.flip();
                
                byte [] buffer = new byte[5];
                deppBuffer.get(buffer, 0, buffer.length);
                
                depp.put(16,68+index,buffer);
            } 
            catch (JniAdeptDepp.DeppException ex) {
                // We're losing data. Inform the user.
                System.err.println("JCosmixerDepp.sendStretch(): "+ex.getDescription());
            }
        }



        public void actionPerformed(ActionEvent evt) {
            String command = evt.getActionCommand();

            if (command.equals("stretch")) {

                // A non-numeric entry makes parseInt throw NumberFormatException, which is not
                // caught here, so nothing is stored or sent. An entry of 300 becomes 300 & 0xFF =
                // 44.
                stretch = (byte)(Integer.parseInt(((JTextField) evt.getSource()).getText())&0xFF);

                // Stores the signed byte, so 200 is kept as -56; the constructor's & 0xFF turns it
                // back into the same byte.
                prefs.putInt(String.format("stretch%1$d",this.index),stretch);

                sendStretch();
            }
            else if (command.equals("threshold")) {
                // The text is stored as typed; sendTHold then reads it back through getDouble.
                String sVth = text.getText();

                // Store this value in the preferences
                //
                prefs.put(String.format("threshold%1$d",this.index), sVth);

                // Send threshold down to instrument
                sendTHold();                
            } 
        } // End of ActionPerformed
    }

    /**
     * Shows one counter's raw count and its rate; the timer tick calls updateCount and updateRate,
     * and the logger reads the count through writeData.
     */
    public class CounterPanel extends JPanel implements ActionListener {
        int id;
        int count=0;
        int lastCount=0;
        double rate=0;
        /**
         * Count and time that the rate is measured from. In snapshot mode they move forward on
         * every updateRate; otherwise only clear resets them, so the rate is an average since the
         * last clear.
         */
        int lastRateCount=0;
        Date lastRateDate = new Date();
        JTextField countTF;
        JTextField rateTF;

        public CounterPanel(int id, String label,
                            int fontSize, Color color, boolean boxed) {
            super();
            this.id = id;

            setLayout(new GridLayout(2,1));
            setBorder(BorderFactory.createTitledBorder(label));

            

            countTF = new JTextField();
            countTF.setColumns(10);
            countTF.setBackground(Color.black);
            countTF.setFont(new Font("Monospaced", Font.BOLD,fontSize));
            countTF.setForeground(color);
            countTF.setHorizontalAlignment(JTextField.RIGHT);

            add(countTF);

            rateTF = new JTextField();
            rateTF.setColumns(10);
            rateTF.setBackground(Color.black);
            rateTF.setFont(new Font("Monospaced", Font.BOLD,fontSize));
            rateTF.setForeground(color);
            rateTF.setHorizontalAlignment(JTextField.RIGHT);

            add(rateTF);

            // Sets the counts to zero without writing the text fields, which stay empty until the
            // first updateCount.
            clear();
        }

        public void actionPerformed(ActionEvent evt) {
        }

        /**
         * Reads the 32-bit little-endian count at address 16+4*id. If the read fails the device is
         * closed, to be reopened on a later tick, and the last count stays.
         */
        public void updateCount() {
            byte [] buf = new byte[4];
            try {
                // Counter id 0 reads address 16 and id 5 reads address 36.
                depp.get(16, 16+4*id, buf);
            } catch (JniAdeptDepp.DeppException ex) {
                System.out.println("updateCount(): " + ex.getDescription());
                // Closing here leaves depp reporting not OK, which is what makes
                // ReopenDeviceListener reopen it on a later tick.
                depp.close();                            
                return;
            }
            ByteBuffer bb= ByteBuffer.wrap(buf);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            count = bb.getInt(0);
            lastCount = count; // If lastCount is used for anything else than rate calculation then
                                       // we must not modify it here!

            countTF.setText(String.format("%1$010d",count));
        }

        /**
         * Rate in Hz is 1000*(count-lastRateCount)/elapsed ms. For example, count 5000, base 3000
         * and 2000 ms elapsed give 1000 Hz; zero elapsed ms gives 0 rather than a division by
         * zero.
         */
        public void updateRate(Date now) {
            long rateDT = now.getTime()-lastRateDate.getTime();
            rate = (rateDT==0)?0.0:(1.0e3*(count-lastRateCount)/(rateDT)); // in Hz.
            rateTF.setText(String.format("%1$7.2g Hz",rate));

            // Store the last count only if we're showing snapshots
            //
            if (prefs.getBoolean("rate.snapshot",false)) {
                // In snapshot mode the base moves to now, so the next rate covers only the time
                // since this call, which is 10 ticks or 2 s at the default period.
                lastRateCount = count;
                lastRateDate = now;
            }
        }

        public int getCount() { return count; }
        public double getRate() { return rate; }

        /**
         * In snapshot mode the rate base is left alone, so the next snapshot still measures from
         * the last updateRate.
         */
        public void clear() {
            count = 0;
            lastCount=0;
            if (!prefs.getBoolean("rate.snapshot",false)) {
                lastRateCount=0;
                lastRateDate = new Date();
            }
        }

        /**
         * Appends the count followed by " , " with no line end; the caller writes the timestamp
         * first and flushes after all six counters.
         */
        public void writeData(FileWriter stream) {
            try {
                stream.write(String.format("%1$d , ",count));                               
            } catch (IOException ex) {
                /* If for some reason we can't write, try not to bother the user */
                System.out.println("Logging exception");
            }
        }
    }

    /**
     * Sends a zero mask, complemented to 0xFF, to every coincidence, zeroes each counter panel,
     * writes 1 to address 2 of 0, then sends each panel's stored mask again. A failed reset write
     * is printed, and the masks are still restored.
     */
    public void clear() {
        // depp must already be set by init; before that the static field is null.
        if (!depp.OK()) {
            return; // Nothing to clear if device is not loaded
        }
        for(int i=0; i<coPanels.length; i++) {
            // Loops over coPanels.length but also indexes counterPanel, which works because both
            // arrays have nCoincidences entries.
            coPanels[i].sendCoincidenceMask((byte) 0);
            counterPanel[i].clear();
        }
        deppBuffer.clear();
        deppBuffer.position(4);
        deppBuffer.put( (byte) 1);
        deppBuffer.flip();
        
        byte [] buffer = new byte[5];
        deppBuffer.get(buffer, 0, buffer.length);
                
        try{
            depp.put(0,2,buffer);
        }
        catch (JniAdeptDepp.DeppException ex) {
            System.out.println("clear(): counters not reset. " + ex.getDescription());
        }
        // Restore the stored coincidence masks
        for(int i=0; i<counterPanel.length; i++) {
            // Loops over counterPanel.length but indexes coPanels; both have six entries.
            coPanels[i].sendCoincidenceMask();
        }
    }

    /**
     * Builds the menu and all panels and frames, but talks to no device; init must be called
     * afterwards to send settings and start polling.
     */
    public JCosmixerDepp(JMenuBar jm) {
        // The superclass and rootPrefs both get the same user node, under the package node, named
        // JCosmixerDepp.
        super(Preferences.userNodeForPackage(JCosmixerDepp.class).node("JCosmixerDepp"), "");
        
        rootPrefs = Preferences.userNodeForPackage(JCosmixerDepp.class).node("JCosmixerDepp");

        // Construct the user interface
        //

        setLayout(new BorderLayout());

        // Construct the byte buffer used for communication with the device
        //
        
        deppBuffer = ByteBuffer.allocate(deppBufferSize);
        // Little-endian order makes putShort write the low byte first, which the threshold and ADC
        // register writes depend on.
        deppBuffer.order(ByteOrder.LITTLE_ENDIAN);

        JMenu menu = new JMenu("Main");

        JMenuItem jiCoinc = new JMenuItem("Counters...");

        // The frame fields are read only when the item is clicked, by which time initComponents
        // has created them.
        jiCoinc.addActionListener(evt -> counterFrame.setVisible(!counterFrame.isShowing()));

        menu.add(jiCoinc);

        JMenuItem jiCoincSetup = new JMenuItem("Coincidence setup...");

        jiCoincSetup.addActionListener(evt -> coincidenceFrame.setVisible(!coincidenceFrame.isShowing()));

        menu.add(jiCoincSetup);

        JMenuItem jiLogData = new JMenuItem("Log data...");
        jiLogData.addActionListener(ev -> logDataActionPerformed(ev));
        menu.add(jiLogData);

        menu.addSeparator();

        JMenuItem jiClearCounters = new JMenuItem("Clear counters");
        jiClearCounters.addActionListener(evt -> clear());

        menu.add(jiClearCounters);

        JMenuItem jiExit = new JMenuItem("Exit");
        jiExit.addActionListener(evt -> {
                // Closes the device before the JVM exits.
                depp.close();
                System.exit(0);
            });

        menu.add(jiExit);

        jm.add(menu);
        
        // Replaces the BorderLayout set above with the GridBagLayout built inside initComponents.
        initComponents();
    }

    /**
     * Builds the panel and then calls init with the given device.
     */
    public JCosmixerDepp(JMenuBar jm, JniAdeptDepp depp) {
        this(jm);
        init(depp);
    }

    /**
     * Sends all six masks, then each stream's threshold and stretch, then starts the 200 ms
     * polling timer. Calling it twice would start a second timer.
     */
    public void init(final JniAdeptDepp depp) {
        // Assigned before any send, since every send method goes through this static field.
        JCosmixerDepp.depp = depp;

        // Send initial coincidence mask setup
        //
        for( CoincidenceSetupPanel panel : coPanels) {
            panel.sendCoincidenceMask();
        }
        // Send initial hw setup
        //
        for(ThresholdPanel panel : thresholdPanel) {
            panel.sendTHold();
            panel.sendStretch();
        }

        // The command is null on timer events, which actionPerformed uses to tell ticks apart from
        // other events.
        timer = new javax.swing.Timer(sleepyTime, this);
        // Listeners run last added first, so a closed device is reopened before the counts are read.
        timer.addActionListener(new ReopenDeviceListener(this));
        // Initial delay 0 makes the first poll happen at once; with coalescing off, ticks that
        // queue up are all delivered and each one advances ticks.
        timer.setInitialDelay(0);
        timer.setCoalesce(false);
        timer.start();
    }

    /**
     * Each timer tick reads all six counts, then the schedules run in this order: rates, logging,
     * plot. The plot, every 300 ticks, also falls on a rate tick, so it gets a rate from the same
     * tick.
     */
    public void actionPerformed(ActionEvent evt) {
        // javax.swing.Timer events carry a null action command unless one is set, so only timer
        // ticks run this block.
        if (evt.getActionCommand()==null) {
                ticks++;

                Date now = new Date();

                // Update counts

                for(int i=0; i<nCoincidences; i++) {
                    counterPanel[i].updateCount();
                }                        

                // Update rate every 10 ticks
                //
                if ((ticks%10)==0) {
                    // Every 10 ticks, or 2 s at 200 ms, all six rates are recomputed from the
                    // counts just read.
                    for(int i=0; i<nCoincidences; i++) { 
                        counterPanel[i].updateRate(now); 
                    }                        
                } 
                //
                // Log data to disk every logging.interval seconds
                //
                int logInterval = 1000/sleepyTime*dataLoggerControl.getLoggingInterval(); 

                // logInterval is 5 ticks per second times the logger's interval, so 60 gives 300
                // ticks, one minute. That interval must be positive, because zero would make this
                // modulus divide by zero.
                if ((ticks % logInterval)==0) {
                    // We log only if the dataloggercontrol is logging (duh)
                    if (dataLoggerControl.isLogging()) {
                        // Writes the timestamp, then six comma-separated counts, then flushes, so
                        // each log line is written whole.
                        dataLoggerControl.writeTimestamp(now);
                        for(int i=0; i<nCoincidences; i++) {
                            counterPanel[i].writeData(dataLoggerControl.getStream());
                        }
                        dataLoggerControl.flush();
                    }
                }

                // Update the 1 minute plot 

                int updatePlotEveryInMinutes= 1;
                
                // We will update the plot every x minutes and we want the first tick
                // to be after a minute, not immediately...

                int updateCount=1000/sleepyTime*updatePlotEveryInMinutes*60;

                // updateCount is 5*1*60 = 300 ticks, so the first plot comes after one minute, not
                // at tick 0, since ticks is incremented before this test.
                if ((ticks % updateCount)==0) {
                    // We always write the plot even if not logging
                    //
                    dataLoggerControl.updateCharts(now,
                                                   counterPanel[2].getRate(),
                                                   0.0
                                                   );                            
                }               
        }
    } // End of actionPerformed

                                
    /**
     * Builds the window holding the six counter panels and, as a side effect, fills the outer
     * counterPanel array.
     */
    public class CounterFrame {

        JFrame jF;

        public CounterFrame() {

            jF = new JFrame("Coincidence counters");
            Container cp = jF.getContentPane();

            GridBagLayout gb = new GridBagLayout();
            cp.setLayout(gb);
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.insets = new Insets(0, 0, 0, 0);
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;

            counterPanel = new CounterPanel[nCoincidences];
            for(int i=0; i<nCoincidences; i++) {
                // Each label comes from the key coincidence.N.label, defaulting to Coinc.N, with
                // yellow 24-point text.
                counterPanel[i] = new CounterPanel(i,prefs.get("coincidence."+i+".label","Coinc."+i),24,Color.yellow,false);
                // Even indices take one cell and odd ones end the row, giving three rows of two
                // counters.
                gbc.gridwidth=(i%2==0)?1:GridBagConstraints.REMAINDER ;
                gb.setConstraints(counterPanel[i], gbc); 
                cp.add(counterPanel[i]);
            }
            jF.pack();
        }

        public void setVisible(boolean b) {
            jF.setVisible(b);
        }
        public boolean isShowing() {
            return jF.isShowing();
        }
    }

    /**
     * Builds the mask window and, as a side effect, fills the outer coPanels array.
     */
    public class CoincidenceFrame {

        JFrame jF;

        public CoincidenceFrame() {

            jF = new JFrame("Coincidence configuration");
            Container cp = jF.getContentPane();

            // Three rows by two columns hold the six coincidence panels.
            cp.setLayout(new GridLayout(3,2));
            

            coPanels = new CoincidenceSetupPanel[nCoincidences];
            for(int i=0; i<nCoincidences; i++) {
                coPanels[i] = new CoincidenceSetupPanel(i);
                cp.add(coPanels[i]);
            }
            jF.pack();
        }

        public void setVisible(boolean b) {
            jF.setVisible(b);
        }
        public boolean isShowing() {
            return jF.isShowing();
        }
    }
    
    /**
     * Creates the four threshold panels, the counter frame, the data logger frame and, last, the
     * coincidence frame. It stacks the threshold panels one per row in this panel. The frames are
     * built here but only shown from the menu.
     */
    private void initComponents() {
        // Threshold controls
        //
        thresholdPanel = new ThresholdPanel[nStreams];
        thresholdPanel[0] = new ThresholdPanel(0);
        thresholdPanel[1] = new ThresholdPanel(1);
        thresholdPanel[2] = new ThresholdPanel(2);
        thresholdPanel[3] = new ThresholdPanel(3);
                
        // Counter frame
        //
        counterFrame = new CounterFrame();
        
        // Data logger frame
        //
        logDataFrame = new JFrame("Data logger");       
        // Must exist before the first timer tick, which reads its logging interval.
        dataLoggerControl = new DataLoggerControl();
        
        logDataFrame.getContentPane().add(dataLoggerControl);
        logDataFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        logDataFrame.pack();

        GridBagLayout gb = new GridBagLayout();
        setLayout(gb);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;


        // Threshold controls
        //

        gbc.gridwidth=1;
        gbc.fill= GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.CENTER;



        // REMAINDER with BOTH makes each stream panel fill a full-width row; the four blocks
        // differ only in the panel they add.
        gbc.gridwidth=GridBagConstraints.REMAINDER;
        gbc.fill =  GridBagConstraints.BOTH;
        gb.setConstraints(thresholdPanel[0], gbc);
        add(thresholdPanel[0]);


        gbc.gridwidth=GridBagConstraints.REMAINDER;
        gbc.fill =  GridBagConstraints.BOTH;
        gb.setConstraints(thresholdPanel[1], gbc);
        add(thresholdPanel[1]);

        gbc.gridwidth=GridBagConstraints.REMAINDER;
        gbc.fill =  GridBagConstraints.BOTH;
        gb.setConstraints(thresholdPanel[2], gbc);
        add(thresholdPanel[2]);

        gbc.gridwidth=GridBagConstraints.REMAINDER;
        gbc.fill =  GridBagConstraints.BOTH;
        gb.setConstraints(thresholdPanel[3], gbc);
        add(thresholdPanel[3]);
        // Coincidence frame
        //
        
        coincidenceFrame = new CoincidenceFrame();
    } 

    /**
     * Shows the data logger window; its close operation only hides it, so logging state survives
     * closing it.
     */
    private void logDataActionPerformed(ActionEvent evt) {
        logDataFrame.setVisible(true);
    }

    /**
     * Closes the device and exits the JVM.
     */
    private void exitForm(WindowEvent evt) {
        depp.close();
        System.exit(0);
    }

    /**
     * Waits one second, sets the system look and feel, and connects to entry 1 of the
     * connected-device list. It then builds the panel and starts polling even if opening failed.
     */
    public static void main(String args[]) {
 
        try {
            // An interrupted sleep is only printed and startup continues.
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            System.err.println("Warning: "+ex.getMessage());
        }

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (UnsupportedLookAndFeelException e) {
            System.err.println("Warning: UnsupportedLookAndFeel: " + UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            System.err.println("Error loading " + UIManager.getSystemLookAndFeelClassName() + ": " + e);
        }
        JFrame jF = new JFrame("JCosmixerDepp");
        jF.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Container cp = jF.getContentPane();
        cp.setLayout(new BorderLayout());
        JMenuBar jm = new JMenuBar();
        jF.setJMenuBar(jm);
        String[] devices = JniAdeptDepp.selectConnectedDevice();
        // The device name is taken from index 1, so fewer than two entries, or null, ends the
        // program.
        if (devices == null || devices.length < 2) {
            System.out.println("No connected device found. Exiting...");
            System.exit(0);
        }
        System.out.println("Connecting to " + devices[1]);
        JniAdeptDepp depp = new JniAdeptDepp(devices[1]);
        try {
            // A failed open is printed only; the timer's ReopenDeviceListener keeps trying to open
            // the device on each tick.
            depp.open();
            JniAdeptDepp.depp.enable();
        } catch (JniAdeptDepp.DeppException ex) {
            System.out.println("Failed to open device.");
        }

        // We could make it so that the program is not started in the case
        // we can't access the device. For the moment, let's carry on irrespective
        // of that
        JCosmixerDepp cosmixer = new JCosmixerDepp(jm);
        cp.add(cosmixer, BorderLayout.NORTH);
        // Called after the panel is added but before the frame is packed and shown, so the first
        // mask, threshold and stretch writes go out before the window appears.
        cosmixer.init(depp);


        jF.pack();
        jF.setVisible(true);
    }
}
