/*
 * Finds PBX servers on the local network over UDP: startSearch works out the Wi-Fi broadcast
 * address, then runs one background SearchTask per search port. Each task sends a six-byte probe
 * to that broadcast address, or to an explicit targetAddress, and passes every reply through
 * decodeResponse. decodeResponse checks an 18-byte header and maps the payload back through a byte
 * substitution table. Decoded text becomes a PbxDevice reported to the Listener. Tasks end on a
 * five-second receive timeout or on cancellation, and either end is reported as STOP. All tasks
 * share the searchTasks list, the static inverseTable and one listener.
 */
package de.obvivex.tksuitees.misc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;

import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.log.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class to discover TKSuite ES servers within a local network.
 */
public class EsDiscovery {
    /**
     * One SearchTask is started per entry, so a successful startSearch returns the length of this
     * array.
     */
    private static final int[] searchPorts = {12185, 12186, 12188};
    /**
     * Substitution table of 256 entries that decodeResponse inverts: a payload byte b decodes to
     * the index at which b appears in this array.
     */
    private static final byte[] decodeTable =
            { (byte) 0xF7, (byte) 0x84, (byte) 0xDF, (byte) 0xF3, (byte) 0xC4, (byte) 0xB0, (byte) 0xE1, (byte) 0x9F, (byte) 0xD3, (byte) 0xAB, (byte) 0xF6, (byte) 0xF5, (byte) 0x8D, (byte) 0xF8, (byte) 0xFE,
                    (byte) 0xAF, (byte) 0xAA, (byte) 0xD0, (byte) 0xCD, (byte) 0x91, (byte) 0xF2, (byte) 0xA2, (byte) 0xE6, (byte) 0xC9, (byte) 0xFA, (byte) 0xE5, (byte) 0x87, (byte) 0xD5, (byte) 0xDB, (byte) 0xE8,
                    (byte) 0xBB, (byte) 0xC0, (byte) 0xCF, (byte) 0x81, (byte) 0xCC, (byte) 0x8E, (byte) 0xAE, (byte) 0x97, (byte) 0xBF, (byte) 0xC7, (byte) 0xA7, (byte) 0xB6, (byte) 0xB3, (byte) 0xC8, (byte) 0xFC,
                    (byte) 0xA5, (byte) 0xDD, (byte) 0xD2, (byte) 0xED, (byte) 0xB7, (byte) 0xE2, (byte) 0xF9, (byte) 0x9E, (byte) 0xA9, (byte) 0xCA, (byte) 0x8A, (byte) 0xB1, (byte) 0x8F, (byte) 0x93, (byte) 0xDA,
                    (byte) 0x83, (byte) 0x9A, (byte) 0x88, (byte) 0xB9, (byte) 0xBE, (byte) 0xFB, (byte) 0xE7, (byte) 0xF0, (byte) 0xDC, (byte) 0x99, (byte) 0x9B, (byte) 0x98, (byte) 0xC1, (byte) 0xAD, (byte) 0xD7,
                    (byte) 0x95, (byte) 0xFD, (byte) 0xCE, (byte) 0xE4, (byte) 0xA3, (byte) 0xB5, (byte) 0x8C, (byte) 0xD1, (byte) 0xD6, (byte) 0xEC, (byte) 0xE3, (byte) 0xBD, (byte) 0xA8, (byte) 0xF4, (byte) 0xA6,
                    (byte) 0xCB, (byte) 0xD8, (byte) 0xD9, (byte) 0x82, (byte) 0xC5, (byte) 0xA0, (byte) 0x89, (byte) 0x8B, (byte) 0x90, (byte) 0xE0, (byte) 0xC2, (byte) 0xB4, (byte) 0xA4, (byte) 0xFF, (byte) 0xBA,
                    (byte) 0xEA, (byte) 0x86, (byte) 0xBC, (byte) 0xEE, (byte) 0xD4, (byte) 0x80, (byte) 0xA1, (byte) 0x96, (byte) 0x9C, (byte) 0xF1, (byte) 0xB2, (byte) 0xB8, (byte) 0xEF, (byte) 0xC3, (byte) 0xEB,
                    (byte) 0x9D, (byte) 0xDE, (byte) 0x92, (byte) 0xE9, (byte) 0x85, (byte) 0xAC, (byte) 0xC6, (byte) 0x94, (byte) 0x6E, (byte) 0x21, (byte) 0x5D, (byte) 0x3C, (byte) 0x01, (byte) 0x7C, (byte) 0x6A,
                    (byte) 0x1A, (byte) 0x3E, (byte) 0x60, (byte) 0x37, (byte) 0x61, (byte) 0x51, (byte) 0x0C, (byte) 0x23, (byte) 0x39, (byte) 0x62, (byte) 0x13, (byte) 0x7A, (byte) 0x3A, (byte) 0x7F, (byte) 0x4B,
                    (byte) 0x70, (byte) 0x25, (byte) 0x47, (byte) 0x45, (byte) 0x3D, (byte) 0x46, (byte) 0x71, (byte) 0x78, (byte) 0x34, (byte) 0x07, (byte) 0x5F, (byte) 0x6F, (byte) 0x15, (byte) 0x4F, (byte) 0x66,
                    (byte) 0x2D, (byte) 0x59, (byte) 0x28, (byte) 0x57, (byte) 0x35, (byte) 0x10, (byte) 0x09, (byte) 0x7D, (byte) 0x49, (byte) 0x24, (byte) 0x0F, (byte) 0x05, (byte) 0x38, (byte) 0x73, (byte) 0x2A,
                    (byte) 0x65, (byte) 0x50, (byte) 0x29, (byte) 0x31, (byte) 0x74, (byte) 0x3F, (byte) 0x68, (byte) 0x1E, (byte) 0x6B, (byte) 0x56, (byte) 0x40, (byte) 0x26, (byte) 0x1F, (byte) 0x48, (byte) 0x64,
                    (byte) 0x76, (byte) 0x04, (byte) 0x5E, (byte) 0x7E, (byte) 0x27, (byte) 0x2B, (byte) 0x17, (byte) 0x36, (byte) 0x5A, (byte) 0x22, (byte) 0x12, (byte) 0x4D, (byte) 0x20, (byte) 0x11, (byte) 0x52,
                    (byte) 0x2F, (byte) 0x08, (byte) 0x6D, (byte) 0x1B, (byte) 0x53, (byte) 0x4A, (byte) 0x5B, (byte) 0x5C, (byte) 0x3B, (byte) 0x1C, (byte) 0x44, (byte) 0x2E, (byte) 0x79, (byte) 0x02, (byte) 0x63,
                    (byte) 0x06, (byte) 0x32, (byte) 0x55, (byte) 0x4E, (byte) 0x19, (byte) 0x16, (byte) 0x42, (byte) 0x1D, (byte) 0x7B, (byte) 0x69, (byte) 0x77, (byte) 0x54, (byte) 0x30, (byte) 0x6C, (byte) 0x75,
                    (byte) 0x43, (byte) 0x72, (byte) 0x14, (byte) 0x03, (byte) 0x58, (byte) 0x0B, (byte) 0x0A, (byte) 0x00, (byte) 0x0D, (byte) 0x33, (byte) 0x18, (byte) 0x41, (byte) 0x2C, (byte) 0x4C, (byte) 0x0E,
                    (byte) 0x67 };
    /**
     * Refilled by decodeResponse on every call and shared by all SearchTask threads; each refill
     * writes the same entries in the same order.
     */
    private static final byte[] inverseTable = new byte[256];
    /**
     * Used only to print a multi-line decoded reply on one log line.
     */
    private static final Pattern newlinePattern = Pattern.compile("\n", Pattern.LITERAL);
    private final Logger logger;
    private final Context context;
    /**
     * Copy-on-write list: stopSearch, which a SearchTask thread also calls, iterates over a
     * snapshot, so adds from startSearch during that loop raise no
     * ConcurrentModificationException.
     */
    private final List<SearchTask> searchTasks;
    private final Listener listener;
    /**
     * When set, each task sends its probe to this host instead of the broadcast address, and the
     * first valid reply ends the whole search.
     */
    private String targetAddress;

