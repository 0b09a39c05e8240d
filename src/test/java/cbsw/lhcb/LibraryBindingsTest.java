/*
 * Unmarshals Counter, DataSource and TriggerSource from XML snippets and checks the panel and
 * buttons they build. The counter shows the count read from the device, and each source button
 * stores its choice in a Preferences node.
 */
package cbsw.lhcb;

import static cbsw.GuiTestSupport.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

import cbsw.instrument.adept.JniAdeptDepp;

class LibraryBindingsTest {

  /**
   * Unmarshalling with a declared type lets JAXB read the snippet whatever its root element is
   * called.
   */
  static <T> T unmarshal(String xml, Class<T> type) throws Exception {
    return JAXBContext.newInstance(type).createUnmarshaller()
        .unmarshal(new StreamSource(new StringReader(xml)), type).getValue();
  }

  @Test
  void counterShowsTheDeviceCountAndSourcesStoreTheirPreference() throws Exception {
    Counter counter = unmarshal("<counter id=\"2\" title=\"Beam\" fontSize=\"12\"/>", Counter.class);
    JniAdeptDepp depp = new JniAdeptDepp("Nexys3");
    depp.open();
    // Bytes 39 30 00 00 at address 8 form the little-endian value 0x3039 = 12345, which
    // updateCount returns.
    depp.put(0, 8, new byte[] {0x39, 0x30, 0, 0});
    counter.init(depp);
    JPanel panel = counter.makePanel();
    assertEquals("Beam", counter.getTitle());
    assertEquals(12345, counter.updateCount());
    // The panel shows the count zero-padded to ten digits.
    assertEquals("0000012345", ((JTextField) panel.getComponent(0)).getText());

    Preferences prefs = Preferences.userNodeForPackage(LibraryBindingsTest.class).node("sources");
    DataSource gate = unmarshal("<source title=\"Gate 2\"/>", DataSource.class);
    gate.prefs = prefs;
    JRadioButton gateRB = gate.makeButton(2);
    assertEquals("Gate 2", gateRB.getText());
    click(gateRB);
    // The data source button for gate 2 sets gate.2.enable.
    assertTrue(prefs.getBoolean("gate.2.enable", false));

    TriggerSource trigger = unmarshal("<source title=\"Pulser\"/>", TriggerSource.class);
    trigger.prefs = prefs;
    click(trigger.makeButton(4));
    // The trigger source button stores its number, 4, as trgsrc.
    assertEquals(4, prefs.getInt("trgsrc", 0));
  }
}
