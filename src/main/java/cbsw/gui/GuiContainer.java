package cbsw.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Format;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Base class for GUI elements backed up by Java preferences.
 *
 *
 */

public class GuiContainer extends Container   {
  protected Preferences prefs;
  protected String prefsPrefix;
  
  public GuiContainer(String prefsName, String prefix) {
    this.prefs = Preferences.userNodeForPackage(GuiContainer.class).node(prefsName);
    prefsPrefix = prefix;
  }  

  public GuiContainer(Preferences prefs, String prefix) {
    this.prefs = prefs;
    prefsPrefix = prefix;
  }  

  /**
   * Get the preferences user node.
   * @return The preferences user node
   */
  public Preferences getPrefsUserNode() {
    return prefs;
  }
  
  /**
   * Set the preferences user node.
   * @param prefsName The node name
   * @param prefix The prefs var prefix
   * @return The preferences node as java.util.prefs.Preferences
   */
  public Preferences setPrefsUserNode(String prefsName, String prefix) {
    this.prefs = Preferences.userNodeForPackage(GuiContainer.class).node(prefsName);
    prefsPrefix = prefix;
    return prefs;
  }
  
  /**
   * Set the preferences user node.
   * @param prefs The preferences node
   * @param prefix The prefs var prefix
   * @return The preferences node as java.util.prefs.Preferences
   */
  public Preferences setPrefsUserNode(Preferences prefs, String prefix) {
    this.prefs = prefs;
    prefsPrefix = prefix;
    return prefs;
  }
  
