package com.bririrex.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;

import java.net.Inet4Address;

public class CommonUtil {
    /** The IPv4 address of the active network as dotted text, or null where there is none. */
    public static String getIPAddress(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the properties can be null; that case, and a network with only
        // IPv6 addresses, both give null.
        LinkProperties properties = cm.getLinkProperties(cm.getActiveNetwork());
        if (properties != null) {
            for (LinkAddress address : properties.getLinkAddresses()) {
                // The first IPv4 address in the list wins; IPv6 addresses are skipped.
                if (address.getAddress() instanceof Inet4Address) {
                    return address.getAddress().getHostAddress();
                }
            }
        }
        return null;
    }
}