    /**
     * Creates a fully initialized EsDiscovery instance that can be used to discover the ES server by UDP broadcast.
     *
     * @param context  Android context to work with
     * @param listener callback listener to receive search events
     */
    public EsDiscovery(Context context, Listener listener) {
        this.logger = new Logger(context, "EsDiscovery");
        this.logger.logDebug("EsDiscovery(" + context + ", " + listener + ")");
        this.context = context;
        this.listener = listener;
        this.searchTasks = new CopyOnWriteArrayList<>();
    }

    /**
     * Unicast variant: startSearch runs even when no broadcast address can be built, and the first
     * decoded reply cancels every task.
     */
    public EsDiscovery(Context context, Listener listener, String targetAddress) {
        this(context, listener);
        this.logger.logDebug("EsDiscovery(" + listener + ", " + context + ", " + targetAddress + ")");
        this.targetAddress = targetAddress;
    }

    /**
     * Widens a signed byte to 0..255, e.g. (byte) 0xE0, which is -32, becomes 224.
     */
    private static short toUnsigned(byte value) {
        return (short) (value & 0xFF);
    }

    /**
     * Returns the decoded payload text, or null when data is null, shorter than the 18-byte
     * header, has a wrong header, or declares more payload than it carries.
     */
    private static String decodeResponse(byte[] data) {
        // build the inverse lookup table
        int values;

        for (values = 0; values < 256; values++)
            inverseTable[decodeTable[values] & 0xFF] = (byte) values;

        if ((data == null) || (data.length < 18))
            return null;

        // Little-endian 16-bit field at offsets 4-5; for example data[4]=0x00 and data[5]=0x81
        // give 0 + (0x81 << 8) = 33024, the only accepted value.
        values = toUnsigned(data[4]) + (toUnsigned(data[5]) << 8);

        // get payload byte length
        int len = (toUnsigned(data[6]) << 8) + toUnsigned(data[7]);

        // checks the response header
        if ((toUnsigned(data[3]) == 0xe0) && (toUnsigned(data[2]) == 0x6f) && (toUnsigned(data[1]) == 0x0a) && (toUnsigned(data[0]) == 0x00) && (values == 33024)
                && (len <= data.length - 18)) {
            // The length comes from offsets 6-7 in big-endian order, unlike the field above; e.g.
            // bytes 0x01,0x02 give 258, which needs at least 276 bytes in data. Bytes after the
            // declared payload are ignored.
            byte[] decoded = new byte[len];
            System.arraycopy(data, 18, decoded, 0, len); // payload starts at offset 18

            // Each byte is replaced by its inverse-table entry; toUnsigned keeps the index in
            // 0..255 even for negative bytes.
            for (int i = 0; i < decoded.length; ++i)
                decoded[i] = inverseTable[toUnsigned(decoded[i])];

            // Builds the text with the platform default charset.
            return new String(decoded);
        }

        return null;
    }

