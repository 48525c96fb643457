package com.ralvalor.covercard;

/** Told by SimStateReceiver each time the SIM is ready. */
public interface InitCallback {
    void onSimReady();
}
