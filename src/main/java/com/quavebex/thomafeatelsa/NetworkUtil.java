package com.quavebex.thomafeatelsa;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtil {

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            // An interface being up says nothing about reaching the internet. A local network
            // without internet still counts.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces to be read
        }
        return false;
    }
}
