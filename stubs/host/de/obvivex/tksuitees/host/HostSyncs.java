// Stand-in for the part of Android that Robolectric lacks: the sync manager. Robolectric only
// records ContentResolver.requestSync (ShadowContentResolver.Status: syncRequests, syncExtras).
// runPending() runs each recorded request the way Android does: it creates and binds the sync
// service that the manifest declares for the authority (SyncAdapter meta-data) and starts its
// adapter through the binder (ISyncAdapter.startSync) with the request's account and extras, then
// waits for ISyncContext.onFinished while the main looper runs. Like Android it reports the
// accounts of an isAlwaysSyncable adapter's type as syncable (1), and runs an automatic sync (empty
// extras) when setSyncAutomatically turns on. Not done: periodic syncs, backoff, cancelling.
package de.obvivex.tksuitees.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

public final class HostSyncs {
    /** One sync: account, authority, the extras it was started with, and (when done) its result. */
    public static final class Run {
        public final Account account;
        public final String authority;
        public final Bundle extras;
        public SyncResult result;
        final int requests; // recorded requests it answers; 0 for an automatic sync

        Run(Account account, String authority, Bundle extras, int requests) {
            this.account = account;
            this.authority = authority;
            this.extras = extras;
            this.requests = requests;
        }

        @Override
        public String toString() {
            return authority + " " + extras + " -> " + result;
        }
    }

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static final long SYNC_TIMEOUT_MS = 180_000;
    private static final int MAX_SYNCS = 300;
    private static Application app;
    /** authority -> {sync service class, account type, isAlwaysSyncable}, in manifest order */
    private static final Map<String, String[]> adapters = new LinkedHashMap<>();
    private static final Map<String, IBinder> binders = new HashMap<>();
    private static final Map<String, Boolean> automatic = new HashMap<>();
    private static final List<Run> runs = new ArrayList<>();

    private HostSyncs() {
    }

    /** Reads the manifest's sync adapters and keeps the app's accounts syncable. Once per test. */
    public static void install() throws Exception {
        app = RuntimeEnvironment.getApplication();
        adapters.clear();
        binders.clear();
        automatic.clear();
        runs.clear();
        PackageManager pm = app.getPackageManager();
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        for (ResolveInfo info : pm.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            try (XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, "android.content.SyncAdapter")) {
                while (xml.next() != XmlPullParser.START_TAG) {
                }
                adapters.put(xml.getAttributeValue(ANDROID, "contentAuthority"), new String[]{info.serviceInfo.name,
                        xml.getAttributeValue(ANDROID, "accountType"),
                        String.valueOf(xml.getAttributeBooleanValue(ANDROID, "isAlwaysSyncable", false))});
            }
        }
        // AccountManager calls this at once from addAccountExplicitly, before the app asks getIsSyncable
        AccountManager.get(app).addOnAccountsUpdatedListener(accounts -> adapters.forEach((authority, adapter) -> {
            for (Account account : AccountManager.get(app).getAccountsByType(adapter[1]))
                if (Boolean.parseBoolean(adapter[2]) && ContentResolver.getIsSyncable(account, authority) < 0)
                    ContentResolver.setIsSyncable(account, authority, 1);
        }), null, true);
    }

    /** Every sync run since install(), oldest first. */
    public static List<Run> runs() {
        return runs;
    }

    /** Runs requested syncs until none is pending; returns how many ran. Call on the main thread. */
    public static int runPending() throws Exception {
        return runPending(0);
    }

    /** Same, but returns only when nothing was requested for settleMillis (e.g. 6000 for rescheduled syncs). */
    public static int runPending(long settleMillis) throws Exception {
        int count = 0;
        long quietSince = System.currentTimeMillis();
        while (true) {
            List<Run> pending = pending();
            if (pending.isEmpty() && System.currentTimeMillis() - quietSince >= settleMillis)
                return count;
            idle(pending.isEmpty() ? 50 : 0);
            for (Run run : pending) {
                if (++count > MAX_SYNCS)
                    throw new IllegalStateException("More than " + MAX_SYNCS + " syncs, last " + run);
                run(run);
                quietSince = System.currentTimeMillis();
            }
        }
    }

    private static List<Run> pending() {
        List<Run> pending = new ArrayList<>();
        adapters.forEach((authority, adapter) -> {
            for (Account account : AccountManager.get(app).getAccountsByType(adapter[1])) {
                ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
                boolean auto = status != null && status.syncAutomatically;
                boolean wasAuto = Boolean.TRUE.equals(automatic.put(account + authority, auto));
                if (status != null && status.syncRequests > 0)
                    pending.add(new Run(account, authority,
                            status.syncExtras == null ? new Bundle() : new Bundle(status.syncExtras), status.syncRequests));
                if (auto && !wasAuto)
                    pending.add(new Run(account, authority, new Bundle(), 0));
            }
        });
        return pending;
    }

    private static void run(Run run) throws Exception {
        String service = adapters.get(run.authority)[0];
        if (!binders.containsKey(service)) {
            Intent bind = new Intent("android.content.SyncAdapter").setClassName(app, service);
            binders.put(service, Robolectric.buildService(Class.forName(service).asSubclass(Service.class), bind)
                    .create().get().onBind(bind));
        }
        CountDownLatch done = new CountDownLatch(1);
        Thread[] syncThread = new Thread[1];
        Throwable[] crash = new Throwable[1];
        ISyncContext syncContext = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                run.result = result;
                // called from the adapter's thread (finally block); an error it throws ends the sync
                syncThread[0] = Thread.currentThread();
                if (syncThread[0] != Looper.getMainLooper().getThread())
                    syncThread[0].setUncaughtExceptionHandler((thread, error) -> crash[0] = error);
                done.countDown();
            }
        };
        // the sync counts as active (isSyncActive, getCurrentSyncs) until it finishes
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(run.account, run.authority, true);
        if (run.requests == 0)
            status.syncRequests++;
        // the adapter takes calls from the system only
        ShadowBinder.CallingIdentity caller = ShadowBinder.setCallingIdentityForCurrentThread(
                ShadowBinder.CallingIdentity.newBuilder().setUid(Process.SYSTEM_UID).setPid(Process.myPid())
                        .setUserHandle(Process.myUserHandle()).build());
        try {
            ISyncAdapter.Stub.asInterface(binders.get(service)).startSync(syncContext, run.authority, run.account,
                    run.extras);
        } finally {
            ShadowBinder.setCallingIdentityForCurrentThread(caller);
        }
        long end = System.currentTimeMillis() + SYNC_TIMEOUT_MS;
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("Sync did not finish in " + SYNC_TIMEOUT_MS + " ms: " + run);
        }
        if (syncThread[0] != Thread.currentThread())
            syncThread[0].join(5000);
        status.syncRequests = Math.max(0, status.syncRequests - Math.max(run.requests, 1));
        runs.add(run);
        shadowOf(Looper.getMainLooper()).idle();
        if (crash[0] != null)
            throw new IllegalStateException("Sync adapter crashed (the app would stop): " + run, crash[0]);
    }

    /** Lets the main looper run for about millis of real and looper time. */
    public static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
