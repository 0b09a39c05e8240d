package cbsw.lhcb;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Panel for slow control of one EC: CLARO configuration over SPI,
 * DAC setting and ADC readout.
 *
 */
class EcControl extends JPanel implements ActionListener {
	ScaDepp sca;
	JniCLARO cla = new JniCLARO();
	int ec;
	JTextField claroTF,dacTF;
	JSpinner adcS;

	byte[] claroBuf;
	
	PdmdbFeb[] febs;
	EcAdc[] adcs;

	public EcControl(ScaDepp sca, int ec) {
		this.sca = sca;
		this.ec = ec;

		setName("EC." + this.ec);

		claroBuf = new byte[16];

		febs = new PdmdbFeb[2];
		adcs = new EcAdc[5];
		
		// Only EC numbers 0..3 are mapped; any other value leaves febs and adcs filled with nulls.
		switch (this.ec) {
		case 0:
			febs[0] = PdmdbFeb.EC0_FEB1;
			febs[1] = PdmdbFeb.EC0_FEB2;
			adcs[0] = EcAdc.EC0_FEB1T;
			adcs[1] = EcAdc.EC0_FEB2T;
			adcs[2] = EcAdc.EC0_SBASET;
			adcs[3] = EcAdc.EC0_BASET;
			adcs[4] = EcAdc.EC0_BKBT;
			break;
		case 1:
			febs[0] = PdmdbFeb.EC1_FEB1;
			febs[1] = PdmdbFeb.EC1_FEB2;
			adcs[0] = EcAdc.EC1_FEB1T;
			adcs[1] = EcAdc.EC1_FEB2T;
			adcs[2] = EcAdc.EC1_SBASET;
			adcs[3] = EcAdc.EC1_BASET;
			adcs[4] = EcAdc.EC1_BKBT;
			break;
		case 2:
			febs[0] = PdmdbFeb.EC2_FEB1;
			febs[1] = PdmdbFeb.EC2_FEB2;
			adcs[0] = EcAdc.EC2_FEB1T;
			adcs[1] = EcAdc.EC2_FEB2T;
			adcs[2] = EcAdc.EC2_SBASET;
			adcs[3] = EcAdc.EC2_BASET;
			adcs[4] = EcAdc.EC2_BKBT;
			break;
		case 3:
			febs[0] = PdmdbFeb.EC3_FEB1;
			febs[1] = PdmdbFeb.EC3_FEB2;
			adcs[0] = EcAdc.EC3_FEB1T;
			adcs[1] = EcAdc.EC3_FEB2T;
			adcs[2] = EcAdc.EC3_SBASET;
			adcs[3] = EcAdc.EC3_BASET;
			adcs[4] = EcAdc.EC3_BKBT;
			break;
		}

		this.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(1,1,1,1);
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;

		// configure claro
		JButton btn;
		btn = new JButton("Configure");
		btn.addActionListener(this);
		btn.setActionCommand("configure");
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		this.add(btn,gbc);
		
		// configuration file
		btn = new JButton("Choose file");
		btn.addActionListener(this);
		btn.setActionCommand("choose");
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridwidth = 1;

		this.add(btn,gbc);
		claroTF = new JTextField(
				Preferences.userNodeForPackage(ScaPanel.class)
				    .node("SCA").get("claro.filename","claro.spi"));
		claroTF.setEditable(false);
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		this.add(claroTF,gbc);

		// verify claro
		btn = new JButton("Verify");
		btn.addActionListener(this);
		btn.setActionCommand("verify");
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 2;
		this.add(btn,gbc);
		
		// spi self-test
		btn = new JButton("SPI test");
		btn.addActionListener(this);
		btn.setActionCommand("spi-test");
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		this.add(btn,gbc);

		// set DAC
		gbc.gridy = 2;
		btn = new JButton("Set DAC");
		btn.addActionListener(this);
		btn.setActionCommand("dac");
		gbc.gridx = 0;
		gbc.gridwidth = 1;
		this.add(btn,gbc);
		
		dacTF = new JTextField("00");
		gbc.gridx = 1;
		gbc.gridwidth = 1;
		this.add(dacTF,gbc);
		
		// read ADCs
		btn = new JButton("Read ADCs");
		btn.addActionListener(this);
		btn.setActionCommand("adc");
		gbc.gridx = 2;
		gbc.gridwidth = 1;
		this.add(btn,gbc);
		
		adcS = new JSpinner(new SpinnerListModel());
		gbc.gridx = 3;
		gbc.gridwidth = 1;
		this.add(adcS,gbc);
		((JSpinner.DefaultEditor)adcS.getEditor()).getTextField().setEditable(false);
	}

