package com.ralvalor.SafeKey;

/** A file on the chip: 2-byte id, type, room (size) and read, write and use ACLs. */
public class XDJA_FILE {
	public byte[] id = new byte[2];
	public byte type;
	public short room;
	public byte read_Acl;
	public byte write_Acl;
	public byte use_Acl;
}
