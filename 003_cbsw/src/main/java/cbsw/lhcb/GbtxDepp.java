package cbsw.lhcb;

import cbsw.gui.GuiJPanel;
import cbsw.instrument.adept.GuiTable;
import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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
	int deppBaseRecv, deppBaseSend, deppBaseConfig, deppConfigOffset;
	int smbBase, pdmdb;
	ByteArrayOutputStream smbData;
	GuiTable guiTable;
	JTextField puStateTF;
	public static enum Trigger {SMBREAD, SMBWRITE};
	public static enum GbtxRegister {
		POWERUP_FSM_STATE(431, 5, 2);

		private int id, length, offset;

		GbtxRegister(int id, int length, int offset) {
			this.id = id;
			this.length = length;
			this.offset = offset;
		}
	};

	public GbtxDepp(String title, JniAdeptDepp depp, int smbBase, int pdmdb) {
		super(Preferences.userNodeForPackage(GbtxDepp.class).node("JPDMDBDepp"), "");
		this.depp = depp;
		// Bit 0 is cleared so the stored address always has an even low bit.
		this.smbBase = smbBase & 0xFE;
		this.pdmdb = pdmdb;
		setBorder(BorderFactory.createTitledBorder(title));
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.VERTICAL;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(1, 1, 1, 1);
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = 1;
		JButton bt = new JButton("Write");
		bt.setName("writeGBTX");
		bt.addActionListener(readWriteAL);
		add(bt, c);
		c.gridwidth = 1;
		bt = new JButton("Read");
		bt.setName("readGBTX");
		bt.addActionListener(readWriteAL);
		add(bt, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		bt = new JButton("Verify");
		bt.setName("verifyGBTX");
		bt.addActionListener(readWriteAL);
		add(bt, c);
		puStateTF = new JTextField(10);
		puStateTF.setEditable(false);
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(puStateTF, c);
		// deppBaseRecv is still 0 here; setDeppSmbBase updates the table's base later.
		guiTable = new GuiTable(depp, deppBaseRecv, 512);
		JTable table = guiTable.makeStatusTable(8);
		JScrollPane scrollPane = new JScrollPane(table);
		JPanel panel = new JPanel();
		panel.add(scrollPane);
		panel.setBorder(BorderFactory.createTitledBorder("GBTX registers"));
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(panel, c);
	}

	public void setSmbBase(int smbBase) {
		this.smbBase = smbBase & 0xFE;
	}

	public void setDeppSmbBase(int deppBaseRecv, int deppBaseSend) {
		this.deppBaseRecv = deppBaseRecv;
		this.deppBaseSend = deppBaseSend;
		guiTable.setBaseAddress(this.deppBaseRecv);
	}

	public void setDeppConfigBase(int deppBaseConfig, int deppConfigOffset) {
		this.deppBaseConfig = deppBaseConfig;
		this.deppConfigOffset = deppConfigOffset;
	}

	public void setPreferencesRoot(Preferences prefs) {
		this.prefs = prefs;
	}

	void xfer(Trigger trigger) {
		xfer(trigger, 0);
	}

	void xfer(Trigger trigger, int offset) {
		try {
			if(trigger == Trigger.SMBWRITE) {
				// Nothing has been loaded yet, so there is nothing to send.
				if(smbData == null) return;
				int bc = smbData.size();
				// The 5-byte header is byte count (low byte, high byte), SMBus address, then
				// register offset (low byte, high byte); e.g. 366 bytes at offset 0 gives 0x6E
				// 0x01 addr 0x00 0x00.
				byte[] buf = {(byte)(bc & 0xFF), (byte)((bc>>8) & 0xFF), (byte)(smbBase & 0xFF),
					(byte)(offset & 0xFF), (byte)((offset>>8) & 0xFF)};
				depp.putBytes(deppBaseSend, 0, buf);
				// The write is started by a true-then-false pulse on wrtog; each toggle is pushed
				// to the config block through the same offset before the bit is cleared again.
				depp.set("gbtx."+pdmdb+".i2c.wrtog", true);
				depp.putBytes(deppBaseConfig, deppConfigOffset, depp.getByteArray(1, deppConfigOffset));
				depp.set("gbtx."+pdmdb+".i2c.wrtog", false);
			} else {
				// A read always requests 436 bytes from the given offset, regardless of what was
				// loaded.
				int bc = 436;
				byte[] buf = {(byte)(bc & 0xFF), (byte)((bc>>8) & 0xFF), (byte)(smbBase & 0xFF),
					(byte)(offset & 0xFF), (byte)((offset>>8) & 0xFF)};
				depp.putBytes(deppBaseSend, 0, buf);
				depp.set("gbtx."+pdmdb+".i2c.rdtog", true);
				depp.putBytes(deppBaseConfig, deppConfigOffset, depp.getByteArray(1, deppConfigOffset));
				depp.set("gbtx."+pdmdb+".i2c.rdtog", false);
			} 
		} catch(JniAdeptDepp.DeppException e) { System.out.println("GbtxDepp::xfer() DEPP exception"); }
	}

	void load() {
		JFileChooser fc = new JFileChooser(prefs.get("gbtx."+pdmdb+".path", "."));
		fc.setFileFilter(new FileNameExtensionFilter("GBTX settings (GBT)", "gbt"));
		if(fc.showOpenDialog(null)!=0) return;
		if(!fc.getSelectedFile().isFile()) return;
		prefs.put("gbtx."+pdmdb+".path", fc.getSelectedFile().getParent());
		// Reset so that a second load does not append to the bytes of an earlier file.
		if(smbData==null) smbData = new ByteArrayOutputStream();
		smbData.reset();
		try {
			BufferedReader in = new BufferedReader(new FileReader(fc.getSelectedFile()));
			// Three zero bytes lead the data, and the buffer is written at send offset 2, so the
			// file bytes start at send offset 5, after the header that xfer writes from offset 0.
			smbData.write(0);
			smbData.write(0);
			smbData.write(0);
			String line;
			int index = 0;
			while((line = in.readLine()) != null) {
				// Each line holds one byte in hex; only the low 8 bits of the parsed value are
				// kept.
				int b = Integer.parseInt(line, 16);
				smbData.write(b & 0xFF);
			}
			byte[] buf = smbData.toByteArray();
			depp.putBytes(deppBaseSend, 2, buf);
		} catch(IOException e) { e.printStackTrace();
		} catch(JniAdeptDepp.DeppException e) { System.out.println("GbtxDepp::load() Depp exception"); }
	}

	public byte getGbtxRegister(GbtxRegister register) {
		byte[] buf = new byte[1];
		try {
			depp.getBytes(deppBaseRecv, register.id, buf);
		} catch(JniAdeptDepp.DeppException e) { System.out.println("GbtxDepp::getGbtxRegister() DEPP exception"); }
		byte b = buf[0];
		// keep only the register's bit field, shifted down to bit 0
		if(register.length != 8) b = (byte)(((byte)(b << (8-register.length-register.offset))&0xFF) >>> (8-register.length));;
		return b;
	}

	void verify() {
		JFileChooser fc = new JFileChooser(prefs.get("gbtx."+pdmdb+".path", "."));
		fc.setFileFilter(new FileNameExtensionFilter("GBTX settings (GBT)", "gbt"));
		if(fc.showOpenDialog(null)!=0) return;
		if(!fc.getSelectedFile().isFile()) return;
		// Only the first 366 received bytes are compared; a file with more lines runs past this
		// array.
		byte[] gbtxState = new byte[366];
		try {
			depp.getBytes(deppBaseRecv, 0, gbtxState);
			BufferedReader in = new BufferedReader(new FileReader(fc.getSelectedFile()));
			String line;
			int index = 0;
			while((line = in.readLine()) != null) {
				byte b = (byte)(Integer.parseInt(line, 16) & 0xFF);
				// The expected value is printed unsigned, the read value signed.
				if(b != gbtxState[index]) System.out.println("["+index+"] "+(b&0xFF)+"!="+gbtxState[index]);
				index++;
			}
		} catch(IOException e) { e.printStackTrace();
		} catch(JniAdeptDepp.DeppException e) { System.out.println("GbtxDepp::load() Depp exception"); }
	}

	ActionListener readWriteAL = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			JButton bt = (JButton)e.getSource();
			if(bt.getName().equals("writeGBTX")) {
				// Data is loaded into the send buffer first, since xfer sends nothing while
				// smbData is null.
				load();
				xfer(Trigger.SMBWRITE);
			} else if(bt.getName().equals("readGBTX")) {
				try {
					xfer(Trigger.SMBREAD);
					// This gives the read time to complete before the table and the power-up state
					// are read back.
					Thread.sleep(100);
					guiTable.updateStatusTable();
					byte puState = getGbtxRegister(GbtxRegister.POWERUP_FSM_STATE);
					// The state name is looked up in preferences by its number, falling back to
					// "Unknown".
					puStateTF.setText(prefs.get("gbtx.powerup-state."+(puState&0xFF), "Unknown"));
				} catch(InterruptedException ex) { System.out.println("Sleep interrupted"); }
			} else if(bt.getName().equals("verifyGBTX")) {
				// Verify reads straight after triggering, with no wait like the one Read uses.
				xfer(Trigger.SMBREAD);
				verify();
			}
		}
	};
}
