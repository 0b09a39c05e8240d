package cbsw.instrument;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A small utility class for building Test Access Port (TAP) sequences. The {@code TMS}, {@code TDO} and
 * {@code TDOMASK} bit sequences are kept as {@code StringBuilder} objects. New bits are {@code insert()}ed at
 * index 0, so the last character of each string is the first bit shifted out. The {@code ...ToByteBuffer()}
 * methods pack a sequence into a little-endian byte buffer.
 */
public class TapBuilder
{
  // debugging
  boolean debug;                      // global debugging switch

  // Tap parameters
  int tapLength;                       // number of cores in the daisy chain
  /**
   * Counted from 0; ir() and dr() put the caller's vector in the slot whose loop index equals this
   * value, and every other slot gets bypass or zero bits.
   */
  int tapPosition;                     // position of the JTAG of interest in the daisy chain

  // Tap variables
  StringBuilder tms;                     // the Tms bit string
  StringBuilder tdo;                     // the Tdo bit string
  StringBuilder tdoMask;                 // an LSB-justified bit mask indicating the exepected Tdi (receive) vector bits to have valid data
  
  // constructor
  public TapBuilder(int tapLength, int tapPosition)
  {
    this.tapLength = tapLength;
    this.tapPosition = tapPosition;
    debug = false;
  }
  // mutators
  public void setTapLength(int tapLength) {this.tapLength = tapLength;}
  public void setTapPosition(int tapPosition) {this.tapPosition = tapPosition;}
  public void setDebug(boolean val) {debug = val;}
  
  // returns the length of the Tms, Tdo, and TdoMask vectors
  public int length()
  {
    // Only tms and tdo are compared; tdoMask is assumed to grow in step, as every builder method
    // here appends to all three together.
    int tmsLength = tms.length();
    if (tmsLength == tdo.length())
      return tmsLength;

    // A length of -1 means the vectors are out of step, and callers treat any length below 1 as
    // nothing to send.
    return -1;
  }
  // convert the TdoMask vector into a little-endian byte buffer
  public ByteBuffer tdoMaskToByteBuffer()
  {
    ByteBuffer bb;
    int bitCount;


    // Sixteen bytes hold at most 128 bits; a longer vector makes put() throw
    // BufferOverflowException.
    bb = ByteBuffer.allocate(16);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    // Reads 8 characters at a time from the end of the string, so the first bit shifted lands in
    // bit 0 of byte 0. Example: "1011001110" gives 0xCE, then 0x02.
    for (bitCount = tdoMask.length() - 8; bitCount >= 0; bitCount -= 8)
      bb.put((byte)(Short.parseShort(tdoMask.substring(bitCount, bitCount + 8), 2) & 0xff));
    // After the loop bitCount lies between -8 and -1, so any value above -8 means 1 to 7 leftover
    // leading characters, packed into a final partial byte.
    if (bitCount > - 8)
      bb.put((byte)(Short.parseShort(tdoMask.substring(0, bitCount + 8), 2) & 0xff));
    // Pads to a whole 32-bit word so callers can getInt() the last word without underflow.
    while (bb.position() % 4 != 0)
      bb.put((byte)0x00);
    // Rewinds so the caller reads from byte 0; the limit stays at 16.
    bb.position(0);

    return bb;
  }
  
  // convert the Tdo vector to a little-endian byte buffer
  public ByteBuffer tdoToByteBuffer()
  {
    ByteBuffer bb;
    int bitCount;


    bb = ByteBuffer.allocate(16);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    for (bitCount = tdo.length() - 8; bitCount >= 0; bitCount -= 8)
      bb.put((byte)(Short.parseShort(tdo.substring(bitCount, bitCount + 8), 2) & 0xff));
    if (bitCount > - 8)
      bb.put((byte)(Short.parseShort(tdo.substring(0, bitCount + 8), 2) & 0xff));
    while (bb.position() % 4 != 0)
      bb.put((byte)0x00);
    bb.position(0);

    return bb;
  }
  
  // convert the Tms vector to a little-endian byte buffer
  public ByteBuffer tmsToByteBuffer()
  {
    ByteBuffer bb;
    int bitCount;


    bb = ByteBuffer.allocate(16);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    for (bitCount = tms.length() - 8; bitCount >= 0; bitCount -= 8)
      bb.put((byte)(Short.parseShort(tms.substring(bitCount, bitCount + 8), 2) & 0xff));
    if (bitCount > - 8)
      bb.put((byte)(Short.parseShort(tms.substring(0, bitCount + 8), 2) & 0xff));
    while (bb.position() % 4 != 0)
      bb.put((byte)0x00);
    bb.position(0);

    return bb;
  }
  
