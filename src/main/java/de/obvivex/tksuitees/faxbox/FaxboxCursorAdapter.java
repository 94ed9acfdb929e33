/*
 * Fills each faxbox list row from a cursor of fax rows, showing the caller's name or number, the
 * page count, the time and a date group header. The constructor loads extension-to-name pairs for
 * one account once. swapCursor stores the cursor and clears the group header positions. getView
 * then reads each row by column index, checks that the fax file exists, parses the time and leaves
 * the header choice to setDateGroupLabelVisibility. Row views are recycled through
 * FaxboxViewHolder tags, and the delete, save and view controls carry the filename as their tag
 * and report clicks to the FaxesFragment.
 */
package de.obvivex.tksuitees.faxbox;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.misc.Helpers;
import de.obvivex.tksuitees.misc.SetContactBadgeAndNameTask;
import de.obvivex.tksuitees.users.UsersContentProvider;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * List adapter for Faxbox fragment.
 */
class FaxboxCursorAdapter extends SimpleCursorAdapter {

    /**
     * Column order matters because getView reads by index: 0 _id, 1 date, 2 filename, 3 callerid,
     * 4 pages. FaxesFragment passes this same array to its loader.
     */
    public static final String[] PROJECTION = new String[]{"_id", "date", "filename", "callerid", "pages"};
    /**
     * Both patterns are compiled as literals, so "T" and "Z" are matched as plain characters, not
     * as regex syntax.
     */
    private static final Pattern T_PATTERN = Pattern.compile("T", Pattern.LITERAL);
    private static final Pattern Z_PATTERN = Pattern.compile("Z", Pattern.LITERAL);

    private final Logger logger;
    private final Context context;
    private final Resources resources;
    private final int itemLayout;
    private final FaxesFragment clickListener;
    /**
     * Shared by every getView call. Its time zone is set again before each parse, so one row's
     * zone never carries over to the next.
     */
    private final DateFormat dateFormat;
    private final String todayLabel;
    private final String yesterdayLabel;
    private final String olderLabel;
    /**
     * Maps an extension number to a full name for the account. It is filled once in the
     * constructor and used when the contact cache has no name for a caller.
     */
    private final SparseArray<String> contactNames;
    /**
     * The same cursor the superclass holds, kept so getView can move it to a position and read
     * columns directly.
     */
    private Cursor cursor;
    /**
     * Each holds the first row position seen for its date group, or -1 until one is seen.
     * swapCursor resets them, since a new cursor can move the rows.
     */
    private int todayPosition;
    private int yesterdayPosition;
    private int olderPosition;
    /**
     * -1 stands for no row. getView shows the details panel only for the row at this position.
     */
    private int selectedPosition;