  /**
   * Generate a JTextField.
   * @param fieldName The label of the preferences field. The prefix is added to this to make the name of the preference var.
   * @param defaultValue String Default value for the field or any field not in the prefs database.
   * @param columns int Number of columns for the field in the layout
   * @param border String Border title or null if none
   * @param description Description which is added to the TextField using setToolTipText().
   * @param addListener Whether to add a listener
   * @return A JTextField object implementing the field
   */
  public JTextField makeTF(String fieldName, String defaultValue, int columns, String border, String description, boolean addListener) {
    JTextField aField;
    // The initial text comes from the preference named prefix plus fieldName, falling back to
    // defaultValue only when that key is absent. A null prefix or fieldName is concatenated as the
    // text "null".
    aField = new JTextField(prefs.get(prefsPrefix + fieldName, defaultValue), columns);
    // The component name doubles as the full preference key; savePreferences, updateFields and the
    // listener below all read it back with getName(), so renaming the component breaks
    // persistence.
    aField.setName(prefsPrefix + fieldName);
    if (addListener) {
      // The listener writes on Enter (action event) only. Edits that lose focus without Enter are
      // stored only by a later savePreferences call.
      aField.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            JTextField source = (JTextField)e.getSource();
            // The key comes from the source's name at event time, not the prefix in force when the
            // field was made, so setPrefsUserNode changes the node written to but not the key.
            prefs.put(source.getName(), source.getText());
          }
        });
    }
    aField.setToolTipText(description);
    
    // The field goes into a titled panel, which the caller adds through the field's getParent().
    if (border != null) {
      JPanel panel = new JPanel();
      panel.setBorder(BorderFactory.createTitledBorder(border));
      panel.add(aField);
    }
    
    return aField;
  }

  /**
   * Generate a JTextField.
   * @param fieldName The label of the preferences field. The prefix is added to this to make the name of the preference var.
   * @param defaultValue String Default value for the field.
   * @param columns int Number of columns for the field in the layout
   * @param border String Border title or null if none
   * @param description Description which is added to the TextField using setToolTipText().
   * @param addListener Whether to add a listener
   * @return A JFormattedTextField object implementing the field
   */
  public JTextField makeTF(Format format, String fieldName, String defaultValue, int columns, String border, String description, boolean addListener) {
    JFormattedTextField aField;
    aField = new JFormattedTextField(format);
    aField.setColumns(columns);
    // The text is set after construction, so the stored string is put in as raw text rather than
    // parsed by format first.
    aField.setText(prefs.get(prefsPrefix + fieldName, defaultValue));
    aField.setName(prefsPrefix + fieldName);
    
    if (addListener) {
      aField.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            JTextField source = (JTextField)e.getSource();
            prefs.put(source.getName(), source.getText());
          }
        });
    }

    aField.setToolTipText(description);
    
    if (border != null) {
      JPanel panel = new JPanel();
      panel.setBorder(BorderFactory.createTitledBorder(border));
      panel.add(aField);
    }
    
    return aField;
  }
  
  /**
   * Generate a JCheckBox.
   * @param fieldName The label of the preferences field. The prefix is added to this to make the name of the preference var.
   * @param description Description which is added to the checkbox text.
   * @param defaultValue Default value for any field not in the prefs database
   * @param addListener Whether to add a listener
   * @return A JCheckBox implementing the field
   */
  public JCheckBox makeCheckBox(String fieldName, String description, boolean defaultValue, boolean addListener) {
    boolean value;
    // The stored value is read through getBoolean, so a stored string other than "true" or "false"
    // (ignoring case) yields defaultValue.
    value = prefs.getBoolean(prefsPrefix + fieldName, defaultValue);
    
    JCheckBox aBox = new JCheckBox(description, value);
    aBox.setName(prefsPrefix + fieldName);
    
    if (addListener) {
      aBox.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            JCheckBox source = (JCheckBox)e.getSource();
            // As with the text fields, the key is the component name, and the value is written on
            // each click.
            prefs.putBoolean(source.getName(), source.isSelected());
          }
        });
    }
    
    return aBox;
  }

  /**
   * Make border
   * Make a JPanel with title
   * @param component Component
   * @param name Name of title
   * @return JPanel corresponding to the parent with the title
   */
  public static JPanel addBorder(JComponent component, String name) {
    // Returns a new panel holding component; adding component here takes it out of any parent it
    // already had.
    JPanel parent = new JPanel();
    parent.setBorder(BorderFactory.createTitledBorder(name));
    parent.add(component);
    return parent;
  }
  
  /**
   * Save preferences.
   * @param prefs Preferences node to save
   * @param parentComp Parent component containing the GUI elements
   */
  public static void savePreferences(Preferences prefs, Container parentComp) {
    if (prefs == null) {
      System.out.println("GuiContainer.savePreferences(): Null prefs. Aborting...");
      return;
    }
    
    if (parentComp == null) {
      System.out.println("GuiContainer.savePreferences(): Null container. Aborting...");
      return;
    }
    
    Component[] components = parentComp.getComponents();
    for (Component comp:components) {
      // A null child is logged and skipped; the loop carries on despite the message text.
      if (comp == null) {
        System.out.println("GuiContainer.savePreferences(): Null component. Aborting...");
      } else if (comp instanceof JCheckBox) {
        if (comp.getName() == null) {
          System.out.println("CheckBox component name is null");
        } else {
          System.out.println(prefs.absolutePath() + "/" + comp.getName() + "=" + ((JCheckBox)comp).isSelected());
          prefs.putBoolean(comp.getName(), ((JCheckBox)comp).isSelected());
        }
      } else if (comp instanceof JTextField) {
        if (comp.getName() == null) {
          System.out.println("TextField component name is null");
        } else if (((JTextField)comp).getText() == null) {
          System.out.println("TextField text is null");
        } else {
          System.out.println(prefs.absolutePath() + "/" + comp.getName() + "=" + ((JTextField)comp).getText());
          prefs.put(comp.getName(), ((JTextField)comp).getText());
        }
      } else if (comp instanceof Container) {
        savePreferences(prefs, (Container)comp);
      }
    }
  }

  /**
   * Update the values in text fields and checkboxes from preferences.
   * @param prefs Preferences node whose values to apply
   * @param parentComp Parent component containing the GUI elements
   */
  public static void updateFields(Preferences prefs, Container parentComp) {
    if (prefs == null) {
      System.out.println("GuiContainer.savePreferences(): Null prefs. Aborting...");
      return;
    }
    
    if (parentComp == null) {
      System.out.println("GuiContainer.savePreferences(): Null container. Aborting...");
      return;
    }
    
    Component[] components = parentComp.getComponents();
    for (Component comp:components) {
      if (comp == null) {
        System.out.println("GuiContainer.updateFields(): Null component. Aborting...");
      } else if (comp instanceof JCheckBox) {
        if (comp.getName() == null) {
          System.out.println("CheckBox component name is null");
        } else {
          ((JCheckBox)comp).setSelected(prefs.getBoolean(comp.getName(), false));
        }
      } else if (comp instanceof JTextField) {
        if (comp.getName() == null) {
          System.out.println("TextField component name is null");
        } else if (((JTextField)comp).getText() == null) {
          System.out.println("TextField text is null");
        } else {
          ((JTextField)comp).setText(prefs.get(comp.getName(),""));
        }
      } else if (comp instanceof Container) {
        updateFields(prefs, (Container)comp);
      }
    }
  }

  /**
   * Update the values in text fields and checkboxes from preferences only for those preferences defined.
   * @param prefs Preferences node whose values to apply
   * @param parentComp Parent component containing the GUI elements
   */
  public static void updateUndefinedFields(Preferences prefs, Container parentComp) {
    if (prefs == null) {
      System.out.println("GuiContainer.savePreferences(): Null prefs. Aborting...");
      return;
    }
    
    if (parentComp == null) {
      System.out.println("GuiContainer.savePreferences(): Null container. Aborting...");
      return;
    }
    
    Component[] components = parentComp.getComponents();
    for (Component comp:components) {
      if (comp == null) {
        System.out.println("GuiContainer.updateFields(): Null component. Aborting...");
      } else if (comp instanceof JCheckBox) {
        if (comp.getName() == null) {
          System.out.println("CheckBox component name is null");
        } else if (!prefs.get(comp.getName(),"").equals("")) {
          ((JCheckBox)comp).setSelected(prefs.getBoolean(comp.getName(), false));
        }
      } else if (comp instanceof JTextField) {
        if (comp.getName() == null) {
          System.out.println("TextField component name is null");
        } else if (((JTextField)comp).getText() == null) {
          System.out.println("TextField text is null");
        } else if (!prefs.get(comp.getName(),"").equals("")) {
          ((JTextField)comp).setText(prefs.get(comp.getName(),""));
        }
      } else if (comp instanceof Container) {
        updateUndefinedFields(prefs, (Container)comp);
      }
    }
  }

}
