/*
 * Wraps a native DEPP transfer library in a lock-guarded Java class and adds register-map helpers
 * plus Swing and preferences utilities for picking hardware. With the built-in listener, a Swing
 * timer started by connect() or enable() calls close then open each second while the isOK flag is
 * false, so the device is reopened after a failure. Each transfer checks isOK first, takes the
 * lock and calls the native routine. A result other than 1 clears isOK and throws DeppException.
 * The static initializer loads the native library and the register map once; set, setBoolean and
 * getByteArray build register images in regBits from preference values.
 */
package cbsw.instrument.adept;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.BitSet;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class JniAdeptDepp {

	private static XMLInputFactory xmlif;
	/**
	 * Register name mapped to its fields (element name to text, such as Offset and Length), filled
	 * once by loadMap and left empty when the file is missing or unreadable.
	 */
	private static HashMap<String,HashMap<String,String>> regMap;
		
	static 
    { 
        // Runs at class initialization, so the native methods are bound before any instance
        // exists; a missing library makes the class fail to load.
        System.loadLibrary( "JniAdeptDepp" ); 
        xmlif = XMLInputFactory.newInstance();
        // Do not resolve external entities in the register map file
        xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		regMap = new HashMap<String,HashMap<String,String>>();
		// The relative name is resolved against the process working directory, not the classpath.
		loadMap("DeppRegisters.xml");
    } 

    /**
     * Bit image of the register fields, indexed by each field's Offset; 2048 is only an initial
     * size, since a BitSet grows as needed.
     */
    private BitSet regBits;
    
    public static native int enumerate();
    public static native String getEnumeratedDevice( int deviceIndex );
    
    /**
     * The native calls report success as 1, and every Java wrapper below treats any other value as
     * failure.
     */
    public native int deppOpen( String deviceString );
    public native int deppClose();
    public native int deppGetSet( byte[] addressArray, byte[] dataArray );
    public native int deppGetRepeat( byte address, byte[] dataArray );
    public native int deppPutSet( byte[] addressDataArray );
    public native int deppPutRepeat( byte address, byte[] dataArray );
    
    /**
     * An inner class, so the description names the device of the enclosing instance through its
     * deviceString.
     */
    public class DeppException extends Exception {
    	public String getDescription() { return "Transfer failed on device " + deviceString; }
    }
    
    // The instance constructed last; the mains enable it right after open().
    public static JniAdeptDepp depp;
    
    /**
     * Set only when a native open or transfer returns 1, and cleared by close or by any failed
     * call; it gates every transfer and the timer's reopen attempts.
     */
    private boolean isOK = false;
    private String deviceString;
    /**
     * Serializes the native calls; the isOK check before each transfer happens outside it.
     */
    ReentrantLock lock;

    public boolean OK() { return isOK; }
    
    /**
     * timerAL is an instance field initializer, so it is already set when the timer is built here;
     * the timer is not started until connect().
     */
    public JniAdeptDepp( String deviceString ) {
    	regBits = new BitSet(2048);
    	this.deviceString = deviceString;
    	this.lock = new ReentrantLock();

    	// Set up timer firing every second to try opening the device
    	t = new Timer(1000, timerAL);
        // A zero initial delay makes the first open attempt as soon as the timer starts, and
        // coalescing drops queued ticks when one runs long.
        t.setInitialDelay(0);
    	t.setCoalesce(true);
    	depp = this;
    }
    
    /**
     * Same as the one-argument constructor, but the caller's listener replaces timerAL, so
     * reopening the device is left to that listener.
     */
    public JniAdeptDepp( String deviceString, ActionListener timerActionListener) {
    	regBits = new BitSet(2048);
    	this.deviceString = deviceString;
    	this.lock = new ReentrantLock();

    	// Set up timer firing every second with the given listener
    	t = new Timer(1000, timerActionListener);
        t.setInitialDelay(0);
    	t.setCoalesce(true);
    	depp = this;
    }
    
    public void enable() {
    	connect();
    }
    
    public void connect() {
    	t.start();
    }
    
    /**
     * Stopping the timer first keeps a tick from reopening the device right after close.
     */
    public void disconnect() {
    	t.stop();
    	close();
    }

    public void open() throws DeppException {
    	// Cleared before locking so transfers started meanwhile fail at their isOK check.
    	isOK = false;
    	try {
    		lock.lock();
    		isOK = (deppOpen( deviceString ) == 1);
    	}  finally { 	
    		lock.unlock();
    		// Thrown from finally after the unlock, so the lock is never left held when open
    		// fails.
    		if (!isOK) throw new DeppException(); 
    	}
    }

    public void close() 
    {
    	isOK = false;
    	try {
    		lock.lock();
    		deppClose();
    		// Again under the lock, after any transfer that was running has set the flag.
    		isOK = false;
    	}  finally { lock.unlock(); }
    }

    public void get( byte address, byte[] d ) throws DeppException
    {
    	if (!isOK) throw new DeppException();
    	try
    	{
    		lock.lock();
    		// The single address becomes a one-element address array for the native set call.
    		byte[] a = new byte[1]; a[0]=address;
    		isOK = (deppGetSet( a, d ) == 1);
    	}
    	finally { 
    		lock.unlock();
        	if (!isOK) throw new DeppException();
    	}
    }

    public void get( byte[] addressArray, byte[] d ) throws DeppException
    {
    	if (!isOK) throw new DeppException();
    	try
    	{
    		lock.lock();
    		isOK = (deppGetSet( addressArray, d ) == 1);
    	}
    	finally { 
    		lock.unlock();
    		if (!isOK) throw new DeppException();
    	}
    }

    public void put( byte address, byte d ) throws DeppException
    {
    	if (!isOK) throw new DeppException();
    	try
    	{
    		lock.lock();
    		// One address followed by its data byte, the same pair layout the three-int put builds
    		// for put(byte[]).
    		byte[] data = new byte[2]; data[0] = address;data[1] = d;
    		isOK = (deppPutSet( data ) == 1);
    	}
    	finally { 
    		lock.unlock();
        	if (!isOK) throw new DeppException();
    	}
    }

    public void put( byte[] data ) throws DeppException
    {
    	if (!isOK) throw new DeppException();
    	try
    	{
    		lock.lock();
    		isOK = (deppPutSet( data ) == 1);
    	}
    	finally { 
    		lock.unlock();
        	if (!isOK) throw new DeppException();
    	}
    }

    public void push( byte address, byte[] data ) throws DeppException
    {
    	if (!isOK) throw new DeppException();
    	try
    	{
    		lock.lock();
    		isOK = (deppPutRepeat( address, data ) == 1);
    	}
    	finally { 
    		lock.unlock();
    		if (!isOK) throw new DeppException();
    	}
    }
    
    public void pop( byte address, byte[] data ) throws DeppException
    {
    	if (!isOK) throw new DeppException();
    	try
    	{
    		lock.lock();
    		isOK = (deppGetRepeat( address, data ) == 1);
    	}
    	finally { 
    		lock.unlock();
    		if (!isOK) throw new DeppException();
    	}
    }
    
    /**
     * Writes a 16-bit CSR address and one data byte through three consecutive registers as
     * address/data pairs: baseAddress 0x10, csrAddress 0x1234 and b 0x7F give 10 34 11 12 12 7F,
     * so base gets the low address byte, base+1 the high byte and base+2 the data.
     */
    public void put( int baseAddress, int csrAddress, byte b ) throws DeppException
    {
    	byte[] data = new byte[6];
    	
   		data[0] = (byte)(baseAddress & 0x00FF);
   		data[1] = (byte)(csrAddress  & 0x00FF);
   		data[2] = (byte)((baseAddress+1) & 0x00FF);
   		data[3] = (byte)((csrAddress>> 8)  & 0x00FF); 
   		data[4] = (byte)((baseAddress+2) & 0x00FF);
   		data[5] = (byte)(b  & 0x00FF); 
    	put( data );
    }
    
    /**
     * Sends the same two address pairs as the single-byte put, then pushes the whole array to
     * base+2; if the first step fails it throws before push runs.
     */
    public void putBytes( int baseAddress, int csrAddress, byte[] data ) throws DeppException
    {
    	byte[] bytes = new byte[4];
    	
   		bytes[0] = (byte)(baseAddress & 0x00FF);
   		bytes[1] = (byte)(csrAddress  & 0x00FF);
   		bytes[2] = (byte)((baseAddress+1) & 0x00FF);
   		bytes[3] = (byte)((csrAddress>> 8)  & 0x00FF); 
    	put( bytes ); push( (byte)((baseAddress+2) & 0x00FF), data );
    }
    
    public void put( int baseAddress, int csrAddress, byte[] data ) throws DeppException
    {
    	putBytes( baseAddress, csrAddress, data );
    }
    
    public void get( int baseAddress, int csrAddress, byte[] data ) throws DeppException
    {
    	getBytes( baseAddress, csrAddress, data );
    }
    
    /**
     * Mirror of putBytes: loads the CSR address into base and base+1, then pop fills data from
     * base+2.
     */
    public void getBytes( int baseAddress, int csrAddress, byte[] data ) throws DeppException
    {
    	byte[] bytes = new byte[4];
    	
   		bytes[0] = (byte)(baseAddress & 0x00FF);
   		bytes[1] = (byte)(csrAddress  & 0x00FF);
   		bytes[2] = (byte)((baseAddress+1) & 0x00FF);
   		bytes[3] = (byte)((csrAddress>> 8)  & 0x00FF); 
    	put( bytes ); pop( (byte)((baseAddress+2) & 0x00FF), data);
    }
    
    // Put a hex String value into the bit set for a register given
    // its name in the register map.  This method is used when you
    // have a long string of bits to set.
    public void set( String regName, Preferences prefs ) {
    	HashMap<String, String> reg = regMap.get(regName);
    	// A name missing from regMap, or a field without Offset or Length, fails here with an
    	// unchecked exception.
    	int bitIndex = Integer.parseInt(reg.get("Offset"));
    	int len = (byte)Integer.parseInt(reg.get("Length"));
    	int endIndex = bitIndex+len;
    	// A missing preference reads as "0", which clears the whole field through the loop and the
    	// clear below; a non-hex character throws NumberFormatException.
    	String value = prefs.get(regName, "0");
    	// Hex digits are read from the right, least significant first, four bits each, and bits
    	// past Length are dropped; for example "A5" with Length 6 sets bits 1,0,1,0,0,1 from
    	// Offset up. Short strings clear the upper bits up to the end of the field.
    	for (int i=value.length()-1; i>=0 && bitIndex < endIndex; i--) {
    		int v = Integer.parseInt(value.substring(i,i+1),16);
    		for (int j = 0; j < 4 && bitIndex < endIndex; j++) {
    			if ( ((v >> j) & 1) == 1 )
    				regBits.set( bitIndex++ );
    			else
    				regBits.clear( bitIndex++ );
    		}
    	}
    	if (bitIndex < endIndex) regBits.clear( bitIndex, endIndex );
    }
    
    // Put a boolean value into the bit set for a register given
    // its name in the register map.  This method is used when
    // you know that the register length will be 1.
    public void setBoolean( String regName, Preferences prefs ) {
    	HashMap<String, String> reg = regMap.get(regName);
    	int bitIndex = Integer.parseInt( reg.get("Offset") );
    	int len = (byte)Integer.parseInt(reg.get("Length"));
    	// Fields wider than one bit are left untouched.
    	if (len != 1) return;
    	boolean b = prefs.getBoolean( regName, false );
    	if (b) regBits.set( bitIndex );
    	else regBits.clear( bitIndex );
    }
    
    // Set one bit in a field given the field name
    public void set( String regName, boolean b ) {
    	HashMap<String, String> reg = regMap.get(regName);
    	int bitIndex = Integer.parseInt( reg.get("Offset") );
    	int len = (byte)Integer.parseInt(reg.get("Length"));
    	if (len != 1) return;
    	if (b) regBits.set( bitIndex );
    	else regBits.clear( bitIndex );
    }
    
    /**
     * BitSet.toByteArray is little-endian (byte 0 holds bits 0 to 7) and stops at the highest set
     * bit; with bits set only below 16 it gives two bytes, so a length-4 result ends in two zeros.
     */
    public byte[] getByteArray( int length ) {
    	byte[] array = new byte[length];
    	System.arraycopy( regBits.toByteArray(), 0, array, 0, regBits.toByteArray().length );
    	return array;
    }
    
    /**
     * offset and length count bytes of that image: with a 3-byte image, length 4 and offset 1 copy
     * bytes 1 and 2 into array[0] and array[1]; an offset past the image returns all zeros.
     */
    public byte[] getByteArray( int length, int offset ) {
    	byte[] array = new byte[length];
    	int bitSetLength = regBits.toByteArray().length;
    	if (bitSetLength < offset) return array;
    	if (bitSetLength < length+offset)
    		length = bitSetLength-offset;
    	System.arraycopy( regBits.toByteArray(), offset, array, 0, length );
    	return array;
    }
    
    static void loadMap( String mapFileName ) {
		HashMap<String, String> fieldMap = new HashMap<String, String>();
		XMLStreamReader xmlr;
		// try-with-resources closes the file even when parsing fails.
		try (FileInputStream in = new FileInputStream(mapFileName)) {
			xmlr = xmlif.createXMLStreamReader(mapFileName, in);
			int eventType = xmlr.getEventType();

			while(xmlr.hasNext()) {
				// Look for the beginning of a Register definition
			    if ( xmlr.next() == XMLStreamConstants.START_ELEMENT && 
			         xmlr.getLocalName().equals("PDMDBRegister") ) {
			    
			    	// Extract the register name
			    	String regName = xmlr.getAttributeValue(0);
			    	// One map is reused for each register and copied when stored, so stored
			    	// registers never share a map.
			    	fieldMap.clear();
			    
			    	// Read the register fields into the fieldMap
			    	while( xmlr.hasNext() ) {
			    		eventType = xmlr.next();
			    		if ( (eventType == XMLStreamConstants.END_ELEMENT) &&
			    		     (xmlr.getLocalName().equals("PDMDBRegister")) ) break;
			    		// Each child element's local name maps to its text; getElementText moves
			    		// past the end tag and throws on nested child elements, which ends the
			    		// whole load in the catch below.
			    		if (eventType == XMLStreamConstants.START_ELEMENT) 
			    			fieldMap.put( xmlr.getLocalName(), xmlr.getElementText());
			    	}
			    
			    	// Save a copy of the register definition
			    	regMap.put(regName, new HashMap<String, String> (fieldMap));
			    }
			}
			xmlr.close();
		} catch (FileNotFoundException e) { 
			System.out.println("File not found"); 
		} catch (XMLStreamException | IOException e) {
			System.out.println(mapFileName + ": " + e.getMessage());
		}
	}
    
    // Names of the connected devices
    public static String[] selectConnectedDevice() {
    	// The count comes from a single enumerate call, and indices 0 to count-1 are then looked
    	// up one by one.
    	String[] devices = new String[enumerate()];
    	for (int i = 0; i < devices.length; i++) devices[i] = getEnumeratedDevice(i);
    	return devices;
    }
    
    // Hardware node Hardware/Xilinx/<hardwareId>, the id being stored in the caller's node
    public static Preferences getDevicePreferences( Class c, String node ) {
    	// Falls back to the id "default" when the caller's node has no hardwareId.
    	String id = Preferences.userNodeForPackage(c).node(node).get("hardwareId", "default");
    	return Preferences.userRoot().node("Hardware/Xilinx").node(id);
    }
    
    // Combo box of the hardware ids of the given type
    public static JComboBox<String> makeDeviceComboBox( String selected, ActionListener al, String typeName ) {
    	JComboBox<String> box = new JComboBox<String>();
    	Preferences hw = Preferences.userRoot().node("Hardware/Xilinx");
    	try {
    		// Only child nodes whose typeName equals the given typeName are listed, in the order
    		// childrenNames returns them.
    		for (String id : hw.childrenNames())
    			if (hw.node(id).get("typeName", "").equals(typeName)) box.addItem(id);
    	} catch (BackingStoreException e) {
    		e.printStackTrace();
    	}
    	// The listener is added after the selection, so this initial choice does not fire it.
    	box.setSelectedItem(selected);
    	box.addActionListener(al);
    	return box;
    }
    
    public static void importHardware( String url ) {
    	try {
    		// The content at the URL must be in the Preferences XML export format, and it is
    		// merged into the preference tree.
    		InputStream stream = new URL(url).openStream();
    		Preferences.importPreferences(stream);
    		stream.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (InvalidPreferencesFormatException e) {
    		e.printStackTrace();
    	}
    }
    
    public static void addMenuItems( JMenu menu ) {
    	JMenuItem jmi = new JMenuItem("Import hardware...");
    	jmi.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent ae) {
    			String url = JOptionPane.showInputDialog("Enter hardware preferences URL");
    			// A cancelled dialog returns null and imports nothing.
    			if (url != null) importHardware(url);
    		}
    	});
    	menu.add(jmi);
    }
    
    private Timer t;
    
    /**
     * Runs on the Swing event thread at each tick and does nothing while isOK is true; otherwise
     * it closes any half-open handle, tries open, and prints a line on failure so the next tick
     * retries.
     */
    ActionListener timerAL = new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
        	try {
        		if (!isOK ) close();
            	if (!isOK ) open();
        	} catch (DeppException ex) {
        		System.out.println("JniAdeptDepp.timerAL(): Exception opening " + deviceString );
        	}
        }
    };

}