    FaxboxCursorAdapter(final Context context, final int accountId, final FaxesFragment clickListener) {
        super(context, R.layout.item_connection_list, null, PROJECTION, null, 0);
        this.logger = new Logger(context, "FaxboxListCursorAdapt");
        this.logger.logDebug("FaxesCursorAdapter(" + context + ", " + clickListener + ")");
        this.context = context;
        this.resources = this.context.getResources();
        this.itemLayout = R.layout.item_faxbox;
        this.cursor = null;
        this.todayPosition = -1;
        this.yesterdayPosition = -1;
        this.olderPosition = -1;
        this.selectedPosition = -1;
        this.clickListener = clickListener;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Helpers.getLocale(this.context));
        this.todayLabel = this.context.getString(R.string.today);
        this.yesterdayLabel = this.context.getString(R.string.yesterday);
        this.olderLabel = this.context.getString(R.string.older);
        this.contactNames = new SparseArray<String>();
        final String[] projection = new String[]{"extension", "fullName"};
        // One query per adapter, so name changes made after this point are not seen until a new
        // adapter is built.
        final Cursor cursor = context.getContentResolver().query(UsersContentProvider.contentUri, projection, "account_id = " + accountId, null, "extension ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Users without a full name are left out, so the lookup in getView returns null
                // for their extension and the number is shown instead.
                if (cursor.getString(1) != null) {
                    this.contactNames.append(cursor.getInt(0), cursor.getString(1));
                }
            }
            cursor.close();
        }
    }

    /**
     * Shows the group header only on the row recorded for the date's category, and hides it on
     * every other row of that category. Trace with rows 0 and 1 both dated today: getView(0) finds
     * todayPosition at -1, shows the today label and records 0; getView(1) hides its header; when
     * row 0 is drawn again later its position matches, so the header shows again. With a null date
     * the frame stays hidden, as getView left it.
     */
    private void setDateGroupLabelVisibility(final int position, final FrameLayout groupFrame, final TextView groupLabel, final Date date) {
        this.logger.logVerbose("setDateGroupLabelVisibility(" + position + ", " + groupFrame + ", " + groupLabel + ", " + date + ")");
        if (date == null) {
            this.logger.logWarning("Date was NULL");
            return;
        }
        final Helpers.DateCategory dateCategory = Helpers.getDateCategory(date);
        switch (dateCategory) {
            case TODAY:
                if (this.todayPosition == -1) {
                    groupFrame.setVisibility(View.VISIBLE);
                    groupLabel.setText(this.todayLabel);
                    this.todayPosition = position;
                    break;
                } else if (this.todayPosition != position) {
                    groupFrame.setVisibility(View.GONE);
                    break;
                }
                groupFrame.setVisibility(View.VISIBLE);
                groupLabel.setText(this.todayLabel);
                break;
            case YESTERDAY:
                if (this.yesterdayPosition == -1) {
                    groupFrame.setVisibility(View.VISIBLE);
                    groupLabel.setText(this.yesterdayLabel);
                    this.yesterdayPosition = position;
                    break;
                } else if (this.yesterdayPosition != position) {
                    groupFrame.setVisibility(View.GONE);
                    break;
                }
                groupFrame.setVisibility(View.VISIBLE);
                groupLabel.setText(this.yesterdayLabel);
                break;
            case OLDER:
                if (this.olderPosition == -1) {
                    groupFrame.setVisibility(View.VISIBLE);
                    groupLabel.setText(this.olderLabel);
                    this.olderPosition = position;
                    break;
                } else if (this.olderPosition != position) {
                    groupFrame.setVisibility(View.GONE);
                    break;
                }
                groupFrame.setVisibility(View.VISIBLE);
                groupLabel.setText(this.olderLabel);
                break;
        }
    }

    /**
     * Swaps a new cursor into the adapter and keeps a reference to it for {@link #getView}. The
     * date groups' first positions are found again from the new rows.
     *
     * @param cursor The cursor to swap.
     */
    @Override
    public Cursor swapCursor(final Cursor cursor) {
        this.logger.logVerbose("swapCursor(" + cursor + ")");
        this.cursor = cursor;
        this.todayPosition = -1;
        this.yesterdayPosition = -1;
        this.olderPosition = -1;
        return super.swapCursor(cursor);
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        this.logger.logVerbose("getView(" + position + ", " + view + ", " + parent + ")");
        FaxboxViewHolder viewHolder;
        if ((view == null) || (view.getTag() == null)) {
            final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return new View(this.context);
            }
            view = inflater.inflate(this.itemLayout, parent, false);
            viewHolder = new FaxboxViewHolder();
            viewHolder.groupFrame = (FrameLayout) view.findViewById(R.id.item_faxbox_group_frame);
            viewHolder.groupLabel = (TextView) view.findViewById(R.id.item_faxbox_group_label);
            viewHolder.contactImageFrame = (FrameLayout) view.findViewById(R.id.item_faxbox_contact_image_frame);
            viewHolder.contactImage = (ImageView) view.findViewById(R.id.item_faxbox_contact_image);
            viewHolder.contactImageText = (TextView) view.findViewById(R.id.item_faxbox_contact_image_text);
            viewHolder.label = (TextView) view.findViewById(R.id.item_faxbox_label);
            viewHolder.timeLabel = (TextView) view.findViewById(R.id.item_faxbox_time_label);
            viewHolder.lineLabel = (TextView) view.findViewById(R.id.item_faxbox_line_label);
            viewHolder.detailsLayout = (RelativeLayout) view.findViewById(R.id.item_faxbox_details_layout);
            viewHolder.saveButton = (Button) view.findViewById(R.id.item_faxbox_detail_save_button);
            viewHolder.deleteButton = (Button) view.findViewById(R.id.item_faxbox_detail_delete_button);
            viewHolder.viewImage = (ImageView) view.findViewById(R.id.item_faxbox_view_image);
            viewHolder.pagesLabel = (TextView) view.findViewById(R.id.item_faxbox_pages_label);
            view.setTag(viewHolder);
        } else {
            viewHolder = (FaxboxViewHolder) view.getTag();
        }
        // Needs a cursor from swapCursor(); with null, the dereference here throws.
        this.cursor.moveToPosition(position);
        // The raw column text is shown first and is replaced at the end with the formatted time or
        // the unknown string.
        String timeStr = this.cursor.getString(1);
        viewHolder.timeLabel.setText(timeStr);
        final String filename = this.cursor.getString(2);
        viewHolder.label.setText(filename);
        viewHolder.label.setTag(filename);
        viewHolder.deleteButton.setTag(filename);
        // The fragment's onClick tells the three controls apart by view id and reads the filename
        // from each control's tag.
        viewHolder.deleteButton.setOnClickListener(this.clickListener);
        viewHolder.saveButton.setTag(filename);
        viewHolder.saveButton.setOnClickListener(this.clickListener);
        viewHolder.viewImage.setTag(filename);
        viewHolder.viewImage.setOnClickListener(this.clickListener);
        // Hidden by default because views are recycled. setDateGroupLabelVisibility shows it again
        // when this row heads its group.
        viewHolder.groupFrame.setVisibility(View.GONE);
        // The same folder as the fragment's faxDir, under the app's files directory.
        final File file = new File(this.context.getFilesDir() + "/faxbox/" + filename);
        if (!file.exists()) {
            // The holder was just bound to a row that will not be shown. Clearing the tag makes
            // the next getView that receives this view inflate a fresh layout, and this row is
            // drawn as an empty View.
            view.setTag(null);
            return new View(this.context);
        }
        Date date = null;
        try {
            // A "Z" suffix marks the time as UTC; without it the time is local
            this.dateFormat.setTimeZone(timeStr.endsWith("Z") ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
            // Strip the ISO 8601 "T" separator and "Z" suffix so the date format can parse it
            timeStr = Z_PATTERN.matcher(T_PATTERN.matcher(timeStr).replaceAll(Matcher.quoteReplacement(" "))).replaceAll(Matcher.quoteReplacement(""));
            // If the column was null, the lines above throw and it is logged. The row
            // then shows "unknown" as its time.
            if ((timeStr != null) && !timeStr.isEmpty()) {
                // A value of the form yyyy-MM-ddTHH:mm:ssZ reaches this parse as yyyy-MM-dd
                // HH:mm:ss and is read in UTC. A value without the Z is read in the device zone. A
                // parse failure is caught below and leaves date null.
                date = this.dateFormat.parse(timeStr);
            }
        } catch (final Exception e) {
            this.logger.logError("Error parsing date", e);
        }
        viewHolder.lineLabel.setText("");
        setDateGroupLabelVisibility(position, viewHolder.groupFrame, viewHolder.groupLabel, date);
        // Set on every bind because a recycled view may still have a panel open from a click on
        // another row.
        if (position == this.selectedPosition) {
            viewHolder.detailsLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.detailsLayout.setVisibility(View.GONE);
        }
        // The caller's display name stays null when no name is found.
        String callerName = null;
        final String number = this.cursor.getString(3);
        // "no_number" is treated like a null or empty number, and the row then shows the unknown
        // string.
        if ((number != null) && !number.isEmpty() && !number.equals("no_number")) {
            callerName = null;
            // The contact cache is checked first. The account's extension names are only a
            // fallback when the cache has no non-empty name.
            if (SetContactBadgeAndNameTask.getContactCache().containsKey(number)) {
                callerName = SetContactBadgeAndNameTask.getContactCache().get(number).getName();
            }
            if ((callerName == null) || callerName.isEmpty()) {
                callerName = null;
                try {
                    // Example: callerid "21" looks up extension 21. A non-numeric callerid makes
                    // parseInt throw; that is caught and the number itself is shown.
                    callerName = this.contactNames.get(Integer.parseInt(number));
                } catch (final Exception e) {
                    callerName = null;
                }
            }
            if (callerName == null) {
                viewHolder.label.setText(number);
            } else {
                viewHolder.label.setText(callerName);
            }
        } else {
            viewHolder.label.setText(R.string.unknown);
        }
        final int pages = this.cursor.getInt(4);
        // Example: pages 3 formats the plural string with 3. A value of 1, 0 or less shows the
        // one-page string.
        if (pages > 1) {
            viewHolder.pagesLabel.setText(this.resources.getString(R.string.pages, pages));
        } else {
            viewHolder.pagesLabel.setText(R.string.one_page);
        }
        // Clears the image left over from a recycled view before the task sets this row's badge.
        viewHolder.contactImage.setImageResource(0);
        final SetContactBadgeAndNameTask setContactBadgeAndNameTask = new SetContactBadgeAndNameTask(this.context);
        // callerName may still be null here. number may be null, empty or "no_number" when the
        // label reads unknown.
        setContactBadgeAndNameTask.execute(callerName, number, viewHolder.contactImage, viewHolder.label);
        if (date != null) {
            // Helpers.formatTimestamp is given seconds, so the milliseconds from getTime are
            // divided by 1000.
            viewHolder.timeLabel.setText(Helpers.formatTimestamp(date.getTime() / 1000L, this.context));
        } else {
            viewHolder.timeLabel.setText(R.string.unknown);
        }
        return view;
    }

    /**
     * Cached child views of one row, stored as the row view's tag so recycled rows skip
     * findViewById. FaxesFragment reads it back from the tag in onListItemClick.
     */
    static class FaxboxViewHolder {
        FrameLayout groupFrame;
        TextView groupLabel;
        FrameLayout contactImageFrame;
        ImageView contactImage;
        TextView contactImageText;
        TextView label;
        TextView pagesLabel;
        TextView timeLabel;
        TextView lineLabel;
        RelativeLayout detailsLayout;
        Button saveButton;
        Button deleteButton;
        ImageView viewImage;
    }
}
