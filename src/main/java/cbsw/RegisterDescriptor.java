/*
 * Describes one named field of a register by bit offset and bit length, and reads or writes that
 * field in a BitSet that the caller owns. Values go in and out as hex strings, most significant
 * digit first.
 */
package cbsw;

import java.util.BitSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.NONE)
public class RegisterDescriptor {
  @XmlAttribute String name;
  @XmlAttribute int offset;
  @XmlAttribute int length;
  @XmlValue     String description;
  
  public String getDescription()
  {
    return(description);
  }
  
  public String getName()
  {
    return(name);
  }
  
  public int getOffset()
  {
    return(offset);
  }
  
  public int getLength()
  {
    return(length);
  }
  
  public byte[] getBytes(BitSet csrBits,int offset)
  {
    // Widens the field to whole bytes: offset 10 and length 4 give o 8 and l 16, one byte; the
    // offset parameter adds that many leading zero bytes.
    int o= this.offset & 0xfffffff8;
    int l= ((this.offset+this.length-1) & 0xfffffff8) + 8;
    BitSet bs=csrBits.get(o,l);
    byte[] bytes=new byte[offset+(l-o)/8];
    System.arraycopy(bs.toByteArray(), 0, bytes, offset, bs.toByteArray().length);
    return(bytes);
  }
  
  public byte[] getBytes(BitSet csrBits)
  {
    return(getBytes(csrBits,0));
  }
  
  public String get(BitSet csrBits)
  {
    BitSet temp=csrBits.get(this.offset,this.offset+this.length);
    // Bytes come out lowest first and each is prepended as hex, so a 12-bit value ABC reads as
    // "0abc".
    byte[] bytes=new byte[(this.length+7)/8];
    System.arraycopy(temp.toByteArray(), 0, bytes, 0, temp.toByteArray().length);
    String s= new String();
    for(byte b : bytes) s=String.format("%1$02x", b) + s;
    return(s);
  }
  
  public void set(BitSet csrBits, boolean value)
  {
    if(this.length!=1) return;
    
    if(value)
    {
      csrBits.set(this.offset);
    } else
    {
      csrBits.clear(this.offset);
    }
  }
  
  public void set(BitSet csrBits, String value)
  {
    int o=this.offset;
    int l=this.offset+this.length;
    csrBits.clear(o, l);
    
    // Digits are taken from the right, four bits each, until the field is full, so extra higher
    // digits or bits are dropped: length 4 with "2F" keeps only F.
    for(int i=value.length()-1;i>=0 && o<l;i--)
    {
      int d=Integer.parseInt(value.substring(i,i+1),16);
      for(int j=0;j<4 && o<l;j++,o++)
      {
        if(((d>>j)&1)==1)
        {
          csrBits.set(o);
        }
      }
    }
  }
}
