/*
 * Stand-in for the Open Mobile API's Reader (org.simalliance.openmobileapi): see SEService.
 */
package org.simalliance.openmobileapi;

import java.util.ArrayList;
import java.util.List;

public class Reader {
    private final String name;
    private final List<Session> sessions = new ArrayList<>();

    Reader(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Never fails in this stub, whereas the Open Mobile API's openSession can throw IOException.
     */
    public synchronized Session openSession() {
        Session session = new Session();
        sessions.add(session);
        return session;
    }

    public synchronized void closeSessions() {
        for (Session session : sessions) {
            session.closeChannels();
        }
        sessions.clear();
    }
}