    /**
     * Returns null when WifiManager is missing, Wi-Fi is off or the address cannot be built.
     * startSearch then only runs with a targetAddress.
     */
    private InetAddress getBroadcastAddress() {
        this.logger.logVerbose("getBroadcastAddress()");
        WifiManager wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager == null) {
            this.logger.logException(new AppError(AppError.ErrorType.SYSTEMSERVICE_NULL, "WifiManager was NULL"));

            return null;
        }

        if (!wifiManager.isWifiEnabled()) {
            this.logger.logDebug("Wifi is disabled");

            return null;
        }

        int ip;
        // The loops below read these int address fields with the lowest byte as the first octet.
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        ip = dhcp.ipAddress;

        byte[] quads = new byte[4];

        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((ip >> (k << 3)) & 0xFF);

        try {
            int subnet = dhcp.ipAddress & dhcp.netmask;
            int broadcast = subnet | (~dhcp.netmask);

            // k << 3 yields shifts 0, 8, 16, 24, so quads[0] takes the lowest byte of the int.
            for (int k = 0; k < 4; k++)
                quads[k] = (byte) ((broadcast >> (k << 3)) & 0xFF);

            return InetAddress.getByAddress(quads);
        } catch (Exception e) {
            this.logger.logError("Error getting broadcast address", e);

            return null;
        }
    }

    /**
     * Starts a search task on every search port
     *
     * @return number of started search tasks
     */
    public int startSearch() {
        this.logger.logInfo("startSearch()");
        int threadCount = 0;

        // A null broadcast address is still handed to the tasks when targetAddress is set, because
        // each task then uses the target instead.
        InetAddress broadcastAddress = this.getBroadcastAddress();
        this.logger.logDebug("Broadcast address: " + broadcastAddress);

        if ((broadcastAddress == null) && (this.targetAddress == null))
            return 0;

        for (int port : searchPorts) {
            SearchTask searchTask = new SearchTask(this.context.getApplicationContext());
            // Tasks are never removed, so stopSearch also reaches tasks from earlier searches.
            this.searchTasks.add(searchTask);
            // searchInBackground reads the params by position: broadcast address, port, target
            // address. THREAD_POOL_EXECUTOR lets the tasks wait in parallel instead of one after
            // another on AsyncTask's serial default executor.
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, broadcastAddress, port, this.targetAddress);
            ++threadCount;
        }

        return threadCount;
    }

    /**
     * Stops search
     */
    public void stopSearch() {
        this.logger.logInfo("stopSearch()");

        // Every task still running is cancelled and then reports STOP through onCancelled on the
        // main thread instead of onPostExecute; tasks that already finished are not affected.
        for (SearchTask searchTask : this.searchTasks) {
            searchTask.cancel(true);
        }
    }

    /**
     * Callback listener for discovery events.
     */
    public interface Listener {
        /**
         * Callback method which is invoked on every discovery event.
         *
         * @param resultStatus result state of the search
         * @param pbxDevice    device found, {@code null} if nothing was found
         */
        void onSearchEvent(ResultStatus resultStatus, PbxDevice pbxDevice);
    }

    /**
     * Per-port worker: doInBackground does the socket work on a pool thread, while onPostExecute
     * and onCancelled report STOP on the main thread. FOUND and ERROR events are sent from the
     * pool thread, so the listener receives events on two threads.
     */
    @SuppressLint("StaticFieldLeak")
    private class SearchTask extends AsyncTask {
        private final Logger logger;
        /**
         * Receive buffer; a datagram longer than 8192 bytes is cut to this size before decoding.
         */
        byte[] buf = new byte[8192];
        /**
         * Opened in searchInBackground and closed there, either right after a match in target mode
         * or in the finally block.
         */
        DatagramSocket sock;
        /**
         * Six-byte discovery probe; its first four bytes equal the header bytes that
         * decodeResponse requires in replies.
         */
        byte[] data = {(byte) 0, (byte) (10), (byte) 111, (byte) 224, (byte) 0, (byte) 1};

        SearchTask(Context context) {
            this.logger = new Logger(context, "EsDiscoverySearchTask");
        }

        protected Void searchInBackground(Object... params) {
            InetAddress inetAddress;
            boolean targetSet = false;
            int port = (int) params[1];

            // A target address takes precedence, so in target mode params[0] is ignored.
            if (params[2] != null) {
                targetSet = true;
                String stringAddress = (String) params[2];

                try {
                    inetAddress = InetAddress.getByName(stringAddress);
                } catch (UnknownHostException e) {
                    this.logger.logError("Error starting search", e);
                    // ERROR is sent from the pool thread; the task then returns normally, so
                    // onPostExecute still follows with STOP.
                    EsDiscovery.this.listener.onSearchEvent(ResultStatus.ERROR, null);

                    return null;
                }
            } else {
                inetAddress = (InetAddress) params[0];
            }
            this.logger.logInfo("doInBackground(" + inetAddress + ", " + port + ")");

            try {
                // Binds the local socket to the same port the probe is sent to; if that port is
                // already in use, the exception ends this task through the generic catch.
                sock = new DatagramSocket(port);
                // Each receive waits at most 5000 ms. Every reply restarts that wait, so the
                // search on this port ends only after a five-second gap with no reply.
                sock.setSoTimeout(5000);

                if (Looper.myLooper() == null)
                    Looper.prepare();

                DatagramPacket sendPkt = new DatagramPacket(data, data.length, inetAddress, port);
                sock.send(sendPkt);

                // wait for responses in this thread
                while (!this.isCancelled()) {
                    // prepare buffer for incoming packet
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);

                    // wait for an incoming packet until the socket times out
                    sock.receive(packet);

                    // Copies only the bytes of this packet, because buf can still hold data from a
                    // longer earlier packet.
                    String message = decodeResponse(Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength()));

                    if (message != null) {
                        this.logger.logVerbose("Discovered: " + newlinePattern.matcher(message).replaceAll(Matcher.quoteReplacement(" ")));
                        // In broadcast mode the loop continues after a match, so one task can
                        // report several servers.
                        EsDiscovery.this.listener.onSearchEvent(ResultStatus.FOUND, new PbxDevice(message));

                        if (targetSet) {
                            // Closing the socket and calling stopSearch, which cancels this task
                            // too, ends a target search after its first match; the finally block
                            // then finds the socket closed and skips it.
                            if ((this.sock != null) && !this.sock.isClosed()) {
                                this.sock.close();
                            }
                            EsDiscovery.this.stopSearch();
                            break;
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
                // Normal end of a search: the timeout exception leaves the loop, and the finally
                // block closes the socket.
                this.logger.logInfo("Socket timed out");
            } catch (Exception e) {
                this.logger.logError("Error on search", e);
            } finally {
                if ((this.sock != null) && !this.sock.isClosed()) {
                    this.sock.close();
                }
            }

            return null;
        }

        /**
         * Reports STOP after doInBackground returns, including after a timeout or an error caught
         * there.
         */
        protected void handleResult(Void message) {
            this.logger.logVerbose("onPostExecute(" + ")");
            super.onPostExecute(message);
            EsDiscovery.this.listener.onSearchEvent(ResultStatus.STOP, null);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // AsyncTask is used with raw types, so params and results are cast in the typed helper
            // methods.
            return this.searchInBackground(objects);
        }

        @Override
        protected void onCancelled() {
            this.logger.logWarning("onCancelled()");
            super.onCancelled();
            // Runs instead of onPostExecute once the task was cancelled, so each task reports STOP
            // once.
            EsDiscovery.this.listener.onSearchEvent(ResultStatus.STOP, null);
        }

        @Override
        protected void onPostExecute(Object o) {
            this.handleResult((Void) o);
        }
    }
}
