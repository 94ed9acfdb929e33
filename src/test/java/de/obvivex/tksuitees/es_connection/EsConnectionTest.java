/*
 * Tests EsConnection, the client through which the app reaches the PBX. testLogin is tried with a
 * right password, a wrong one, and an address where nothing answers. A routine users sync is
 * checked to log in through remote access and, after the PBX drops every session, to log in again
 * exactly once and repeat the request. offMain runs a blocking call on its own thread while the
 * main looper keeps running, logFrom and appLog poll the PBX request log and the app's log file
 * for an expected line, and count counts the occurrences of a part in a text.
 */
package de.obvivex.tksuitees.es_connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import com.google.gson.JsonObject;
import de.obvivex.tksuitees.AppSetup;
import de.obvivex.tksuitees.PbxData;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.es_connection.gson.GsonLoginTksuite;
import de.obvivex.tksuitees.host.HostSyncs;
import de.obvivex.tksuitees.log.AppError.ErrorType;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.misc.BaseSyncAdapter.SyncReason;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EsConnectionTest {
    /**
     * Sync authorities passed to requestSync.
     */
    static final String USERS = "de.obvivex.tksuitees.providers.users";
    static final String REMOTE = "de.obvivex.tksuitees.providers.remotecredentials";
    private Application app;
    private JsonObject data;
    private SyncAccountManager accounts;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = PbxData.sample();
        // No account is added here; only the sync test adds one.
        accounts = AppSetup.fresh(data);
    }

    /** Runs a blocking EsConnection call off the main thread while the main looper (Volley's delivery) runs. */
    static <T> T offMain(Callable<T> call) throws Exception {
        // There is no time limit: the loop idles in 10 ms steps until the task ends, and get then
        // returns the result or throws the call's exception wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone())
            HostSyncs.idle(10);
        return task.get();
    }

    /** The stand-in's log from mark on, once it shows last (it logs just after answering). */
    static String logFrom(int mark, String last) throws InterruptedException {
        // Up to 100 checks, 20 ms apart (about 2 s); if last never shows, the log so far is
        // returned and the caller's assertion prints it.
        String log = PbxData.log().substring(mark);
        for (int i = 0; i < 100 && !log.contains(last); i++) {
            Thread.sleep(20);
            log = PbxData.log().substring(mark);
        }
        return log;
    }

    /** The app's log file, once it holds a line logged now (it is written in the background). */
    static String appLog() throws Exception {
        // Each round logs the same mark again and rereads the file after 100 ms, for up to 100
        // rounds (about 10 s); a missing file counts as empty text.
        Logger logger = new Logger(RuntimeEnvironment.getApplication(), "EsConnectionTest");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log/app.log");
        String mark = "mark " + System.nanoTime(), text = "";
        for (int i = 0; i < 100 && !text.contains(mark); i++) {
            logger.logInfo(mark);
            HostSyncs.idle(100);
            text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        }
        assertTrue("log file written", text.contains(mark));
        return text;
    }

    static int count(String text, String part) {
        // Limit -1 keeps trailing empty pieces, so the number of pieces minus one is the count:
        // "a/b/" split on "/" gives a, b and an empty string, and 3 - 1 = 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void testLoginChecksUserAndPasswordAndReportsNoPbx() throws Exception {
        // A right password gives a login that is okay and carries the product id.
        GsonLoginTksuite ok = offMain(() -> EsConnection.testLogin(app, PbxData.PBX_IP, "user1", "secret1"));
        assertTrue(ok.loginOkay());
        assertEquals("P4711", ok.data.loginInfo.productId);

        // A wrong password still yields a response, only not an okay one.
        GsonLoginTksuite wrong = offMain(() -> EsConnection.testLogin(app, PbxData.PBX_IP, "user1", "wrong"));
        assertNotNull(wrong);
        assertFalse(wrong.loginOkay());

        // an unused address of this build's own test network: nothing answers there
        assertNull(offMain(() -> EsConnection.testLogin(app, "10.77." + PbxData.NET + ".3", "user1", "secret1")));
        // No answer gives null, and the reason is kept for getLoginError; both a refused
        // connection and a timeout are accepted.
        ErrorType type = EsConnection.getLoginError().errorType;
        assertTrue(type.toString(), type == ErrorType.NO_CONNECTION || type == ErrorType.TIMEOUT);
    }

    @Test
    public void routineSyncLogsInThroughRemoteAccessAndAgainOnceWhenTheSessionIsDropped() throws Exception {
        assertTrue(accounts.addAccount(PbxData.PBX_IP, "user1", "secret1"));
        // the wizard's initial sync of the remote credentials brings product id and remote access login
        Bundle initial = new Bundle();
        // The reason goes into the extras as the enum's ordinal under KEY_SYNC_REASON.
        initial.putInt("KEY_SYNC_REASON", SyncReason.INITIAL.ordinal());
        accounts.requestSync(new String[]{REMOTE}, initial);
        HostSyncs.runPending();

        // Marks the request log so that only the users sync's requests are matched.
        int mark = PbxData.log().length();
        accounts.requestSync(USERS);
        HostSyncs.runPending();
        assertFalse(HostSyncs.runs().toString(), last().result.hasError());
        String log = logFrom(mark, "/tksuite/api/users -> 200");
        // The order matters: first the remote access login at the remote host's root path yields
        // p4711-remote, then user1 logs in on port 8443, then the users request succeeds; (?s)
        // lets .* cross lines.
        assertTrue(log, log.matches("(?s).*remote2\\.telephony\\.example / -> 200 remote login p4711-remote\n"
                + ".*remote2\\.telephony\\.example:8443 /tksuite/api/login -> 200 login user1 .*\n"
                + ".*remote2\\.telephony\\.example:8443 /tksuite/api/users -> 200.*"));
        // the app's log, which the user can mail, holds neither password
        String appLog = appLog();
        assertFalse(appLog, appLog.contains(data.getAsJsonObject("remote").get("password").getAsString()));
        assertFalse(appLog, appLog.contains("secret1"));

        // the PBX drops every session: the request fails, the app logs in again once and repeats it
        data.addProperty("sessionGeneration", 2);
        PbxData.use(data);
        mark = PbxData.log().length();
        accounts.requestSync(USERS);
        HostSyncs.runPending();
        assertFalse(HostSyncs.runs().toString(), last().result.hasError());
        log = logFrom(mark, "/tksuite/api/users -> 200");
        // Two 401 answers on the users request come before the remote login, followed by one login
        // and a successful repeat.
        assertTrue(log, log.matches("(?s).*/tksuite/api/users -> 401.*/tksuite/api/users -> 401.*remote login p4711-remote\n"
                + ".*/tksuite/api/login -> 200.*/tksuite/api/users -> 200.*"));
        // Exactly one login appears in this whole stretch of the log.
        assertEquals(log, 1, count(log, "/tksuite/api/login"));
    }

    private static HostSyncs.Run last() {
        // The most recent recorded sync run.
        return HostSyncs.runs().get(HostSyncs.runs().size() - 1);
    }
}
