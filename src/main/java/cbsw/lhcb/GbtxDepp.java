/*
 * Swing panel that writes a GBTX configuration file to the device through a JniAdeptDepp byte
 * interface, reads the registers back into a table and compares them with the file. A write takes
 * two steps: load or writeEfuseData puts the file bytes into the send buffer from offset 2, then
 * xfer puts a five-byte header at offset 0 and sets and clears a toggle flag around a push of one
 * config byte. The header covers offsets 0 to 4, so the three lead bytes staged before the data
 * are placeholders, and the header must be written after the data. smbData links these steps, and
 * null there means nothing is staged. The buffer bases start at 0 and must be set through
 * setDeppSmbBase and setDeppConfigBase before any transfer.
 */
package cbsw.lhcb;

import cbsw.gui.GuiJPanel;
import cbsw.instrument.adept.GuiTable;
import cbsw.instrument.adept.JniAdeptDepp;
import cbsw.instrument.adept.JniAdeptDepp.DeppException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class GbtxDepp extends GuiJPanel {
	JniAdeptDepp depp;
	/**
	 * Base addresses of the receive, send and config buffers in the DEPP space; all stay 0 until
	 * the setters run.
	 */
	int deppBaseRecv;
	int deppBaseSend;
	int deppBaseConfig;
	int deppConfigOffset;
	/**
	 * Bus address byte, kept even by clearing bit 0 here and in setSmbBase, so 0x23 becomes 0x22.
	 */
	int smbBase;
	/**
	 * Builds the per-board preference keys and depp flag names, e.g. 1 gives gbtx.1.file-name and
	 * gbtx.1.i2c.wrtog.
	 */
	int pdmdb;

	/**
	 * Bytes staged by load or writeEfuseData, lead placeholders included; null means nothing is
	 * ready to write.
	 */
	ByteArrayOutputStream smbData;
	GuiTable guiTable;
	JTextField puStateTF, cfgTF;

	public static enum Trigger {
		SMBREAD, SMBWRITE
	}
	
	/**
	 * id is the byte offset in the receive buffer, length the field width in bits and offset its
	 * lowest bit, so POWERUP_FSM_STATE is bits 2 to 6 of byte 431.
	 */
	public static enum GbtxRegister {
		POWERUP_FSM_STATE(431, 5, 2);
		int id, length, offset;

		GbtxRegister(int id, int length, int offset) {
			this.id = id;
			this.length = length;
			this.offset = offset;
		}
	};

	public GbtxDepp(String name, JniAdeptDepp depp, int smbBase, int pdmdb) {
		// Same preferences node as JPDMDBDepp uses, since both classes share a package and this
		// node name.
		super(Preferences.userNodeForPackage(GbtxDepp.class).node("JPDMDBDepp"),
			"");
		this.depp = depp;
		this.smbBase = (smbBase & 0xfe);
		this.pdmdb = pdmdb;
		setBorder(BorderFactory.createTitledBorder(name));
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(1, 1, 1, 1);
		gbc.weightx = 1.;
		gbc.weighty = 1.;

		// Location of configuration file
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		JButton jb = new JButton("Choose file");
		jb.setName("choose");
		jb.addActionListener(chooseAL);
		add(jb, gbc);

		// Shows the stored configuration path, VTRX.gbt if none was chosen; the field is not
		// editable, so chooseAL sets its text.
		cfgTF = new JTextField(prefs.get("gbtx."+this.pdmdb+".file-name","VTRX.gbt"));
		cfgTF.setEditable(false);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(cfgTF, gbc);

		// Control for writing the GBTX configuration
		gbc.gridwidth = 1;
		jb = new JButton("Write");
		jb.setName("writeGBTX");
		jb.addActionListener(readWriteAL);
		add(jb, gbc);
		
		gbc.gridwidth = 1;
		jb = new JButton("Read");
		jb.setName("readGBTX");
		jb.addActionListener(readWriteAL);
		add(jb, gbc);
		
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		jb = new JButton("Verify");
		jb.setName("verifyGBTX");
		jb.addActionListener(readWriteAL);
		add(jb, gbc);
		puStateTF = new JTextField(10);
		puStateTF.setEditable(false);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(puStateTF, gbc);
		
		// deppBaseRecv is still 0 here; setDeppSmbBase later moves the table to the real receive
		// base.
		guiTable = new GuiTable(this.depp, this.deppBaseRecv, 512);
		JTable statusTable = guiTable.makeStatusTable(8);
		JScrollPane sp = new JScrollPane(statusTable);
		JPanel panel = new JPanel();
		panel.add(sp);
		panel.setBorder(BorderFactory.createTitledBorder("GBTX registers"));
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(panel, gbc);
	}

	public void setSmbBase(int smbBase) {
		this.smbBase = (smbBase & 0xfe);
	}

	/**
	 * Must run before any transfer, since xfer, load, verify and getGbtxRegister all address these
	 * bases.
	 */
	public void setDeppSmbBase(int recvBase, int sendBase) {
		this.deppBaseRecv = recvBase;
		this.deppBaseSend = sendBase;
		guiTable.setBaseAddress(this.deppBaseRecv);
	}

	public void setDeppConfigBase(int configBase, int configOffset) {
		this.deppBaseConfig = configBase;
		this.deppConfigOffset = configOffset;
	}

	/**
	 * Replaces the inherited node; cfgTF keeps the text read from the old node until a new file is
	 * chosen.
	 */
	public void setPreferencesRoot(Preferences prefs) {
		this.prefs = prefs;
	}

	void xfer(Trigger type) {
		xfer(type, 0);
	}

	/**
	 * For a write the header length is smbData's size with lead bytes included: 366 file lines
	 * give 369 (0x171), sent as 0x71 then 0x01.
	 */
	void xfer(Trigger type, int command) {
		try {
			byte x[];
			if (type == Trigger.SMBWRITE) {
				// Nothing staged, as after a failed file read: no header is written and no toggle
				// is set.
				if (smbData == null)
					return;
				int l = smbData.size();
				x = new byte[] { (byte) (l & 0xff), (byte) ((l >> 8) & 0xff),
						(byte) (smbBase & 0xff), (byte) (command & 0xff),
						(byte) ((command >> 8) & 0xff) };

				depp.put(deppBaseSend, 0, x);
				// Sets the toggle, pushes the one byte at deppConfigOffset from depp's array to
				// the config buffer, then clears the toggle; the clearing is not pushed by this
				// method.
				depp.set("gbtx." + pdmdb + ".i2c.wrtog", true);
				depp.put(deppBaseConfig, deppConfigOffset, depp.getByteArray(1, deppConfigOffset));
				depp.set("gbtx." + pdmdb + ".i2c.wrtog", false);
			} else {
				// A read always asks for 436 bytes (0x1B4, sent as 0xB4 then 0x01), which covers
				// byte 431 read by getGbtxRegister.
				x = new byte[] { (byte) (436 & 0xff),
						(byte) ((436 >> 8) & 0xff), (byte) (smbBase & 0xff),
						(byte) (command & 0xff), (byte) ((command >> 8) & 0xff) };
				depp.put(deppBaseSend, 0, x);
				depp.set("gbtx." + pdmdb + ".i2c.rdtog", true);
				depp.put(deppBaseConfig, deppConfigOffset, depp.getByteArray(1, deppConfigOffset));
				depp.set("gbtx." + pdmdb + ".i2c.rdtog", false);
			}
		} catch (DeppException e) {
			System.out.println("GbtxDepp::xfer() DEPP exception");
		}
	}

	void load() {
		if (smbData == null)
			smbData = new ByteArrayOutputStream();
		smbData.reset();
		int data;
		try (BufferedReader br = new BufferedReader(new FileReader(
					prefs.get("gbtx." + pdmdb + ".file-name", "VTRX.gbt")))) {
			smbData.write(0);
			smbData.write(0);
			smbData.write(0);
			for (;;) {
				String line = br.readLine();
				if (line == null)
					break;
				data = Integer.parseInt(line, 16);
				smbData.write(data & 0xff);
			}
			byte[] x = smbData.toByteArray();
			depp.put(deppBaseSend, 2, x);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// Nothing loaded, so the write that follows is skipped.
			smbData = null;
		} catch (DeppException e) {
			System.out.println("GbtxDepp::load() Depp exception");
		}
	}

	/**
	 * Reads one byte at offset r.id of the receive buffer and extracts the field; for
	 * POWERUP_FSM_STATE the shifts are 1 then 3, so a raw 0x7C becomes 0xF8, then 0x1F, which is
	 * 31.
	 */
	public byte getGbtxRegister(GbtxRegister r) {
		int result;
		byte[] x = new byte[1];
		try { 
			depp.getBytes(deppBaseRecv, r.id, x);
		} catch (DeppException e) {
			System.out.println("GbtxDepp::getGbtxRegister() DEPP exception");
			// A failed read gives 0xFF, which no field shorter than 8 bits takes.
			return (byte)0xff;
		}	
		// Sign extension of a byte above 0x7F does no harm, since both paths mask with 0xff.
		result = x[0];
		// Move the field to the top of the byte, then down to bit 0
		if (r.length != 8)
			result = ((byte) (result << (8 - r.length - r.offset)) & 0xff) >>> (8 - r.length);
		return (byte)(result & 0xff);
	}
	
	/**
	 * Cancelling or picking something that is not a file returns before anything is staged or
	 * sent; otherwise the lead bytes 0, 238, 0 precede the file data.
	 */
	public void writeEfuseData() {
		JFileChooser fc = new JFileChooser(prefs.get("gbtx.efuse-path", "."));
		fc.setFileFilter(new FileNameExtensionFilter("GBTX efuse settings (GBF)",
			"gbf"));
		if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
			return;
		File file = fc.getSelectedFile();
		if (!file.isFile())
			return;
		if (smbData == null)
			smbData = new ByteArrayOutputStream();
		smbData.reset();
		int data;
		String line;
		try (BufferedReader br = new BufferedReader(new FileReader(fc
					.getSelectedFile()))) {
			smbData.write(0);
			smbData.write(238);
			smbData.write(0);
			for (;;) {
				line = br.readLine();
				if (line == null)
					break;
				data = Integer.parseInt(line, 16);
				smbData.write(data & 0xff);
			}
			byte[] x = smbData.toByteArray();
			depp.put(deppBaseSend, 2, x);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			smbData = null;
		} catch (DeppException e) {
			System.out.println("GbtxDepp::writeEfuseData() Depp exception");
		}
		// Reached even after a DEPP failure; after a read failure smbData is null and nothing is
		// sent. The efuse command 238 goes in the header, where the lead bytes stand.
		xfer(Trigger.SMBWRITE, 238);
	}

	/**
	 * Compares the first 366 bytes of the receive buffer with the stored file line by line,
	 * printing each mismatch with the file value unsigned and the read value signed, e.g. [5]
	 * 200!=-128. The file must have at most 366 lines, as address indexes x directly.
	 */
	void verify() {
		byte[] x = new byte[366];
		try { 
			// Holds only what the last SMBREAD left in the buffer.
			depp.getBytes(deppBaseRecv, 0, x);
			BufferedReader br = new BufferedReader(new FileReader(
					prefs.get("gbtx."+this.pdmdb+".file-name", "VTRX.gbt")));
			int address = 0;
			for (;;) {
				String line = br.readLine();
				if (line == null)
					break;
				int data = Integer.parseInt(line, 16);
				byte b = (byte) (data & 0xff);
				if ( b != x[address]) 
					System.out.println("["+address+"] "+(b&0xff)+"!="+x[address]);
				address += 1;
			}
			br.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (DeppException e) {
			System.out.println("GbtxDepp::load() Depp exception");
		}	
	}
	
	/**
	 * Stores the chosen file's folder and absolute path under the per-board keys, so load and
	 * verify use the file from then on and the chooser opens in that folder next time.
	 */
	ActionListener chooseAL = new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
			JFileChooser fc = new JFileChooser(prefs.get("gbtx."+pdmdb+".dir",
					"."));
			fc.setFileFilter(new FileNameExtensionFilter("GBTX settings (GBT)",
					"gbt"));
			if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
				return;
			File file = fc.getSelectedFile();
			if (!file.isFile())
				return;
			prefs.put("gbtx."+pdmdb+".dir", fc.getSelectedFile().getParent());
			prefs.put("gbtx."+pdmdb+".file-name", fc.getSelectedFile()
					.getAbsolutePath());
			cfgTF.setText(prefs.get("gbtx."+pdmdb+".file-name", "VTRX.gbt"));
		}//actionPerformed()
	};
	
	/**
	 * Dispatches on the button names set in the constructor; renaming a button there drops its
	 * action here.
	 */
	ActionListener readWriteAL = new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
			JButton jb = (JButton) ae.getSource();
			try {
				if (jb.getName().equals("writeGBTX")) {
					// load must come first: it stages smbData and the data bytes that xfer's
					// header then partly covers.
					load();
					xfer(Trigger.SMBWRITE);
				} else if (jb.getName().equals("readGBTX")) {
					xfer(Trigger.SMBREAD);
					// Sleeps on the Swing event thread, so the window does not respond for these
					// 100 ms.
					Thread.sleep(100);
					guiTable.updateStatusTable();
					byte powerUpState = getGbtxRegister(GbtxRegister.POWERUP_FSM_STATE);
					// Maps the state number to a label kept in preferences, e.g. state 31 looks up
					// gbtx.powerup-state.31; with no entry the field shows Unknown.
					puStateTF.setText(prefs.get("gbtx.powerup-state."+(powerUpState&0xff), "Unknown"));
				} else if (jb.getName().equals("verifyGBTX")) {
					// Gives the read time to finish, as for Read, before the data is compared.
					xfer(Trigger.SMBREAD);
					Thread.sleep(100);
					verify();
				}}
			catch(InterruptedException e) {
				System.out.println("Sleep interrupted");
			}
		}//actionPerformed()
	};// readWriteAL

}
