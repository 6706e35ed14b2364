// Stand-in for the mediation SDK's device helpers: the hashed Android id and the device's address.
package com.mopub.common.util;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

public class DeviceUtils {

    public enum IP { IPv4, IPv6 }

    public static String getHashedUdid(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(androidId.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException exp) {
            return null;
        }
    }

    public static String getIpAddress(IP type) throws SocketException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == (type == IP.IPv4)) {
                    return address.getHostAddress();
                }
            }
        }
        return null;
    }
}
