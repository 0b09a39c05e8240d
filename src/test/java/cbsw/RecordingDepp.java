package cbsw;

import java.util.ArrayList;
import java.util.List;

import cbsw.instrument.adept.JniAdeptDepp;

/** An opened device that also keeps every buffer pushed to it, for checking frames. */
public class RecordingDepp extends JniAdeptDepp {
  public final List<byte[]> pushed = new ArrayList<>();
  public final List<Integer> pushAddresses = new ArrayList<>();

  public RecordingDepp(String device) throws DeppException {
    super(device);
    open();
  }

  @Override
  public synchronized void push(byte address, byte[] data) throws DeppException {
    pushAddresses.add(address & 0xff);
    pushed.add(data.clone());
    super.push(address, data);
  }

  public synchronized byte[] last() {
    return pushed.get(pushed.size() - 1);
  }

  /** The SCA frame in slot s of a pushed HDLC buffer: channel, length, code, data. */
  public static int[] scaCommand(byte[] buffer, int slot) {
    int at = 4 + 16 * slot;
    return new int[] {buffer[at + 4] & 0xff, buffer[at + 5] & 0xff, buffer[at + 6] & 0xff,
        buffer[at + 7] & 0xff, buffer[at + 8] & 0xff, buffer[at + 9] & 0xff, buffer[at + 10] & 0xff};
  }
}
