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
	int displayWidth;
	String[] columnNames = {"Addr","Data"};
	Object[][] rowData;
	JScrollPane sp;
	javax.swing.JTable table;
	
	public GuiTable( JniAdeptDepp depp, int baseAddress, int csrSize) {
		this.depp = depp;
		// Only the low byte is used as the register base, with the two lowest bits cleared so the
		// base sits on a 4-register boundary; base, base+1 and base+2 are the low address, high
		// address and data registers.
		this.baseAddress = baseAddress & 0xFC;
		this.csrSize = csrSize;
	}

	public void setBaseAddress( int baseAddress ) {
		this.baseAddress = baseAddress & 0xFC;
	}
	
	public JTable getStatusTable( ) { return table; }

	public JTable makeStatusTable( int displayWidth ) {
		this.displayWidth = displayWidth;
		// Row count is csrSize divided by displayWidth, rounded up; for example csrSize 10 and
		// width 4 gives 3 rows.
		rowData = new Object[(csrSize + this.displayWidth-1)/this.displayWidth][];
		for (int i = 0; i < csrSize; i+= this.displayWidth) {
			int row = i / this.displayWidth;
			rowData[row] = new Object[2];
			// Column 0 holds the byte offset of the row's first byte within the CSR space.
			rowData[row][0] = new Integer(i);
			rowData[row][1] = "";
		}
		// Table of CSR values vs address
		table = new JTable( rowData, columnNames );
		table.setFont( new Font( "Monospaced", Font.PLAIN, 11) );
		// Each byte shows as two hex digits, so 16 pixels per byte is allowed, plus 40 pixels for
		// the address column.
		table.setPreferredScrollableViewportSize(new Dimension(40+this.displayWidth*16, 200));
		table.getColumnModel().getColumn(0).setPreferredWidth(40);
		table.getColumnModel().getColumn(1).setPreferredWidth(this.displayWidth*16);

		return table;
	}
	
	public void setPreferencesRoot( Preferences prefs ) {
		this.prefs = prefs;
	}
	
	// Write array to the CSR space starting at csrAddress
	public void writeArray( byte[] byteArray ) {
		byte[] bytes = new byte[4];
		// The CSR address is loaded as low byte then high byte into base and base+1 before the
		// data transfer; only the low 16 bits of csrAddress are sent.
		bytes[0] = (byte)(baseAddress+0);
		bytes[1] = (byte)(csrAddress  & 0xFF);
		bytes[2] = (byte)(baseAddress+1);
		bytes[3] = (byte)((csrAddress>> 8) & 0xFF);
		try {
			depp.put( bytes );
			// All bytes go through the single data register at base+2; a transfer error is
			// silently ignored.
			depp.push( (byte)(baseAddress+2), byteArray );
		}
		catch ( JniAdeptDepp.DeppException ex ) { }
	}

	// Read array from the CSR space starting at csrAddress
	public void readArray( byte[] byteArray ) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte)(baseAddress+0);
		bytes[1] = (byte)(csrAddress  & 0xFF);
		bytes[2] = (byte)(baseAddress+1);
		bytes[3] = (byte)((csrAddress>> 8) & 0xFF);
		try {
			depp.put( bytes );
			depp.pop( (byte)(baseAddress+2), byteArray );
		}
		catch ( JniAdeptDepp.DeppException ex ) { }
	}

	public void updateStatusTable() {
		// The whole CSR space is read in one repeated transfer starting at csrAddress; on error
		// the buffer stays all zeros and the table still updates.
		byte[] byteArray = new byte[csrSize];
		byte[] bytes = new byte[4];
		bytes[0] = (byte)(baseAddress+0);
		bytes[1] = (byte)(csrAddress  & 0xFF);
		bytes[2] = (byte)(baseAddress+1);
		bytes[3] = (byte)((csrAddress>> 8) & 0xFF);
		try {
			depp.put( bytes );
			depp.pop( (byte)(baseAddress+2), byteArray );
		}
		catch ( JniAdeptDepp.DeppException ex ) { }
		// Requires makeStatusTable to have run first, since table and displayWidth come from it.
		// If csrSize is not a multiple of displayWidth, the last row reads past the end of
		// byteArray.
		for (int i = 0; i < csrSize; i+=displayWidth) {
			int row = i/displayWidth;
			String v = "";
			for (int j = 0; j < displayWidth; j++)
				v = String.format("%1$02x", byteArray[i+j]) + v;
			table.setValueAt(v, row, 1);
		}
	}



}
