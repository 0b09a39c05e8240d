/*
 * Shows a block of registers read over a JniAdeptDepp link as a two-column Swing table of byte
 * offset and hex data. makeStatusTable must run before updateStatusTable, because the update
 * writes into the table that makeStatusTable builds. updateStatusTable reads csrSize bytes at
 * baseAddress and csrAddress, then formats each row's bytes as hex with the last byte leftmost.
 * writeArray and readArray pass byte arrays to the link at the same address.
 */
package cbsw.instrument.adept;

import java.awt.Dimension;
import java.awt.Font;
import java.util.prefs.Preferences;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public class GuiTable {
    Preferences prefs;
    JniAdeptDepp depp;
    int baseAddress = 0;
    int csrAddress = 0;
    int csrSize;
    int tableDataDisplayWidth;
    
    // table variables
    String[] tableColumnNames = {"Addr", "Data"};
    Object[][] tableData;
    JScrollPane tableSP;
    JTable statusTable;
    
    public GuiTable(JniAdeptDepp depp, int baseAddress, int csrSize) {
        this.depp = depp;
        // Masking with 0xfc clears the two low bits and every bit above 7, so 0x107 becomes 0x04.
        this.baseAddress = baseAddress & 0xfc;
        this.csrSize = csrSize;
    }
    
    public void setBaseAddress(int baseAddress) {
        this.baseAddress = baseAddress & 0xfc;
    }
    
    public JTable getStatusTable() { return statusTable; }
    
    public JTable makeStatusTable(int dataWidth) {
        this.tableDataDisplayWidth = dataWidth;
        // Row count rounds up: csrSize 10 with width 4 gives 3 rows, at offsets 0, 4 and 8.
        tableData = new Object[(csrSize + tableDataDisplayWidth - 1) / tableDataDisplayWidth][];
        for (int i = 0; i < csrSize; i += tableDataDisplayWidth) {
            int regNum = i / tableDataDisplayWidth;
            tableData[regNum] = new Object[2];
            tableData[regNum][0] = i;
            tableData[regNum][1] = "";
        }
        statusTable = new JTable(tableData, tableColumnNames);
        statusTable.setFont(new Font("Monospaced", Font.PLAIN, 11));
        // Allows 16 pixels per byte plus 40 for the address column, so a width of 4 gives 104.
        statusTable.setPreferredScrollableViewportSize(new Dimension(40 + tableDataDisplayWidth * 16, 200));
        statusTable.getColumnModel().getColumn(0).setPreferredWidth(40);
        statusTable.getColumnModel().getColumn(1).setPreferredWidth(tableDataDisplayWidth * 16);
        return statusTable;
    }
    
    public void setPreferencesRoot(Preferences prefs) {
        this.prefs = prefs;
    }
    
    public void writeArray(byte[] data) throws JniAdeptDepp.DeppException {
        depp.put(baseAddress, csrAddress, data);
    }
    public void readArray(byte[] data) throws JniAdeptDepp.DeppException {
        depp.getBytes(baseAddress, csrAddress, data);
    }
    
    public void updateStatusTable() {
        byte[] data = new byte[csrSize];
        try {            
            // A failed read is ignored and the array stays zero-filled, so the table then shows
            // zeros.
            depp.getBytes(baseAddress, csrAddress, data);
        } catch (JniAdeptDepp.DeppException ex) { }
        
        for (int i = 0; i < csrSize; i+=tableDataDisplayWidth) {
            String bit = "";
            int regNum = i / tableDataDisplayWidth;
            // last row may be partial when csrSize is not a multiple of the width
            for (int s = 0; s < tableDataDisplayWidth && i + s < csrSize; s++)  
                bit = String.format("%1$02x", data[i + s])  + bit;
            statusTable.setValueAt(bit, regNum, 1);
        }//for
    }
}
