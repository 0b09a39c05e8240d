/*
 * Maps each EC and FEB pair to its FEB enable and write-enable GPIO indices; both FEBs of an EC
 * share one write-enable, matching PdmdbGpio.
 */
package cbsw.lhcb;

public enum PdmdbFeb {
	//      ec, feb, febenGPIO, wrenGPIO
	EC0_FEB1(0, 0, 0, 7),
	EC0_FEB2(0, 1, 2, 7),
	EC1_FEB1(1, 0, 4, 11),
	EC1_FEB2(1, 1, 5, 11),
	EC2_FEB1(2, 0, 29, 27),
	EC2_FEB2(2, 1, 31, 27),
	EC3_FEB1(3, 0, 23, 15),
	EC3_FEB2(3, 1, 24, 15);
	int ec, feb, febenGpio, wrenGpio;
	
	PdmdbFeb(int _ec, int _feb, int _febenGpio, int _wrenGpio) {
		this.ec = _ec; this.feb = _feb;
		this.febenGpio = _febenGpio; this.wrenGpio = _wrenGpio;
	}
}
