/*
 * Builds one DTM's panel, with two GbtxControl panels side by side and an XilS7Control below them.
 * The inner S7SCA turns TapBuilder JTAG sequences into named register writes on a ScaDepp: each
 * send allocates the buffers, queues entries with infoTx and pushes them with putBytes to the
 * HDLCTX base. Its program method streams a binary file, named in preferences, as TDO words
 * between a shutdown-and-load sequence and a start-and-reset tail. ProgramThread runs that method
 * on its own thread.
 */
package cbsw.lhcb;

import cbsw.gui.GuiJPanel;
import cbsw.instrument.TapBuilder;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.BitSet;
import java.util.prefs.Preferences;
import java.util.stream.IntStream;

/**
 * The DTM Control window.
 */

class DtmControl extends GuiJPanel
{
  ScaDepp      sca;

  int dtm;
  
  class S7SCA
  {
    ScaDepp sca;
    /**
     * Built with chain length 1 and position 0, so ir and dr place their vectors in the one slot
     * of the chain.
     */
    TapBuilder tap;

    public S7SCA (ScaDepp sca)
    {
      this.sca = sca;
      
      tap = new TapBuilder(1, 0);      
    }
    public void packAndGo()
    {
      tap.show();
      ByteBuffer tdo = tap.tdoToByteBuffer();
      ByteBuffer tms = tap.tmsToByteBuffer();
      // Returns -1 when the TMS and TDO lengths differ; this check runs after both vectors are
      // packed. Sequences over 128 bits do not fit TapBuilder's 16-byte buffers.
      int length = tap.length();
      if (length < 1)
        return;
      
      // Each 32-bit word needs a TDO write, a TMS write and a TDI read, plus the CTRL and GO
      // entries: 70 bits gives 3 words and 11 entries.
      sca.allocateTxRxBuffers(3*((length+31)/32) + 2);

      // & binds tighter than |, so 70 bits gives 0x9046, and 128 bits sets a length field of 0.
      sca.infoTx("JTAG_W_CTRL", 0x9000 | length & 0x7f);
      for (int b = 0; b < length; b+=32)
      {
        // Word b/32 is read little-endian from byte b/8, so b=32 fills TDO1 and TMS1 from bytes
        // 4..7.
        sca.infoTx("JTAG_W_TDO" + b/32, tdo.getInt(b/8));
        sca.infoTx("JTAG_W_TMS" + b/32, tms.getInt(b/8));
      }
      sca.infoTx("JTAG_GO", 0);
      
      for (int b = 0; b < length; b+=32)
      {
        // The TDI read entries are queued after GO.
        sca.infoTx("JTAG_R_TDI" + b/32, 0);
      }

      sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
    }
    public void unpackData()
    {
      int length = tap.length();
      int rxSize;
      byte data[];
      int index;
      
      if (length < 1)
        return;
      
      // Uses the same word count as packAndGo. Each word takes 16 received bytes, and getRxIndex
      // gives the byte kept for each channel, or a negative value to skip it.
      rxSize = 3*((length+31)/32) + 2;
      data = new byte[rxSize*4];
      byte buffer[] = new byte[rxSize*16];
      sca.getBytes(DeppBuffer.HDLCRX.base, 0, buffer);
      index = 0;
      for (int word = 0; word < rxSize; word++)
        for (int channel = 0; channel < 4; channel++)
        {
          int rx = sca.getRxIndex(word, channel);
          if (rx >= 0)
            data[index++] = buffer[word*16+rx];
        }
      
      // The mask keeps only expected response bits, and subtracting the first mask bit's index
      // moves the response down to bit 0.
      BitSet response = BitSet.valueOf(tap.tdoMaskToByteBuffer());
      BitSet tdi = BitSet.valueOf(data);
      tdi.and(response);
      IntStream bits = tdi.stream();
      BitSet shiftedBitSet = new BitSet();
      final int offset = response.nextSetBit(0);
      bits.forEach((int b) -> {shiftedBitSet.set(b-offset);});
      shiftedBitSet.toByteArray();
    }
    public void readId()
    {
      tap.clear();
      tap.rti(4);
      tap.ir("001001", false);
      tap.dr("00000000000000000000000000000000", true);
      packAndGo();
      unpackData();
      System.out.println("readId(): Done.");
    }
    public void dna()
    {
      tap.clear();
      // No extra idle clocks here; two IR loads come before a 57-bit DR scan with an extra low-TMS
      // cycle.
      tap.rti(0);
      tap.ir("010000", true);
      tap.ir("010111", false);
      tap.dr("000000000000000000000000000000000000000000000000000000000", true);
      tap.ir("010110", true);
      packAndGo();
      unpackData();
      System.out.println("dna(): Done.");
    }
    public void jstart()
    {
      tap.clear();
      tap.rti(0);
      tap.ir("001100", true);
      packAndGo();
      // Each of the 16 rounds sends its own CTRL 0x9000 with zero TMS words, then a GO.
      for (int i = 0; i < 16; i++)
      {
        sca.allocateTxRxBuffers(6);
        sca.infoTx("JTAG_W_CTRL", 0x9000);
        sca.infoTx("JTAG_W_TMS0", 0);
        sca.infoTx("JTAG_W_TMS1", 0);
        sca.infoTx("JTAG_W_TMS2", 0);
        sca.infoTx("JTAG_W_TMS3", 0);
        sca.infoTx("JTAG_GO", 0);
        sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
      }
      System.out.println("jstart(): Done.");
    }
    public void tlr()
    {
      sca.allocateTxRxBuffers(3);
      // 0x9020 sets the length field to 32, so all 32 TMS bits are clocked high.
      sca.infoTx("JTAG_W_CTRL", 0x9020);
      sca.infoTx("JTAG_W_TMS0", 0xffffffff);
      sca.infoTx("JTAG_GO", 0);
      sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
      System.out.println("tlr(): Done.");
    }
    public void rti()
    {
      sca.allocateTxRxBuffers(3);
      sca.infoTx("JTAG_W_CTRL", 0x9020);
      // All TMS bits are high except bit 31.
      sca.infoTx("JTAG_W_TMS0", 0x7fffffff);
      sca.infoTx("JTAG_GO", 0);
      sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
      System.out.println("rti(): Done.");
    }
    public void jshutdown()
    {
      tap.clear();
      tap.rti(0);
      tap.ir("001101", true);
      tap.clock(16);
      packAndGo();
      System.out.println("jshutdown(): Done.");
    }
    public void program()
    {
      File file;
      InputStream inputStream = null;
      String fileName;
      int lines;
      byte buffer[];
      int value;
      int i;

      
      // The file name comes from the key bin.file-name, or pdmdb.bin when that key is unset.
      fileName = getPrefsUserNode().get("bin.file-name", "pdmdb.bin");
      file = new File(fileName);
      try {inputStream = Files.newInputStream(file.toPath());}
      catch (IOException e) {System.err.println("DtmControl.program(): cannot open " + fileName); return;}
      
      // JTAG_SHUTDOWN, then load the IR
      s7.jshutdown();
      s7.tap.clear();
      s7.tap.ir("000101", false);
      // With null data, dr only adds its three-cycle entry sequence and shifts no bits.
      s7.tap.dr(null, false);
      s7.packAndGo();

      // JTAG_CTRL
      sca.allocateTxRxBuffers(5);
      sca.infoTx("JTAG_W_TMS0", 0);
      sca.infoTx("JTAG_W_TMS1", 0);
      sca.infoTx("JTAG_W_TMS2", 0);
      sca.infoTx("JTAG_W_TMS3", 0);
      sca.infoTx("JTAG_W_CTRL", 0x9800);
      sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
      
      lines = 0;
      // 81 entries hold 16 chunks of 4 TDO writes plus a GO.
      sca.allocateTxRxBuffers(81);
      buffer = new byte[16];
      // The wrapper tracks buffer, so each read is seen here; it keeps the default big-endian
      // order, unlike TapBuilder's buffers.
      ByteBuffer bb = ByteBuffer.wrap(buffer);
      while (true)
      {
        try
        {
          value = inputStream.read(buffer);
          // End of file: no GO without new TDO words.
          if (value < 0)
            break;
          for (i = 0; i < buffer.length/4; i++)
          {
            // Reversed mapping: bytes 0..3 go to TDO3 and bytes 12..15 go to TDO0.
            int reg = (3-i)%4;
            // A short read sends only whole words: 10 bytes fill only TDO3 and TDO2, and the loop
            // then stops.
            if (i < value/4)
              sca.infoTx("JTAG_W_TDO" + reg, bb.getInt(i*4));
          }
          sca.infoTx("JTAG_GO", 0);
          lines++;
          // The queue is flushed and reset every 16 chunks, with a progress line every 8000
          // chunks.
          if (lines % 16 == 0)
          {
            sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
            sca.resetBuffers();
            if (lines % 8000 == 0) System.out.println("page=" + lines);
          }
        }
        catch (IOException x)
        {
          // file I/O error
          break;
        }
        // Any read that is not full ends the stream.
        if (value != buffer.length)
          break;
      }
      try {inputStream.close();}
      catch (IOException e) {}
      // Chunks queued after the last flush are pushed before the tail.
      if (lines % 16 != 0)
        sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
      
      sca.allocateTxRxBuffers(2);
      // The tail sends TMS0 = 6 with a GO, before jstart and tlr.
      sca.infoTx("JTAG_W_TMS0", 0x00000006);
      sca.infoTx("JTAG_GO", 0);

      sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
      
      s7.jstart();
      s7.tlr();
      
      System.out.println("program(): Done.");
    }
  }
  
  /**
   * Shared by the panel and by program, which reaches it through the outer instance.
   */
  S7SCA s7;
  
  public class ProgramThread extends Thread
  {
    @Override
    public void run()
    {
      s7.program();
    }
  }
  
  public DtmControl(ScaDepp sca, int dtm)
  {
    // The preferences node is "JPDMDBDepp" under GbtxDepp's package node.
    super(Preferences.userNodeForPackage(GbtxDepp.class).node("JPDMDBDepp"), "");

    int n;

    
    this.sca = sca;
    this.dtm = dtm;
    this.s7 = new S7SCA(this.sca);
    this.setName("DTM." + this.dtm);
    
    this.setLayout(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.VERTICAL;
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.insets = new Insets(1, 1, 1, 1);
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    
    constraints.fill = GridBagConstraints.BOTH;
    for (n = 0; n < 2; n++)
    {
      // The first GbtxControl takes one cell and the second ends the row.
      constraints.gridwidth = (n<1)?1:GridBagConstraints.REMAINDER;
      this.add(new GbtxControl(this.sca, this.dtm, n), constraints);
    }
    
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    this.add(new XilS7Control(this.sca, 0), constraints);
  }
}
