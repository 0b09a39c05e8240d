package cbsw.lhcb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class JniCLARO {

	static {
		System.loadLibrary("JniCLARO");
	}

	public native void getRegisterArray(int array[], int i);

	public native void getRegisterArray(int vme, byte bytePortion[], int i,
			int size);

	public native void putRegisterArray(byte byteEvent[]);

	public native int getNregisters();

	public native void set_threshold(int button, int val, int vme);

	public native void set_attenuation(int button, int val, int vme);

	public native void set_inputEnabled(int button, int val, int vme);

	public native void set_hysteresisEnabled(int button, int val, int vme);

	public native void set_thresholdOffset(int button, int val, int vme);

	public native void set_TPDisabled(int button, int val, int vme);

	public native void set_mux(int val, int vme);

	public native void set_SEUEn(int val, int vme);

	public native void set_internCorr(int val, int vme);

	public native void set_auxTP(int val, int vme);

	public native void set_TPEn(int val, int vme);

	public native void set_SEUreset(int val, int vme);

	public void setStateFromPreferences(Preferences pref, int db)
    {
		try {
			// A failed sync is only printed; the loop still runs on whatever values the node
			// already holds.
			pref.sync();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
        try {
        	// get asics preferences at the top level
        	for (String dataport : pref.childrenNames())
        	{
        		Preferences pBA = pref.node(dataport); 
        		
        		// Both pBA and pPD are the same per-dataport node; pBA supplies the chip-global
        		// settings, pPD is only walked for its board children.
        		Preferences pPD = pref.node(dataport); 
        		for (String feb : pPD.childrenNames())
        		{
        			// Only the db/feb/asic/channel mapping is read from this fixed user-root tree;
        			// the CLARO settings below come from the pref node passed in.
        			Preferences p = Preferences.userRoot().node("RICH/CLARO/PD").node(dataport).node(feb);
        			int database = p.getInt("db", 0);
        			
        			// Boards whose mapping names another database are skipped, so one call only
        			// programs the entries tagged with db.
        			if (db != database) continue;
        						
        			int fcn = p.getInt("feb", 0);
        			int cn = p.getInt("asic", 0);
        			int channel = p.getInt("channel", 0);
        			// register address: 8 ASICs per front-end board
        			int vmeAddr = 8 * fcn + cn;
        			// for threshold & claro specific parameters
        			p = pref.node(dataport).node(feb);
        			set_TPDisabled(channel, p.getBoolean("claro.testpulse-disable", true)?1:0, vmeAddr);
        			set_hysteresisEnabled(channel, p.getBoolean("claro.hysteresis-enable", false)?1:0, vmeAddr);
        			set_inputEnabled(channel,p.getBoolean("claro.input-enable",false)?1:0,vmeAddr);
        			// Global settings are resent for every channel entry of the same ASIC, so the
        			// last entry read decides nothing new.
        			set_attenuation(channel, p.getInt("claro.attenuation", 0), vmeAddr);
        			set_threshold(channel, p.getInt("claro.threshold", 63), vmeAddr);// default is 0x3f
        			set_thresholdOffset(channel, p.getBoolean("claro.threshold-offset", false)?1:0, vmeAddr);
        			set_mux(pBA.getInt("claro.mux", 0), vmeAddr);
        			set_SEUEn(pBA.getBoolean("claro.SEU-enb", false)?1:0, vmeAddr);
        			set_internCorr(pBA.getBoolean("claro.intern-corr", false)?1:0, vmeAddr);
        			set_auxTP(pBA.getBoolean("claro.aux-TP", false)?1:0, vmeAddr);
        			set_TPEn(pBA.getBoolean("claro.TP-enb", false)?1:0, vmeAddr);
        			set_SEUreset(pBA.getBoolean("claro.SEU-reset", false)?1:0, vmeAddr);
        		}
        	}
        } catch (Exception e1) {
            e1.printStackTrace();
          }
    }
	
	/**
	 * @return false, with the images left as they were, when the file holds no block ea
	 */
	public boolean setStateFromFile(final String filename, final int ea)
	{
		File file = new File(filename);
        byte[] buffer = new byte[256];
        // get input stream
        try (FileInputStream fis = new FileInputStream(file)) {
			// skip to appropriate address
			fis.skip(256 * ea);
			// read bytes; a file that ends before the block is refused
			if (fis.readNBytes(buffer, 0, buffer.length) != buffer.length)
				throw new IOException(filename + " has no block " + ea);
		} catch (IOException e) {
			System.out.println("JniCLARO.setStateFromFile(): IOException");
			System.out.println(e.getMessage());
			return false;
		}
		putRegisterArray(buffer);
		return true;
	}
	
	public void setStateOff()	// will OFF all attached CLAROs
	{
		// Covers 16 chip addresses with 8 channels each; setStateFromPreferences derives addresses
		// as 8 * feb + asic.
		for (int vmeAddr=0; vmeAddr<16; vmeAddr++)
    	{
    		for (int channel=0; channel<8; channel++){
    			// OFF/DISABLED
    			set_TPDisabled(channel, 1, vmeAddr);		// disable test pulse
    			set_hysteresisEnabled(channel, 1, vmeAddr);		// hysteresis enable
    			set_inputEnabled(channel, 0, vmeAddr);						// disable signal input connection
    			set_attenuation(channel, 0, vmeAddr);				// no signal attenuation
    			set_threshold(channel, 63, vmeAddr);				// threshold level, 0x3f
    			set_thresholdOffset(channel, 0, vmeAddr);		// no threshold offset
    		}
    		
    		// CLARO GLOBAL FEATURES
			set_mux(0, vmeAddr);					// channel priority mux
			set_SEUEn(0, vmeAddr);				// SEU correction counters
			set_internCorr(0, vmeAddr);			// internal clock for SEU correction
			set_auxTP(0, vmeAddr);			// auxiliary test pulse mode
			set_TPEn(0, vmeAddr);				// test pulse enable
			set_SEUreset(0, vmeAddr);			// reset SEU counters
    	
    	}
	}
	
}
