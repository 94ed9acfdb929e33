/*
 * Binds VoiceboxFragment's cursor rows into item_voicebox views, one per recording. The
 * constructor loads, for one account, user full names keyed by extension and number bundle names
 * keyed by object id; getView falls back on them when naming peers and lines. swapCursor stores
 * the cursor, caches its column indexes and resets the date-header positions; getView relies on
 * all three, so a non-null cursor must be swapped in before rows are drawn. Each row's play, call
 * and delete controls carry the file name or number in their tag and report clicks to the
 * fragment, and a row whose recording file no longer exists is replaced by an empty View.
 */
package de.obvivex.tksuitees.voicebox;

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
import de.obvivex.tksuitees.number_bundle.NumberBundleContentProvider;
import de.obvivex.tksuitees.users.UsersContentProvider;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

class VoiceboxListAdapter extends SimpleCursorAdapter {

    /**
     * Columns requested by the fragment's loader. They are also passed to the superclass as the
     * "from" list with a null "to" list, because getView does all binding itself.
     */
    public static final String[] projection = {
            "_id",
            "duration",
            "pName",
            "peerNo",
            "pickupName",
            "pickupNumber",
            "lineId",
            "start",
            "filename",
            "lineNo",
    };

    private final Logger logger;
    private final Context context;
    private final Resources resources;
    private final int itemLayoutId;
    private final VoiceboxFragment clickListener;

    /**
     * Resolved once here, not on each bind.
     */
    private final String todayLabel, yesterdayLabel, olderLabel;
    private final int selectedPosition;
    /**
     * Kept by swapCursor for getView, which moves it to each row position.
     */
    private Cursor cursor;
    /**
     * For each date category, the position of the row that shows its header, or -1 until one is
     * bound.
     */
    private int todayPosition, yesterdayPosition, olderPosition;
    /**
     * Full names keyed by numeric extension; used when neither the contact cache nor pName gives a
     * name.
     */
    private final SparseArray<String> userNames;
    /**
     * Line names keyed by number bundle object id; rows with a null name are skipped.
     */
    private final HashMap<String, String> numberBundleNames;

    // cursor column indexes:
    private int durationIndex, pNameIndex, peerNoIndex, filenameIndex, lineIdIndex,
            pickupNameIndex, pickupNumberIndex, startIndex, lineNoIndex;

    VoiceboxListAdapter(Context context, int accountId, VoiceboxFragment clickListener) {

        // Flags 0 mean no automatic requery; the fragment's loader delivers new cursors through
        // swapCursor.
        super(context, R.layout.item_connection_list, null, projection, null, 0);

        logger = new Logger(context, "VoiceboxListCursorAdapter");
        logger.logDebug("VoiceboxListCursorAdapter(" + context + ", " + clickListener + ")");

        // Set the context and resources.
        this.context = context;
        resources = this.context.getResources();
        itemLayoutId = R.layout.item_voicebox;
        cursor = null;
        todayPosition = yesterdayPosition = olderPosition = -1;
        selectedPosition = -1;

        this.clickListener = clickListener;

        todayLabel = this.context.getString(R.string.today);
        yesterdayLabel = this.context.getString(R.string.yesterday);
        olderLabel = this.context.getString(R.string.older);

        userNames = new SparseArray<>();
        String[] userProjection = {"extension", "fullName"};
        // Both lookups run on the calling thread while the adapter is built. The account id is an
        // int, so only digits enter the selection.
        Cursor cursor = context.getContentResolver().query(UsersContentProvider.contentUri,
                userProjection,
                "account_id = " + accountId,
                null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // SparseArray.append also handles keys out of order. A later row with the same
                // extension replaces the earlier name.
                userNames.append(cursor.getInt(0), cursor.getString(1));
            }
            cursor.close();
        }

