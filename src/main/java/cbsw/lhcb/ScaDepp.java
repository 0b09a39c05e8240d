/*
 * Builds HDLC frames for a GBT-SCA and pushes them over a DEPP link. A transmit buffer holds a
 * 4-byte header (length and register), 16-byte slots that each carry one message, and a trailing
 * zero byte. infoTx packs one command into the next slot from the tx map descriptor and records in
 * scaRx where each reply register will sit. putBytes then pads the buffer, writes the header and
 * pushes it. Callers size the buffers with allocateTxRxBuffers before queueing. The transaction id
 * and 3-bit send sequence advance with every message and are reset by connect and reset.
 */
package cbsw.lhcb;

import cbsw.instrument.adept.JniAdeptDepp;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.swing.JTextArea;

// LHCB SCA Depp 

class ScaDepp {
  
  Preferences prefs;

  JniAdeptDepp depp;

  /**
   * 3-bit HDLC send sequence, 0..7; each message sent advances it and it wraps to 0 after 7.
   */
  byte hdlcSeqTx = 0;
  byte scaHdlcAddress = 0;
  byte scaHdlcControl = 0;
  /**
   * Transaction id put in each command; the wrap checks keep it within 1..0xfe.
   */
  byte scaId = 1;
  
  ByteBuffer scaTx;
  ByteBuffer scaRx;
  ScaMap txMap;
  ScaMap rxMap;
  JTextArea textArea;

  /**
   * 32-bit GPIO words that ScaControl.setup fills before sending.
   */
  public BitSet gpioOut;
  public BitSet gpioDirection;

  public ScaDepp(JniAdeptDepp depp) {

    prefs = Preferences.userNodeForPackage(ScaPanel.class).node("SCA");
    
    this.depp = depp;
    // File names come from preferences, falling back to these defaults.
    txMap = new ScaMap(prefs.get("tx.messages", "SCATXCommands.xml"));
    rxMap = new ScaMap(prefs.get("rx.messages", "SCARXCommands.xml"));

    gpioDirection = new BitSet(32);
    gpioOut = new BitSet(32);
    scaHdlcAddress = (byte)prefs.getInt("sca-address", 0);

    textArea = null;
    
  }
  
  public enum PdmdbConfig {

    HDLC_TXGO                (0x80,  2, 1),
    HDLC_TXLEN               (0x82,  0, 8);

    int index;
    int offset;
    int size;

    PdmdbConfig(int index, int offset, int size) {
      this.index = index;
      this.offset = offset;
      this.size = size;
    }
    
  }

  public enum PdmdbStatus {

    HDLC_RXLEN               (0xa,   0, 8);

    int index;
    int offset;
    int size;

    PdmdbStatus(int index, int offset, int size) {
      this.index = index;
      this.offset = offset;
      this.size = size;
    }

  }

  public void setTextArea(JTextArea textArea) {
    this.textArea = textArea;
  }

  // Allocate and reset buffers

  public void allocateTxRxBuffers(int slots) {

    // Size is 4 header bytes, 16 bytes per slot and one zero terminator that putBytes checks, so 8
    // slots give 133 bytes. Writing starts just past the header.
    scaTx = ByteBuffer.allocate(16*slots + 4 + 1);
    scaTx.position(4);

    // Four bytes per slot, holding the reply offsets that infoTx records.
    scaRx = ByteBuffer.allocate(4*slots);

  }

  public void resetBuffers() {
    scaTx.clear(); scaTx.position(4);
    scaRx.clear();
  }
  
  public int getRxIndex(int index, int regIndex) {
    // Returns the reply offset of register regIndex for message index, or -1 (stored as 0xff) when
    // that register is not returned.
    return scaRx.get(index*4+regIndex);
  }
  
  public void showText(String text) {
    if (textArea == null) {
      System.out.println(text);
    } else {
      textArea.append(text + "\n");
    }
  }
  
