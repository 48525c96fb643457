/*
 * Stand-in for the init parameter struct of the VHSM native library (see NetVhsmJniApi): the
 * fixed-size fields that VhsmInit copies into, and the state that the library writes back.
 */
package com.ralvalor.vhsm.base;

public class VHSM_INIT_PARAM_EX {
    public int state;
    public int initType;
    public byte[] name = new byte[64];
    public byte[] phone = new byte[32];
    public byte[] dept = new byte[128];
    public byte[] signature = new byte[256];
    public byte[] certSN = new byte[64];
}
