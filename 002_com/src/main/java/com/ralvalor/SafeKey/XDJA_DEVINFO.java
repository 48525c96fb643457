package com.ralvalor.SafeKey;

/** Device info of a chip: card id (32 bytes), COS version (64 bytes), card type. */
public class XDJA_DEVINFO {
	public byte[] cardid = new byte[32];
	public byte[] cosver = new byte[64];
	public int cardtype;
	public int reserve;
}