  public void getBytes(int base, int offset, byte[] val) {
    
    boolean retry = true;
    int retryCount = 0;
    // Retries up to 50 more times after the first failure, then prints the error and returns.
    while (retry) {
      try {
        depp.getBytes(base, offset, val);
        retry = false;
      } catch (JniAdeptDepp.DeppException e) { 
        if (++retryCount > 50) {
          retry = false;
          System.err.println("ScaDepp::getBytes(): DEPP exception. " + e.getDescription());
        }
      }

    }
  
  }

  public void showBuffer() {

    byte[] value = scaTx.array();
    StringBuffer b = new StringBuffer();
    // Prints the slots to stderr one 16-byte slot per line, skipping the header; n % 16 == 3 marks
    // the last byte of a slot.
    for (int n = 4; n < value.length; ++n) {
      b.append(String.format("%1$02x ", value[n]));
      if ((n % 16) == 3) {
        System.err.println(b.toString()); b.setLength(0);
      }
    }
  
  }

  public void putBytes(int portAddress, int reg, boolean showError) {

    // Zero-fills from the write position to the end, so unused slot bytes and the terminator are
    // 0.
    int length = scaTx.capacity();
    for (int i = scaTx.position(); i < length; ++i) {
      scaTx.put((byte)0);
    }
    scaTx.position(0);

    // Header: payload length without the 4 header bytes, then the register, both little-endian.
    // With 8 slots the length is 129, written as 0x81 0x00; showError adds bit 15 to the register.
    length = scaTx.capacity() - 4;
    scaTx.put((byte)(length & 0xff));
    scaTx.put((byte)((length >> 8) & 0xff));

    if (showError) {
      reg = reg | 0x8000;
    }
    scaTx.put((byte)(reg & 0xff));
    scaTx.put((byte)((reg >> 8) & 0xff));

    byte[] value = scaTx.array();

    // Only buffers sized by allocateTxRxBuffers pass, since their capacity is 16*slots+5.
    if (value.length % 16 != 5) {
      
      System.err.println("ScaDepp::putBytes(): Wrong buffer length.");
    
    } else {

      if (value[value.length-1] != 0) {
        
        System.err.println("ScaDepp::putBytes(): Buffer incorrectly terminated.");
      
      } else {

        boolean retry = true;
        int retryCount = 0;
        while (retry) {
          // At most 11 attempts in all before the error and buffer dump are printed.
          try {
            depp.push((byte)(portAddress & 0xff), value);
            retry = false;
          } catch (JniAdeptDepp.DeppException e) { 
            if (++retryCount > 10) {
              retry = false;
              System.err.println("ScaDepp::putBytes(): DEPP exception. " + e.getDescription() + " Base=" + portAddress + " Addr=" + reg + " Length=" + value.length);
              showBuffer();
            }
          }

        }

      }

    }

  }

  /**
   * CRC-16 with polynomial 0x1021 and start value 0xffff. Each byte is fed least significant bit
   * first, and the final 16 bits are reversed. Bits that the shift pushes above bit 15 never reach
   * the bit-15 test and are dropped by the reversal.
   */
  public int crc(byte[] buf) {
   
    int polynomial = 0x1021;
    int crc = 0xffff;
    int c;
    boolean crcBit, dataBit;
   
    for (int byteIndex = 0; byteIndex < buf.length; ++byteIndex) {

      for (int bitIndex = 0; bitIndex < 8; ++bitIndex) {

       crcBit = (crc & 0x8000) != 0;
       dataBit = (buf[byteIndex] & (1 << bitIndex)) != 0;
       c = (crcBit == dataBit) ? 0 : 1;
       crc = (c != 0 ? ((crc << 1) ^ polynomial) : (crc << 1)); 
       crc = (c != 0 ? (crc | 0x01) : (crc & 0xfffe));
    
      }
      
    }
   
    // Bit-reverse the 16-bit result
    int a = 0;
    for (int bitIndex = 0; bitIndex < 16; ++bitIndex) {
      a = (a << 1) | ((crc & (1 << bitIndex)) != 0 ? 1 : 0);
    }

    crc = a;
    crc &= 0xffff;
   
    return(crc);
   
  }

