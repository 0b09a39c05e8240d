/*
 * Maps each of five signals in four EC groups to an ADC channel number, with an ien flag for each
 * entry. The same short names repeat in every group, so only ec and name together pick out one
 * entry.
 */
package cbsw.lhcb;

/**
 * Maps each EC signal to its ADC channel, together with a per-signal {@code ien} flag.
 */
public enum EcAdc {
    EC0_FEB1T(0,23,false,"FEB1T"),
    EC0_FEB2T(0,22,false,"FEB2T"),
    EC0_SBASET(0,24,true,"SBASET"),
    EC0_BASET(0,21,true,"BASET"),
    EC0_BKBT(0,20,true,"BKBT"),
		
    EC1_FEB1T(1,28,false,"FEB1T"),
    EC1_FEB2T(1,29,false,"FEB2T"),
    EC1_SBASET(1,27,false,"SBASET"),
    EC1_BASET(1,26,false,"BASET"),
    EC1_BKBT(1,25,true,"BKBT"),
		
    EC2_FEB1T(2,6,false,"FEB1T"),
    EC2_FEB2T(2,1,false,"FEB2T"),
    EC2_SBASET(2,2,true,"SBASET"),
    EC2_BASET(2,7,true,"BASET"),
    EC2_BKBT(2,12,true,"BKBT"),
		
    EC3_FEB1T(3,8,false,"FEB1T"),
    EC3_FEB2T(3,3,false,"FEB2T"),
    EC3_SBASET(3,4,true,"SBASET"),
    EC3_BASET(3,9,true,"BASET"),
    EC3_BKBT(3,14,true,"BKBT");
		
    int   ec;
    int   adc;
    boolean ien;
    String name;
    
    EcAdc(int ec, int adc, boolean ien, String name)
    {
      this.ec   = ec;
      this.adc  = adc;
      this.ien = ien;
      this.name = name;
    }
}
