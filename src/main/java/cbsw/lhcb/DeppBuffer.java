package cbsw.lhcb;

/**
 * DEPP buffer base addresses.
 */
public enum DeppBuffer  { 
    STATUS(         0b00000000),    // {"Status"},    
    CONFIG(         0b10000000),    // {"Configuration"},
    PDMDB0SMBRD(    0b11100000),    // {"pdmdb0 smb read"},
    PDMDB0SMB(      0b01100000),    // {"pdmdb0 smb write"},
    PDMDB1SMBRD(    0b10010000),    // {"pdmdb1 smb read"},
    PDMDB1SMB(      0b00010000),    // {"pdmdb1 smb write"},
    MIIM0(          0b00100000),    // {"MII-M 0"},
    MIIM1(          0b10100000),    // {"MII-M 1"},
    RGMII0(         0b01010000),    // {"RGMII 0"},
    RGMII1(         0b11010000),    // {"RGMII 1"},
    HDLCRX(         0b11000000),    // {"HDLC rx"},           
    HDLCTX(         0b01000000),    // {"HDLC tx"},           
    M25RX(          0b11110000),    // {"M25p80 rx"},           
    M25TX(          0b01110000);    // {"M25p80 tx"},           
    
    /**
     * Raw DEPP register address of the buffer; M25PxxDepp casts it to a byte when pushing, so it
     * must stay within 0..255.
     */
    int base;
    DeppBuffer(int base){   // Constructor
        this.base=base;
    }      
}