  public void sendRaw(String raw) {

    System.out.println("raw len= " + raw.length());
    // Enough slots for the length byte and the raw bytes, with the last byte left zero.
    allocateTxRxBuffers((raw.length()/2 + 16)/16);

    // The first byte is the length byte plus data bytes, shifted left by 3 as in infoTx. For
    // example, 30 hex digits give 15 data bytes, (15+16)/16 = 1 slot, and (1+15)<<3 = 0x80.
    scaTx.put((byte)(((1+raw.length()/2)<<3)));
    
    // Hex is read two digits per byte; an odd last digit is ignored, and a pair that is not hex
    // throws NumberFormatException.
    for (int i = 0; i < raw.length()/2; ++i) {
      scaTx.put((byte)Integer.parseInt(raw.substring(2*i, 2*i+2), 16));
    }

    // Id and sequence advance as for any sent message, even though the raw bytes are not built
    // from them.
    scaId += 1; 
    if (scaId == (byte)0xff) {
      scaId = 1;
    }
    hdlcSeqTx += 1;
    if (hdlcSeqTx == 8) {
      hdlcSeqTx = 0;
    }
    putBytes(DeppBuffer.HDLCTX.base, 0, false);
    
  }

  public void getResponseBytes(String descriptor, int index, byte[] rxBytes, byte[] val) {
    
    ScaMap.ScaDescriptor d = rxMap.getDescriptor(descriptor);
    // In the Data layout string, position i holds '-' or a hex digit whose value mod 4 names a
    // register. That register receives the byte at offset 6+i of reply slot index, with slots 16
    // bytes apart.
    for (int i = 0; i < d.data.length(); ++i) {
      if (d.data.charAt(i) != '-') {
        val[Integer.parseInt(d.data.substring(i, i+1), 16) % 4] = rxBytes[index*0x10+6+i];
      }
    } 

  }

  public void infoTx(String descriptor, int val) {
    
    byte[] value = new byte[4];  
    // Little-endian split: register 0 gets the lowest byte.
    value[0] = (byte)(val & 0xff); value[1] = (byte)((val >> 8) & 0xff); value[2] = (byte)((val >> 16) & 0xff); value[3] = (byte)((val >> 24) & 0xff);

    infoTx(descriptor, value);
    
  }

  public void infoTx(String descriptor, byte[] val) {

    ScaMap.ScaDescriptor txd = txMap.getDescriptor(descriptor);
    ScaMap.ScaDescriptor rxd = rxMap.getDescriptor(descriptor);

    // Rounds the write position up to the next slot start. From 4 it stays 4; after an 11-byte
    // message the position is 15, and it becomes 20.
    int index = ((scaTx.position()+16-5) / 16) * 16 + 4;
    scaTx.position(index);
 
    // HDLC

    int messageLength = 3 + 4 + txd.data.length();
    scaTx.put((byte)(messageLength << 3)); // Offset register
    scaTx.put(scaHdlcAddress); // Address
    // The send sequence fills both 3-bit fields, bits 5-7 and 1-3; sequence 3 gives 0x66.
    byte controlByte = (byte)(((hdlcSeqTx & 0x07) << 5) | ((hdlcSeqTx & 0x07) << 1)); 
    scaTx.put(controlByte);


    scaTx.put(scaId);
    scaTx.put(txd.channel);
    scaTx.put(txd.length);
    scaTx.put(txd.code);

    // Tx data
    if (txd.data.length() > 4) {
      System.err.println("ScaDepp.infoTx(): Invalid tx info descriptor length.");
    }
    // Each data position sends 0 for '-' or else the caller's byte at the digit mod 4; Data "10--"
    // sends val[1], val[0], 0, 0.
    for (int i = 0; i < txd.data.length(); ++i) {
      if (txd.data.charAt(i) == '-') {
        scaTx.put((byte)0);
      } else {
        int txReg = Integer.parseInt(txd.data.substring(i, i+1), 16) % 4;
        scaTx.put(val[txReg]);
      }
    }

    if (rxd.data.length() > 4) {
      System.err.println("ScaDepp.infoTx(): Invalid rx info descriptor length.");
    }
    // For this slot, register r gets 6+i, where i is its position in the reply Data string, or
    // stays 0xff when it is not returned; getResponseBytes reads the same offsets.
    byte[] rxcMask = {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff};
    for (int i = 0; i < 4; ++i) {
      if (i < rxd.data.length()) {
        if (rxd.data.charAt(i) != '-') {
          int rxReg = Integer.parseInt(rxd.data.substring(i, i+1), 16);
          rxcMask[rxReg % 4] = (byte)(0x06 + i);
        }
      }
    }
    // One 4-byte record per message, so scaRx needs one slot per infoTx call.
    scaRx.put(rxcMask);

    byte[] messageBytes = new byte[messageLength];
    scaTx.position(index);
    scaTx.get(messageBytes, 0, messageLength);
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < messageBytes.length; ++i) {
      b.append(String.format("%1$02x", messageBytes[i]));
    }
    // The CRC covers the message without its first (offset) byte and is only shown; it is not
    // written to the buffer.
    b.append(" " + descriptor + String.format(" [seq,ch,code,crc]=[%1$02x,%2$02x,%3$02x,%4$04x]", scaId, txd.channel, txd.code, crc(Arrays.copyOfRange(messageBytes, 1, messageBytes.length))));
    showText(b.toString());

