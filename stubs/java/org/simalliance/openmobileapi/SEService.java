/*
 * Stand-in for the Open Mobile API's SEService (org.simalliance.openmobileapi), which no registry
 * serves: only the members that the project calls. Its one reader, "SIM1", is the phone's SIM
 * slot, where simcard.SimCard (the card stand-in) sits.
 */
package org.simalliance.openmobileapi;

import android.content.Context;

public class SEService {

    public interface CallBack {
        void serviceConnected(SEService service);
    }

    private volatile Reader[] readers = { new Reader("SIM1") };

    /** Connects asynchronously, as the real service does, and then calls the listener. */
    public SEService(Context context, CallBack listener) {
        new Thread(() -> listener.serviceConnected(this)).start();
    }

    public Reader[] getReaders() {
        Reader[] current = readers;
        if (current == null) {
            throw new IllegalStateException("service not connected");
        }
        return current;
    }

    public boolean isConnected() {
        return readers != null;
    }

    public void shutdown() {
        Reader[] current = readers;
        readers = null;
        if (current != null) {
            for (Reader reader : current) {
                reader.closeSessions();
            }
        }
    }
}