  // reset the Tms, Tdo, and TdoMask vectors 
  public void clear()
  {
    // Must be called before any builder method, since the constructor leaves the three vectors
    // null.
    tms = new StringBuilder();
    tdo = new StringBuilder();
    tdoMask = new StringBuilder();
  }
  
  // show the Tms, Tdo and TdoMask vectors
  public void show()
  {
    if (!debug)
      return;
    
    System.err.println("TMS>" + tms.toString() + ">");
    System.err.println("TDO>" + tdo.toString() + ">");
    System.err.println("MSK>" + tdoMask.toString() + ">");
  }
  
  /**
   * Initiate an IR Vector Scan.
   * @param tdi the IR bit vector, its last character shifted first
   * @param decShft if true, append one extra clock cycle with TMS low
   */
  public void ir(String tdi, boolean decShft)
  {
    int i;


    // The last character shifts first, so this reads as TMS 1,1,0,0 in time: to Select-DR,
    // Select-IR, Capture-IR, Shift-IR.
    tms.insert(0, "0011");
    tdo.insert(0, "0000");
    tdoMask.insert(0, "0000");
    for (i = 0; i < tapLength; i++)
    {
      // Each device in the chain is given 6 IR bits. For the addressed slot the tdi length must be
      // 6, or tdo drifts out of step with tms and tdoMask.
      tms.insert(0, "000000");
      tdoMask.insert(0, "000000");
      if (i == tapPosition)
        tdo.insert(0, tdi);
      else
        tdo.insert(0, "111111");
    }
    // Turns the final shift bit into a 1 so the last data bit also leaves Shift-IR, and adds a
    // second 1 to reach Update-IR.
    tms.replace(0, 1, "11");
    tdo.insert(0, "0");
    tdoMask.insert(0, "0");
    if (decShft)
    {
      tms.insert(0, "0");
      tdo.insert(0, "0");
      tdoMask.insert(0, "0");
    }
  }
  
  /**
   * Initiate a DR Vector Scan.
   * @param tdi the DR bit vector, its last character shifted first, or {@code null} to only enter the DR scan
   * @param decShft if true, append one extra clock cycle with TMS low
   */
  public void dr(String tdi, boolean decShft)
  {
    int i;
    int bit;


    // TMS 1,0,0 in time: Select-DR, Capture-DR, Shift-DR.
    tms.insert(0, "001");
    tdo.insert(0, "000");
    tdoMask.insert(0, "000");
    if (tdi == null)
    {
      // A null tdi only enters Shift-DR, leaving the TAP there for a raw stream that follows.
      return;
    }
    for (i = 0; i < tapLength; i++)
    {
      if (i == tapPosition)
      {
        for (bit = 0; bit < tdi.length(); bit++)
        {
          tdoMask.insert(0, "1");
          tms.insert(0, "0");
        }
        tdo.insert(0, tdi);
      }
      else
      {
        // Each device not addressed is taken to hold a one-bit bypass register.
        tms.insert(0, "0");
        tdo.insert(0, "0");
        tdoMask.insert(0, "0");
      }
    }
    // Same exit as in ir(): the last shift bit becomes Exit1, then Update-DR.
    tms.replace(0, 1, "11");
    tdo.insert(0, "0");
    tdoMask.insert(0, "0");
    if (decShft)
    {
      tms.insert(0, "0");
      tdo.insert(0, "0");
      tdoMask.insert(0, "0");
    }
  }
  
  /**
   * Initiate a Run Test Idle sequence.
   * @param clocks the number of clock cycles to transition through the Run Test Idle state
   */
  public void rti(int clocks)
  {
    int i;


    // In time: five TMS 1s reach Test-Logic-Reset from any state, and a 0 moves to Run-Test/Idle.
    tms.insert(0, "011111");
    tdo.insert(0, "000000");
    tdoMask.insert(0, "000000");
    for (i = 0; i < clocks; i++)
    {
      tms.insert(0, "0");
      tdo.insert(0, "0");
      tdoMask.insert(0, "0");
    }
  }
  
  /**
   * Insert clock cycles with Tms and Tdo low.
   * @param length the number of clock cycles to transition
   */
  public void clock(int length)
  {
    int i;


    for (i = 0; i < length; i++)
    {
      tms.insert(0, "0");
      tdo.insert(0, "0");
      tdoMask.insert(0, "0");
    }
  }
}
