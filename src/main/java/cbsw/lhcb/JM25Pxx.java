/*
 * Provides a Swing panel that drives an M25P-series serial flash over the DEPP link. Each button
 * builds a byte packet of flash commands and passes it to M25PxxDepp.op, which fills the 4-byte
 * header and pushes the packet to the flash transmit buffer. After the header, each flash
 * operation is a 2-byte low-byte-first length, then the command byte with its address and data,
 * and two trailing zeros end the list. The helpers wren, bulkErase and sectorErase each append one
 * operation at a given index and return the index where the next one must start. Programming runs
 * on its own thread: it loads a file, bulk erases, polls until the erase ends, then pushes
 * write-enable and page-program pairs four pages at a time.
 */
package cbsw.lhcb;

import cbsw.gui.GuiJPanel;
import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Description:  M25Pxx Serial Flash Loader
 */
public class JM25Pxx extends GuiJPanel implements ActionListener { 
    /**
     * Page program writes one 256-byte page; program() splits the file into pages of this size and
     * pads the last page with 0xFF.
     */
    final int pageSize   = 0x100;                           // Bytes/page
    /**
     * Number of pages packed into one push in program(); it sets both the buffer size and the send
     * test page%txPages.
     */
    final int txPages=4;                                    // TX burst size in pages
    JniAdeptDepp depp;                                       // dll to device driver
    M25PxxDepp m25;                                         // Flash TX/RX
    Timer timer;                                            // Update display
    JButton programButton;
    JTextField progressTF;
    JTextField statusTF;
    JTextField rawTF;
    JTextArea textArea;
    JScrollPane textSP;
    ProgramThread pth;
    ActionListener exitAL= new ActionListener(){
        public void actionPerformed (ActionEvent ae){
            System.exit(0);
        }
    };

    /**
     * Saves the chosen device name as hardwareId; main reads that key only at start-up, so the
     * choice applies on the next launch.
     */
    ActionListener deviceAL= new ActionListener(){
        public void actionPerformed (ActionEvent ae){
            JMenuItem source= (JMenuItem)(ae.getSource());
            prefs.put("hardwareId",source.getText());
        }
    };

    /**
     * Reads two bytes at offset 160 of DEPP base 0, the STATUS base, and shows them high byte
     * first, e.g. buf={0x34,0x12} displays 1234; on a DEPP exception buf keeps its zeros and 0000
     * is shown.
     */
    ActionListener timerAL= new ActionListener(){
        public void actionPerformed (ActionEvent ae){
            byte[] buf= new byte[2];
            try{
                depp.getBytes(0,160,buf);
            }catch(JniAdeptDepp.DeppException e){
                System.out.println("JM25Pxx::timerAL(): DEPP exception");
            }
            statusTF.setText(String.format("%1$02X%2$02X",buf[1],buf[0]));
        }
    };

    /**
     * Runs program() off the event thread, so its one-second sleeps in the erase wait and its
     * device pushes do not freeze the window.
     */
    public class ProgramThread extends Thread{
        public void run(){
            program();
        }
    }

