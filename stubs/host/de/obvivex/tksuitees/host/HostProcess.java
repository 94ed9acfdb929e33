// Stand-in for the part of Android that Robolectric lacks: a new process for each run of the app.
// On a phone the app's statics start empty in every process; Robolectric keeps them across tests in
// one JVM, bound to the first test's application. start() gives the app a fresh start: the statics
// that hold a context, an account or a process-wide flag go back to their initial values, the
// support FileProvider forgets the old files folder, and Android's clock reads the wall clock (the
// app dates its calls by it).
package de.obvivex.tksuitees.host;

import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import java.lang.reflect.Field;
import java.util.Map;

public final class HostProcess {
    private static final Object[][] STATICS = {
            {"accounts.SyncAccountManager", "context", null},
            {"accounts.SyncAccountManager", "activeAccount", null},
            {"accounts.AccountStore", "appContext", null},
            {"log.Logger", "preferences", null},
            {"log.Logger", "deleteRequested", false},
            {"log.Logger", "lastWriteTime", 0L},
            {"log.Logger$WriteToFileTask", "dateFormat", null},
            {"remote_credentials.RemoteCredentialsSyncService", "syncAdapter", null},
            {"misc.SetContactBadgeAndNameTask", "appContext", null},
            {"misc.MainActivity", "devMode", false},
    };

    private HostProcess() {
    }

    public static void start() throws Exception {
        for (Object[] s : STATICS) {
            Field field = Class.forName("de.obvivex.tksuitees." + s[0]).getDeclaredField((String) s[1]);
            field.setAccessible(true);
            field.set(null, s[2]);
        }
        Field contacts = Class.forName("de.obvivex.tksuitees.misc.SetContactBadgeAndNameTask").getDeclaredField("contactCache");
        contacts.setAccessible(true);
        ((Map<?, ?>) contacts.get(null)).clear();
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Class.forName("de.obvivex.tksuitees.es_connection.EsConnection").getMethod("reset").invoke(null);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }
}
