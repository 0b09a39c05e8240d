/*
 * Wraps the DEPP connection for the flash transmit and receive buffers: op stamps the header on a
 * packet the caller has built and pushes it to the M25TX buffer, while getRxBuffer, showRxBuffer
 * and getBytes read back from M25RX. Messages go to the text area once setTextArea has been
 * called, and otherwise to standard output. DEPP exceptions are caught and printed here, and only
 * op reports a failure to its caller.
 */
package cbsw.lhcb;

import cbsw.instrument.adept.JniAdeptDepp;

import java.util.prefs.Preferences;

import javax.swing.JTextArea;

/***********************************************************************************************
 * M25P80 serial Flash controller.
 * Note: ADEPT order is MS.B => LS.B
 ***********************************************************************************************
 * 
 * Read Buffer: offset to payload 6 bytes in the MCU app only
 * byte  0 RX length
 * byte  1
 * byte  2 command
 * byte  3 RX status
 * byte  4 status 0
 * byte  5 status 1
 * byte  6 data
 ***********************************************************************************************
 */
class M25PxxDepp{
    public enum PdmdbStatus{
        M25_RXLEN(  0x0a,0,8);
        int index;
        int offset;
        int size;
        PdmdbStatus(int index, int offset, int size){   // Constructor
            this.index=index;
            this.offset=offset;
            this.size=size;
        }        
    }
    public enum PdmdbConfig{
        M25_TXGO(   0x80,0,1),
        M25_SYNCEN( 0x8a,0,1);
        int index;
        int offset;
        int size;
        PdmdbConfig(int index, int offset, int size){   // Constructor
            this.index=index;
            this.offset=offset;
            this.size=size;
        }        
    }
    Preferences                 prefs;
    JniAdeptDepp                depp;
    JTextArea textArea;   // Display info
    /*┌───────────────────────────────────┐
     *│ Constructor                                                                                                        │
     *└───────────────────────────────────┘*/
    public M25PxxDepp(JniAdeptDepp depp){
        prefs=Preferences.userNodeForPackage(M25PxxDepp.class).node("M25PXX");
        this.depp=depp;
        textArea=null; 
    }
    /*┌───────────────────────────────────┐
     *│ Log output text                                                                                                    │
     *└───────────────────────────────────┘*/
    public void setTextArea(JTextArea textArea){
        this.textArea=textArea;
    }

    public void showText(String s){
        if(textArea==null){
            System.out.println(s);
        }else{
            textArea.append(s+"\n");
        }
    }

    /*┌───────────────────────────────────┐
     *│ Transmit Menu Buffer                                                                                                │
     *└───────────────────────────────────┘*/
    /**
     * @return false when the device push fails
     */
    public boolean op(int address, byte[] buffer, boolean burst){
        // Overwrites bytes 0-1 with the payload length buffer.length-4, low byte first, and bytes
        // 2-3 with the address; e.g. a 1066-byte packet gives 1062 = 0x426, written 26 04, and a
        // burst with address 0 gives 00 80.
        int n=0;
        int mypdu=buffer.length-4;  // Payload
        buffer[n++]=(byte)(mypdu&0xff);
        buffer[n++]=(byte)((mypdu>>8)&0xff);
        if(burst){  // setting msb triggers off-board tx burst
            address|=0x8000;
        }
        buffer[n++]=(byte)(address&0xff);
        buffer[n++]=(byte)((address>>8)&0xff);
        // Zeroes the last two bytes whatever the caller left there.
        buffer[buffer.length-2]=0;      // Makes a short packet
        buffer[buffer.length-1]=0;
        try{
            depp.push((byte)DeppBuffer.M25TX.base, buffer);               
        }catch(JniAdeptDepp.DeppException e){
            System.out.println("op(): Depp exception. "+e.getDescription());
            return false;
        }
        return true;
    }

    /**
     * Reads buffer.length bytes and logs them as one line of two-digit hex, even when the read
     * failed and the buffer still holds its old contents.
     */
    public void showRxBuffer(int offset, byte[] buffer){
        getRxBuffer(offset, buffer);
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<buffer.length;i++){
            sb.append(String.format("%1$02x",buffer[i]));
        }
        showText(sb.toString());
    }

    /**
     * On a DEPP exception the buffer is left unchanged, so callers such as the erase wait see
     * whatever it held before.
     */
    public void getRxBuffer(int offset, byte[] buffer){
        try{
            depp.get(DeppBuffer.M25RX.base, offset, buffer);
        }catch(JniAdeptDepp.DeppException e){
            System.out.println("showRxBuffer(): Depp exception. "+e.getDescription());
        }
    }

    /**
     * Sleeps one second before every attempt and returns after the first read that throws nothing,
     * printing the first three bytes with the third byte first. Interrupts and DEPP failures share
     * one counter, so it gives up after 101 failures of either kind and leaves the buffer
     * unchanged.
     */
    public void getBytes(int offset, byte[] buffer){
        boolean busy=true;
        int count=0;
        while(busy){
            try{
                Thread.sleep(1000);
                depp.getBytes(DeppBuffer.M25RX.base, offset, buffer);
                System.err.println(String.format("%1$02x%2$02x%3$02x",buffer[2],buffer[1],buffer[0]));
                busy=false;
            }catch(InterruptedException e){
                if(++count>100){
                  busy=false;
                  System.err.println("M25PxxDepp::getBytes(): Too many interruptions");
                }
            }catch(JniAdeptDepp.DeppException e){
                if(++count>100){
                  busy=false;
                  System.err.println("M25PxxDepp::getBytes(): DEPP exception. "+e.getDescription());
                }
            }
        }
    }
}