    /**
     * Builds the Main menu and the grid of controls, creates the flash helper over the given DEPP
     * connection, and starts the status timer.
     */
    public JM25Pxx(JMenuBar menuBar, JniAdeptDepp depp){
        super(Preferences.userNodeForPackage(JM25Pxx.class).node("M25Pxx"),"");
        this.depp=depp;
        JMenu menu = new JMenu("Main");
        JMenu devices = new JMenu("Devices");
        try{
            // One menu item per child node of the hardware preference node; if the backing store
            // fails, the Devices menu stays empty.
            for(String s: Preferences.userRoot().node("Hardware/Xilinx").childrenNames()){
                JMenuItem mi;
                devices.add(mi=new JMenuItem(s));
                mi.addActionListener(deviceAL);
            }
        }catch(BackingStoreException e){}
        menu.add(devices);     
        JMenuItem mi;
        menu.add(mi=new JMenuItem("Exit"));
        mi.addActionListener(exitAL);
        menuBar.add(menu);
        m25=new M25PxxDepp(depp);
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(1,1,1,1);
        gbc.weightx=1;
        gbc.weighty=1;
        // Overrides the VERTICAL fill set above, so buttons and fields stretch both ways.
        gbc.fill = GridBagConstraints.BOTH;
        programButton = new JButton("Program");
        programButton.addActionListener(this);
        programButton.setActionCommand("program");
        programButton.setBackground(Color.green);
        programButton.setToolTipText("Green: Ready to program; Orange: Write/erase in progress.");
        gbc.gridwidth=1;
        add(programButton, gbc);
        JPanel panel=new JPanel();
        panel.setBorder(BorderFactory.createTitledBorder("Progress"));
        progressTF = new JTextField(4);
        progressTF.setToolTipText("Address (hex) of last page written.");
        panel.add(progressTF);
        statusTF = new JTextField(4);
        statusTF.setToolTipText("Status (hex) of flash memory.");
        panel.add(statusTF);
        // REMAINDER ends a grid row: row one holds Program and Progress, row two the address field
        // with Show, READ, Sector Erase and PP, row three Bulk Erase and the register buttons, and
        // the text area takes the last row.
        gbc.gridwidth=GridBagConstraints.REMAINDER;
        add(panel,gbc);
        // Hex flash address used by PP, READ and Sector Erase; text that is not hex makes
        // Integer.parseInt throw out of the button handler.
        rawTF = new JTextField("000000",20);
        rawTF.setToolTipText("Address (hex) of read/write operation.");
        gbc.gridwidth=1;
        add(rawTF, gbc);

        JButton showButton;
        showButton = new JButton("Show");
        showButton.addActionListener(this);
        showButton.setActionCommand("show");
        gbc.gridwidth=1;
        add(showButton, gbc);

        JButton readButton;
        readButton = new JButton("READ");
        readButton.addActionListener(this);
        readButton.setActionCommand("read");
        gbc.gridwidth=1;
        add(readButton, gbc);

        JButton seButton;
        seButton = new JButton("Sector Erase");
        seButton.addActionListener(this);
        seButton.setActionCommand("sector");
        gbc.gridwidth=1;
        add(seButton, gbc);

        JButton ppButton;
        ppButton = new JButton("PP");
        ppButton.addActionListener(this);
        ppButton.setActionCommand("pp");
        gbc.gridwidth=GridBagConstraints.REMAINDER;
        add(ppButton, gbc);

        JButton erButton;
        erButton = new JButton("Bulk Erase");
        erButton.addActionListener(this);
        erButton.setActionCommand("erase");
        gbc.gridwidth=1;
        add(erButton, gbc);

        JButton wrenButton;
        wrenButton = new JButton("WREN");
        wrenButton.addActionListener(this);
        wrenButton.setActionCommand("wren");
        gbc.gridwidth=1;
        add(wrenButton, gbc);

        JButton wrdiButton;
        wrdiButton = new JButton("WRDI");
        wrdiButton.addActionListener(this);
        wrdiButton.setActionCommand("wrdi");
        gbc.gridwidth=1;
        add(wrdiButton, gbc);

        JButton rdsrButton;
        rdsrButton = new JButton("RDSR");
        rdsrButton.addActionListener(this);
        rdsrButton.setActionCommand("rdsr");
        gbc.gridwidth=1;
        add(rdsrButton, gbc);

        JButton rdidButton;
        rdidButton = new JButton("RDID");
        rdidButton.addActionListener(this);
        rdidButton.setActionCommand("rdid");
        gbc.gridwidth=GridBagConstraints.REMAINDER;
        add(rdidButton, gbc);

        textArea = new JTextArea(4,10);
        textArea.setEditable(false);
        textSP = new JScrollPane(textArea);
        gbc.gridwidth=GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(textSP,gbc); 
        // Until this call, M25PxxDepp.showText prints to standard output.
        m25.setTextArea(textArea);
        // Fires once a second, with the first tick one second after construction.
        timer=new Timer(1000,timerAL);
        timer.addActionListener(timerAL);
        timer.setInitialDelay(1000);
        timer.setCoalesce(false);   // Won't be cancelled by executing AL
        timer.start();
    }

