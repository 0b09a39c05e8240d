/*
 * Holds a register image as a bit set and reads or writes named fields of it, each field described
 * by a RegisterDescriptor loaded from XML. After unmarshalling, init must run to build the name
 * lookup that every get and set by name uses. Field values pass as hex strings, and the Integer
 * and Preferences overloads convert to hex first. toByteArray and getBytes turn the bits into
 * bytes, with the lowest bit in the first byte.
 */
package cbsw;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="csr")
public class Csr {
  BitSet   csrBits=new BitSet();
  @XmlAttribute int csrSize;
  @XmlAttribute int baseAddress;
  @XmlElement(name="register") ArrayList<RegisterDescriptor> descriptors;
  
  public ArrayList<RegisterDescriptor> getDescriptors()
  {
    return descriptors;
  }
  
  /**
   * Name-to-descriptor lookup, null until init runs; a later descriptor with a duplicate name
   * replaces the earlier one.
   */
  HashMap <String, RegisterDescriptor> map;
  
  public void init()
  {
    map=new HashMap<String, RegisterDescriptor>();
    for( RegisterDescriptor desc : descriptors)
    {
      map.put(desc.getName(),desc);
    }
  }
  
  public static Csr unmarshall(String name)
  {
    Csr csr=(Csr) Cbsw.unmarshal(name,Csr.class);
    csr.init();
    return(csr);
  }
  
  public int getBaseAddress() {return(baseAddress);}
  public BitSet getCsrBits() {return(csrBits);}
  
  public String get(String name)
  {
    return (map.get(name).get(csrBits));
  }
  
  public String get(String name,BitSet bits)
  {
    return (map.get(name).get(bits));
  }
  
  public String get(String name,byte[] bytes)
  {
    BitSet bits=BitSet.valueOf(bytes);
    return (map.get(name).get(bits));
  }
  
  public void set(File file)
  {
    // A single read call may fill fewer than csrSize bytes, and the unfilled bytes stay zero; if
    // the read fails, the zero-filled buffer still replaces the current bits.
    byte[] bytes= new byte[csrSize];
    FileInputStream fis;
    try {
      fis = new FileInputStream(file);
      fis.read(bytes);
      fis.close();
    } catch (IOException e) {
      System.out.println("Csr.set(File): IOException");
      System.out.println(e.getMessage());
    }
    csrBits=BitSet.valueOf(bytes);
  }
  
  public void set(String name,Boolean value)
  {
    map.get(name).set(csrBits, value);
  }
  
  public void set(String name,Integer value)
  {
    // Written as uppercase hex, so 10 becomes "A" and sets the field's low bits to 1010.
    map.get(name).set(csrBits, String.format("%X",value));
  }
  
  public void set(String name,Preferences p)
  {
    // The stored string is read as hex, with "0" when the key is missing, which clears the field.
    map.get(name).set(csrBits, p.get(name,"0"));
  }
  
  public void set(String name,Preferences p,String def)
  {
    map.get(name).set(csrBits, p.get(name,def));
  }
  
  public void set(String name,Preferences p,Integer def)
  {
    map.get(name).set(csrBits, String.format("%X", p.getInt(name, def)));
  }
  
  public void set(String name,Preferences p,Boolean def)
  {
    map.get(name).set(csrBits, p.getBoolean(name, def));
  }
  
  public void set(String name,String value)
  {
    map.get(name).set(csrBits, value);
  }
  
  public byte[] toByteArray(int offset)
  {
    // Bits fill the bytes after offset, lowest bits first; with offset 2 and csrSize 4 the result
    // has 6 bytes and the register sits in b[2] to b[5].
    byte[] b=new byte[offset+csrSize];
    System.arraycopy(csrBits.toByteArray(), 0, b, offset, csrBits.toByteArray().length);
    return b;
  }
  
  public RegisterDescriptor getRegisterDescriptor(String name)
  {
    return(map.get(name));
  }
  
  public byte[] getBytes(String name,int offset)
  {
    return map.get(name).getBytes(csrBits,offset);
  }
  
  public void decode()
  {
    if(csrBits==null) return;
    // Prints each field's name and hex value, in the order the XML lists them.
    for( RegisterDescriptor desc : descriptors) System.out.println(desc.getName()+": "+desc.get(csrBits));
  }
  
  public static void main(String[] args)
  {
    // Loads a configuration from a remote file and lists its register names.
    Csr csr=(Csr) Cbsw.unmarshal("https://daq.example/xml/tbtrigger.xml",Csr.class);
    csr.init();
    for( RegisterDescriptor desc : csr.getDescriptors()) System.out.println(desc.getName());
  }
}
