// Stand-in for the part of Android that Robolectric lacks: a connected Wi-Fi network.
// Robolectric's default active network is mobile data and its WifiManager has no DHCP lease.
// on() makes the active network Wi-Fi (connected), turns Wi-Fi on and gives WifiManager the lease
// of the test network (10.77.N.1/24, see stubs/pbx/netns.sh); off() turns Wi-Fi off again.
package de.obvivex.tksuitees.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class HostWifi {
    /** The app side of the test network (-Dpbx.net=N: 10.77.N.1); the PBX stand-in is 10.77.N.2. */
    public static final String IP = "10.77." + System.getProperty("pbx.net", "0") + ".1";
    public static final String NETMASK = "255.255.255.0";
    public static final String PBX_IP = "10.77." + System.getProperty("pbx.net", "0") + ".2";

    private HostWifi() {
    }

    /** Active network Wi-Fi and connected, Wi-Fi enabled, DHCP lease 10.77.N.1/24. */
    public static void on() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = toInt(IP);
        dhcp.netmask = toInt(NETMASK);
        dhcp.serverAddress = toInt(PBX_IP);
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** Wi-Fi disabled; the active network falls back to mobile data, as on a phone. */
    public static void off() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
    }

    /** "a.b.c.d" in Android's DhcpInfo byte order: the first octet in the lowest byte. */
    static int toInt(String dotted) {
        String[] q = dotted.split("\\.");
        int v = 0;
        for (int k = 0; k < 4; k++)
            v |= Integer.parseInt(q[k]) << (k * 8);
        return v;
    }
}
