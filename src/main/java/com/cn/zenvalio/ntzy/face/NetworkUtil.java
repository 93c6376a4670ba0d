package com.cn.zenvalio.ntzy.face;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtil {

    /**
     * The first IPv4 address of an interface that is up and not loopback, or null when there is
     * none (RequestParams then leaves the ip out).
     */
    public static String getIpAddress(Context context) {
        try {
            // Interfaces are checked in the order the system lists them, so when several are up
            // that order decides. IPv6 addresses are passed over.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }
}
