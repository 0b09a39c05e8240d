package cbsw.lhcb;

import cbsw.gui.GuiJPanel;
import cbsw.instrument.adept.DeppTable;
import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The id attribute fills pdmdb, which keys all per-board preference names.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class GbtxDepp {
  Preferences prefs;
  JniAdeptDepp depp;
  @XmlAttribute(name="smbSlaveAddress") int smbSlaveAddress;
  @XmlAttribute(name="deppBaseAddress") int deppBaseAddress;
  @XmlAttribute(name="id") int pdmdb;
  JTextField  cfgTF;
  JCheckBox   xpllCB;
  JTextField  freqTF;
  JTextField puStateTF;
  BitSet readBits;
  public enum Trigger {SMBREAD,SMBWRITE};
  @XmlElement(name="deppTable") DeppTable deppTable;
  
  public GbtxDepp()
  {
    // Replaced by setPreferencesRoot if called.
    prefs=Preferences.userNodeForPackage(GbtxDepp.class).node("JPDMDBDepp");
  }
  
  public void init(JniAdeptDepp depp)
  {
    this.depp=depp;
    // deppTable comes from XML and must be present, or this throws.
    deppTable.init(depp);
  }
  
  public GuiJPanel makePanel()
  {
    GuiJPanel panel=new GuiJPanel(prefs,"");
    panel.setLayout(new GridBagLayout());
    GridBagConstraints gc=new GridBagConstraints();
    gc.fill=GridBagConstraints.VERTICAL;
    gc.anchor=GridBagConstraints.CENTER;
    gc.insets=new Insets(1, 1, 1, 1);
    gc.weightx=1.;
    gc.weighty=1.;
    gc.fill=GridBagConstraints.BOTH;
    gc.gridwidth=1;

    // file chooser for the configuration file
    JButton button=new JButton("Choose file");
    button.setName("choose");
    button.addActionListener(chooseAL);
    panel.add(button,gc);
    // The shown default here is "TCM.gbt" while load and verify default to "VTRX.gbt".
    cfgTF = new JTextField(prefs.get("gbtx."+pdmdb+".file-name", "TCM.gbt"));
    cfgTF.setEditable(false);
    gc.gridwidth=GridBagConstraints.REMAINDER;
    panel.add(cfgTF,gc);

    gc.gridwidth=1;
    JButton wrButton=new JButton("Write");
    wrButton.setName("writeGBTX");
    wrButton.addActionListener(readWriteAL);
    panel.add(wrButton,gc);

    gc.gridwidth=1;
    JButton rdButton=new JButton("Read");
    rdButton.setName("readGBTX");
    rdButton.addActionListener(readWriteAL);
    panel.add(rdButton,gc);

    gc.gridwidth=GridBagConstraints.REMAINDER;
    JButton veButton=new JButton("Verify");
    veButton.setName("verifyGBTX");
    veButton.addActionListener(readWriteAL);
    panel.add(veButton,gc);

    xpllCB=new JCheckBox("xPLL",false);
    gc.gridwidth=1;
    panel.add(xpllCB,gc);

    freqTF = new JTextField("5D");
    gc.gridwidth=1;
    panel.add(freqTF,gc);

    puStateTF = new JTextField(10);
    puStateTF.setEditable(false);
    gc.gridwidth=GridBagConstraints.REMAINDER;
    panel.add(puStateTF,gc);

    gc.gridwidth=GridBagConstraints.REMAINDER;
    panel.add(deppTable.makePanel(),gc);
    
    // The decode button reads fresh registers from the table cache, not readBits.
    deppTable.addDecodeAction(
      new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          decode();
        }
      }
    );
    
    return panel;
  }

  public void decode() {
    deppTable.cache();
    BitSet b=BitSet.valueOf(deppTable.getCache());
    Gbtx.decode(b);
  }

  public void setPreferencesRoot(Preferences p)
  {
    this.prefs=p;
  }

  void xfer(Trigger triggerType)
  {
    xfer(triggerType,0);
  }

  ByteArrayOutputStream smbData;

  /**
   * Writes the header and data to the DEPP window at deppBaseAddress; byte 5 bit 7 marks a read.
   */
  void xfer(Trigger triggerType,int opcode)
  {
    try {
      if(triggerType==Trigger.SMBWRITE)
      {
        // Nothing is sent until load or writeEfuseData has filled smbData.
        if(smbData==null) return;
        // Count excludes the first six header bytes; with 9 header plus 366 data bytes it is 369.
        int count=smbData.size()-6;
        byte[] bytes=smbData.toByteArray();
        bytes[4]=(byte) (count & 0xff);
        bytes[5]=(byte) ((count>>8) & 0x7f);
        bytes[6]=(byte) (smbSlaveAddress & 0xff);
        bytes[7]=(byte) (opcode & 0xff);
        bytes[8]=(byte) ((opcode>>8) & 0xff);
        depp.put(deppBaseAddress, 0, bytes);
      } else
      {
        // Reads 366 configuration bytes plus 70 more, 436 in total.
        int count=366+70;
        byte[] bytes={0,0,0,0,
            (byte) (count&0xff),
            (byte) (((count>>8)|0x80)&0xff),
            (byte) (smbSlaveAddress&0xff),
            (byte) (opcode&0xff),
            (byte) ((opcode>>8)&0xff)
        };
        depp.put(deppBaseAddress, 0, bytes);
      }
    } catch (JniAdeptDepp.DeppException e) {
      System.out.println("GbtxDepp::xfer() DEPP exception");
    }
  }

  void load()
  {
    // The buffer is reused, so every load starts from an empty stream.
    if(smbData==null) smbData=new ByteArrayOutputStream();
    smbData.reset();
    System.out.println("GbtxDepp.load(): Loading "+prefs.get("gbtx."+pdmdb+".file-name", "VTRX.gbt"));
    BitSet bits=GbtxRegisterList.read(prefs.get("gbtx."+pdmdb+".file-name", "VTRX.gbt"));
    // Reads the xPLL checkbox, so the panel must exist before loading.
    enableXpll(bits);
    byte[] b=new byte[366];
    // Copies at most 366 bytes; a shorter image sends fewer bytes, since toByteArray drops high
    // zero bytes.
    byte[] a=Arrays.copyOfRange(bits.toByteArray(), 0, b.length);
    // transaction header
    smbData.write(0);
    smbData.write(0);
    smbData.write(0);
    smbData.write(0);
    smbData.write(0);
    smbData.write(0);
    smbData.write(0);
    smbData.write(0);
    smbData.write(0);
    // add data
    smbData.write(a,0,a.length);
  }

  /**
   * Sends the eFuse header and data directly, then xfer overwrites the count, slave address and a
   * zero opcode.
   */
  public void writeEfuseData(int i,int data)
  {
    if(smbData==null) smbData=new ByteArrayOutputStream();
    smbData.reset();
    // transaction header
    smbData.write(0);
    smbData.write(0);
    smbData.write(0);
    smbData.write(0);
    smbData.write(0);
    smbData.write(0);
    smbData.write(0);
    // This byte is later replaced by xfer's opcode byte.
    smbData.write(0xee);
    smbData.write(0);
    smbData.write(i&0xff);
    smbData.write((i>>8)&0xff);
    smbData.write(data&0xff);
    byte[] bytes=smbData.toByteArray();
    try {
      depp.put(deppBaseAddress, 0, bytes);
    } catch (JniAdeptDepp.DeppException e) {
      System.out.println("GbtxDepp::writeEfuseData() Depp exception");
    }
    xfer(Trigger.SMBWRITE);
  }

  void verify()
  {
    try {
      this.deppTable.cache();
      byte[] bytes=this.deppTable.getCache();
      BufferedReader br=new BufferedReader(new FileReader(prefs.get("gbtx."+pdmdb+".file-name", "VTRX.gbt")));
      String line;
      int id=0;
      // Each line of the file is one hex byte compared in order to the read-back cache; more lines
      // than cached bytes throw.
      while(true)
      {
        line=br.readLine();
        if(line==null) break;
        byte b=(byte) (Integer.parseInt(line,16)&0xff);
        // A mismatch is only reported, verification carries on.
        if(b!=bytes[id]) System.err.println(String.format("[%03d] %02X!=%02X",id,((int)b)&0xff,bytes[id]));
        id++;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  ActionListener chooseAL=new ActionListener(){
                            public void actionPerformed(ActionEvent arg0) {
                              JFileChooser fc = new JFileChooser(prefs.get("gbtx."+pdmdb+".dir", "."));
                              {
                                FileNameExtensionFilter filter = new FileNameExtensionFilter(
                                  "GBTX settings (GBT)", "gbt");
                                fc.setFileFilter(filter);
                              }
                              
                              int returnVal = fc.showOpenDialog(null);
                              
                              // Cancelling or choosing a non-file leaves the stored path
                              // unchanged.
                              if (returnVal != JFileChooser.APPROVE_OPTION) return;
                              
                              if (!fc.getSelectedFile().isFile()) return;
                              
                              prefs.put("gbtx."+pdmdb+".dir",fc.getSelectedFile().getParent());
                              prefs.put("gbtx."+pdmdb+".file-name", fc.getSelectedFile().getAbsolutePath());
                              cfgTF.setText(prefs.get("gbtx."+pdmdb+".file-name", "TCM.gbt"));
                            }
                          };

  ActionListener readWriteAL=new ActionListener(){
                               public void actionPerformed(ActionEvent arg0) {
                                 JButton b=(JButton)arg0.getSource();
                                 if(b.getName().equals("writeGBTX"))
                                 {
                                   writeConfiguration();
                                 } else
                                 {
                                   if(b.getName().equals("readGBTX"))
                                   {
                                     // Reads the registers before the status fields are decoded
                                     // from readBits.
                                     readConfiguration();
                                     // get value from readBits
                                     String value;
                                     int fsmState;
                                     value=GbtxRegisterList.get("powerup-fsm-state").get(readBits);
                                     fsmState=Integer.parseInt(value,16);
                                     
                                     value=GbtxRegisterList.get("fuse.serial").get(readBits);
                                     
                                     String xpll = GbtxRegisterList.get("xpll.locked").get(readBits);
                                     
                                     puStateTF.setText(String.format("[0x%s] %s xPllLock=%s",value,Gbtx.fsmStates.get(fsmState),xpll));
                                     
                                   } else if(b.getName().equals("verifyGBTX"))
                                   {
                                     // Verify triggers a fresh read but does not wait, unlike
                                     // readConfiguration.
                                     xfer(Trigger.SMBREAD);
                                     verify();
                                   }
                                 }
                               }
                             };
                             
           
  public void writeConfiguration()
  {
    System.out.println("Writing master GBTX configuration");
    load();
    xfer(Trigger.SMBWRITE);
  }
  
  public void readConfiguration()
  {
    try {
      xfer(Trigger.SMBREAD);
      // Gives the read transfer time to complete before the table is cached.
      Thread.sleep(100);
      this.deppTable.cache();
      this.deppTable.updateStatusTable();
      this.readBits=BitSet.valueOf(this.deppTable.getCache());
    }
    catch (InterruptedException ex) {
      System.out.println("Sleep interrupted");
    }
  }
  
  public BitSet getCsrBitSet()
  {
    return(this.readBits);
  }
  
  /**
   * Edits the image in place before it is sent; the frequency trim field is always taken from the
   * text box.
   */
  public void enableXpll(BitSet bs)
  {
    if(xpllCB.isSelected())
    {
      // power up xPLL
      GbtxRegisterList.get("xpll.enable").set(bs,true);
      GbtxRegisterList.get("xpll.phase-detector.enable").set(bs,true);
      GbtxRegisterList.get("xpll.auto-restart.enable").set(bs,true);
      GbtxRegisterList.get("xpll.control-override").set(bs,false);
      GbtxRegisterList.get("xpll.gm-select").set(bs,"A");
      GbtxRegisterList.get("xpll.cp").set(bs,"B");
    } else
    {
      // power down xPLL
      GbtxRegisterList.get("xpll.enable").set(bs,false);
      GbtxRegisterList.get("xpll.phase-detector.enable").set(bs,false);
      GbtxRegisterList.get("xpll.auto-restart.enable").set(bs,false);
      GbtxRegisterList.get("xpll.control-override").set(bs,true);
      GbtxRegisterList.get("xpll.gm-select").set(bs,"A");
      GbtxRegisterList.get("xpll.cp").set(bs,"0");
    }
    GbtxRegisterList.get("xpll.frequency-trim").set(bs,freqTF.getText());
  }
}
