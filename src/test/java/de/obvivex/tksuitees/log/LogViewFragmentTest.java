package de.obvivex.tksuitees.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.TextView;

import de.obvivex.tksuitees.PbxData;
import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.host.HostProcess;
import de.obvivex.tksuitees.host.HostSyncs;
import de.obvivex.tksuitees.misc.MainActivity;
import de.obvivex.tksuitees.misc.MainActivityTest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogViewFragmentTest {

    private static String read(Logger logger) throws Exception {
        try {
            return new String(Files.readAllBytes(logger.getLogFile().toPath()), StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            return "";
        }
    }

    @Test
    public void showsWhatTheAppLogsAndDeletesTheLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // logging to file on, as the preferences leave it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_key_write_log), true).commit();
        MainActivity activity = MainActivityTest.start(PbxData.sample(), true).get();
        MainActivityTest.open(activity, R.id.nav_log);
        TextView view = activity.findViewById(R.id.fragment_logview_textView);
        Logger logger = new Logger(activity, "LogViewFragmentTest");
        String line = "a line " + System.nanoTime();
        HostSyncs.idle(600); // a write starts at most every 500 ms; entries in between wait for the next one
        logger.logInfo(line);
        for (int i = 0; i < 100 && !view.getText().toString().contains(line); i++)
            HostSyncs.idle(50);
        assertTrue(view.getText().toString().contains(line));

        activity.findViewById(R.id.fragment_logview_fab_delete).performClick();
        HostSyncs.idle(600);
        logger.logInfo("after delete"); // the next write deletes the file first
        for (int i = 0; i < 100 && read(logger).contains(line); i++)
            HostSyncs.idle(50);
        assertFalse(read(logger).contains(line));
    }

    @Test
    public void deletingTheLogBeforeThereIsOneLetsLaterLinesIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // logging to file off, as the calls list leaves it: no log file yet
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_key_write_log), false).commit();
        MainActivity activity = MainActivityTest.start(PbxData.sample(), true).get();
        MainActivityTest.open(activity, R.id.nav_log);
        Logger logger = new Logger(activity, "LogViewFragmentTest");
        assertFalse(logger.getLogFile().exists());

        activity.findViewById(R.id.fragment_logview_fab_delete).performClick();
        logger.setWriteToFile(true); // as the preference turns it on
        HostSyncs.idle(600);
        logger.logInfo("after delete"); // the next write deletes the file first
        HostSyncs.idle(600);
        String line = "a line " + System.nanoTime();
        logger.logInfo(line);
        for (int i = 0; i < 100 && !read(logger).contains(line); i++)
            HostSyncs.idle(50);
        assertTrue(read(logger).contains(line));
    }

    @Test
    public void aNewInstallWritesTheLogInItsFirstRun() throws Exception {
        // a new install's first process: the launcher's main screen (no account: it opens the wizard) sets the
        // log up, later Loggers write
        HostProcess.start();
        Robolectric.buildActivity(MainActivity.class).create();
        Logger logger = new Logger(RuntimeEnvironment.getApplication(), "LogViewFragmentTest");
        logger.logInfo("first run");
        HostSyncs.idle(600);
        logger.logInfo("a write starts at most every 500 ms: this one writes the line above");
        for (int i = 0; i < 100 && !read(logger).contains("first run"); i++)
            HostSyncs.idle(50);
        assertTrue(read(logger).contains("first run"));
    }
}