    /**
     * Dispatches on the action command set on each button. Each direct command sizes its array as
     * 4 header bytes, 2 length bytes, the PDU length and 2 trailing zeros, e.g. read gives
     * 4+2+68+2=76 and rdid gives 4+2+21+2=29.
     */
    public void actionPerformed(ActionEvent ae){
        String command = ae.getActionCommand();
        if (command.equals("pp")){
            int address=Integer.parseInt(rawTF.getText(),16);
            byte[] buffer=new byte[268];
            // Writes a full 256-byte page of the value 5 at the typed address; the fill loop stops
            // two bytes short of the end to leave the terminating zeros.
            int mypdu=260;      // Command+addr+data: 4+256
            buffer[4]=(byte)(mypdu&0xff);
            buffer[5]=(byte)((mypdu>>8)&0xff);
            buffer[6]=2;    // PP
            buffer[7]=(byte)((address>>16)&0xff);
            buffer[8]=(byte)((address>>8)&0xff);
            buffer[9]=(byte)((address)&0xff);
            for (int i=10;i<(buffer.length-2);i++) buffer[i]=5;
            m25.op(0,buffer,true);
        }else if(command.equals("read")){
            int address=Integer.parseInt(rawTF.getText(),16);
            byte[] buffer=new byte[76];
            // Command and 3 address bytes, plus 64 data bytes.
            int mypdu=68;
            buffer[4]=(byte)(mypdu&0xff);
            buffer[5]=(byte)((mypdu>>8)&0xff);
            buffer[6]=3;    // Read
            buffer[7]=(byte)((address>>16)&0xff);
            buffer[8]=(byte)((address>>8)&0xff);
            buffer[9]=(byte)((address)&0xff);
            m25.op(0,buffer,true);
        }else if(command.equals("wren")){
            byte[] buffer=new byte[9];
            wren(buffer,4);
            m25.op(0,buffer,true);
        }else if(command.equals("wrdi")){
            byte[] buffer=new byte[9];
            // Same layout as wren() but with command 4.
            int n=4;
            int mypdu=1;
            buffer[n++]=(byte)(mypdu&0xff);
            buffer[n++]=(byte)((mypdu>>8)&0xff);
            buffer[n++]=4;    // WRDI
            buffer[n]=0;
            buffer[n+1]=0;
            m25.op(0,buffer,true);
        }else if(command.equals("rdsr")){
            byte[] buffer=new byte[10];
            // PDU length 2, the RDSR command plus one byte for the status register; the length is
            // written here directly, low byte first.
            buffer[4]=2;
            buffer[5]=0;
            buffer[6]=5;    // RDSR
            m25.op(0,buffer,true);
        }else if(command.equals("rdid")){
            byte[] buffer=new byte[29];
            // PDU length 21: the RDID command followed by 20 slots for the identification bytes.
            buffer[4]=21;
            buffer[5]=0;
            buffer[6]=(byte)0x9f;    // RDID
            m25.op(0,buffer,true);
        }else if(command.equals("show")){
            byte[] buffer=new byte[64];
            m25.showRxBuffer(0,buffer);
        }else if(command.equals("program")){
            // program() turns the button orange while it runs, then green on success or red on a
            // failed push.
            pth=new ProgramThread();
            pth.start();
        }else if(command.equals("erase")){
            doErase();
        }else if(command.equals("sector")){
            byte[] buffer=new byte[15];
            // Write enable first, then the sector erase starting at the index wren returns:
            // 4+3+(2+4)+2=15 bytes.
            sectorErase(buffer,wren(buffer,4));
            // Sent without the burst bit 0x8000 in the address field, as doErase also does.
            m25.op(0,buffer,false);
        }
    }

    /**
     * Appends a write-enable operation at n: length 1 low byte first, command 6, then two zeros
     * that end the packet if nothing follows. Returns n+3, the position of those zeros, so the
     * next operation overwrites them; e.g. wren(buffer,4) fills bytes 4-6 and returns 7.
     */
    int wren(byte[] buffer,int n){
        int mypdu=1;
        buffer[n++]=(byte)(mypdu&0xff);
        buffer[n++]=(byte)((mypdu>>8)&0xff);
        buffer[n++]=6;    // WREN
        buffer[n]=0;
        buffer[n+1]=0;
        return n;
    }

