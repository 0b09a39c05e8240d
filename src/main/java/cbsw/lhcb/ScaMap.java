/*
 * Reads SCA command definitions from an XML file into nested maps of group, command and fields.
 * getDescriptor turns a command name into the channel, code, length and data layout that ScaDepp
 * packs into frames.
 */
package cbsw.lhcb;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ScaMap {

  XMLInputFactory xmlif;
  /**
   * Group name, then command name, then each child element of that command's entry mapped to its
   * text, such as Channel, Code, Length and Data.
   */
  HashMap<String, HashMap<String, HashMap<String, String>>> map;

  public ScaMap(String sourceFilename) {
   
    xmlif = XMLInputFactory.newInstance();
    xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    map = new HashMap<>();

    // Only these seven groups exist. A command whose Group is anything else is skipped.
    map.put("NC", new HashMap<>());
    map.put("I2C", new HashMap<>());
    map.put("SPI", new HashMap<>());
    map.put("GPIO", new HashMap<>());
    map.put("JTAG", new HashMap<>());
    map.put("DAC", new HashMap<>());
    map.put("ADC", new HashMap<>());

    load(sourceFilename);
   
  }

  public void load(String filename) {

    // One map is reused for every SCACommand and copied when stored, so later commands do not
    // alter stored ones.
    HashMap<String, String> scaCommand = new HashMap<>();

    try (FileInputStream in = new FileInputStream(filename)) {

      XMLStreamReader xmlr = xmlif.createXMLStreamReader(filename, in);

      int eventType;
      System.out.println(filename);

      eventType = xmlr.getEventType();

      while (xmlr.hasNext()) {

        eventType = xmlr.next();

        if (eventType == XMLStreamConstants.START_ELEMENT) {
          if (xmlr.getLocalName().equals("SCACommand")) {
            scaCommand.clear();
            while (xmlr.hasNext()) {
              eventType = xmlr.next();
              if (eventType == XMLStreamConstants.END_ELEMENT) {
                if (xmlr.getLocalName().equals("SCACommand")) {
                  break;
                }
              } else if (eventType == XMLStreamConstants.START_ELEMENT) {
                // getElementText reads this child's text and moves to its end tag, so only direct
                // children are seen; a child that holds elements makes it throw, which ends the
                // load.
                scaCommand.put(xmlr.getLocalName(), xmlr.getElementText());
              }
            }
            // A later entry with the same Group and Command replaces the earlier one.
            if (map.containsKey(scaCommand.get("Group")))
              map.get(scaCommand.get("Group")).put(scaCommand.get("Command"), new HashMap<String, String>(scaCommand));
          }
        }

      }

      xmlr.close();
     
    } catch(FileNotFoundException e) {
     
      // On any load failure the groups keep whatever was read so far, which may be nothing.
      System.out.println("File not found");

    } catch(XMLStreamException | IOException e) {

      System.out.println(filename + ": " + e.getMessage());

    }

  }

  public HashMap<String, HashMap<String, String>> getGroup(String group) {
    // Null for any name outside the seven groups.
    return map.get(group);
  }

  public class ScaDescriptor {

    byte channel;
    byte code;
    byte length;
    String data;
    
    ScaDescriptor(byte channel, byte code, byte length, String data) {
      this.channel = channel;
      this.code = code;
      this.length = length;
      this.data = data;
    }
    
  }
  
  public ScaDescriptor getDescriptor(String descriptor) {

    byte channel, code, length;
    String data;
    
    HashMap<String, String> d;
    // An I2C name such as I2C_W_CTRL/2 is looked up by the part before '/', and its channel is the
    // suffix plus 3, here 5. Other names are looked up whole and use their Channel field. The name
    // must match a loaded command, otherwise d is null and the next lookup throws
    // NullPointerException.
    String[] s = descriptor.split("[_/]");
    String[] chnum = descriptor.split("/");

    // Handle I2C channel command naming convention

    HashMap<String, HashMap<String, String>> group = map.get(s[0]);
    if (s[0].equals("I2C")) {
      d = group.get(chnum[0]); // No suffix
      channel = (byte)(Integer.decode(chnum[chnum.length-1]) + 3);
    } else {
      d = group.get(descriptor); 
      channel = (byte)(int)Integer.decode(d.get("Channel"));
    }
    // Code is decoded as decimal or as prefixed hex or octal, while Length is always read as hex;
    // each defaults to 0 when absent.
    code = 0;
    if (d.get("Code") != null) {
      code = (byte)(int)Integer.decode(d.get("Code"));
    }

    length = 0;
    if (d.get("Length") != null) {
      length = (byte)Integer.parseInt(d.get("Length"), 16);
    }
    data = d.get("Data");
  
    return new ScaDescriptor(channel, code, length, data);

  }

}

// EOF
