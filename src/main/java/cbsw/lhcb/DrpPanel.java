/*
 * Lets a user read and write single 16-bit registers and run a 32 by 32 eye scan over a
 * JniAdeptDepp link. Register accesses pass 48 as the first argument, double the hex address typed
 * in, and send both bytes low byte first. The button handler picks an action by each button's
 * name. The scan writes a vertical offset for each row and a horizontal offset for each column,
 * waits for a ready bit, reads the sample and error counts, and colors each point by the log of
 * errors over scaled samples; the whole color grid then goes to the ColorArray in one call.
 */
package cbsw.lhcb;

import cbsw.gui.ColorArray;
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
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JTextField;

/**
 * A panel for DRP register access and eye scans.
 */

public class DrpPanel extends GuiJPanel implements ActionListener
{
  /**
   * Every register access in this panel goes through this link, as getBytes or put with a number,
   * an address and a byte array.
   */
  JniAdeptDepp depp;
  
  JTextField addrTF;
  JTextField dataTF;
  
  JTextField drpSelectTF;
  JTextField drpPrescaleTF;
  ColorArray ca;
  
  /**
   * Index 0 marks points with zero errors and the last entry marks saturated or sampleless points;
   * indices 1 to 8 hold the scaled log ratios.
   */
  Color colorMap[] = { Color.black, Color.blue, Color.cyan, Color.green, Color.yellow, Color.orange, Color.red, Color.magenta, Color.pink, Color.white };
  
  /**
   * An inner, non-static class, so building a frame needs an enclosing DrpPanel, and the frame
   * then builds a second DrpPanel on the same link.
   */
  public class DrpFrame extends JFrame
  {
    private Container cP = getContentPane();
    
    public DrpFrame(String title, JniAdeptDepp depp)
    {
      super(title);
      cP.setLayout(new BorderLayout());
      this.setJMenuBar(new JMenuBar());
      cP.add(new DrpPanel(depp), BorderLayout.NORTH);
      pack();
    }
  }
  
