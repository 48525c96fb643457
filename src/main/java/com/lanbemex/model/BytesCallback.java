package com.lanbemex.model;

/** Receives the response of an APDU sent asynchronously; null when it failed. */
public interface BytesCallback {
	void onResponse(byte[] response);
}