    /**
     * Same pattern as wren with command 0xC7; in doErase it starts at 7, fills bytes 7-9 and
     * returns 10, leaving zeros at 10-11.
     */
    int bulkErase(byte[] buffer,int n){
        int mypdu=1;
        buffer[n++]=(byte)(mypdu&0xff);
        buffer[n++]=(byte)((mypdu>>8)&0xff);
        buffer[n++]=(byte)0xc7;    // Erase
        buffer[n]=0;
        buffer[n+1]=0;
        return n;
    }

    /**
     * Appends the sector erase command and a 24-bit big-endian address taken from the address
     * field, e.g. 0x010000 gives 01 00 00; returns the index just after the address.
     */
    int sectorErase(byte[] buffer,int n){
        int address=Integer.parseInt(rawTF.getText(),16);
        int mypdu=1+3;  // Command+addr
        buffer[n++]=(byte)(mypdu&0xff);
        buffer[n++]=(byte)((mypdu>>8)&0xff);
        buffer[n++]=(byte)0xd8;    // Sector Erase
        buffer[n++]=(byte)((address>>16)&0xff);
        buffer[n++]=(byte)((address>>8)&0xff);
        buffer[n++]=(byte)((address)&0xff);
        buffer[n]=0;    // Short msg fudge
        buffer[n+1]=0;
        return n;
    }

    /**
     * Store the selected file in a byte buffer.
     * Store the file's directory in a Preference variable.
     */
    byte[] loadBin(){
        // Opens in the directory last saved under bin.path, or in the working directory the first
        // time.
        JFileChooser fc = new JFileChooser(prefs.get("bin.path",".")); 
        FileNameExtensionFilter filter= new FileNameExtensionFilter("Flash bin files (BIN)", "bin");
        fc.setFileFilter(filter);
        int option=fc.showOpenDialog(null);
        if(option==JFileChooser.APPROVE_OPTION){
            // Returns null when the dialog is cancelled or the choice is not a regular file, and
            // program() then stops before erasing.
            if(!fc.getSelectedFile().isFile()){
                return null;
            }else{
                prefs.put("bin.path",fc.getSelectedFile().getParent());
                // The whole file goes into one array sized from its length; on an IOException the
                // message is printed and the array is still returned, with zeros where nothing was
                // read.
                byte[] bin=new byte[(int)fc.getSelectedFile().length()];
                try{ 
                    FileInputStream fis=new FileInputStream(fc.getSelectedFile());
                    fis.read(bin);
                    fis.close();
                }catch(IOException e){
                    System.out.println("loadBin(): IOException");
                    System.out.println(e.getMessage());
                }
                m25.showText("loadBin(): Buffered "+bin.length+" bytes from "+fc.getSelectedFile());
                return bin;
            }
        }else{
            return null;
        }
    }

