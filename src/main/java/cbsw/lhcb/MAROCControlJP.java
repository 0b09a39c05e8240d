/*
 * Lays out optional MAROC initialisation settings on a GridBagLayout, using the preferences node
 * and base prefix handed to the superclass. Two integer fields share the first row, the
 * cmux-repeat and skip-config checkboxes each take their own row, and the two ADC enables share
 * the last row.
 */
package cbsw.lhcb;

import cbsw.gui.GuiJPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.util.prefs.Preferences;

public class MAROCControlJP extends GuiJPanel
//************************************************************************************************************************************************************************
{

  public MAROCControlJP(Preferences prefs, String base)
  //********************************************************************************************************************************************************************************
  {
    //- initialise GUI
    super(prefs,base);
    setLayout(new GridBagLayout());
    GridBagConstraints gc = new GridBagConstraints();

    gc.anchor = GridBagConstraints.WEST;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.insets = new Insets(0,0,0,0);
    gc.weightx = 1;
    gc.weighty = 1;
    
    //- contains optional parameters for MAROC init
    gc.gridwidth = 1;
    // The default of 12 lies inside the [0,255] range given in the tooltip, and a width of three
    // columns fits the largest value.
    add(makeTF(new DecimalFormat("#"),"hold-delay","12",3,"Hold delay","Hold delay after trigger [0,255]",false).getParent(),gc);

    gc.gridwidth = GridBagConstraints.REMAINDER;
    // The default of 127 is the top of the stated channel range, and REMAINDER places this field
    // beside hold delay to end the first row.
    add(makeTF(new DecimalFormat("#"),"cmuxstop","127",3,"Cmux stop","Cmux stop at channel [0,127]",false).getParent(),gc);

    gc.gridwidth = GridBagConstraints.REMAINDER;
    add(makeCheckBox("cmuxrpt","CMux repeat",false,false),gc);
    
    gc.gridwidth = GridBagConstraints.REMAINDER;
    add(makeCheckBox("skipcfg","Skip config",false,false),gc);
    
    gc.gridwidth = 1;
    // A width of 1 followed by REMAINDER puts both ADC enables on one row.
    add(makeCheckBox("adc-enable.1","MAROC1 ADC",false,false),gc);

    gc.gridwidth = GridBagConstraints.REMAINDER;
    add(makeCheckBox("adc-enable.2","MAROC2 ADC",false,false),gc);

  }
  
}
