/*
 * Drives one FPGA on a JTAG chain through an SCA link. Each button command fills the shared
 * TapBuilder with a TAP sequence, packAndGo turns it into SCA JTAG register writes followed by GO
 * and TDI read requests, and unpackData takes the reply from the receive buffer and keeps only the
 * masked TDO bits. Each tap-based operation clears the builder first, and it must push and unpack
 * its sequence before another operation begins. Loading a bin file runs program() on a
 * ProgramThread, and while that thread is alive actionPerformed ignores every command except file
 * selection.
 */
package cbsw.lhcb;

import cbsw.gui.GuiJPanel;
import cbsw.instrument.TapBuilder;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.BitSet;
import java.util.prefs.Preferences;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

class XilS7Control extends GuiJPanel implements ActionListener {
	ScaDepp sca;
	int chainPosition; // JTAG chain position
	ProgramThread pth;
	/**
	 * Doublewords per programming page: up to four TDO writes plus one GO, as queued by each pass
	 * of the loop in program().
	 */
	final int txPageSize = 5;
	/**
	 * Pages queued before the transmit buffer is sent, so program() allocates 1 + 5 * 16 = 81
	 * doublewords for each group.
	 */
	final int txPages = 16;

	/**
	 * Each tap-based operation clears and refills this single builder; tlr() and rti() write the
	 * registers directly instead.
	 */
	TapBuilder tap;
	JTextField statusTF;
	JTextField binTF;
	

	public XilS7Control(ScaDepp sca, int chainPosition) {
		// The node name does not depend on chainPosition, so every instance reads and writes the
		// same bin.dir and bin.file-name.
		super(Preferences.userNodeForPackage(XilS7Control.class).node("JPDMDBDepp"),"");
		this.tap = new TapBuilder(1, chainPosition);
		this.sca = sca;
		this.chainPosition = chainPosition;
		this.setName("FPGA."+this.chainPosition);
		this.setBorder(BorderFactory.createTitledBorder("FPGA."+this.chainPosition));
		this.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.VERTICAL;
		c.anchor= GridBagConstraints.CENTER;
		c.insets = new Insets(1, 1, 1, 1);
		c.weightx = 1.0f; // all remaining horizontal space to ...
		c.weighty = 1.0f; // all remaining vertical space to ...
		c.fill = GridBagConstraints.BOTH;

		// GO-button
		JButton goButton = new JButton("Load FPGA");
		goButton.addActionListener(this);
		goButton.setActionCommand("load");
		c.gridwidth = 1;
		this.add(goButton, c);

		// bin file selection
		JButton binButton = new JButton("Choose file");
		binButton.addActionListener(this);
		binButton.setActionCommand("choose");
		c.gridwidth = 1;
		this.add(binButton, c);
		binTF = new JTextField(prefs.get("bin.file-name", "pdmdb.bin"));
		binTF.setEditable(false);
		c.gridwidth = GridBagConstraints.REMAINDER; // end row
		this.add(binTF, c);


		// JTAG control
		JButton statusButton = new JButton("Status");
		statusButton.addActionListener(this);
		statusButton.setActionCommand("status");
		c.gridwidth = 1;
		this.add(statusButton, c);
		statusTF = new JTextField(10);
		statusTF.setEditable(false);
		c.gridwidth = GridBagConstraints.REMAINDER; // end row
		this.add(statusTF, c);
		
		// JTAG state buttons, on one row
		JButton jTagShutdownButton = new JButton("JSHUTDOWN");
		jTagShutdownButton.addActionListener(this);
		jTagShutdownButton.setActionCommand("jshutdown");
		c.gridwidth = 1;
		this.add(jTagShutdownButton, c);
		JButton jTagStartButton = new JButton("JSTART");
		jTagStartButton.addActionListener(this);
		jTagStartButton.setActionCommand("jstart");
		c.gridwidth = 1;
		this.add(jTagStartButton, c);
		JButton jTagTlrButton = new JButton("TLR");
		jTagTlrButton.addActionListener(this);
		jTagTlrButton.setActionCommand("tlr");
		c.gridwidth = 1;
		this.add(jTagTlrButton, c);
		JButton jTagRtiButton = new JButton("RTI");
		jTagRtiButton.addActionListener(this);
		jTagRtiButton.setActionCommand("rti");
		c.gridwidth = 1;
		this.add(jTagRtiButton, c);
		JButton jTagDnaButton = new JButton("DNA");
		jTagDnaButton.addActionListener(this);
		jTagDnaButton.setActionCommand("dna");
		c.gridwidth = GridBagConstraints.REMAINDER; // end row
		this.add(jTagDnaButton, c);

	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		// While programming runs, the JTAG buttons are ignored, so no sequence interleaves with it.
		if(pth != null && pth.isAlive() && !command.equals("choose")) return;
		if(command.equals("jstart")){
			jstart();
		}
		else if(command.equals("jshutdown")){
			jshutdown();
		}
		else if(command.equals("dna")){
			dna();
		}
		else if(command.equals("tlr")){
			tlr();
		}
		else if(command.equals("rti")){
			rti();
		}
		else if(command.equals("status")){
			// The four readings are four separate JTAG sequences, run one after another on the
			// event thread.
			int id = idcode();
			double temp = xadcTemperature();
			double vccint = xadcVoltage(1);
			double vccaux = xadcVoltage(2);
			statusTF.setText(String.format("IDCODE: %1$08x, Temp[C]=%2$3.1f, VCCint[V]=%3$4.2f, VCCaux[V]=%4$4.2f", id, temp, vccint, vccaux));
		}
		else if(command.equals("choose")){
			JFileChooser fc = new JFileChooser(prefs.get("bin.dir", "."));
			FileFilter filter = new FileNameExtensionFilter("FPGA bin files (BIN)", "bin");
			fc.setFileFilter(filter);
			int returnVal = fc.showOpenDialog(null);

			// A cancelled dialog, or a selection that is not a regular file, leaves the stored
			// directory and file name unchanged.
			if (returnVal != JFileChooser.APPROVE_OPTION) {
				return;
			}
			if(!fc.getSelectedFile().isFile()){
				return;
			}
			prefs.put("bin.dir", fc.getSelectedFile().getParent());
			prefs.put("bin.file-name", fc.getSelectedFile().getAbsolutePath());
			binTF.setText(prefs.get("bin.file-name", "pdmdb.bin"));
		}
		else if(command.equals("load")){
			// Programming runs off the event thread so the GUI stays responsive.
			pth = new ProgramThread();
			pth.start();
		}
	}