    void doErase(){
        // 12 bytes: 4 header, 3 for write enable, 3 for bulk erase, 2 trailing zeros.
        byte[] buffer=new byte[3+9];
        int n=wren(buffer,4);
        n=bulkErase(buffer, n);
        m25.op(0,buffer,false);
    }
    /**
     ***********************************************************************************
     *    Buffer type (see DeppBuffer.M25TX):
     *    byte  0-1 payload length
     *    byte  2-3 address, msb set triggers the tx burst
     *    then per flash operation:
     *       2 bytes pdu length, flash command, address bytes, data
     *    followed by 2 zero bytes (short packet).
     ***********************************************************************************
     * 1066:
     *     4             header
     *  +  4*3           wren
     *  +  4*(2+4+256)   page program
     *  +  2             short msg fudge
     * =1066
     */
    void program(){
        byte[] bin=loadBin();
        if(bin==null) return;
        byte[] buffer=new byte[4+(3+2+4+pageSize)*txPages+2];
        int offset=4;
        // Rounds up, e.g. a 1000-byte file gives (1000+255)/256 = 4 pages, the last one holding
        // 232 bytes.
        int pagesTotal=(bin.length+pageSize-1)/pageSize;
        int b=0;    // File bytes sent
        programButton.setBackground(Color.orange);
        m25.showText("Erase...");
        doErase();
        byte[] status=new byte[2];
        // Polls once a second until the low bit of the second byte read from the receive buffer
        // clears; there is no retry count.
        do{
            try{
                Thread.sleep(1000);
            }catch(InterruptedException e){}
            m25.getRxBuffer(0,status);
        }while((status[1]&1)==1);   // Wait while the erase is in progress
        m25.showText("Program...");
        for(int page=0;page<pagesTotal;page++){
            // offset is 4 at the start of each burst and advances 265 bytes per page: 3 for write
            // enable and 262 for the page program.
            offset=wren(buffer,offset);
            // Only the last page can be short; its bytes past nwb are filled with 0xFF, the erased
            // value.
            int nwb=((bin.length-b)<pageSize)?(bin.length-b):pageSize;
            int mypdu=260;  // Command+addr+data: 4+256
            buffer[offset++]=(byte)(mypdu&0xff);
            buffer[offset++]=(byte)((mypdu>>8)&0xff);
            buffer[offset++]=2;    // PP                
            // The address bytes page>>8, page&0xFF and 0 give page*256, so page 0x0123 is written
            // at 0x012300.
            buffer[offset++]=(byte)((page>>8)&0xff);
            buffer[offset++]=(byte)((page)&0xff);
            buffer[offset++]=0;      // Address byte 0

            for(int j=0;j<pageSize;j++){
                buffer[offset++]=(j<nwb)?bin[b++]:(byte)0xff;
            }
            buffer[offset]=0;    // Short msg fudge
            buffer[offset+1]=0;
            // Sends once 4 pages are queued or the file is exhausted. A final partial burst still
            // pushes the full-length buffer; the two trailing zeros end it.
            if((page%txPages)==(txPages-1)||(b==bin.length)){
                // On a failed push the method returns at once and the button turns red; no further
                // pages are sent.
                if(!m25.op(0,buffer,true)){
                    m25.showText("Program failed.");
                    programButton.setBackground(Color.red);
                    return;
                }
                // Shows the number of the last page in the burst as four hex digits.
                progressTF.setText(String.format("%1$04X",page));
                // Since 79 % 4 == 3, every 80th page falls on a burst end and prints a debug line.
                if((page%80)==79) System.out.println("offset="+offset+",b="+b+",page="+page+",nwb="+nwb);
                // Reset so the next burst is built from the start of the payload.
                offset=4;
            }
        }
        m25.showText("Done.");
        programButton.setBackground(Color.green);
    }

    /**
     * Waits one second, applies the system look and feel, resolves the connection name from the
     * stored hardwareId, opens and enables the DEPP link, and shows the panel.
     */
    public static void main(String args[]){
        try{
             Thread.sleep(1000);
        }catch (InterruptedException e){ 
            System.err.println("Warning: " + e.getMessage()); 
        }
        //
        // Look and Feel
        //
        String lookAndFeel = 
            UIManager.getSystemLookAndFeelClassName();

        try {
            UIManager.setLookAndFeel(lookAndFeel);
        } catch (UnsupportedLookAndFeelException exc) {
            System.err.println("Warning: UnsupportedLookAndFeel: " + 
                    lookAndFeel);
        } catch (Exception exc) {
            System.err.println("Error loading " + lookAndFeel 
                    + ": " + exc);
        }
        JFrame frame = new JFrame("M25PXX");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Container cp=frame.getContentPane();
        cp.setLayout(new BorderLayout());
        JMenuBar menuBar=new JMenuBar();
        frame.setJMenuBar(menuBar);
        String id=Preferences.userNodeForPackage(JM25Pxx.class).node("M25Pxx").get("hardwareId","default");
        // Falls back to the id "default" and a fixed connection name when the preferences hold
        // nothing.
        String connection=Preferences.userRoot().node("Hardware/Xilinx").node(id).get("connectionName","Nexys3");
        System.out.println("Connecting to "+connection);
        JniAdeptDepp depp=new JniAdeptDepp(connection);
        try{ 
            depp.open();
            JniAdeptDepp.depp.enable();
        }catch(JniAdeptDepp.DeppException e){
            // A failed open only prints a message; the window still opens, and later reads and
            // pushes report their own exceptions.
            System.err.println("JM25Pxx.main(): Depp exception. "+e.getDescription());
        }
        cp.add(new JM25Pxx(menuBar,depp),BorderLayout.NORTH);
        frame.pack();
        frame.setVisible(true);
    }
}
