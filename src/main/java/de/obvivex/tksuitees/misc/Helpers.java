/*
 * Static utilities for call-log and UI code. They map call type and status pairs to icons, labels
 * and codes, and pick a stable colour per object. They also group and format dates and durations,
 * turn error types into localized text, and delete or check directories. formatDuration emits %M,
 * %S and %p placeholders, so its output needs replacePlaceholders before display. The error-text
 * methods cache Resources from the first context they receive in a static field guarded by lock.
 */
package de.obvivex.tksuitees.misc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.text.format.DateUtils;

import com.crashlytics.android.Crashlytics;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.log.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Helpers {
    /**
     * Seventeen ARGB colours, indexed by hash code in getMaterialColor.
     */
    private static final List<Integer> materialColors = Arrays
            .asList(0xFFe57373, 0xFFf06292, 0xFFba68c8, 0xFF9575cd, 0xFF7986cb, 0xFF64b5f6, 0xFF4fc3f7, 0xFF4dd0e1, 0xFF4db6ac, 0xFF81c784, 0xFFaed581,
                    0xFFff8a65, 0xFFd4e157, 0xFFffd54f, 0xFFffb74d, 0xFFa1887f, 0xFF90a4ae);

    /**
     * Guards only the lazy first assignment of resources; later reads of resources happen outside
     * the lock.
     */
    private static final Object lock = new Object();
    private static final Pattern minutePattern = Pattern.compile("%M", Pattern.LITERAL);
    private static final Pattern secondPattern = Pattern.compile("%S", Pattern.LITERAL);
    private static final Pattern pluralizerPattern = Pattern.compile("%p", Pattern.LITERAL);
    /**
     * Set once, from the first context passed to getErrorTitle or getErrorMessage; later calls
     * reuse it whatever context they pass.
     */
    private static Resources resources;

    public enum DateCategory {
        TODAY, YESTERDAY, OLDER
    }

    /**
     * Gets resource id of call icon concerning specified call type and status.
     *
     * @param callType   call type
     * @param callStatus call status
     * @return resource id
     */
    public static int getCallIconRes(int callType, int callStatus) {
        // callType 0 selects the received icons and any other value the made icons; callStatus 0
        // selects red and any other value green.
        return callType == 0
                ? (callStatus == 0 ? R.drawable.ic_call_received_red : R.drawable.ic_call_received_green)
                : (callStatus == 0 ? R.drawable.ic_call_made_red : R.drawable.ic_call_made_green);
    }

    /**
     * Gets material color for a specific object, e.g. a name of a person. Each object always has the same color.
     *
     * @param object object to get the color for
     * @return material color
     */
    static int getMaterialColor(Object object) {
        // Fallback for a null object and for any failure during the lookup.
        int color = Color.RED;

        try {
            // Math.abs keeps the index non-negative, e.g. hashCode -35 gives 35 % 17 = 1, the
            // second colour. Integer.MIN_VALUE stays negative under abs, so get throws and the
            // catch leaves Color.RED.
            if (object != null)
                color = materialColors.get(Math.abs(object.hashCode()) % materialColors.size());
        } catch (Exception e) {
            // The failure is only reported to Crashlytics; the caller still receives Color.RED.
            Crashlytics.log("Error on getMaterialColor(" + object + ")");
            Crashlytics.logException(e);
        }

        return color;
    }

    public static DateCategory getDateCategory(Date date) {
        DateCategory categoryType;

        // Shifting the date forward one day and testing for today detects the previous local day,
        // e.g. 23:00 yesterday plus 24 h falls today. Dates later than today end up as OLDER.
        if (DateUtils.isToday(date.getTime()))
            categoryType = DateCategory.TODAY;
        else if (DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS))
            categoryType = DateCategory.YESTERDAY;
        else
            categoryType = DateCategory.OLDER;

        return categoryType;
    }

    public static String formatDuration(int duration) {
        // duration is in seconds; e.g. 125 gives 2 min and 5 s, output "2 %M%p 5 %S%p", while 61
        // gives "1 %M 1 %S" without the plural marker.
        int min = duration / 60;
        int sec = duration % 60;

        StringBuilder durationFormat = new StringBuilder(8);

        // Minutes are omitted below 60 seconds, but seconds always appear, so 120 yields "2 %M%p 0
        // %S%p".
        if (min > 0) {
            durationFormat.append(min);
            durationFormat.append(" %M");
            durationFormat.append(min != 1 ? "%p " : " ");
        }

        durationFormat.append(sec);
        durationFormat.append(" %S");
        durationFormat.append(sec != 1 ? "%p" : "");

        return durationFormat.toString();
    }

    public static String formatTimestamp(long timestamp, Context context) {
        String text;

        Calendar calNow = Calendar.getInstance(TimeZone.getDefault());
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());

        // timestamp is in seconds since the epoch; it is a long, so the multiply cannot overflow
        // for normal values.
        Date date = new Date(timestamp * 1000);

        calNow.setTime(new Date(System.currentTimeMillis()));
        cal.setTime(date);

        int yearNow = calNow.get(Calendar.YEAR);
        int year = cal.get(Calendar.YEAR);

        SimpleDateFormat callTimeFormat;

        // Today shows only the time, yesterday the time and date, and older entries only the date;
        // the last two get the year appended when it differs from the current year.
        DateCategory categoryType = getDateCategory(date);

        switch (categoryType) {
            case TODAY:
                callTimeFormat = new SimpleDateFormat("HH:mm", getLocale(context));
                text = callTimeFormat.format(cal.getTime());
                break;
            case YESTERDAY:
                callTimeFormat = new SimpleDateFormat("HH:mm, dd. MMM", getLocale(context));
                text = callTimeFormat.format(cal.getTime());

                if (yearNow != year)
                    text += " " + year;

                break;
            default:
                callTimeFormat = new SimpleDateFormat("dd. MMM", getLocale(context));
                text = callTimeFormat.format(cal.getTime());

                if (yearNow != year)
                    text += " " + year;

                break;
        }

        return text;
    }

    static String getErrorTitle(Context context, AppError.ErrorType errorType) {
        synchronized (lock) {
            if (resources == null)
                resources = context.getResources();
        }
        String text;

        // Only AUTHENTICATION_REMOTE has its own title; every other type gets the generic
        // unknown-error text with the enum name appended, e.g. " (TIMEOUT)".
        switch (errorType) {
            case AUTHENTICATION_REMOTE:
                text = resources.getString(R.string.error_authentication_remote_desc);
                break;
            default:
                text = resources.getString(R.string.error_unknown, " (" + errorType.name() + ")");
        }

        return text;
    }

    public static String replacePlaceholders(Context context, String duration) {
        Matcher matcher = minutePattern.matcher(duration);
        // Replacements run in the order %M, %S, %p; quoteReplacement keeps any $ or \ in a
        // translated word from being read as a group reference.
        duration = matcher.replaceAll(Matcher.quoteReplacement(context.getString(R.string.minute)));

        matcher = secondPattern.matcher(duration);
        duration = matcher.replaceAll(Matcher.quoteReplacement(context.getString(R.string.second)));

        return pluralizerPattern.matcher(duration).replaceAll(Matcher.quoteReplacement(context.getString(R.string.pluralizer)));
    }

    public static Locale getLocale(Context context) {
        // From API 24 the first entry of the configured locale list is used; older versions read
        // the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return context.getResources().getConfiguration().getLocales().get(0);
        else
            return context.getResources().getConfiguration().locale;
    }

    /**
     * A plain file or an empty directory is deleted directly. Otherwise the children are deleted,
     * then the directory itself, which fails while a child is left. A missing path does nothing,
     * and errors are only logged.
     */
    public static void deleteRecursively(Context context, File directory) {
        Logger logger = new Logger(context, "Helpers");
        logger.logInfo("delete(" + directory + ")");

        try {
            // listFiles returns null for a plain file or a missing path; a plain file then takes
            // the first branch, because exists() is true.
            File[] files = directory.listFiles();

            if (directory.exists() && ((files == null) || (files.length == 0))) {
                boolean deleted = directory.delete();
                logger.logInfo("Deleted " + directory.getAbsolutePath() + ": " + deleted);
            } else if (directory.exists()) {
                // Each child call has its own try block, so a failing child is logged and its
                // siblings are still processed.
                for (File file : files)
                    deleteRecursively(context, file);

                // delete() returns false while any child remains, and that result is only logged.
                logger.logInfo("Deleted " + directory.getAbsolutePath() + ": " + directory.delete());
            }
        } catch (Exception e) {
            logger.logError("Error deleting file " + (directory != null ? directory.getAbsolutePath() : "NULL"), e);
        }
    }

    public static boolean isIncoming(String directionCode) {
        // Only a lowercase 'i' as the first character counts; null, empty or "I..." give false.
        return (directionCode != null) && !directionCode.isEmpty() && (directionCode.charAt(0) == 'i');
    }

    public static DateCategory getDateCategoryFromSeconds(int seconds) {
        // The cast to long comes before the multiply; in int arithmetic 1,000,000,000 s × 1000
        // would overflow.
        return getDateCategory(new Date((long) seconds * 1000));
    }

    public static String getCallTypeCode(int callType, int callStatus) {
        String code;

        // Uses the same branch order as getCallIconRes and getCallLabelRes: type 0 gives "1" for
        // status 0 and "0" otherwise, while other types give "3" and "2".
        if (callType == 0)
            code = callStatus == 0 ? "1" : "0";
        else
            code = callStatus == 0 ? "3" : "2";

        return code;
    }

    public static String getErrorMessage(Context context, AppError.ErrorType errorType) {
        synchronized (lock) {
            if (resources == null)
                resources = context.getResources();
        }
        String text;

        // Any type without a case falls to the generic unknown-error text carrying the enum name;
        // the database and download cases share one format string and differ only in the suffix
        // argument.
        switch (errorType) {
            case AUTHENTICATION_REMOTE:
                text = resources.getString(R.string.error_authentication_remote);
                break;
            case ADD_ACCOUNT:
                text = resources.getString(R.string.error_add_account);
                break;
            case API_LEVEL:
                text = resources.getString(R.string.error_api_level);
                break;
            case AUTHENTICATION:
                text = resources.getString(R.string.error_authentication);
                break;
            case DB_INSERT:
                text = resources.getString(R.string.error_db, " (insert)");
                break;
            case DB_QUERY:
                text = resources.getString(R.string.error_db, " (query)");
                break;
            case DOWNLOAD_FILE:
                text = resources.getString(R.string.error_download_file, "");
                break;
            case DOWNLOAD_FAX:
                text = resources.getString(R.string.error_download_file, " (Faxbox)");
                break;
            case DOWNLOAD_VOICE:
                text = resources.getString(R.string.error_download_file, " (Voicebox)");
                break;
            case DOWNLOAD_TFE:
                text = resources.getString(R.string.error_download_file, " (TFE)");
                break;
            case FILESYSTEM:
                text = resources.getString(R.string.error_filesystem);
                break;
            case JSON:
                text = resources.getString(R.string.error_intern, " (JSON)");
                break;
            case LOGIN:
                text = resources.getString(R.string.error_login);
                break;
            case NETWORK:
                text = resources.getString(R.string.error_network);
                break;
            case NETWORK_REMOTE:
                text = resources.getString(R.string.error_network_remote);
                break;
            case NO_CONNECTION:
                text = resources.getString(R.string.error_no_connection);
                break;
            case NO_CONNECTION_REMOTE:
                text = resources.getString(R.string.error_no_connection_remote);
                break;
            case NO_PROFILES:
                text = resources.getString(R.string.error_no_profiles);
                break;
            case NO_USERS:
                text = resources.getString(R.string.error_no_users);
                break;
            case NO_NUMBERBUNDLES:
                text = resources.getString(R.string.error_no_number_bundle);
                break;
            case OPTION_REMOTE_MOBILE_OFF:
                text = resources.getString(R.string.error_option_remote_mobile_off);
                break;
            case PARSER:
                text = resources.getString(R.string.error_parser);
                break;
            case PARSER_REMOTE:
                text = resources.getString(R.string.error_parser_remote);
                break;
            case PARSER_VOLLEY:
                text = resources.getString(R.string.error_parser_volley);
                break;
            case PBX_REMOTE_SWITCH_OFF:
                text = resources.getString(R.string.error_pbx_remote_switch_off);
                break;
            case PBX_REMOTE_START_REQUESTED:
                text = resources.getString(R.string.error_pbx_remote_start_requested);
                break;
            case PBX_REMOTE_TUNNEL_INACTIVE:
                text = resources.getString(R.string.error_pbx_remote_tunnel_inactive);
                break;
            case PBX_REMOTE_TUNNEL_ESTABLISHING:
                text = resources.getString(R.string.error_pbx_remote_tunnel_establishing);
                break;
            case REMOTE_CREDENTIALS_INVALID:
                text = resources.getString(R.string.error_remote_logindata_incomplete);
                break;
            case REMOTE_UNKNOWN:
                text = resources.getString(R.string.error_remote_unknown);
                break;
            case SERVER:
                text = resources.getString(R.string.error_server);
                break;
            case SERVER_REMOTE:
                text = resources.getString(R.string.error_server_remote);
                break;
            case STATUS_NOT_OKAY:
                text = resources.getString(R.string.error_status_not_okay);
                break;
            case THREAD_INTERRUPTED:
                text = resources.getString(R.string.error_thread_interrupted);
                break;
            case TIMEOUT:
                text = resources.getString(R.string.error_timeout);
                break;
            case TIMEOUT_REMOTE:
                text = resources.getString(R.string.error_timeout_remote);
                break;
            default:
                text = resources.getString(R.string.error_unknown, " (" + errorType.name() + ")");
        }

        return text;
    }

    public static boolean isDirWritable(Context context, String dirPath) {
        Logger logger = new Logger(context, "Helpers");
        logger.logVerbose("checkDirWritable(" + dirPath + ")");

        File testDir = new File(dirPath);
        // Never changes; every success path returns true directly, so reaching the end means a
        // failure that has been logged.
        boolean writable = false;

        // A missing path is created with mkdirs only when its direct parent is writable; canWrite
        // is false for a parent that does not exist, so deeper missing ancestors fail here.
        if (!testDir.isDirectory()) {
            if (!testDir.getParentFile().canWrite())
                logger.logError("No write permission on directoy " + testDir.getParentFile().getAbsolutePath(), null);
            else {
                if (testDir.mkdirs())
                    return true;
                else
                    logger.logError("Can't create directoy " + testDir.getAbsolutePath(), null);
            }
        } else {
            if (testDir.canWrite())
                return true;
            else
                logger.logError("No write permission on directoy " + testDir.getAbsolutePath(), null);
        }

        return writable;
    }

    public static int getCallLabelRes(int callType, int callStatus) {
        // Same branches as getCallIconRes: type 0 selects the inbound labels, and status 0 selects
        // the missed label.
        return callType == 0
                ? (callStatus == 0 ? R.string.missed_call_inbound : R.string.successful_call_inbound)
                : (callStatus == 0 ? R.string.missed_call_outgoing : R.string.successful_call_outgoing);
    }
}