	// push accumulated TAP to FIFO
	public void packAndGo(){
		tap.show();
		ByteBuffer tdo = tap.tdoToByteBuffer();
		ByteBuffer tms = tap.tmsToByteBuffer();
		int bitCount = tap.length();
		if(bitCount < 1) return;

		// double words used:
		// CTRL and GO, plus TDO, TMS and TDI read for each 32-bit word
		sca.allocateTxRxBuffers(2 + 3 * ((bitCount + 31) / 32));
		// The low 7 bits of the bit count go into the control word, e.g. 70 bits give 0x9000 |
		// 0x46 = 0x9046; the count is taken modulo 128.
		sca.infoTx("JTAG_W_CTRL", 0x9000 | (bitCount & 0x007f));
		// One TDO word and one TMS word per started 32-bit group, read at byte offset i/8; e.g. 70
		// bits give groups at byte offsets 0, 4 and 8.
		for (int i = 0; i < bitCount; i += 32) {
			sca.infoTx("JTAG_W_TDO" + i / 32, tdo.getInt(i / 8));
			sca.infoTx("JTAG_W_TMS" + i / 32, tms.getInt(i / 8));
		}
		sca.infoTx("JTAG_GO", 0);

		// The TDI reads are queued after GO, one per 32-bit group, each with the value 0.
		for (int i = 0; i < bitCount; i += 32) {
			sca.infoTx("JTAG_R_TDI" + i / 32, 0);
		}
		// write tx buffer
		sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
	}

	//unpack readback data according to TDO mask
	public byte[] unpackData(){
		int bitCount = tap.length();
		if(bitCount < 1) return null;
		// This must match the count that packAndGo allocated for the same tap contents, so it is
		// only valid right after packAndGo; e.g. 70 bits give 2 + 3*3 = 11 doublewords.
		int dwCount = 2 + 3 * ((bitCount + 31) / 32);
		byte[] unpackedBuffer = new byte[dwCount * 4];
		// Each received doubleword takes 16 bytes, and getRxIndex picks which of them carry the 4
		// payload bytes; a negative index skips that byte.
		byte[] convertedBuffer = new byte[dwCount * 16];
		sca.getBytes(DeppBuffer.HDLCRX.base, 0, convertedBuffer);
		int n = 0;
		for (int i = 0; i < dwCount; i++) {
			for (int j = 0; j < 4; j++) {
				int q = sca.getRxIndex(i, j);
				if (q < 0)
					continue; // skip
				unpackedBuffer[n++] = convertedBuffer[i * 16 + q];
			}
		}

		// Keep only the TDO bits selected by `TDO_mask`, shifted to start at bit 0
		ByteBuffer bb = tap.tdoMaskToByteBuffer();
		BitSet mask = BitSet.valueOf(bb);
		BitSet data = BitSet.valueOf(unpackedBuffer);
		data.and(mask);
		// i0 is the first masked bit, and every kept bit is shifted down by i0; e.g. mask bits
		// 38..69 become bits 0..31. With an empty mask, data is empty too, and the result is an
		// empty array.
		int i0 = mask.nextSetBit(0);

		IntStream stream = data.stream();
		BitSet result = new BitSet();
		stream.forEach(b -> result.set(b - i0));
		// toByteArray is little-endian and drops trailing zero bytes, so the callers pad it back
		// with copyOfRange.
		return result.toByteArray();
	}

