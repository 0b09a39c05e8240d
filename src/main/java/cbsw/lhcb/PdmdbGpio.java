/*
 * Lists each GPIO line with its index, direction (0 input, 1 output) and initial value. The
 * indices are distinct, lie in 0..31 and do not follow declaration order, so use index rather than
 * ordinal(). Every line starts at 0 except DCDC_EN1V0, which starts at 1.
 */
package cbsw.lhcb;

public enum PdmdbGpio {
  //         id, in(0)/out(1), initial value
	EC0_FEB1EN(0, 1, 0),
	EC0_FEB2EN(2, 1, 0),
	EC0_ALDOEN(1, 1, 0),
	EC0_POR_B(6, 0, 0),
	EC0_SPIWREN(7, 1, 0),
	EC0_SEUD(8, 0, 0),
	EC1_FEB1EN(4, 1, 0),
	EC1_FEB2EN(5, 1, 0),
	EC1_ALDOEN(3, 1, 0),
	EC1_POR_B(10, 0, 0),
	EC1_SPIWREN(11, 1, 0),
	EC1_SEUD(12, 0, 0),
	EC2_FEB1EN(29, 1, 0),
	EC2_FEB2EN(31, 1, 0),
	EC2_ALDOEN(30, 1, 0),
	EC2_POR_B(28, 0, 0),
	EC2_SPIWREN(27, 1, 0),
	EC2_SEUD(26, 0, 0),
	EC3_FEB1EN(23, 1, 0),
	EC3_FEB2EN(24, 1, 0),
	EC3_ALDOEN(25, 1, 0),
	EC3_POR_B(21, 0, 0),
	EC3_SPIWREN(15, 1, 0),
	EC3_SEUD(14, 0, 0),
	DTM0_GBT0RST_B(22, 1, 0),
	DTM0_GBT1RST_B(20, 1, 0),
	DTM1_GBT0RST_B(18, 1, 0),
	DTM1_GBT1RST_B(16, 1, 0),
	DTM2_GBT0RST_B(19, 1, 0),
	DTM2_GBT1RST_B(17, 1, 0),
	DCDC_EN1V0(13, 1, 1);
	
	int index, inOut, initialValue;
	
	PdmdbGpio(int _index, int _inOut, int _initialValue) {
		this.index = _index; this.inOut = _inOut; this.initialValue = _initialValue;
		
	}
}
