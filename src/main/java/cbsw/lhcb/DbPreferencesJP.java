/*
 * Builds a preferences panel for one database node. A combo box lists the sibling nodes of the
 * current node, and choosing one rebinds the panel to that node and refreshes the fields that are
 * still undefined. Below the combo box are eight trigger-source groups, front-end and CLARO
 * options, integer fields and a nested MAROC control panel. All of these go on one GridBagLayout,
 * where a gridwidth of REMAINDER ends each row.
 */
package cbsw.lhcb;

import cbsw.gui.GuiJPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class DbPreferencesJP extends GuiJPanel
//************************************************************************************************************************************************************************
{

  /**
   * Holds the names of the children of the inherited prefs node's parent, so each entry names a
   * sibling database node.
   */
  JComboBox<String> dbCB;

  ActionListener dbCBAL = new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
      // The selected name is looked up below as a child of the current node's parent, so it must
      // be one of the names loaded in the constructor.
      String dbName = (String)dbCB.getSelectedItem();

      //- switch database prefs node
      setPrefsUserNode(prefs.parent().node(dbName),"db.");
      
      //- update undefined fields of this panel from the new preferences
      updateUndefinedFields(prefs,DbPreferencesJP.this);
    }
  
  };


  public DbPreferencesJP(Preferences prefs, Preferences dbPrefs,String prefix)
  //********************************************************************************************************************************************************************************
  {
    //- initialise GUI
    super(dbPrefs,prefix);
    setLayout(new GridBagLayout());
    GridBagConstraints gc = new GridBagConstraints();

    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.CENTER;
    gc.insets = new Insets(0,0,0,0);
    gc.weightx = 1;
    gc.weighty = 1;

    //- database selection combo box
    dbCB = new JComboBox<String>();
    try
    { String[] childNodes = this.prefs.parent().childrenNames();
      for(int i=0;i<childNodes.length;i++) dbCB.addItem(childNodes[i]);
    }
    catch(Exception ex)
    {}
    // The listener is registered after the combo box is filled, so the items added above do not
    // trigger a node switch.
    dbCB.addActionListener(dbCBAL);
    gc.gridwidth = GridBagConstraints.REMAINDER;
    add(dbCB,gc);

    //- create source checkboxes
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.anchor = GridBagConstraints.WEST;
    for(int i=0;i<8;i++)
    { JPanel sourcePanel =  new JPanel();
      // Titles are read from the constructor's prefs parameter under db.trigger-source.label.i,
      // falling back to text such as Source 3.
      sourcePanel.setBorder(BorderFactory.createTitledBorder(prefs.get("db.trigger-source.label."+i,"Source "+i)));
      sourcePanel.add(makeCheckBox("source.enable"+i,"Enable",false,false));
      sourcePanel.add(makeCheckBox("source.complement"+i,"Complement",false,false));
      sourcePanel.add(makeCheckBox("source.trigger"+i,"Trigger",false,false));
      // Even indices span two columns and odd ones end the row, so sources pair up: 0 and 1 share
      // the first row, and 6 and 7 share the fourth.
      gc.gridwidth = (i%2==0)?2:GridBagConstraints.REMAINDER;
      add(sourcePanel,gc);
    }

    //- add other options
    gc.gridwidth = 1;
    add(makeCheckBox("invert-fe","invert-fe",false,false),gc);
    add(makeCheckBox("enable-miim","enable-miim",false,false),gc);
    add(makeCheckBox("testpulse","testpulse",false,false),gc);
    gc.gridwidth = GridBagConstraints.REMAINDER;
    add(makeCheckBox("skip-smb","skip-smb",false,false),gc);
    
    //- add text fields
    gc.gridwidth = 1;
    // DecimalFormat # formats plain integers with no grouping; the container of each returned
    // field, not the field itself, is added to the layout.
    add(makeTF(new DecimalFormat("#"),"bb.claro-select.i2caddr","66",3,"IOEx base addr","IO expander base address",false).getParent(),gc);
    add(makeTF(new DecimalFormat("#"),"bb.dac.i2caddr","152",3,"DAC base addr","DAC base address",false).getParent(),gc);
    gc.gridwidth = GridBagConstraints.REMAINDER;
    add(makeTF(new DecimalFormat("#"),"bb.dac.value","0",5,"DAC value","DAC value",false).getParent(),gc);
    gc.gridwidth = 2;
    add(makeTF(new DecimalFormat("#"),"bb.version","1",5,"BB version","1,2 for BB1,2 compatibility",false).getParent(),gc);
    gc.gridwidth = GridBagConstraints.REMAINDER;
    add(makeTF(new DecimalFormat("#"),"feb.version","2",5,"FEB/CLARO version","2,3 for FEB/CLARO2,3 compatibility",false).getParent(),gc);

    gc.gridwidth = 1;
    add(makeCheckBox("claro.wren","CLARO WREN enable",true,false),gc);
    add(makeCheckBox("claro.por","CLARO POR enable",false,false),gc);
    gc.gridwidth = GridBagConstraints.REMAINDER;
    add(makeCheckBox("claro.miso-capture","Enable CLARO readback",false,false),gc);
    
    //- add MAROC control panel
    MAROCControlJP maroccontrol = new MAROCControlJP(dbPrefs, prefix+"maroc.");
    maroccontrol.setBorder(BorderFactory.createTitledBorder("MAROC Control"));
    gc.gridwidth = GridBagConstraints.REMAINDER;
    add(maroccontrol,gc);

  }
  
}
