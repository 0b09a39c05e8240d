package cbsw.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

/**
 * Network settings of a board: MAC and IP addresses, IP protocol and TTL, as hex text.
 * The fields are named prefix plus key, so savePreferences stores them under those names.
 */
public class NetPreferences extends GuiJPanel {

  public NetPreferences(Preferences prefs, String prefix) {
    super(prefs, prefix);
    setLayout(new GridBagLayout());
    GridBagConstraints gc = new GridBagConstraints();

    //- one row per address, one field per byte
    addRow("destination.mac.", 6, "Destination MAC", gc);
    addRow("source.mac.", 6, "Source MAC", gc);
    addRow("destination.ip.", 4, "Destination IP", gc);
    addRow("source.ip.", 4, "Source IP", gc);
    // Protocol and TTL share the last row: width 1 keeps TTL beside protocol, and REMAINDER then
    // closes the row.
    gc.gridwidth = 1;
    add(makeTF("ip.protocol", "0", 2, "IP protocol", "IP protocol (hex)", false).getParent(), gc);
    gc.gridwidth = GridBagConstraints.REMAINDER;
    add(makeTF("ip.ttl", "0", 2, "IP TTL", "IP time to live (hex)", false).getParent(), gc);
  }

  /**
   * Keys run from key+0 to key+(n-1), e.g. "source.ip.0" to "source.ip.3"; the last field in a row
   * takes REMAINDER so the next row starts on a new line.
   */
  private void addRow(String key, int n, String title, GridBagConstraints gc) {
    for (int k = 0; k < n; k++) {
      gc.gridwidth = (k == n - 1) ? GridBagConstraints.REMAINDER : 1;
      add(makeTF(key + k, "0", 2, title + " " + k, title + " byte " + k + " (hex)", false).getParent(), gc);
    }
  }
}
