package cbsw;

import java.util.ArrayList;
import java.util.List;

import cbsw.instrument.adept.JniAdeptDepp;

/** An opened device that also keeps every buffer pushed and every block written to it. */
public class RecordingDepp extends JniAdeptDepp {
  public final List<byte[]> pushed = new ArrayList<>();
  public final List<Integer> pushAddresses = new ArrayList<>();
  public final List<Write> writes = new ArrayList<>();

  /** A block written through putBytes: group base, address and data. */
  public record Write(int base, int csr, byte[] data) {}

  /**
   * Opened here so tests can transfer at once; a device that cannot be opened fails construction.
   */
  public RecordingDepp(String device) throws DeppException {
    super(device);
    open();
  }

  @Override
  public synchronized void push(byte address, byte[] data) throws DeppException {
    // Kept unsigned, so addresses above 0x7F compare equal to int bases.
    pushAddresses.add(address & 0xff);
    // Copied so a caller that reuses its buffer after the push cannot change the record.
    pushed.add(data.clone());
    super.push(address, data);
  }

  @Override
  public synchronized void putBytes(int base, int csr, byte[] data) throws DeppException {
    writes.add(new Write(base, csr, data.clone()));
    super.putBytes(base, csr, data);
  }

  /**
   * Throws IndexOutOfBoundsException when nothing has been pushed.
   */
  public synchronized byte[] last() {
    return pushed.get(pushed.size() - 1);
  }

  /** The data of the writes to this group and address, in order. */
  public synchronized List<byte[]> writesTo(int base, int csr) {
    return dataOf(writes, base, csr);
  }

  /** The data of the writes in the list to this group and address, in order. */
  public static List<byte[]> dataOf(List<Write> writes, int base, int csr) {
    List<byte[]> found = new ArrayList<>();
    // Keeps write order; an empty list means no write matched.
    for (Write w : writes) if (w.base() == base && w.csr() == csr) found.add(w.data());
    return found;
  }

  /** The SCA frame in slot s of a pushed HDLC buffer: channel, length, code, data. */
  public static int[] scaCommand(byte[] buffer, int slot) {
    // A 4-byte buffer header comes first, then 16 bytes per slot, and the frame starts at the
    // slot's fifth byte. Slot 1 reads bytes 24 to 30, masked to 0..255.
    int at = 4 + 16 * slot;
    return new int[] {buffer[at + 4] & 0xff, buffer[at + 5] & 0xff, buffer[at + 6] & 0xff,
        buffer[at + 7] & 0xff, buffer[at + 8] & 0xff, buffer[at + 9] & 0xff, buffer[at + 10] & 0xff};
  }
}
