/*
 * Stand-in for the Open Mobile API's Channel (org.simalliance.openmobileapi): see SEService. Its
 * APDUs go to one applet instance of simcard.SimCard.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

import simcard.SimCard;

public class Channel {
    private volatile SimCard.Applet applet;

    Channel(SimCard.Applet applet) {
        this.applet = applet;
    }

    public byte[] transmit(byte[] command) throws IOException {
        SimCard.Applet current = applet;
        if (current == null) {
            throw new IllegalStateException("channel is closed");
        }
        return current.transmit(command);
    }

    public boolean isClosed() {
        return applet == null;
    }

    public void close() {
        applet = null;
    }
}
