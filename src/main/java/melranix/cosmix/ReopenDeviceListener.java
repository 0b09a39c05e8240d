package melranix.cosmix;

import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Reopens depp when it reports not OK; when it is already open nothing happens.
 */
class ReopenDeviceListener implements ActionListener {
        
    final JCosmixerDepp owner;

    ReopenDeviceListener(final JCosmixerDepp _owner) {
        owner = _owner;
    }

    public void actionPerformed(ActionEvent ev) {
        
        // If the device is already open, do nothing.
        //
        if (JCosmixerDepp.depp.OK()) { return; }

        // If we're here the device is closed, so try to open it again.
        //
        try {
            // Closes the handle before reopening it, and checks OK() again so a handle that has
            // become OK is not touched.
            if (!JCosmixerDepp.depp.OK()) {JCosmixerDepp.depp.close();}
            if (!JCosmixerDepp.depp.OK()) {JCosmixerDepp.depp.open();}
        } catch (JniAdeptDepp.DeppException ex) {
            System.out.println("usbOpenAL(): Exception opening device");
        }
           
    } // End of actionPerformed
    
}
