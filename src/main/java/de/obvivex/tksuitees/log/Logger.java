/*
 * Writes each message to logcat and queues it as a LogEntry with a timestamp. A background
 * AsyncTask appends the queue to files/log/app.log, and the entry is also forwarded to
 * Crashlytics. addEntry starts the write task at most once per 500 ms, except when an entry
 * carries a Throwable. Deleting the file is only requested here, and the next write task carries
 * it out before writing. sendLog offers the file as a FileProvider attachment in a mail intent.
 */
package de.obvivex.tksuitees.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.accounts.AccountStore;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.misc.Helpers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Each instance keeps its own tag and context. The file, queue, preferences, date format and write
 * flags are static and shared by all instances. Only the first instance to take initLock sets them
 * up.
 */
@SuppressWarnings("WeakerAccess") public final class Logger {

  private static final Object initLock = new Object();
  private static final Object writeLock = new Object();
  /**
   * The write task holds this for all its file work and sendLog holds it while building its
   * intent, so the two never overlap.
   */
  private static final Object sendLock = new Object();
  private static SharedPreferences preferences;
  private static File logFile;
  /**
   * Length of the file after the last write, or 0 after a deletion.
   */
  private static long logFileSize;
  private static Uri logUri;
  private static Queue<LogEntry> pendingEntries;
  /**
   * Set by deleteLogFile. The write task clears it only once the file is actually gone.
   */
  private static boolean deleteRequested;
  /**
   * Millisecond time of the last task start, used for the 500 ms throttle.
   */
  private static long lastWriteTime = 0;
  private static boolean writeToFile = false;
  private final Context context;
  private final String tag;
  private boolean verbose = false;
  private static SimpleDateFormat dateFormat;
  /**
   * Each instance has its own task. Tasks from different instances still write one at a time
   * because they share sendLock.
   */
  private WriteToFileTask writeTask;

