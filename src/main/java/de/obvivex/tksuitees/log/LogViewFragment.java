/*
 * Shows the log file in a scrolling text view and keeps it current. On resume the whole file is
 * read and appended. A FileObserver then appends the new lines after each MODIFY event. An ATTRIB
 * event closes the reader and empties the view, so the next read starts at the top of the file.
 * The one open reader is shared by the main thread and the observer thread. View changes are
 * always posted to a Handler made in onAttach, so onAttach must run before onResume or any event.
 */
package de.obvivex.tksuitees.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.obvivex.tksuitees.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class LogViewFragment extends Fragment {

  /**
   * Static, so all instances of this fragment serialize their posted view updates on it.
   */
  private static final Object lock = new Object();
  private Handler handler;
  private File logFile;
  private TextView logView;
  private NestedScrollView scrollView;
  private BufferedReader reader;
  private Logger logger;
  private LogFileObserver observer;

  /**
   * Reads from the reader's current position to the end of the file. The first call loads
   * everything and later calls only the lines written since. Problems become text in the view
   * instead of exceptions.
   */
  @SuppressLint("SetTextI18n") private void reloadLog() {
    final StringBuilder sb = new StringBuilder();
    if (logFile == null) {
      sb.append("mLogFile is NULL");
    } else if (!logFile.exists()) {
      sb.append("File ").append(logFile.getAbsolutePath()).append(" doesn't exist");
    } else if (!logFile.canRead()) {
      sb.append("Can't read ").append(logFile.getAbsolutePath());
    } else {
      try {
        // The reader stays open between calls, and that is what makes each reload read only the
        // new lines. It is set back to null only in the ATTRIB handler.
        if (reader == null) {
          reader = new BufferedReader(new FileReader(logFile.getAbsolutePath()));
        }
      } catch (FileNotFoundException e) {
        sb.append("FileNotFoundException: ").append(e.getMessage());
      }

      String line = "";
      // The loop ends at end of file when readLine returns null, after an IOException sets line to
      // null, or at once if opening the file failed and reader is still null.
      while (line != null && reader != null) {
        try {
          line = reader.readLine();
        } catch (IOException e) {
          sb.append("IOException: ").append(e.getMessage());
          line = null;
        }
        if (line != null) {
          sb.append(line).append("\n");
        }
      }
    }

    final String text = sb.toString();
    // reloadLog also runs on the FileObserver's thread, so view changes go through the handler
    // rather than touching the view directly.
    handler.post(new Runnable() {
      @Override public void run() {
        synchronized (lock) {
          logView.append(text);
          scrollView.computeScroll();
          // Scrolls to the bottom after each append so the newest lines stay in view.
          scrollView.fullScroll(View.FOCUS_DOWN);
        }
      }
    });
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View theView = inflater.inflate(R.layout.fragment_log_view, container, false);
    theView.setBackgroundColor(Color.WHITE);
    logView = (TextView) theView.findViewById(R.id.fragment_logview_textView);
    logView.setMovementMethod(new ScrollingMovementMethod());
    logView.setVerticalScrollBarEnabled(true);
    scrollView = (NestedScrollView) theView.findViewById(R.id.fragment_logview_scrollView);
    scrollView.setNestedScrollingEnabled(true);

    FloatingActionButton delete = (FloatingActionButton) theView.findViewById(R.id.fragment_logview_fab_delete);
    delete.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // This only asks the Logger to delete. Its write task removes the file later, and the
        // observer's ATTRIB branch then clears the view.
        logger.deleteLogFile();
      }
    });

    return theView;
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);

    if (getActivity() != null) {
      getActivity().setTitle(R.string.menu_log);
    }

    logger = new Logger(context, "LogViewFragment");
    logFile = logger.getLogFile();
    // A Handler built without a Looper binds to the calling thread. onAttach runs on the main
    // thread, so posted updates run there.
    handler = new Handler();
    observer = new LogFileObserver(logFile.getAbsolutePath());
  }

  @Override public void onResume() {
    super.onResume();

    reloadLog();
    if (observer == null) {
      // The observer is rebuilt only if it was lost. Otherwise the one made in onAttach, or the
      // replacement made after IN_IGNORED, is reused.
      observer = new LogFileObserver(logFile.getAbsolutePath());
    }
    observer.startWatching();
  }

  @Override public void onPause() {
    // After this the IN_IGNORED branch sees isResumed() is false and does not register a new
    // watch.
    observer.stopWatching();
    super.onPause();
  }

  private class LogFileObserver extends FileObserver {

    LogFileObserver(String path) {
      super(path);
    }

    /**
     * FileObserver delivers events on its own background thread, not the main thread.
     */
    @Override public void onEvent(int event, String path) {
      if (event == FileObserver.MODIFY) {
        Log.v("LogFileObserver", "onEvent(MODIFY, " + path + ")");
        reloadLog();
      } else if (event == FileObserver.ATTRIB) {
        Log.i("LogFileObserver", "onEvent(ATTRIB, " + path + ")");
        // Stops this watch. The view is emptied and the reader dropped only if a reader was open,
        // so the next reload reopens the file from its start.
        observer.stopWatching();
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
          reader = null;
          handler.post(new Runnable() {
            @Override public void run() {
              synchronized (lock) {
                logView.setText("");
                scrollView.fullScroll(View.FOCUS_UP);
              }
            }
          });
        }
      } else if (event == 32768 && isResumed()) {
        // inotify IN_IGNORED: the watch was removed, so register a new observer, unless the
        // fragment paused
        Log.i("LogFileObserver", "onEvent(32768, " + path + ")");
        observer = new LogFileObserver(logFile.getAbsolutePath());
        observer.startWatching();
      } else {
        Log.v("LogFileObserver", "onEvent(" + event + ", " + path + ")");
      }
    }
  }
}