	public void actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();
		String cmd = evt.getActionCommand();
		
		if (cmd.equals("configure")) {
			// load states from the file named in the preferences, and send them only if it holds
			// this EC's block
			if (cla.setStateFromFile(
					Preferences.userNodeForPackage(ScaPanel.class)
					    .node("SCA").get("claro.filename","claro.spi"),this.ec))
				// send to claro
				this.claroSpi(true);
		} else if (cmd.equals("verify")) {
			JButton but = (JButton)source;
			but.setBackground(Color.YELLOW);

			if (this.verify())
				but.setBackground(Color.GREEN);
			else
				but.setBackground(Color.ORANGE);
		} else if (cmd.equals("spi-test")) {
			JButton but = (JButton)source;
			but.setBackground(Color.YELLOW);

			if (this.spiTest())
				but.setBackground(Color.GREEN);
			else
				but.setBackground(Color.ORANGE);
		} else if (cmd.equals("choose")) {
			chooseConfigurationFile();
		} else if (cmd.matches("dac")) {
			// The DAC field is parsed as hexadecimal; invalid text throws NumberFormatException,
			// and setDac keeps only the low 8 bits.
			setDac(Integer.parseInt(dacTF.getText(),16));
		} else if (cmd.matches("adc")) {
			int[] values = new int[5];
			getAdc(values);
			
			ArrayList<String> vals = new ArrayList<String>(); 
			for (int i = 0; i < 5; i++) {
				vals.add(String.format("%1$s: %2$d",adcs[i].name,values[i]));
			}
			
			((SpinnerListModel)adcS.getModel()).setList(vals);
		}
	}
	
	public void chooseConfigurationFile() {
		Preferences pref = Preferences.userNodeForPackage(ScaPanel.class)
			    .node("SCA");
		JFileChooser chooser = new JFileChooser(
				pref.get("claro.dir", "."));
		FileNameExtensionFilter filter = new FileNameExtensionFilter(
				"CLARO config files (SPI)", "spi");
		chooser.setFileFilter(filter);

		if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
			return;
		// The chooser may return a path that is not a regular file; the preferences are kept
		// unchanged in that case.
		if (!chooser.getSelectedFile().isFile())
			return;

		// file chosen, remember path
		pref.put("claro.dir", chooser.getSelectedFile().getParent());
		pref.put("claro.filename", chooser.getSelectedFile().getAbsolutePath());
		claroTF.setText(pref.get("claro.filename", "claro.spi"));
	}

	public boolean spiTest() {
		int i;
		boolean pass = true;

		// just test for a few configurations
		for (i = 0; i < 64; i++) {
			int j, k, ch;

			// choose arbitrary/different setting for each register
			// and each device
			for (j = 0; j < febs.length; j++) {
				for (k = 0; k < 8; k++) {
					for (ch = 0; ch < 8; ch++) {
						// The settings are derived from i so every pass writes a different
						// pattern; the masks keep each value within its field width, e.g. i = 45
						// gives threshold 45, attenuation 1, mux 5.
						cla.set_threshold(ch, i & 63, 8 * j + k);
						cla.set_attenuation(ch, i & 3, 8 * j + k);
						cla.set_inputEnabled(ch, i & 1, 8 * j + k);
						cla.set_hysteresisEnabled(ch, i & 1, 8 * j + k);
						cla.set_thresholdOffset(ch, i & 1, 8 * j + k);
						cla.set_TPDisabled(ch, i & 1, 8 * j + k);
					}

					cla.set_mux(i & 7, 8 * j + k);
					cla.set_SEUEn(i & 1, 8 * j + k);
					cla.set_internCorr(i & 1, 8 * j + k);
					cla.set_auxTP(i & 1, 8 * j + k);
					cla.set_TPEn(i & 1, 8 * j + k);
					cla.set_SEUreset(i & 1, 8 * j + k);
				}
			}

			// actually test the spi interface
			this.claroSpi(true);
			if (this.verify() == false)
				pass = false;

			// some feedback...
			System.out.println("EcControl.spiTest(): i=" + i);
		}

		return pass;
	}
	
	/**
	 * Function to send serial data to claro
	 * 
	 * if(enable == true): Writes data from state-arrays to Claro via SPI.
	 * 
	 * if(enable == false): Requests the Claro state via SPI; the reply is
	 * checked by verify()
	 * 
	 * @param enable
	 */
	public void claroSpi(boolean enable) {
		int slot; // CLARO position on the current FEB
		int feb; // current FEB
		int registerOffset; // byte offset within claroBuf

		// send spi data
		sca.allocateTxRxBuffers(20 * 8);

		if (febs.length > 2) {
			System.out.println("EcControl::configure(): Too many FEBs");
			return;
		}

		// GPIO output state
		BitSet b = (BitSet) sca.gpioOut.clone();
		for (feb = 0; feb < febs.length; feb++) {
			// write enable
			if (enable)
				b.set(febs[feb].wrenGpio);
			else
				b.clear(febs[feb].wrenGpio);

			for (slot = 0; slot < 8; slot++) {
				// send data to [slot] of each [feb]

				// FEBEN
				b.set(febs[feb].febenGpio);
				// BitSet.toByteArray returns only as many bytes as the highest set bit needs, so
				// it is padded into a fixed 4-byte GPIO word; more than 32 bits would overflow
				// barr.
				byte[] barr = new byte[4];
				// have to copy byte array of bitset back to something to get
				// right size
				System.arraycopy(b.toByteArray(), 0, barr, 0, b.toByteArray().length);
				sca.infoTx("GPIO_W_DATAOUT", barr); // out

				// CLARO index feb * 8 + slot, e.g. FEB 1 slot 3 is CLARO 11; the same numbering is
				// used by spiTest and verify.
				cla.getRegisterArray(feb * 8 + slot, claroBuf, 16, 0);
				
				// Chip select is a one-hot mask, so slot must stay below 8.
				sca.infoTx("SPI_W_SS", 1 << slot);

				registerOffset = 0;
				if (enable) {
					sca.infoTx("SPI_W_MOSI0", // bytes 0..3
							Arrays.copyOfRange(claroBuf, registerOffset, registerOffset + 4));
					registerOffset += 4;

					sca.infoTx("SPI_W_MOSI1", // bytes 4..7
							Arrays.copyOfRange(claroBuf, registerOffset, registerOffset + 4));
					registerOffset += 4;

					sca.infoTx("SPI_W_MOSI2", // bytes 8..11
							Arrays.copyOfRange(claroBuf, registerOffset, registerOffset + 4));
					registerOffset += 4;

					sca.infoTx("SPI_W_MOSI3", // bytes 12..15
							Arrays.copyOfRange(claroBuf, registerOffset, registerOffset + 4));
					registerOffset += 4;
				}

				// SPI control word
				sca.infoTx("SPI_W_CTRL", 80 * 64);

				// .SPI_GO
				sca.infoTx("SPI_GO", 0); // don't care data
				sca.infoTx("SPI_W_SS", 0x00);

				// FEBEN
				b.clear(febs[feb].febenGpio);
				barr = new byte[4];
				// have to copy byte array of bitset back to something to get
				// right size
				System.arraycopy(b.toByteArray(), 0, barr, 0, b.toByteArray().length);
				sca.infoTx("GPIO_W_DATAOUT", barr); // out

				// In read mode no MOSI data is loaded; the four MISO requests produce the reply
				// lines that verify reads at line offsets 6..9 of each 10-line group.
				if (!enable) {
					// read out
					barr = new byte[4];
					sca.infoTx("SPI_R_MISO0", barr); // bytes 0..3
					sca.infoTx("SPI_R_MISO1", barr); // bytes 4..7
					sca.infoTx("SPI_R_MISO2", barr); // bytes 8..11
					sca.infoTx("SPI_R_MISO3", barr); // bytes 12..15
				}
			}

			// write enable off
			b.clear(febs[feb].wrenGpio);
		}

		// Nothing goes to the device until the queued transactions are flushed here.
		sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
	}

	public void deselectAllCLARO() {
		sca.allocateTxRxBuffers(2);

		// restore GPIO outputs
		byte[] barr = new byte[4];
		// have to copy byte array of bitset back to something to get right size
		System.arraycopy(sca.gpioOut.toByteArray(), 0, barr, 0, sca.gpioOut.toByteArray().length);
		sca.infoTx("GPIO_W_DATAOUT", barr); // out

		sca.infoTx("SPI_W_SS", 0x00);

		sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
	}

	/**
	 * Reads back the CLARO registers and compares them with the stored state.
	 * 
	 * @return true if all parameters are verified
	 */
	public boolean verify() {
		try {
			// The pauses before and after the readback give the transfer time to finish before the
			// receive buffer is fetched; removing them can yield stale or partial data.
			Thread.sleep(300);
		} catch (InterruptedException t) {
		}
		claroSpi(false);
		try {
			Thread.sleep(300);
		} catch (InterruptedException t) {
		}

		// Sized for 16 CLARO readbacks of 10 lines each, 16 bytes per line (2560 bytes); this
		// matches the 10-line group per CLARO that the loop below indexes.
		byte[] RXBuffer = new byte[10 * 16 * 16];
		byte[] wanted = new byte[256]; // 16 bytes read back from each CLARO
		boolean pass = true;
		int i = 0; // counter for wanted
		int reg; // CLARO index
		int roffset, soffset; // line counter and line index in RXBuffer
		int offset; // byte within a line
		int coffset = 0; // offset for claro access
		int ctrl;

		sca.getBytes(DeppBuffer.HDLCRX.base, 0, RXBuffer);

		for (reg = 0; reg < 16; reg++) {
			// claroBuf is refilled per CLARO, so the comparison for reg always uses that CLARO's
			// stored state; index reg runs over both FEBs (8 slots each).
			cla.getRegisterArray(reg, claroBuf, 16, coffset);
			// the readback of each CLARO takes 10 lines; the MISO replies
			// are the 4 lines starting at line 10 * reg + 6
			for (soffset = 10 * reg + 6, roffset = 0; roffset < 4; roffset++, soffset++) {
				for (offset = 0; offset < 4; offset++, i++) {
					// getRxIndex maps a transmit line and word byte to the byte position in the
					// 16-byte receive line; a negative result leaves wanted[i] at zero and skips
					// the comparison.
					ctrl = sca.getRxIndex(soffset, offset);
					// negative index => no data
					if (ctrl >= 0) {
						wanted[i] = RXBuffer[soffset * 16 + ctrl];
						// Only the first 13 bytes of each 16-byte register image are compared;
						// bytes 13..15 are read but never checked. i % 16 maps the running index
						// back into claroBuf, e.g. i = 37 compares against claroBuf[5].
						if (((i % 16) < 13) && (wanted[i] != claroBuf[i % 16])) {
							System.out.println(String.format("[%1$03d] %2$02x != %3$02x", i, wanted[i], claroBuf[i % 16]));
							pass = false;
						}
					}
				}
			}
		}
		return pass;
	}

	public void setDac(int val) {
		sca.allocateTxRxBuffers(1);
		
		// The register name is built from the EC number, so each panel only drives its own DAC.
		sca.infoTx("DAC_W_" + this.ec, (byte)(val & 0xff));
		
		sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);
	}
	
	public void getAdc(int[] vals) {
		int i;

		final int wordsPerAdc = 3; 
		BitSet mask = new BitSet(32);

		// Three transactions are queued per ADC: current mask, mux select and start.
		sca.allocateTxRxBuffers(adcs.length * wordsPerAdc);

		byte[] barr = new byte[4];
		for (i = 0; i < adcs.length; i++) {
			if (adcs[i].ien)
				mask.set(adcs[i].adc);
			
			// barr is reused, so it is zeroed before copying the mask; BitSet.toByteArray drops
			// trailing zero bytes, so a shorter copy would otherwise leave old bytes in place.
			barr[0] = barr[1] = barr[2] = barr[3] = 0;
			System.arraycopy(mask.toByteArray(), 0, barr, 0, mask.toByteArray().length);
			sca.infoTx("ADC_W_CURR", barr);
			
			sca.infoTx("ADC_W_MUX",adcs[i].adc);
			
			barr[0] = 0x01;
			sca.infoTx("ADC_GO",barr);
			
			// The current-source bit is cleared after each ADC so the next channel starts with no
			// current source enabled unless its own ien is set.
			mask.clear(adcs[i].adc);
		}

		sca.putBytes(DeppBuffer.HDLCTX.base, 0, true);

		// wait for the conversions
		try {
			Thread.sleep(200);
		} catch (InterruptedException in) {
		}
		
		barr = new byte[4* adcs.length];
		ByteBuffer bbuf = ByteBuffer.wrap(barr);
		bbuf.order(ByteOrder.LITTLE_ENDIAN);
		byte[] RXBuffer = new byte[16 * wordsPerAdc * adcs.length];
		
		sca.getBytes(DeppBuffer.HDLCRX.base, 0, RXBuffer);

		// the conversion result is on the third line of each ADC's group
		int soffset;
		int outpos = 0;
		// Only the third line of each 3-line group holds the conversion result; the first two
		// answer the current-source and mux writes.
		for (soffset = 2; soffset < RXBuffer.length / 16; soffset += wordsPerAdc) {
			for (i = 0; i < 4; i++, outpos++) {
				int offset = sca.getRxIndex(soffset, i);
				// negative index => no data
				if (offset >= 0) {
					barr[outpos] = RXBuffer[soffset * 16 + offset];
				}
			}
			
			// Each ADC fills four consecutive bytes of barr, read back as one little-endian int.
			// With 3 lines per ADC, result lines are 2, 5, 8, 11, 14, and soffset / 3 gives ADC
			// index 0..4.
			vals[soffset / wordsPerAdc] = bbuf.getInt(4 * (soffset/wordsPerAdc));
		}
	}
}