	public short  xadc(int reg) {
		tap.clear();
		tap.rti(0);
		tap.ir("110111", false); 
		// OR-ing in 0x400 forces an 11-digit binary string so that leading zeros survive, and
		// substring(1,11) then drops that marker bit; e.g. reg 2 gives 10000000010, which becomes
		// 0000000010.
		String daddr = Integer.toString( reg & 0x3ff | 0x0400, 2);
		daddr = daddr.substring(1,11);
		tap.dr("000001"+daddr+"0000000000000000",true);
		// The same sequence is sent twice, and only the reply left after the second send is
		// unpacked.
		packAndGo();
		packAndGo();
		byte[] rd = Arrays.copyOfRange(unpackData(), 0, 2);
		ByteBuffer bb = ByteBuffer.wrap(rd);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// The first two reply bytes are read little-endian and the upper 12 bits are kept; e.g.
		// 0xA5B0 gives 0xA5B. The mask clears any sign extension.
		short adc = (short) (bb.getShort(0) >>> 4 & 0xfff);
		return adc;
	}

	public double  xadcTemperature() {
		short adc = xadc(0);
		double temp = adc;
		// The 12-bit code is scaled to kelvin and then converted to Celsius; e.g. code 2500 gives
		// about 307.6 - 273.15 = 34.5.
		temp *=503.975/4096;
		temp -=273.15;
		return temp;
	}
	public double  xadcVoltage(int reg) {
		short adc = xadc(reg);
		double volt = adc;
		// 4096 codes span 3 V, e.g. code 1365 gives about 1.0 V; the status command reads
		// registers 1 and 2.
		volt *=3.0/4096;
		return volt;
	}

	public int idcode() {
		tap.clear();
		tap.rti(0);
		tap.ir("001001", false); 
		tap.dr("00000000000000000000000000000000",true);
		packAndGo();
		// copyOfRange fills with zeros any high bytes that toByteArray dropped, so an all-zero
		// reply yields 0.
		byte[] rd = Arrays.copyOfRange(unpackData(), 0, 4);
		ByteBuffer bb = ByteBuffer.wrap(rd);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getInt();
	}

	public void dna() {
		tap.clear();
		tap.rti(0);
		tap.ir("010000", true);
		tap.ir("010111", false); 
		tap.dr("000000000000000000000000000000000000000000000000000000000",true);
		tap.ir("010110", true);
		packAndGo();
		byte[] bytes = unpackData();
		// unpackData returns null only when the tap holds no bits.
		if(bytes == null) return;
		StringBuffer sb = new StringBuffer("DNA:");
		// The bytes are printed from the last to the first, so the most significant byte leads the
		// hex string.
		for(int i = bytes.length-1; i >= 0; i--){
			sb.append(String.format("%1$02x", bytes[i]));
		}
		statusTF.setText(sb.toString());
	}

	public void jstart() {
		tap.clear();
		tap.rti(0); 
		tap.ir("001100", true); 
		packAndGo();
		// Toggle TCK 16 times
		for (int i = 0; i < 16; i++) {
			// Each of the 16 passes is its own six-doubleword transfer, with every TMS word set to
			// zero.
			sca.allocateTxRxBuffers(6);
			sca.infoTx("JTAG_W_CTRL", 0x9000);
			sca.infoTx("JTAG_W_TMS0", 0x0);
			sca.infoTx("JTAG_W_TMS1", 0x0);
			sca.infoTx("JTAG_W_TMS2", 0x0);
			sca.infoTx("JTAG_W_TMS3", 0x0);
			sca.infoTx("JTAG_GO", 0x00);
			sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
		}
		System.out.println("jstart(): Done.");
	}