    // Prepare for next message
    
    scaId += 1;
    if (scaId == (byte)0xff) {
      scaId = 1;
    }
    hdlcSeqTx += 1;
    if (hdlcSeqTx == 8) {
      hdlcSeqTx = 0;
    }

  }

  public void sfTx(HdlcControl hdlcControl) {

    allocateTxRxBuffers(1);
    
    // 0x18 is 3<<3, the length of a frame holding just offset, address and control.
    scaTx.put((byte)0x18); // Offset register
    scaTx.put(scaHdlcAddress);
    scaTx.put((byte)hdlcControl.code); // Control

    byte[] messageBytes = new byte[3];
    scaTx.position(4);
    scaTx.get(messageBytes, 0, messageBytes.length);
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < messageBytes.length; ++i) {
      b.append(String.format("%1$02x", messageBytes[i]));
    }
    b.append(" " + hdlcControl.name() + String.format(" [crc]=[%1$04x]", (crc(Arrays.copyOfRange(messageBytes, 1, 3)))));
    showText(b.toString());

    putBytes(DeppBuffer.HDLCTX.base, 0, true);

  }

  public void connect() {
    
    // The sequence restarts at 0 before the link-setup frame is sent.
    hdlcSeqTx = 0;
    sfTx(HdlcControl.UF_SABM);
    
  }

  public void reset() {
    
    scaId = 1;
    hdlcSeqTx = 0;
    sfTx(HdlcControl.UF_RSET);
    
  }

  public HashMap<String, HashMap<String, String>> getMap(String scaGroup) {
    return txMap.getGroup(scaGroup);
  }

  // Set GBT-SCA interface modes

  public void enableInterfaces() {

    // Five slots, one for each command below.
    allocateTxRxBuffers(5);

    infoTx("NC_W_CRB", 0x3e);
    infoTx("NC_W_CRD", 0x38);
    infoTx("NC_R_CRB", 0x0);
    infoTx("NC_R_CRD", 0x0);
    infoTx("NC_W_CRA", 0x55);
    putBytes(DeppBuffer.HDLCTX.base, 0, true);   

    byte[] rx = new byte[64];

    try {
      // Reads the reply buffer once, without the retries getBytes uses.
      depp.getBytes(DeppBuffer.HDLCRX.base, 0, rx);
    } catch (JniAdeptDepp.DeppException e) {
      System.err.println("ScaDepp::enableInterfaces(): DEPP exception. Code=" + e.getDescription());
    }

    System.out.println(String.format("%1$02x err=%2$02x", rx[0x27], rx[0x24]));
    System.out.println(String.format("%1$02x err=%2$02x", rx[0x37], rx[0x34]));
    
  }

}

// EOF
