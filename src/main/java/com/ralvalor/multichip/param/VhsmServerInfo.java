/*
 * Describes a network VHSM server as an ip string, a dn string, a port, an address type and a
 * server type. It is a Parcelable whose fields are set only by the constructor and read through
 * getters, so an instance does not change after it is built.
 */
package com.ralvalor.multichip.param;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 网络VHSM的服务器信息，放在Bundle中（"VhsmServerInfo"）传给"setServerInfo"、"updateServerInfo"。
 */
public class VhsmServerInfo implements Parcelable {
    private String ip;
    private String dn;
    private int port;
    private int addrType;
    private int serverType;

    public VhsmServerInfo(String ip, String dn, int port, int addrType, int serverType) {
        this.ip = ip;
        this.dn = dn;
        this.port = port;
        this.addrType = addrType;
        this.serverType = serverType;
    }

    protected VhsmServerInfo(Parcel in) {
        // Delegates to the main constructor. Java evaluates the arguments left to right, so the
        // reads run in writeToParcel's order: ip, dn, port, addrType, serverType. Swapping two
        // reads of the same type would silently exchange their values.
        this(in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt());
    }

    public String getIp() {
        return ip;
    }

    public String getDn() {
        return dn;
    }

    public int getPort() {
        return port;
    }

    public int getAddrType() {
        return addrType;
    }

    public int getServerType() {
        return serverType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ip);
        dest.writeString(dn);
        dest.writeInt(port);
        dest.writeInt(addrType);
        dest.writeInt(serverType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VhsmServerInfo> CREATOR = new Creator<VhsmServerInfo>() {
        @Override
        public VhsmServerInfo createFromParcel(Parcel in) {
            return new VhsmServerInfo(in);
        }

        @Override
        public VhsmServerInfo[] newArray(int size) {
            return new VhsmServerInfo[size];
        }
    };
}
