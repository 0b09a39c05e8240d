/*
 * Builds a Swing panel that drives a GBT-SCA through ScaDepp, with Connect, Reset and Setup
 * buttons, an SPI clock selector, and a nested expert panel. The expert panel sends one command
 * picked from the loaded command map, or a raw hex frame. Setup first sends the interface-enable
 * commands in their own push. It then queues GPIO output and direction words from PdmdbGpio, the
 * SPI clock divisor and zeroed SPI and I2C control registers as eight messages, and pushes them at
 * once. Building the expert panel hands its text area to ScaDepp, so message dumps printed after
 * that appear there.
 */
package cbsw.lhcb;

import cbsw.gui.GuiJPanel;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

// LHCB SCA controller

class ScaControl extends GuiJPanel implements ActionListener {

  /**
   * Must be assigned before ScaExpert is built at the end of the constructor, since that panel
   * reads its command map and registers its text area through it.
   */
  ScaDepp sca;
  
  /**
   * Divisor written by setup(); the starting 0 matches 20 MHz, the first and initially selected
   * entry.
   */
  int spiFrequencyDivisor = 0;
  JComboBox<Integer> spiFrequencyCB;
  
  public ScaControl(ScaDepp sca) {
    
    super(Preferences.userNodeForPackage(ScaPanel.class).node("SCA"), "");
    
    this.sca = sca;
    
    setBorder(BorderFactory.createTitledBorder("GBT-SCA commands"));
    
    setLayout(new GridBagLayout());

    GridBagConstraints gbc;
    gbc = new GridBagConstraints();

    gbc.fill = GridBagConstraints.VERTICAL;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.insets = new Insets(1, 1, 1, 1);
    gbc.weightx = 1.0; gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    
    JButton button;

    button = new JButton("Connect"); button.addActionListener(this); button.setActionCommand("connect");
    gbc.gridwidth = 1;
    add(button, gbc);

    button = new JButton("Reset"); button.addActionListener(this); button.setActionCommand("reset");
    gbc.gridwidth = 1;
    add(button, gbc);

    button = new JButton("Setup"); button.addActionListener(this); button.setActionCommand("setup");
    gbc.gridwidth = 1;
    add(button, gbc);

    spiFrequencyCB = new JComboBox<>();
    spiFrequencyCB.addItem(20);
    spiFrequencyCB.addItem(10);
    spiFrequencyCB.addItem(5);
    spiFrequencyCB.addItem(2);
    spiFrequencyCB.addItem(1);
    spiFrequencyCB.setToolTipText("SPI clock frequency [MHz]");
    // The listener is added after the items, so filling the list fires no spi-frequency event.
    spiFrequencyCB.addActionListener(this);
    spiFrequencyCB.setActionCommand("spi-frequency");
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    add(spiFrequencyCB, gbc);
    
    // gridwidth is still REMAINDER, so the expert panel takes a full row below the buttons.
    add(new ScaExpert(), gbc);
    
  }

  public void actionPerformed(ActionEvent e) {

    String command = e.getActionCommand();

    // Connect/reset/setup

    if (command.equals("connect")) {
      sca.connect();
    } else if (command.equals("reset")) {
      sca.reset();
    } else if (command.equals("setup")) {
      // Interface modes go out in their own push before the GPIO, SPI and I2C registers are
      // programmed.
      sca.enableInterfaces();
      setup();
    } else if (command.equals("spi-frequency")) {
      // Divisor = 20 / MHz - 1: 20 gives 0, 10 gives 1, 5 gives 3, 2 gives 9, 1 gives 19.
      spiFrequencyDivisor = 20/spiFrequencyCB.getItemAt(spiFrequencyCB.getSelectedIndex())-1;
    }

  }

  public void setup() {

    // Exactly eight infoTx calls follow, one slot each; with fewer slots the ninth message would
    // overrun the ByteBuffer and throw.
    sca.allocateTxRxBuffers(8);

    // Each pin sets its bit in the 32-bit output and direction words, where 0 clears the bit and
    // any other value sets it.
    for (PdmdbGpio i : PdmdbGpio.values()) {
      if (i.initialValue == 0) {
        sca.gpioOut.clear(i.index);
      } else {
        sca.gpioOut.set(i.index);
      }
      if (i.inOut == 0) {
        sca.gpioDirection.clear(i.index);
      } else {
        sca.gpioDirection.set(i.index);
      }
    }
    
    byte[] gpioOutBytes = new byte[4];
    // toByteArray is little-endian and only as long as the highest set bit, so copying into a
    // zeroed 4-byte array pads the word; a pin index of 32 or more would make the source too long
    // for arraycopy.
    System.arraycopy(sca.gpioOut.toByteArray(), 0, gpioOutBytes, 0, sca.gpioOut.toByteArray().length);
    sca.infoTx("GPIO_W_DATAOUT", gpioOutBytes);

    byte[] gpioDirBytes = new byte[4];
    System.arraycopy(sca.gpioDirection.toByteArray(), 0, gpioDirBytes, 0, sca.gpioDirection.toByteArray().length);
    sca.infoTx("GPIO_W_DIRECTION", gpioDirBytes);

    sca.infoTx("SPI_W_CTRL", 0);
    // Only the low 16 bits of the divisor are sent.
    sca.infoTx("SPI_W_FREQ", spiFrequencyDivisor & 0xffff);
    sca.infoTx("SPI_W_SS", 0);

    sca.infoTx("I2C_W_CTRL/0", 0);
    sca.infoTx("I2C_W_CTRL/1", 0);
    sca.infoTx("I2C_W_CTRL/2", 0);
    
    // One push carries all eight queued messages, with the register word's bit 15 set because
    // showError is true.
    sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
  
  }