        numberBundleNames = new HashMap<>();
        String[] numberBundleProjection = {"objectId", "name"};
        cursor = context.getContentResolver().query(NumberBundleContentProvider.CONTENT_URI,
                numberBundleProjection,
                "account_id = " + accountId,
                null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                if (name != null) {
                    // A duplicate object id keeps the name from the last row.
                    numberBundleNames.put(cursor.getString(0), name);
                }
            }
            cursor.close();
        }
    }

    /**
     * Stored as the row's tag so recycled rows skip findViewById; the fragment's onListItemClick
     * also reads detailsLayout from it.
     */
    static class ViewHolder {
        FrameLayout groupFrame;
        TextView groupLabel;
        FrameLayout contactImageFrame;
        ImageView contactImage;
        TextView contactImageText;
        TextView label;
        TextView timeLabel;
        TextView durationLabel;
        TextView lineLabel;
        RelativeLayout detailsLayout;
        Button callButton;
        Button deleteButton;
        ImageView actionImage;
    }

    /**
     * Shows the group header only on the row where a category first appeared. Example: rows 0 and
     * 1 from today and row 2 from yesterday give "Today" on 0, none on 1 and "Yesterday" on 2.
     * This relies on the newest-first sort. swapCursor resets the remembered positions.
     */
    private void setDateGroupLabelVisibility(int position, FrameLayout groupFrame,
                                             TextView groupLabel, Date dateTime) {

        logger.logVerbose("setDateGroupLabelVisibility("
                + position + ", "
                + groupFrame + ", "
                + groupLabel + ", "
                + dateTime + ")");

        // apply to group settings if the relevant date shows up for the first time
        Helpers.DateCategory dateCategory = Helpers.getDateCategory(dateTime);
        // The third branch covers a row that is bound again at its own position, e.g. scrolling
        // back to row 0: its header is shown again. Any other row in the same category hides its
        // header.
        switch (dateCategory) {
            case TODAY:
                if (todayPosition == -1) {
                    groupFrame.setVisibility(View.VISIBLE);
                    groupLabel.setText(todayLabel);
                    todayPosition = position;
                } else if (todayPosition != position) {
                    groupFrame.setVisibility(View.GONE);
                } else {
                    groupFrame.setVisibility(View.VISIBLE);
                    groupLabel.setText(todayLabel);
                }
                break;
            case YESTERDAY:
                if (yesterdayPosition == -1) {
                    groupFrame.setVisibility(View.VISIBLE);
                    groupLabel.setText(yesterdayLabel);
                    yesterdayPosition = position;
                } else if (yesterdayPosition != position) {
                    groupFrame.setVisibility(View.GONE);
                } else {
                    groupFrame.setVisibility(View.VISIBLE);
                    groupLabel.setText(yesterdayLabel);
                }
                break;
            case OLDER:
                if (olderPosition == -1) {
                    groupFrame.setVisibility(View.VISIBLE);
                    groupLabel.setText(olderLabel);
                    olderPosition = position;
                } else if (olderPosition != position) {
                    groupFrame.setVisibility(View.GONE);
                } else {
                    groupFrame.setVisibility(View.VISIBLE);
                    groupLabel.setText(olderLabel);
                }
                break;
            default:
                break;
        }
    }

    // this method is called when the attached cursor changes
    @Override
    public Cursor swapCursor(Cursor cursor) {

        logger.logVerbose("swapCursor(" + cursor + ")");

        // Indexes are refreshed for each new cursor so that getView reads the right columns, and
        // the date groups' first rows are found again.
        this.cursor = cursor;
        todayPosition = yesterdayPosition = olderPosition = -1;
        if (this.cursor != null) {
            durationIndex = this.cursor.getColumnIndex("duration");
            pNameIndex = this.cursor.getColumnIndex("pName");
            peerNoIndex = this.cursor.getColumnIndex("peerNo");
            pickupNameIndex = this.cursor.getColumnIndex("pickupName");
            pickupNumberIndex = this.cursor.getColumnIndex("pickupNumber");
            startIndex = this.cursor.getColumnIndex("start");
            filenameIndex = this.cursor.getColumnIndex("filename");
            lineNoIndex = this.cursor.getColumnIndex("lineNo");
            lineIdIndex = this.cursor.getColumnIndex("lineId");
        }
        // The superclass returns the previous cursor without closing it; the loader manages its
        // lifetime.
        return super.swapCursor(cursor);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        logger.logVerbose("getView(" + position + ", " + view + ", " + parent + ")");

        ViewHolder viewHolder;
        if (view == null || view.getTag() == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(itemLayoutId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.groupFrame = (FrameLayout) view.findViewById(R.id.item_voicebox_group_frame);
            viewHolder.groupLabel = (TextView) view.findViewById(R.id.item_voicebox_group_label);
            viewHolder.contactImageFrame = (FrameLayout) view.findViewById(R.id.item_voicebox_contact_image_frame);
            viewHolder.contactImage = (ImageView) view.findViewById(R.id.item_voicebox_contact_image);
            viewHolder.contactImageText = (TextView) view.findViewById(R.id.item_voicebox_contact_image_text);
            viewHolder.label = (TextView) view.findViewById(R.id.item_voicebox_label);
            viewHolder.durationLabel = (TextView) view.findViewById(R.id.item_voicebox_duration_label);
            viewHolder.timeLabel = (TextView) view.findViewById(R.id.item_voicebox_time_label);
            viewHolder.lineLabel = (TextView) view.findViewById(R.id.item_voicebox_line_label);
            viewHolder.detailsLayout = (RelativeLayout) view.findViewById(R.id.item_voicebox_details_layout);
            viewHolder.callButton = (Button) view.findViewById(R.id.item_voicebox_detail_call_button);
            viewHolder.deleteButton = (Button) view.findViewById(R.id.item_voicebox_detail_delete_button);
            viewHolder.actionImage = (ImageView) view.findViewById(R.id.voicebox_action_image);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        cursor.moveToPosition(position);

        int start = cursor.getInt(startIndex);
        int duration =  cursor.getInt(durationIndex);
        String peerNumber = cursor.getString(peerNoIndex);
        String pName = cursor.getString(pNameIndex);
        String pickupNumber = cursor.getString(pickupNumberIndex);
        String pickupName = cursor.getString(pickupNameIndex);
        String filename = cursor.getString(filenameIndex);
        String lineNo = cursor.getString(lineNoIndex);
        String lineId = cursor.getString(lineIdIndex);

        File file = new File(context.getFilesDir() + "/voicebox/" + filename);
        if (!file.exists()) {
            // The file was already deleted; don't show the entry.
            view.setTag(null);
            // An empty View with no tag keeps the deleted recording out of sight. It is never
            // reused as a row, because it fails the tag check above.
            return new View(context);
        }

        // connection line
        if (lineNo == null || lineNo.isEmpty()) {
            if (Helpers.isIncoming(peerNumber)) {
                viewHolder.lineLabel.setText(resources.getString(R.string.internal));
            } else {
                viewHolder.lineLabel.setText("");
            }
        } else if (lineId != null && !lineId.isEmpty() && numberBundleNames.containsKey(lineId)) {
            viewHolder.lineLabel.setText(resources.getString(R.string.via, numberBundleNames.get(lineId)));
        } else {
            viewHolder.lineLabel.setText(resources.getString(R.string.via, lineNo));
        }

        // start is in seconds. Multiplying by 1000L in long avoids int overflow, which any start
        // above 2,147,483 seconds would cause.
        Date dateTime = new Date(start * 1000L);
        setDateGroupLabelVisibility(position, viewHolder.groupFrame, viewHolder.groupLabel, dateTime);
        if (position == selectedPosition) {
            viewHolder.detailsLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.detailsLayout.setVisibility(View.GONE);
        }

        String phoneBookName;
        // The name comes from the contact cache, then pName, then the user full name for a numeric
        // extension, and otherwise the number is shown. An empty number or "?" shows the "unknown"
        // string.
        if (peerNumber != null && !peerNumber.isEmpty() && !peerNumber.equals("?")) {
            if (SetContactBadgeAndNameTask.getContactCache().containsKey(peerNumber)) {
                phoneBookName = SetContactBadgeAndNameTask.getContactCache().get(peerNumber).getName();
            } else {
                phoneBookName = null;
            }
            if (phoneBookName == null) {
                phoneBookName = pName;
            }
            if (phoneBookName == null || phoneBookName.isEmpty()) {
                phoneBookName = null;
                try {
                    // parseInt throws for text such as "*21" or a number too long for an int; the
                    // name then stays null.
                    phoneBookName = userNames.get(Integer.parseInt(peerNumber));
                } catch (Exception e) {
                    // Not a numeric extension; the number itself is shown.
                }
            }
            if (phoneBookName == null) {
                viewHolder.label.setText(peerNumber);
            } else {
                viewHolder.label.setText(phoneBookName);
            }
        } else {
            viewHolder.label.setText(R.string.unknown);
            phoneBookName = null;
        }
        // When a pickup number is present, this label replaces the peer label set above, resolved
        // the same way.
        if (pickupNumber != null && !pickupNumber.isEmpty() & !pickupNumber.equals("?")) {
            String pickupBookName;
            if (SetContactBadgeAndNameTask.getContactCache().containsKey(pickupNumber)) {
                pickupBookName = SetContactBadgeAndNameTask.getContactCache().get(pickupNumber).getName();
            } else {
                pickupBookName = null;
            }
            if (pickupBookName == null) {
                pickupBookName = pickupName;
            }
            if (pickupBookName == null || pickupBookName.isEmpty()) {
                pickupBookName = null;
                try {
                    pickupBookName = userNames.get(Integer.parseInt(pickupNumber));
                } catch (Exception e) {
                    // Not a numeric extension; the number itself is shown.
                }
            }
            if (pickupBookName == null) {
                viewHolder.label.setText(pickupNumber);
            } else {
                viewHolder.label.setText(pickupBookName);
            }
        }
        // A duration of 0 clears the text, so a recycled row shows no old value.
        boolean suppressDuration = duration == 0;
        if (!suppressDuration) {
            String durationStr = Helpers.formatDuration(duration);
            viewHolder.durationLabel.setText(Helpers.replacePlaceholders(context, durationStr));
        } else {
            viewHolder.durationLabel.setText(null);
        }

        // replace the generic image with that of the contact (if known)
        viewHolder.contactImage.setImageResource(0);
        // A new task starts on each bind. It gets the peer's resolved name (null when none was
        // found), the peer number, and both the image and the label views.
        new SetContactBadgeAndNameTask(context).execute(phoneBookName, peerNumber, viewHolder.contactImage, viewHolder.label);

        // start is passed in seconds, unlike the Date built above.
        viewHolder.timeLabel.setText(Helpers.formatTimestamp(start, context));

        // actions
        viewHolder.actionImage.setTag(filename);
        viewHolder.actionImage.setOnClickListener(clickListener);

        // The number is tagged and the listener set on every bind, so a recycled button never
        // dials a number from an earlier row.
        if (peerNumber != null && !peerNumber.isEmpty() && !Helpers.isIncoming(peerNumber)) {
            viewHolder.callButton.setTag(peerNumber);
            viewHolder.callButton.setOnClickListener(clickListener);
            viewHolder.callButton.setVisibility(View.VISIBLE);
        } else {
            // hide call button for internal connections
            viewHolder.callButton.setVisibility(View.GONE);
        }

        viewHolder.deleteButton.setTag(filename);
        viewHolder.deleteButton.setOnClickListener(clickListener);

        return view;
    }
}