	public void tlr() {
		sca.allocateTxRxBuffers(3);
		// 0x9020 puts 32 in the count field, so all 32 TMS bits shift as ones.
		sca.infoTx("JTAG_W_CTRL", 0x9020);
		sca.infoTx("JTAG_W_TMS0", 0xffffffff);
		sca.infoTx("JTAG_GO", 0x00);
		sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
		System.out.println("tlr(): Done.");
	}

	public void rti() {
		sca.allocateTxRxBuffers(3);
		sca.infoTx("JTAG_W_CTRL", 0x9020);
		// The only difference from tlr() is that the top TMS bit is 0.
		sca.infoTx("JTAG_W_TMS0", 0x7fffffff);
		sca.infoTx("JTAG_GO", 0x00);
		sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
		System.out.println("rti(): Done.");
	}

	public void jshutdown() {
		tap.clear();
		tap.rti(0);
		tap.ir("001101", true); 
		tap.clock(16);
		packAndGo();
		System.out.println("jshutdown(): Done.");
	}

	/**
	 * Sends the stored bin file: shutdown, IR 000101 with a null DR, a CTRL write, then 16-byte
	 * pages of TDO writes plus GO, flushed in groups, followed by a TMS tail, jstart() and tlr().
	 */
	public void program() {
		File bin = new File(prefs.get("bin.file-name", "pdmdb.bin"));
		InputStream is = null;
		try {
			is = Files.newInputStream(bin.toPath());
		}
		catch(IOException ex){ 
			// If the file cannot be opened, nothing is sent to the device.
			System.err.println("XilS7Control.program(): cannot open " + bin);
			return;
		}
		jshutdown();
		tap.clear();
		tap.ir("000101", false); // CFG_IN
		tap.dr(null, false); // NULL
		packAndGo();

		// This transfer holds only the zeroed TMS words and CTRL 0x9800, with no GO; the first GO
		// comes with the first page.
		sca.allocateTxRxBuffers(5);
		sca.infoTx("JTAG_W_TMS0", 0);
		sca.infoTx("JTAG_W_TMS1", 0);
		sca.infoTx("JTAG_W_TMS2", 0);
		sca.infoTx("JTAG_W_TMS3", 0);
		sca.infoTx("JTAG_W_CTRL", 0x9800);
		// write now
		sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);

		int page = 0;
		sca.allocateTxRxBuffers(1+txPageSize*txPages);
		byte[] rbuf = new byte[16];
		ByteBuffer bb = ByteBuffer.wrap(rbuf);
		int nbw = 0;
		try {
			do {
				nbw = is.read(rbuf);
				if(nbw < 0) break; // EOF: no GO without new TDO words
				for (int i = 0; i < rbuf.length/4; i++) {
					// The registers go in reverse order, so the first file word lands in TDO3 and
					// the fourth in TDO0; ByteBuffer reads each word big-endian.
					int reg = (3-i) % 4;
					// Only whole words are written: a short read of 10 bytes writes TDO3 and TDO2,
					// skips the last two bytes and still queues GO. Any short read also ends the
					// loop.
					if(i < nbw/4){
						sca.infoTx("JTAG_W_TDO"+reg, bb.getInt(4*i));
					}
				}
				sca.infoTx("JTAG_GO", 0); // The ordering is important - keep GO at the end
				page++;
				// The buffer is flushed on full groups of pages; what is queued after the last
				// full group is pushed before the tail.
				if((page % txPages) == 0){
					sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
					sca.resetBuffers();
					if((page % 8000) == 0) System.out.println("page="+page);
				}

			} while (nbw == 16); // stop at EOF
		}
		catch(IOException ex){}
		try { is.close(); } catch(IOException ex){}
		// e.g. with 100 pages, groups go out at 16 through 96 and the last 4 pages go out here; a
		// count that is an exact multiple of 16 sends nothing extra.
		if((page % txPages) != 0) sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
		// extra clock tail
		sca.allocateTxRxBuffers(2);
		sca.infoTx("JTAG_W_TMS0", 6); // TMS->RUN-IDLE
		sca.infoTx("JTAG_GO", 0); // The ordering is important - keep GO at the end
		sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
		jstart();
		tlr();
		System.out.println("program(): Done.");
	}
	
	/**
	 * Runs program() once off the event thread; actionPerformed checks isAlive() on this thread to
	 * block the other commands.
	 */
	public class ProgramThread extends Thread  {
		public void run()  {
			program();
		}
	}

}
