/*
 * Checks that EsDiscovery finds the PBX on the network both by broadcast and when given its
 * address, and that it reads the PBX's LAN address, hardware id and DNS host name from the answer.
 * search collects FOUND devices and counts STOP reports in thread-safe holders. It starts a
 * search, waits for a first device, stops, and then waits for all three STOP reports, so the next
 * search starts with its ports free.
 */
package de.obvivex.tksuitees.es_connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.obvivex.tksuitees.PbxData;
import de.obvivex.tksuitees.host.HostSyncs;
import de.obvivex.tksuitees.host.HostWifi;
import de.obvivex.tksuitees.misc.EsDiscovery;
import de.obvivex.tksuitees.misc.PbxDevice;
import de.obvivex.tksuitees.misc.ResultStatus;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EsDiscoveryTest {
    /**
     * Both holders are reset at the start of each search.
     */
    private final List<PbxDevice> found = new CopyOnWriteArrayList<>();
    private final AtomicInteger stops = new AtomicInteger();

    @Before
    public void setUp() {
        PbxData.use(PbxData.sample());
        HostWifi.on();
    }

    /** Starts a search, takes the first PBX found, stops the search and waits until its three ports are free again. */
    private PbxDevice search(String address) throws InterruptedException {
        found.clear();
        stops.set(0);
        EsDiscovery.Listener listener = (status, device) -> {
            if (status == ResultStatus.FOUND)
                found.add(device);
            else if (status == ResultStatus.STOP)
                stops.incrementAndGet();
        };
        EsDiscovery discovery = address == null ? new EsDiscovery(RuntimeEnvironment.getApplication(), listener)
                : new EsDiscovery(RuntimeEnvironment.getApplication(), listener, address);
        // startSearch must report three, the number of STOP reports awaited below.
        assertEquals(3, discovery.startSearch());
        // Waits up to 400 × 10 ms, about 4 s, for a device.
        for (int i = 0; i < 400 && found.isEmpty(); i++)
            HostSyncs.idle(10);
        discovery.stopSearch();
        // a broadcast search ends when its sockets time out (5 s without answers)
        for (int i = 0; i < 800 && stops.get() < 3; i++)
            HostSyncs.idle(10);
        // Up to 800 × 10 ms, 8 s, is allowed, which is above the 5 s socket timeout; the stop
        // count is checked before found, so a search that never ends fails here first.
        assertEquals(3, stops.get());
        assertFalse("no answer (are the discovery ports free?)", found.isEmpty());
        return found.get(0);
    }

    @Test
    public void findsThePbxByBroadcastAndByAddress() throws Exception {
        PbxDevice device = search(null);
        assertEquals(PbxData.PBX_IP, device.getLanIpAddress());
        assertEquals("00:0A:6F:47:11:01", device.getHwid());
        assertEquals("pbx-office", device.getDnsHostName());

        // The second search reuses the same holders after search resets them.
        assertEquals(PbxData.PBX_IP, search(PbxData.PBX_IP).getLanIpAddress());
    }
}
