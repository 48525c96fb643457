/*
 * Stand-in for the Open Mobile API's Session (org.simalliance.openmobileapi): see SEService. A
 * logical channel goes to the applet that simcard.SimCard holds under the AID.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import simcard.SimCard;

public class Session {
    private final List<Channel> channels = new ArrayList<>();

    Session() {
    }

    public byte[] getATR() {
        return SimCard.getAtr();
    }

    public synchronized Channel openLogicalChannel(byte[] aid) throws IOException {
        SimCard.Applet applet = SimCard.select(aid);
        if (applet == null) {
            throw new NoSuchElementException("no applet with this AID on the card");
        }
        Channel channel = new Channel(applet);
        channels.add(channel);
        return channel;
    }

    public void close() {
        closeChannels();
    }

    synchronized void closeChannels() {
        for (Channel channel : channels) {
            channel.close();
        }
        channels.clear();
    }
}
