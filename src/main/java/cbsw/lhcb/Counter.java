/*
 * Shows one hardware counter in a titled Swing panel. makePanel builds the count and rate fields,
 * updateCount reads the counter's four bytes through the DEPP link set by init, and updateRate
 * turns the change since its previous call into counts per second. init and makePanel must run
 * before the update methods, which use the link and the text fields.
 */
package cbsw.lhcb;

import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Date;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * <hr>
 * {@link Counter} reads a counter over DEPP and displays its count and rate
 */
@XmlAccessorType(XmlAccessType.NONE)
public class Counter {

  JniAdeptDepp depp;

  @XmlAttribute
  private int id;
  @XmlAttribute
  private String title;
  @XmlAttribute
  private int    fontSize;

  private int count = 0;
  private int lastCount = 0;
  private double rate = 0.0;
  /**
   * Baseline for the rate, replaced on each updateRate call; the first rate is measured from the
   * time the object was constructed.
   */
  private int lastRateCount = 0;
  private Date lastRateDate = new Date();

  private JTextField countTF;
  private JTextField rateTF;

  public Counter()
  {
  }

  public void init(JniAdeptDepp depp)
  {
    this.depp = depp;
 }

  public String getTitle()
  {
    return this.title;
  }
  
  public JPanel makePanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new GridLayout(2, 1));
    panel.setBorder(BorderFactory.createTitledBorder(this.title));
    Color fg = Color.red;
    Random rand=new Random();
    // The count field first shows a random number below 1000000, padded to ten digits, until
    // updateCount overwrites it.
    int n=rand.nextInt(1000000);
    countTF = new JTextField(String.format("%1$010d", n));
    countTF.setColumns(10);
    countTF.setBackground(Color.darkGray);
    countTF.setFont(new Font("Monospaced", Font.BOLD, this.fontSize));
    countTF.setForeground(fg);
    countTF.setHorizontalAlignment(JTextField.RIGHT);
    countTF.setEditable(false);
    panel.add(countTF);

    rateTF = new JTextField();
    rateTF.setColumns(10);
    rateTF.setBackground(Color.darkGray);
    rateTF.setFont(new Font("Monospaced", Font.BOLD, this.fontSize));
    rateTF.setForeground(fg);
    rateTF.setHorizontalAlignment(JTextField.RIGHT);
    rateTF.setEditable(false);
    panel.add(rateTF);
    return panel;
  }

  public int updateCount() {
    byte[] buffer = new byte[4];
    String s;
    try {
      // Reads four bytes at address id*4; buffer[0] is taken as the lowest byte, so {0x10,0,0,0}
      // gives "00000010", a count of 16.
      this.depp.get(0, this.id * 4, buffer);
      s = String.format("%1$02x%2$02x%3$02x%4$02x", buffer[3], buffer[2],
          buffer[1], buffer[0]);
      // A set top bit would not parse as an int, so such a read leaves the count and its display
      // unchanged.
      if ((buffer[3] & 0x80) == 0) {
        this.count = Integer.parseInt(s, 16);
        this.countTF.setText(String.format("%1$010d", this.count));
      }
    } catch (JniAdeptDepp.DeppException e) {
      // keep the last count when the read fails
    }
    return(this.count);
  }
  
  public void updateRate(Date now) {
    final long time = now.getTime();
    final long last = this.lastRateDate.getTime();
    
    // Counts per second from milliseconds: 500 counts over 2000 ms gives 250 Hz, and zero elapsed
    // time gives 0.
    this.rate = ((time - last) == 0.0) ? 0.0
        : 1000. * (this.count - this.lastRateCount) / (time - last);
    this.rateTF.setText(String.format("%1$7.2g Hz", this.rate));
    this.lastRateCount = this.count;
    this.lastRateDate = now;
  }
  
  public double getRate()
  {
    return(rate);
  }
}
