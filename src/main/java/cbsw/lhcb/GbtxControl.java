/*
 * A Swing panel that drives one GBTX chip, chosen by the dtm and gbtx indices, through an SCA
 * link. Buttons route to actionPerformed, which picks a configuration file, pulses reset lines
 * through the SCA GPIO direction register, writes the file's bytes over I2C, or reads the chip's
 * registers back and compares them. Each hardware step follows the same order: size the sca
 * buffers with allocateTxRxBuffers, queue commands with infoTx, send them all with putBytes, and
 * for reads fetch the replies with getBytes. The configuration file path is kept in user
 * Preferences under a key built from dtm and gbtx, which the constructor, chooseConfigurationFile
 * and readConfigurationFile all use.
 */
package cbsw.lhcb;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Scanner;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

class GbtxControl extends JPanel implements
    ActionListener {

ScaDepp    sca;
int        dtm;
int        gbtx;
JTextField puStateTF;
JTextField cfgTF;
/**
 * Holds the parsed configuration file; configure and verify each replace it with a fresh 512-byte
 * array.
 */
byte[]     gbtxBuf;

public GbtxControl (ScaDepp sca, int dtm, int gbtx) {
  this.sca=sca;
  this.dtm=dtm;
  this.gbtx=gbtx;
  setName("GBTX."+this.gbtx);
  setBorder(BorderFactory.createTitledBorder("GBTX."+this.gbtx));
  setLayout(new GridBagLayout());
  GridBagConstraints cons = new GridBagConstraints();
  cons.fill    = GridBagConstraints.VERTICAL;
  cons.anchor  = GridBagConstraints.CENTER;
  cons.insets  = new Insets(1,1,1,1);
  cons.weightx = 1.0;
  cons.weighty = 1.0;
  // This BOTH setting overrides the VERTICAL fill set above.
  cons.fill    = GridBagConstraints.BOTH;

  {
  JButton button=new JButton("Choose file");
  button.addActionListener(this);
  button.setActionCommand("choose");
  cons.gridwidth=1;
  add(button, cons);
  }
  {Preferences prefs = Preferences.userNodeForPackage(ScaPanel.class).node("SCA");
  // Shows the stored path, or "dtm.gbt" relative to the working directory when no file has been
  // chosen.
  cfgTF = new JTextField(prefs.get("dtm"+this.dtm+".gbtx"+this.gbtx+".file-name", "dtm.gbt"));
  cfgTF.setEditable(false);

  // REMAINDER ends the row, giving three rows: Choose plus file name, the power-up state field,
  // then Reset, Configure and Verify.
  cons.gridwidth=GridBagConstraints.REMAINDER;
  add(cfgTF, cons);
  }
  
  puStateTF = new JTextField(10);
  puStateTF.setEditable(false);

  cons.gridwidth=GridBagConstraints.REMAINDER;
  add(puStateTF, cons);

  {
  JButton button=new JButton("Reset");
  button.addActionListener(this);
  button.setActionCommand("reset");
  cons.gridwidth=1;
  add(button, cons);
  }

  {
  JButton button=new JButton("Configure");
  button.addActionListener(this);
  button.setActionCommand("configure");
  cons.gridwidth=1;
  add(button, cons);
  }

  {
  JButton button=new JButton("Verify");
  button.addActionListener(this);
  button.setActionCommand("verify");
  cons.gridwidth=GridBagConstraints.REMAINDER;
  add(button, cons);
  }
}

	@Override
	public void actionPerformed(ActionEvent e) {
		String    cmd=e.getActionCommand();
		if        (cmd.equals("configure")) {
		  configure();
		  programGBLD();
		} else if (cmd.equals("choose")) {
          chooseConfigurationFile();
		} else if (cmd.equals("reset")) {
	      // dtm goes in the upper byte and gbtx in the lower byte, so dtm=1, gbtx=0 gives 0x100.
	      // For gbtx 0 the GBT1 line is held first and then GBT0 is pulsed. Any other pair does
	      // nothing.
	      switch(dtm<<8|gbtx) {
	      case 0x000: holdReset(PdmdbGpio.DTM0_GBT1RST_B);
	                  reset(PdmdbGpio.DTM0_GBT0RST_B); break;
          case 0x001: reset(PdmdbGpio.DTM0_GBT1RST_B); break;
          case 0x100: holdReset(PdmdbGpio.DTM1_GBT1RST_B);
                      reset(PdmdbGpio.DTM1_GBT0RST_B); break;
          case 0x101: reset(PdmdbGpio.DTM1_GBT1RST_B); break;
          case 0x200: holdReset(PdmdbGpio.DTM2_GBT1RST_B);
                      reset(PdmdbGpio.DTM2_GBT0RST_B); break;
          case 0x201: reset(PdmdbGpio.DTM2_GBT1RST_B); break;
	      }
		} else if (cmd.equals("verify")) {
		  gbtxBuf = new byte[512];
		  readConfigurationFile(gbtxBuf);
		  verify();
		}
	}

	/**
	 * Writes 0 to register 0x16d, then drives the GPIO line for 100 ms by setting and then
	 * clearing its direction bit. Each send gets its own one-slot buffer. The direction bits are
	 * copied into the 4-byte payload that infoTx sends.
	 */
	public void reset(PdmdbGpio gpio) {
	  write(0x16d, 0x000);
	  sca.allocateTxRxBuffers(1);
	  sca.gpioDirection.set(gpio.index);
      byte[] val=new byte[4];
      System.arraycopy(sca.gpioDirection.toByteArray(), 0, val, 0, sca.gpioDirection.toByteArray().length);
      sca.infoTx("GPIO_W_DIRECTION", val);
      sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
      try {Thread.sleep(100);} catch (InterruptedException e) {}
      sca.allocateTxRxBuffers(1);
      sca.gpioDirection.clear(gpio.index);
      val=new byte[4];
      System.arraycopy(sca.gpioDirection.toByteArray(), 0, val, 0, sca.gpioDirection.toByteArray().length);
      sca.infoTx("GPIO_W_DIRECTION", val);
      sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
	}

	/**
	 * Same as the first half of reset, but the direction bit is left set, so the line stays driven
	 * after the call returns.
	 */
	public void holdReset(PdmdbGpio gpio) {
	  write(0x16d, 0x000);
	  sca.allocateTxRxBuffers(1);
	  sca.gpioDirection.set(gpio.index);
      byte[] val=new byte[4];
      System.arraycopy(sca.gpioDirection.toByteArray(), 0, val, 0, sca.gpioDirection.toByteArray().length);
      sca.infoTx("GPIO_W_DIRECTION", val);
      sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
      try {Thread.sleep(100);} catch (InterruptedException e) {}
	}

	public void configure() {
	  gbtxBuf = new byte[512];
	  int cnt = readConfigurationFile(gbtxBuf);
	  byte[] value = new byte[4];
	  int i = 0;
	  int clen, rem;

	  // Example: cnt=366 gives clen=364 and rem=2, so 2+0+130+2 = 134 slots are allocated.
	  rem = 14;
	                   clen = cnt-cnt%rem; 
	  		                                     rem = cnt%rem;
	  // Buffer slots: control, the remainder's data words, five commands per 14-byte block, and
	  // the final control plus write; the remainder needs (rem+1)/4 words beside the first.
	  sca.allocateTxRxBuffers(2+(rem+1)/4+clen/14*5+2);
	  // first transfer carries the remainder bytes, the rest go in blocks of 14
	  value[0]  = (byte)(rem+2<<2);
	  value[0] |= 3;
	  sca.infoTx("I2C_W_CTRL/"+dtm, value);
	  // The first two payload bytes are the little-endian start address, which is i (0 at this
	  // point).
	  value[0]  = (byte)(i      &0xff);
	  value[1]  = (byte)(i>>8   &0xff);
	  for(int j=2; j<rem+2; j++) {
	    value[j%4] = gbtxBuf[i];
	    i++;
	    // Sends a partial word when the remainder ends mid-word. j/4 selects data register DAT0 to
	    // DAT3.
	    if((j%4)==3 || j==rem+1) {
	      sca.infoTx("I2C_W_DAT"+j/4+"/"+dtm, value);
	    }
	  }
      // The I2C address is gbtx+1. value[1..3] still hold the previous data, and only byte 0 is
      // set.
      value[0]  = (byte)(gbtx+1);
	  sca.infoTx("I2C_M_7B_W/"+dtm, value);
	  value[0]  = (byte)0x40;
	  value[0] |= (byte)0x03;
	  sca.infoTx("I2C_W_CTRL/"+dtm, value);
	  // Each pass sends 2 address bytes plus 14 data bytes through DAT0 to DAT3 and then a write.
	  // Because cnt-rem is a multiple of 14, i lands exactly on cnt.
	  while(i<cnt) {
	    value[0]  = (byte)(i      &0xff);
	    value[1]  = (byte)(i>>8   &0xff);
	    for(int j=2; j<16; j++) {
	      value[j%4] = gbtxBuf[i];
	      i++;
	      if((j%4)==3) {
	        sca.infoTx("I2C_W_DAT"+j/4+"/"+dtm, value);
	      }
	    }
        value[0]  = (byte)(gbtx+1);
	    sca.infoTx("I2C_M_7B_W/"+dtm, value);
	  }
	  sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
	}

	public void chooseConfigurationFile() {
	  Preferences        prefs=Preferences.userNodeForPackage(ScaPanel.class).node("SCA");
	  JFileChooser chooser=new JFileChooser(prefs.get("chooser.gbtx.dir", "."));
	  chooser.setFileFilter(new FileNameExtensionFilter("GBTX config files (GBT)", "gbt"));
	  // A cancelled dialog or a selection that is not a file leaves the preferences unchanged.
	  if (chooser.showOpenDialog(null)!=JFileChooser.APPROVE_OPTION) return;
	  if (!chooser.getSelectedFile().isFile()) return;
	  prefs.put("chooser.gbtx.dir", chooser.getSelectedFile().getParent());
	  prefs.put("dtm"+dtm+".gbtx"+gbtx+".file-name", chooser.getSelectedFile().getAbsolutePath());
	  cfgTF.setText(prefs.get("dtm"+dtm+".gbtx"+gbtx+".file-name", "dtm.gbt"));
	}
	
	/**
	 * Parses whitespace-separated hex tokens into buf and returns how many were read. buf must
	 * hold every token. If the file cannot be opened, it prints the error and returns 0.
	 */
	public int readConfigurationFile(byte[] buf) {
      int                          cnt=0;
      
      Preferences       prefs=Preferences.userNodeForPackage(ScaPanel.class).node("SCA");
      try(
      Scanner              in=new Scanner(new File(prefs.get("dtm"+dtm+".gbtx"+gbtx+".file-name", "dtm.gbt")))){
      while(in.hasNext()) {
        buf[cnt++] = (byte)in.nextInt(16); }
      }
      catch(IOException e) {
    	System.out.println("GbtxControl::readConfigurationFile(): IOException");
    	System.out.println(e.getMessage());
    	return 0; }
      return cnt;
	  }

	 public void verify() {
	  int    i;
	  byte[] rxBuf;
	  byte[] gbtxCfg;
	  
	  gbtxBuf = new byte[512];
	  readConfigurationFile(gbtxBuf);
	  // The loop below makes 28 passes (i steps by 16 up to 432), each queuing one read and four
	  // data fetches. With the four setup commands this gives 4 + 28*5 = 144 slots.
	  sca.allocateTxRxBuffers(144);
	  sca.infoTx("I2C_W_CTRL/"+dtm, 11);
	  sca.infoTx("I2C_W_DAT0/"+dtm, 0x00);
	  sca.infoTx("I2C_M_7B_W/"+dtm, gbtx+1);
	  sca.infoTx("I2C_W_CTRL/"+dtm, 67);
	  for(i=0; i<436; ) {
        sca.infoTx("I2C_M_7B_R/"+dtm, gbtx+1);
        for(int j=0; j<4; j++) {
          sca.infoTx("I2C_R_DAT"+(3-j)+"/"+dtm, 0);
          i+=4;}
        }
	  sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
	  gbtxCfg = new byte[4*112];
	  rxBuf   = new byte[16*144];
	  sca.getBytes(DeppBuffer.HDLCRX.base, 0, rxBuf);
	  // each response slot is 16 bytes; the read command's own slot is skipped
	  for(int g=0, rem=4; rem<rxBuf.length/16; ) {
	    rem++;
	    for(i=0; i<4; i++, rem++) {
	      for(int j=0; j<4; j++, g++) {
	        int ind = sca.getRxIndex(rem, j);
	        // A negative index skips the byte, but g still advances, so later bytes keep their
	        // positions.
	        if(ind<0)
	          continue;
	        gbtxCfg[g] = rxBuf[rem*16+ind];
	        // Bytes past index 365 are stored for the status line but not compared with the file.
	        if(g>365)
	          continue;
	        if(gbtxCfg[g]!=gbtxBuf[g]) {
	          System.out.println(String.format("[%1$03d] %2$02x != %3$02x", g, gbtxCfg[g], gbtxBuf[g]));
	        }
	      }
	    }
	  }
      Preferences    node = Preferences.userNodeForPackage(GbtxControl.class).node("JPDMDBDepp");
      // The power-up state name is looked up in another preference node by the upper six bits of
      // byte 431, falling back to "Unknown".
      String puState=node.get("gbtx.powerup-state."+((gbtxCfg[431]&0xff)>>2), "Unknown");
	  puStateTF.setText(String.format("%1$s ROM=%2$#04X PLL=%3$#04X,%4$#04X",puState, gbtxCfg[431-57],gbtxCfg[431-4],gbtxCfg[431-3]));

 	}

	/**
	 * Queues six commands that set the register address and read one byte. The reply is taken from
	 * offset 80, the sixth slot, which belongs to the final data fetch.
	 */
	public byte read(int addr) {
      byte[] value = new byte[4];
	  byte[] rxBuf;
      sca.allocateTxRxBuffers(1*3*2);
      sca.infoTx("I2C_W_CTRL/"+dtm, 0x0b);
      sca.infoTx("I2C_W_DAT0/"+dtm, addr);
      sca.infoTx("I2C_M_7B_W/"+dtm, gbtx+1);
      sca.infoTx("I2C_W_CTRL/"+dtm, 7);
      sca.infoTx("I2C_M_7B_R/"+dtm, gbtx+1);
      sca.infoTx("I2C_R_DAT3/"+dtm, 0);
      sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
      rxBuf   = new byte[16];
      sca.getBytes(DeppBuffer.HDLCRX.base, 80, rxBuf);
      sca.getResponseBytes("I2C_R_DAT0/0", 0, rxBuf, value);
      return value[0];
      }

	/**
	 * A single data word carries the little-endian address followed by the value byte, sent to I2C
	 * address gbtx+1.
	 */
	public void write(int addr, int val) {
	  byte[] value = new byte[4];
	  sca.allocateTxRxBuffers(1*3);
	  sca.infoTx("I2C_W_CTRL/"+dtm, 0x0f);
	  value[0] = (byte)(addr      &0xff);
	  value[1] = (byte)(addr>>8   &0xff);
	  value[2] = (byte)val;
	  sca.infoTx("I2C_W_DAT0/"+dtm, value);
      sca.infoTx("I2C_M_7B_W/"+dtm, gbtx+1);
	  sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
	}

	/**
	 * Writes 0 to 0x184, waits 500 ms, then reads 0x17d through readGBLD.
	 */
	public void programGBLD() {
	  write(0x184, 0x00);
	  try {Thread.sleep(500);} catch (InterruptedException e) {}
	  readGBLD(0x17d);
	}

	/**
	 * Writes 0 to 0x185 and waits 500 ms before reading adr and printing its value.
	 */
	public void readGBLD(int adr) {
	  write(0x185, 0x00);
	  try {Thread.sleep(500);} catch (InterruptedException e) {}
	  byte val = read(adr);
	  System.out.println(String.format("GBLD control=%1$02x", val));
	}

}