  public Logger(Context context, String tag) {
    this.context = context.getApplicationContext();
    this.tag = tag;
    // On the very first Logger the queue is still null and writeToFile is false, so this line
    // reaches only logcat and Crashlytics.
    logDebug("Log(" + this.context + ", " + tag + ")");

    synchronized (initLock) {
      if (preferences == null) {
        logDebug("mPreferences was NULL, initializing");
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        logFile = new File(this.context.getFilesDir().getAbsolutePath() + "/log/app.log");
        logUri = FileProvider
            .getUriForFile(this.context, "de.obvivex.tksuitees.providers.files", logFile);
        pendingEntries = new ConcurrentLinkedQueue<>();
        // Set once for all instances, so every write task gets it, whichever instance starts it.
        dateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Helpers.getLocale(this.context));
        String pref_key_write_log = this.context.getString(R.string.pref_key_write_log);
        writeToFile =
            !preferences.contains(pref_key_write_log) || preferences.getBoolean(pref_key_write_log, false);

        // The queue and flags are already set, so this environment line becomes the first queued
        // entry.
        logInfo(describeEnvironment());
        logFileSize = logFile.exists() ? logFile.length() : 0;

        if (!logFile.getParentFile().exists()) {
          addEntry('I', "Log", "Creating logdir: " + logFile.getParentFile().mkdir());
        }
        addEntry('I', "Log",
            logFile.exists() ? "Logfile exists, can write: " + logFile.canWrite() :
                "Logfile doesn't exist yet");
      }
    }
  }

  private void addEntry(char level, String tag, String message) {
    addEntry(level, tag, message, null);
  }

  /**
   * Entries are queued even when file writing is off. The next task that does run, such as one
   * forced by an error, writes all of them.
   */
  private void addEntry(char level, String tag, String message, Throwable t) {
    if (pendingEntries != null) {
      pendingEntries.add(new LogEntry(level, tag, message, t));
    }

    if (writeToFile || t != null) {
      synchronized (writeLock) {
        long timeNow = (new Date()).getTime();
        // With lastWriteTime 800, a call at 1000 fails since 1000 > 1300 is false. Its entry waits
        // in the queue for a later call that passes, e.g. one at 1400.
        if (timeNow > lastWriteTime + 500 || t != null) {
          lastWriteTime = timeNow;
          if (writeTask == null) {
            writeTask = new WriteToFileTask(dateFormat);
          }
          // An AsyncTask can execute only once, so a finished one is replaced.
          if (writeTask.getStatus() == AsyncTask.Status.FINISHED) {
            writeTask = new WriteToFileTask(dateFormat);
          }

          // A running task keeps polling until the queue is empty, so new entries may still be
          // taken by it. Entries that miss it wait for the next start.
          if (writeTask.getStatus() != AsyncTask.Status.RUNNING) {
            writeTask.execute(new Context[]{context});
          }
        }
      }
    }

    // Crashlytics gets every entry, whatever writeToFile says.
    Crashlytics.log(level, tag, message);
    if (t != null) {
      Crashlytics.logException(t);
    }
  }

  private String describeEnvironment() {
    String environment = "OS: " +
        "CODENAME " + Build.VERSION.CODENAME + ", " +
        "RELEASE " + Build.VERSION.RELEASE + ", " +
        "SDK_INT " + Build.VERSION.SDK_INT + ", ";
    // Build.VERSION.BASE_OS exists only from API 23 on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      environment +=
          "BASE_OS " + Build.VERSION.BASE_OS + ", ";
    }
    environment += "INCREMENTAL " + Build.VERSION.INCREMENTAL + ", ";

    PackageInfo pi = null;
    try {
      pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    if (pi != null) {
      environment += "App: " +
          "VersionName " + pi.versionName + ", " +
          "VersionCode " + pi.versionCode + ", " +
          "DATABASE_VERSION 15, ";
    }

    // The account part is left out when there is no active account.
    AccountStore accountStore = new SyncAccountManager(context).getActiveAccount();
    if (accountStore != null) {
      environment += "Account: " +
          "Name " + accountStore.getAccountName() + ", " +
          "ApiLevel " + accountStore.getApiLevel() + ", " +
          "FaxLicense " + accountStore.isFaxLicense() + ", " +
          "ProductId " + accountStore.getProductId();
    }

    return environment;
  }

  public File getLogFile() {
    return logFile;
  }

  /**
   * Builds one line from the query parts; e.g. projection [a, b], selection "id=?", args ["5"] and
   * sort "name" give "Querying [a, b] FROM <uri> WITH id=? [5] ORDER BY name".
   */
  public void logQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {

    String message = "Querying " + Arrays.toString(projection);
    message += " FROM " + uri.toString();
    message += " WITH " + selection;
    if (selectionArgs != null && selectionArgs.length > 0) {
      message += " " + Arrays.toString(selectionArgs);
    }
    if (sortOrder != null && !sortOrder.isEmpty()) {
      message += " ORDER BY " + sortOrder;
    }

    Log.d(tag, message);
    addEntry('D', tag, message);
  }

  public void logEvent(EventType type, boolean success) {

    switch (type) {
      case SIGNUP_SINGLE:
      case SIGNUP_MULTI:
        // Only the two signup types are reported. The type name is sent as the method.
        Answers.getInstance().logSignUp(new SignUpEvent().putMethod(type.name()).putSuccess(success));
        break;
      default:
    }
  }

  /**
   * Goes only to logcat. It is not queued, not written to the file and not sent to Crashlytics.
   */
  public void logVerbose(String message) {
    if (verbose) {
      Log.i(tag, message);
    }
    Log.v(tag, message);
  }

  public void logError(String message, Throwable throwable) {
    if (throwable != null) {
      Log.e(tag, message + ", " + throwable);
      StackTraceElement[] ste = throwable.getStackTrace();
      if (ste != null) {
        // Each stack frame goes to logcat as its own line. The file gets the frames later from the
        // entry's Throwable.
        for (StackTraceElement elem : ste) {
          Log.e(tag, "\t" + elem.toString());
        }
      }
    } else {
      Log.e(tag, message);
    }
    addEntry('E', tag, message, throwable);
  }

  /**
   * throwable must not be null. A null message is logged as the text "null" through
   * String.valueOf.
   */
  public void logException(Throwable throwable) {
    Log.e(tag, String.valueOf(throwable.getMessage()));
    StackTraceElement[] ste = throwable.getStackTrace();
    if (ste != null) {
      for (StackTraceElement elem : ste) {
        Log.e(tag, "\t" + elem.toString());
      }
    }
    addEntry('E', tag, String.valueOf(throwable.getMessage()), throwable);
  }

  public void setWriteToFile(boolean write) {
    Log.i("Log", "writeToFile[" + write + "]");
    // Static, so this switches file writing for every instance. The preference is not changed.
    writeToFile = write;
  }

  public void deleteLogFile() {
    addEntry('I', "Log", "delete()");
    // Only a request: the addEntry above can start a task that does the deletion, and that task
    // drops everything still queued, including this "delete()" entry.
    deleteRequested = true;
  }

  public void logDebug(String message) {
    if (verbose) {
      Log.i(tag, message);
    }
    Log.d(tag, message);
    addEntry('D', tag, message);
  }

  public void sendLog() {
    addEntry('V', "Log", "send()");

    synchronized (sendLock) {
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.obvivex_mail)});
      sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback TK-Suite ES Android (1.3.8 99)");
      // Lets the receiving mail app read the file through the content URI.
      sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      sendIntent.putExtra(Intent.EXTRA_STREAM, logUri);
      sendIntent.setType("message/rfc822");

      Intent sendChooserIntent = Intent.createChooser(sendIntent, null);
      // Needed because context is the application context, not an Activity.
      sendChooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(sendChooserIntent);
    }
  }

  public void logInfo(String message) {
    Log.i(tag, message);
    addEntry('I', tag, message);
  }

  public void logWarning(String message) {
    Log.w(tag, message);
    addEntry('W', tag, message);
  }

  public void logErrorText(String message) {
    logError(message, null);
  }

  @SuppressLint("StaticFieldLeak")
  private static class WriteToFileTask extends AsyncTask {
    /**
     * Static and shared by all tasks: the Logger's one format, the first non-null passed in.
     */
    private static SimpleDateFormat dateFormat;

    private WriteToFileTask(SimpleDateFormat dateFormat) {
      // Only the first non-null format is kept. Later arguments are ignored.
      if (WriteToFileTask.dateFormat == null) {
        WriteToFileTask.dateFormat = dateFormat;
      }
    }

    @Override protected Object doInBackground(Object[] params) {
      return writeEntries((Context[]) params);
    }

    protected Void writeEntries(Context... contexts) {
      synchronized (sendLock) {
        // The Context passed to execute in addEntry, used here only to create Loggers for the
        // task's own messages.
        Context context = contexts[0];
        BufferedWriter writer = null;
        try {
          if (deleteRequested) {
            // On failure the flag stays set and the queue is kept, so the next task retries the
            // deletion. A file that isn't there counts as deleted.
            if (!logFile.delete() && logFile.exists()) {
              // Goes through a fresh Logger. Its entry is queued and may start another task, which
              // waits on sendLock.
              new Logger(context, "WriteToFileTask").logErrorText(
                  "Couldn't delete log file, retrying...");
              return null;
            }
            logFileSize = 0;
            pendingEntries.clear();
            deleteRequested = false;
            new Logger(context, "WriteToFileTask").logDebug("Log file deleted");
          }
          // Opens in append mode, so earlier content is kept.
          writer = new BufferedWriter(new FileWriter(logFile, true));
          // Runs until the queue is empty. Nothing is written while dateFormat is null.
          while (pendingEntries.peek() != null && dateFormat != null) {
            LogEntry entry = pendingEntries.poll();
            // Level 'E', tag Sync and message failed give "<time> - E Sync: failed". The time is
            // when the entry was created, not when it is written.
            writer.write(String
                .format("%s - %s %s: %s", dateFormat.format(new Date(entry.timestamp)),
                    entry.level, entry.tag, entry.message));
            writer.newLine();
            if (entry.throwable != null) {
              String throwableMessage = entry.throwable.getMessage();
              StackTraceElement[] stackTrace = entry.throwable.getStackTrace();
              // The throwable's message line is written only when that message is non-null and the
              // entry's own message is non-empty.
              if (throwableMessage != null && !entry.message.isEmpty()) {
                writer.write("\t" + throwableMessage);
                writer.newLine();
              }
              if (stackTrace != null && stackTrace.length > 0) {
                for (int i = 0; i < stackTrace.length; i++) {
                  // Each stack frame gets its own line, indented with two tabs under the entry.
                  writer.write("\t\t" + stackTrace[i]);
                  writer.newLine();
                }
              }
            }
          }
          writer.flush();
          logFileSize = logFile.length();
          writer.close();
        } catch (IOException e) {
          // The error becomes a queued entry through a fresh Logger. Entries not yet polled stay
          // queued for the next task.
          new Logger(context, "WriteToFileTask").logErrorText("IOException: " + e.getMessage());
          if (writer != null) {
            try {
              writer.close();
            } catch (IOException ignored) {
            }
          }
        }
        return null;
      }
    }
  }

  public enum EventType {
    SIGNUP_SINGLE, SIGNUP_MULTI
  }

  private static class LogEntry {
    long timestamp;
    char level;
    Throwable throwable;
    String tag;
    String message;


    LogEntry(char level, String tag, String message, Throwable throwable) {
      // Captured at creation, so entries that wait in the queue keep the time they were logged.
      this.timestamp = (new Date()).getTime();
      this.level = level;
      this.tag = tag;
      this.message = message;
      this.throwable = throwable;
    }

  }
}
