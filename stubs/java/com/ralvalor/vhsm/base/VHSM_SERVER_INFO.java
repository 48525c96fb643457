/*
 * Stand-in for the server info struct of the VHSM native library (see NetVhsmJniApi): the
 * fixed-size ip and dn fields that VhsmInit fills, with port, address type and server type.
 */
package com.ralvalor.vhsm.base;

public class VHSM_SERVER_INFO {
    public int addrType;
    public byte[] ip = new byte[16];
    public byte[] dn = new byte[128];
    public int port;
    public int serverType;
}
