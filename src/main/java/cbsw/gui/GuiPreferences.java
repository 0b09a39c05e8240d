/*
 * Static helpers that copy values between a Swing component tree and a Preferences node, and move
 * preferences to and from XML files. The three tree methods each walk a container recursively and
 * treat each JCheckBox and JTextField as one entry whose key is the component's name. Save writes
 * widget values into the node. The two update methods read them back, the second only for keys
 * that hold a non-empty value. The import and export methods use a file chooser, and addMenuItems
 * wires both into a menu.
 */
package cbsw.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Static Java preferences-related functions for containers intended to display a preferences graphical interface.
 *
 */

public class GuiPreferences  {
    
  /**
   * Save preferences.
   * @param prefs Preferences node to save
   * @param parentComp Parent component containing the GUI elements
   */
  public static void savePreferences(Preferences prefs, Container parentComp) {
    // A null node means nothing can be written, so the walk is skipped entirely.
    if (prefs == null) {
      System.out.println("GuiJPanel.savePreferences(): Null prefs. Aborting...");
      return;
    }
    
    if (parentComp == null) {
      System.out.println("GuiJPanel.savePreferences(): Null container. Aborting...");
      return;
    }
    
    // getComponents gives only the direct children; deeper widgets are reached through the
    // recursive call in the Container branch.
    Component[] components = parentComp.getComponents();
    for (Component comp:components) {
      // A null child is reported but the loop goes on with the next sibling.
      if (comp == null) {
        System.out.println("GuiJPanel.savePreferences(): Null component. Aborting...");
      } else if (comp instanceof JCheckBox) {
        // The component name is the preference key, so an unnamed widget has nowhere to be stored
        // and is skipped.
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
          // The text is stored as typed, so an empty field saves an empty string under its key.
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
      System.out.println("GuiJPanel.savePreferences(): Null prefs. Aborting...");
      return;
    }
    
    if (parentComp == null) {
      System.out.println("GuiJPanel.savePreferences(): Null container. Aborting...");
      return;
    }
    
    // Unlike updateUndefinedFields, every named widget is overwritten: a key missing from the node
    // leaves a checkbox unchecked and a text field empty.
    Component[] components = parentComp.getComponents();
    for (Component comp:components) {
      if (comp == null) {
        System.out.println("GuiJPanel.updateFields(): Null component. Aborting...");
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
      System.out.println("GuiJPanel.savePreferences(): Null prefs. Aborting...");
      return;
    }
    
    if (parentComp == null) {
      System.out.println("GuiJPanel.savePreferences(): Null container. Aborting...");
      return;
    }
    
    Component[] components = parentComp.getComponents();
    // A key counts as defined only if its stored string is non-empty. An absent key and a key
    // saved from an empty field are both skipped, so the widget keeps its current value.
    for (Component comp:components) {
      if (comp == null) {
        System.out.println("GuiJPanel.updateFields(): Null component. Aborting...");
      } else if (comp instanceof JCheckBox) {
        // For a checkbox stored as "true" the box is selected; any stored text that getBoolean
        // cannot read as a boolean falls back to false.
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

  /**
   * Import the preferences.
   */
  public static void importPreferences() {
    // The node paths come from the XML file itself, so the import can touch any part of the
    // preferences store.
    JFileChooser chooser = new JFileChooser();
    FileNameExtensionFilter filter = new FileNameExtensionFilter("Preferences (XML)", "xml");
    chooser.setFileFilter(filter);
    int returnVal = chooser.showOpenDialog(null);
    if(returnVal == JFileChooser.APPROVE_OPTION) {
      // Try-with-resources closes the file; read or format errors are only printed, and a
      // cancelled dialog imports nothing.
      try (FileInputStream stream = new FileInputStream(chooser.getSelectedFile())) {
        Preferences.importPreferences(stream);
      } catch (IOException ie) {
        ie.printStackTrace();
      } catch (InvalidPreferencesFormatException ie) {
        ie.printStackTrace();
      }
    }
  }

  /**
   * Export the preferences.
   * If null node name is passed, the node name is requested by a popup. If the popup is dismissed, there is no export.
   * @param nodeName Node name where the preference are taken from
   */
  public static void exportPreferences(String nodeName) {
    // A null argument means the path must come from the user; a cancelled prompt also yields null
    // and ends the export below.
    if (nodeName == null) {
      nodeName = JOptionPane.showInputDialog("Enter preferences path");
    }
    
    if (nodeName == null) return;
    
    JFileChooser chooser = new JFileChooser();
    FileNameExtensionFilter filter = new FileNameExtensionFilter("Preferences (XML)", "xml");
    chooser.setFileFilter(filter);
    int returnVal = chooser.showOpenDialog(null);
    if(returnVal == JFileChooser.APPROVE_OPTION) {
      // FileOutputStream replaces any existing file with the same name.
      try (FileOutputStream stream = new FileOutputStream(chooser.getSelectedFile())) {
        // The path is taken relative to the user root, and node() creates it if absent.
        // exportSubtree writes that node and all of its descendants.
        Preferences.userRoot().node(nodeName).exportSubtree(stream);
      } catch (IOException ie) {
        ie.printStackTrace();
      } catch (BackingStoreException ie) {
        ie.printStackTrace();
      }
    }
  }

  /**
   * Add the Import... and Export... items to a menu.
   * @param menu The menu
   */
  public static void addMenuItems(JMenu menu) {
    // Import is added first and Export second. Export passes null, so the user is always asked for
    // a node path.
    JMenuItem jmi = new JMenuItem("Import...");
    jmi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          importPreferences();
        }
      });
    menu.add(jmi);
    jmi = new JMenuItem("Export...");
    jmi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          exportPreferences(null);
        }
      });
    menu.add(jmi);
  }
}