  public DrpPanel(JniAdeptDepp depp)
  {
    super(Preferences.userNodeForPackage(DBJP.class).node("DRP"), "");
    
    this.depp = depp;
    
    this.setLayout(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.insets = new Insets(1, 1, 1, 1);
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    
    // Gridwidth 1 places a cell and REMAINDER ends the row, which gives two rows of controls, with
    // the color array closing the second row.
    constraints.gridwidth = 1;
    this.add(new JLabel("Address"), constraints);
    addrTF = new JTextField("0000");
    constraints.gridwidth = 1;
    this.add(addrTF, constraints);
    
    constraints.gridwidth = 1;
    this.add(new JLabel("Data"), constraints);
    dataTF = new JTextField("0000");
    constraints.gridwidth = 1;
    this.add(dataTF, constraints);
    
    JButton button = new JButton("Read");
    button.setName("drp-read");
    button.addActionListener(this); 
    constraints.gridwidth = 1;
    this.add(button, constraints);

    button = new JButton("Write");
    button.setName("drp-write");
    button.addActionListener(this);
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    this.add(button, constraints);
    
    constraints.gridwidth = 1;
    this.add(new JLabel("MGT"), constraints);
    drpSelectTF = new JTextField("5");
    constraints.gridwidth = 1;
    this.add(drpSelectTF, constraints);
    
    constraints.gridwidth = 1;
    this.add(new JLabel("Prescale"), constraints);
    drpPrescaleTF = new JTextField("2", 2);
    constraints.gridwidth = 1;
    this.add(drpPrescaleTF, constraints);
    
    button = new JButton("EyeScan");
    button.setName("eyescan");
    button.addActionListener(this);
    constraints.gridwidth = 1;
    this.add(button, constraints);
    
    // The 32 by 32 grid matches the height and width that eyeScan fills.
    ca = new ColorArray(this, 32, 32, 4, 4);
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    this.add(ca, constraints);
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // The cast expects every registered source to be a JButton; the name set on each button picks
    // the branch below.
    JButton button = (JButton)e.getSource();
    
    try
    {
      if (button.getName().equals("drp-read"))
      {
        int addr = Integer.parseInt(addrTF.getText(), 16)<<1;
        byte value[] = new byte[2];
        depp.getBytes(48, addr, value);
        // The high byte is printed first, so bytes {0x34, 0x12} show as "1234".
        dataTF.setText(String.format("%1$02x%2$02x", value[1], value[0] ));
      }
      else if (button.getName().equals("drp-write"))
      {
        int addr = Integer.parseInt(addrTF.getText(), 16)<<1;
        int data = Integer.parseInt(dataTF.getText(), 16);
        byte value[] = new byte[2];
        // The data is split low byte first: 0x1234 becomes value[0]=0x34 and value[1]=0x12.
        value[0] = (byte)(data & 0xff);
        value[1] = (byte)((data>>8) & 0xff);
        depp.put(48, addr, value);
      }
      else if (button.getName().equals("eyescan"))
      {
        eyeScan();
      }
    }
    catch (JniAdeptDepp.DeppException d)
    {
      System.err.println("DrpPanel.actionPerformed(): Depp exception. Code=" + d.getDescription());
    }
  }
  
  public void eyeScan()
  {
    final int height = 32;
    final int width = 32;
    
    byte value[] = new byte[2];
    double minLogRatio = 0;
    double logRatio[][] = new double[height][width];
    Color color[][] = new Color[height][width];
    
    try
    {
      // Prescale is clamped to 0..31 so that it fits the 5-bit field packed at the high byte
      // further down.
      int prescale = Integer.parseInt(drpPrescaleTF.getText());

      if (prescale > 31) prescale = 31;
      if (prescale < 0) prescale = 0;
      int select = Integer.parseInt(drpSelectTF.getText());
      
      byte selectValue[] = new byte[1];
      // Only the low 3 bits of the MGT number are sent, as one byte to address 160.
      selectValue[0] = (byte)(select & 0x7);
      depp.put(128, 160, selectValue);
      
      for (int h = 0; h < height; h++)
      {
        // For rows 0..31 this gives offsets -32..30 in steps of 2, sent as 12 bits: -32 is 0xFFE0,
        // which gives value[0]=0xE0 and value[1]=0xF.
        int vOffset = 2*(h - height/2);
        value[0] = (byte)(vOffset & 0xff);
        value[1] = (byte)((vOffset>>8) & 0xf);
        depp.put(48, 120, value);
        for (int w = 0; w < width; w++)
        {
          // For columns 0..31 this gives -127..121 in steps of 8, sent in sign-magnitude form: w=0
          // gives -127, whose magnitude 0x7F plus sign bit 0x80 is 0xFF, and w=16 gives 0x01.
          int hOffset = 8*(w - width/2) + 1;
          value[0] = (byte)(Math.abs(hOffset) & 0x7f);
          value[0] = hOffset < 0? (byte)(value[0] | 0x80):value[0];
          // Prescale goes in bits 3 to 7 of the high byte, with bit 0 set.
          value[1] = (byte)(((prescale & 0x1f) << 3) | 0x1);
          depp.put(48, 118, value);
          // A read-modify-write sets bit 0 of register 122 and keeps its other bits; the bit is
          // cleared the same way once the counts are read.
          depp.getBytes(48, 122, value);
          value[0] = (byte)(value[0] | 0x1);
          depp.put(48, 122, value);
          
          // wait until bit 0 reads back as set
          depp.getBytes(48, 674, value);
          // Polls every 20 ms with no upper bound, and ignores interrupts.
          while ((value[0] & 0x1) != 0x1)
          {
            try { Thread.sleep(20); } catch (InterruptedException f) {}
            depp.getBytes(48, 674, value);
          }
          
          depp.getBytes(48, 672, value);
          // Shift binds tighter than the masks, so bytes {0x10, 0x02} give 0x0210 = 528, both read
          // as unsigned.
          int samples = value[1]<<8 & 0xffff | value[0] & 0xff;
          System.out.println(String.format("[%1$03d,%2$03d] Samples = %3$d", vOffset, hOffset, samples));
          // scale the sample count by 2**(prescale+1), in 64 bits so prescale 31 fits
          long expect = samples * (1L << (prescale + 1));
          
          depp.getBytes(48, 670, value);
          int errors = value[1]<<8 & 0xffff | value[0] & 0xff;
          System.out.println(String.format("Errors = %1$d", errors));
          
          depp.getBytes(48, 122, value);
          value[0] = (byte)(value[0] & ~0x1);
          depp.put(48, 122, value);
          
          // Points marked here or in the zero-error case below keep a logRatio of 0 and are
          // skipped by the color pass.
          if (errors == 0xffff || expect == 0)
          {
            color[h][w] = colorMap[colorMap.length-1];

            continue;
          }
          if (errors == 0)
          {
            color[h][w] = colorMap[0];
            
            continue;
          }
          
          // A ratio below 1 gives a negative log; minLogRatio starts at 0 and keeps the most
          // negative value.
          logRatio[h][w] = Math.log10((double)errors/expect);
          if (logRatio[h][w] < minLogRatio) minLogRatio = logRatio[h][w];
        } 
      }
    }
    catch (JniAdeptDepp.DeppException e)
    {
      System.err.println("DrpPanel.eyeScan(): Depp exception. Code=" + e.getDescription());
    }
    
    // This pass also runs after an exception, and any cell the scan never reached is still null
    // and is colored from a logRatio of 0.
    for (int h = 0; h < height; h++)
    {
      for (int w = 0; w < width; w++)
      {
        if (color[h][w] != null) continue;
          
        long index;
        // With 10 colors the scale is 8: a ratio equal to the minimum gives index 1, and with a
        // minimum of -6 a value of -3 gives 1+round(0.5*8)=5; values near 0 give 9, which is
        // clamped to 8.
        index = 1 + Math.round((1 - logRatio[h][w]/minLogRatio)*(colorMap.length-2));
        if (index < 1) index = 1;
        if (index > colorMap.length-2) index = colorMap.length-2;

        color[h][w] = colorMap[(int)index];
      }
    }
    ca.setColor(color);
  }
}
