/*
 * Makes a radio button, titled from XML, that stores its selection state in preferences under a
 * gate key for its index.
 */
package cbsw.lhcb;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JRadioButton;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class DataSource {
  @XmlAttribute(name="title") String title;
  Preferences prefs;
  int idx;
  
  public JRadioButton makeButton(final int i)
  {
    idx=i;
    final JRadioButton rb = new JRadioButton (title);
    ActionListener al=new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e) {
        // The key uses the index passed in, for example gate.3.enable; prefs must be assigned
        // before the first click.
        prefs.putBoolean("gate."+i+".enable",((JRadioButton)e.getSource()).isSelected());
      }
    };
    rb.addActionListener(al);
    return(rb);

  }
}
