/*
 * Represents a trigger source loaded from XML, offering a radio button that stores its index in
 * preferences when chosen.
 */
package cbsw.lhcb;

import java.util.prefs.Preferences;

import javax.swing.JRadioButton;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Only title is bound by JAXB.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class TriggerSource {
    @XmlAttribute(name="title")
    String title;
    
    int idx;
    Preferences prefs;
    
    public TriggerSource() {

    }

    public JRadioButton makeButton(int idx) {
        this.idx = idx;
        JRadioButton rb = new JRadioButton(title);

        // prefs must be set before a click.
        rb.addActionListener(evt -> prefs.putInt("trgsrc", idx));

        return rb;
    }
}