  /**
   * Expert panel: sends one chosen command with four data bytes, or a raw hex frame, and shows
   * each message dump in its text area.
   */
  class ScaExpert extends GuiJPanel implements ActionListener {

    JComboBox<String> groupCB;
    JComboBox<String> commandCB;
    JComboBox<String> channelCB;
    JTextField[] dataTF;
    JTextField rawTF;
    JTextArea textArea;
    JScrollPane textSP;

    public ScaExpert() {

      super(Preferences.userNodeForPackage(ScaPanel.class).node("SCA"), "");

      setBorder(BorderFactory.createTitledBorder("GBT-SCA expert commands"));

      setLayout(new GridBagLayout());

      GridBagConstraints gbc;
      gbc = new GridBagConstraints();

      gbc.fill = GridBagConstraints.VERTICAL;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets = new Insets(1, 1, 1, 1);
      gbc.weightx = 1.0; gbc.weighty = 1.0;
      gbc.fill = GridBagConstraints.BOTH;

      // Send
      JButton button;
      button = new JButton("Send"); button.addActionListener(this); button.setActionCommand("send");
      gbc.gridwidth = 1;
      add(button, gbc);


      groupCB = new JComboBox<>();
      groupCB.addItem("NC");
      groupCB.addItem("I2C");
      groupCB.addItem("SPI");
      groupCB.addItem("GPIO");
      groupCB.addItem("JTAG");
      groupCB.addItem("DAC");
      groupCB.addItem("ADC");
      groupCB.addActionListener(this);
      groupCB.setActionCommand("group");
      gbc.gridwidth = 1;
      add(addBorder(groupCB, "Group"), gbc);

      commandCB = new JComboBox<>();
      gbc.gridwidth = 1;
      add(addBorder(commandCB, "Command"), gbc);

      channelCB = new JComboBox<>();
      gbc.gridwidth = 1;
      add(addBorder(channelCB, "Channel"), gbc);

      // Called once all three combo boxes exist, because it fills the command and channel lists
      // for the group selected at start.
      updateCommandCB();

      JPanel panelTF = new JPanel();
      panelTF.setBorder(BorderFactory.createTitledBorder("D[0..3]"));
      dataTF = new JTextField[4];
      for (int n = 0; n < 4; ++n) {
        // Each field is read with Integer.decode when sending, which is why these prefixes work.
        dataTF[n] = new JTextField("0x00"); dataTF[n].setToolTipText("Prefix 0x, 0X or # for hexadecimal, 0 for octal");
        panelTF.add(dataTF[n]);
      }
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      add(panelTF, gbc);

      rawTF = new JTextField(20);
      gbc.gridwidth = 1;
      add(rawTF, gbc);

      button = new JButton("Send raw"); button.addActionListener(this); button.setActionCommand("send-raw");
      gbc.gridwidth = 1;
      add(button, gbc);

      textArea = new JTextArea(4, 10); textArea.setEditable(false); textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
      textSP = new JScrollPane(textArea);
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      add(textSP, gbc);

      sca.setTextArea(textArea);

    }

    public void actionPerformed(ActionEvent e) {

      String command = e.getActionCommand();

      if (command.equals("group")) {

        updateCommandCB();

      } else if (command.equals("send")) {

        byte[] value = new byte[4];
        int n = 0;
        try {
          for (JTextField byteTF : dataTF) {
            // At the first field that does not parse, the loop stops. Earlier bytes keep their
            // values, later ones stay 0, and the command is still sent. Each value is cut to its
            // low 8 bits.
            value[n++] = (byte) (int) (Integer.decode(byteTF.getText()));
          }
        } catch (NumberFormatException exc) {
        }

        sca.allocateTxRxBuffers(1);
        // I2C commands carry their channel as a "/n" suffix, which ScaMap.getDescriptor turns back
        // into a channel by adding 3. That is why 3 is subtracted here: channel 5 becomes ".../2".
        if (((String)commandCB.getSelectedItem()).split("_")[0].equals("I2C")) {
          int chNumber = Integer.decode((String)channelCB.getSelectedItem()) - 3;
          sca.infoTx((String)commandCB.getSelectedItem() + "/" + chNumber, value);
        } else {
          sca.infoTx((String)commandCB.getSelectedItem(), value);
        }
        sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);

      } else if (command.equals("send-raw")) {
        sca.sendRaw(rawTF.getText());
      }

    }

    public void updateCommandCB() {

      // Runs each time the group changes. The first command added becomes selected, and the
      // channel list comes from that command's comma-separated Channel field. The order of the
      // command list follows HashMap key order.
      commandCB.removeAllItems();

      HashMap<String, HashMap<String, String>> group = sca.getMap((String)groupCB.getSelectedItem());
      for (String command : group.keySet()) {
        commandCB.addItem(command);
      }

      HashMap<String, String> descriptor = group.get(commandCB.getSelectedItem());
      channelCB.removeAllItems();
      for (String channel : descriptor.get("Channel").split(",")) {
        channelCB.addItem(channel);
      }

    }

  }

}

// EOF
