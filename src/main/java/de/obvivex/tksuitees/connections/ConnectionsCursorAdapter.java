/*
 * Fills the call-list rows from a connections cursor. The constructor loads one account's
 * extension, voicebox and number-bundle names into maps. swapCursor stores the cursor and looks up
 * its column indexes. getView then reads the row at each position directly from that cursor and
 * draws it either as a group header or as a call row. For a call row it builds the name, line,
 * time, pickup and voicebox text from those maps. Rows can only be drawn after a non-null cursor
 * has been swapped in, because getView reads the cursor field and the cached indexes that
 * swapCursor sets.
 */
package de.obvivex.tksuitees.connections;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.misc.Helpers;
import de.obvivex.tksuitees.misc.SetContactBadgeAndNameTask;
import de.obvivex.tksuitees.number_bundle.NumberBundleContentProvider;
import de.obvivex.tksuitees.users.UsersContentProvider;
import de.obvivex.tksuitees.voiceboxes.VoiceboxesContentProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Overrides getView itself, so the from-columns given to the base class do no binding; every row
 * is read from the cursor stored by swapCursor.
 */
class ConnectionsCursorAdapter extends SimpleCursorAdapter {

    private final Logger log;
    private final Context context;
    private final Resources resources;
    private Cursor cursor;
    /**
     * Static, so every new adapter overwrites it for all instances. It is used as a two-argument
     * format string that puts the grouped-call count in front of the formatted time.
     */
    private static String placeholder;


    /**
     * Passed to the base constructor together with a null target-view array. getView does not use
     * it and finds its columns by name in swapCursor instead.
     */
    static final String[] COLUMNS = new String[]{
            "_id",
            "callDirection",
            "duration",
            "mailbox",
            "pName",
            "peerNo",
            "pickupName",
            "pickupNumber",
            "start",
            "lineNo",
            "lineId",
            "groupLabel",
            "show",
            "seen",
            "groupedCalls",
            "groupedCallsIds",
            "filename"};

    private final LayoutInflater inflater;
    private final SimpleDateFormat timeFormat;
    private final SimpleDateFormat dateTimeFormat;
    private final SimpleDateFormat dateFormat;
    /**
     * Only the day of year and year from construction time; an adapter kept past midnight still
     * treats the previous day as today.
     */
    private final int today;
    /**
     * Calendar year at construction, checked together with today so that a matching day of year in
     * another year does not count as today.
     */
    private final int year;
    /**
     * -1 means no row shows the action panel. swapCursor resets it whenever a non-null cursor
     * arrives, so a new result set starts with no panel open.
     */
    private int highlightedPosition;
    /**
     * Read once from the default shared preferences and false when the key is unset.
     */
    private final boolean devMode;

    /**
     * Keyed by the bundle objectId string and compared against a row's lineId; a later row with
     * the same id replaces the earlier name.
     */
    private final Map<String, String> bundleNames;
    /**
     * Maps an extension number to a user's full name; extensions whose name is null are left out,
     * so a lookup for them returns null.
     */
    private final SparseArray<String> extensionNames;
    /**
     * Maps vb_index to the voicebox description; voiceboxes without a description are left out.
     */
    private final SparseArray<String> voiceboxNames;

    /**
     * Filled by swapCursor; 0 until a non-null cursor arrives, and -1 for any column the cursor
     * lacks.
     */
    private int groupLabelIndex;
    private int startIndex;
    private int mailboxIndex;
    private int pNameIndex;
    private int peerNoIndex;
    private int pickupNameIndex;
    private int pickupNumberIndex;
    private int lineNoIndex;
    private int lineIdIndex;
    private int groupedCallsIndex;
    private int groupedCallsIdsIndex;
    private int filenameIndex;


    /**
     * Starts with a null cursor, so the list stays empty until swapCursor. The three name lookups
     * are read once here, on the calling thread, and are not refreshed afterwards.
     */
    ConnectionsCursorAdapter(Context context, int accountId) {
        super(context, R.layout.item_connection_list, null, COLUMNS, null, 0);
        log = new Logger(context, "ConnectionsCursorAdapter");
        log.logDebug("ConnectionsCursorAdapter(" + context + ")");

        // today and year come from two separate Calendar instances read one after the other.
        this.today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        this.year = Calendar.getInstance().get(Calendar.YEAR);
        this.context = context;
        this.resources = context.getResources();
        this.cursor = null;
        this.highlightedPosition = -1;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.devMode = sharedPref.getBoolean(context.getResources().getString(R.string.pref_key_dev_mode), false);

        // Overwrites the shared static format string on every construction.
        placeholder = context.getString(R.string.placeholder_2s);

        // timeFormat is for calls from today, dateTimeFormat for calls from yesterday and
        // dateFormat for everything else; month names follow Helpers.getLocale.
        this.timeFormat = new SimpleDateFormat("HH:mm", Helpers.getLocale(this.context));
        this.dateTimeFormat = new SimpleDateFormat("HH:mm, dd. MMM", Helpers.getLocale(this.context));
        this.dateFormat = new SimpleDateFormat("dd. MMM yyyy", Helpers.getLocale(this.context));


        // users
        this.extensionNames = new SparseArray<>();
        String[] usersProjection = new String[] {
                "extension",
                "fullName"
        };
        // Sorting by extension in ascending order suits SparseArray.append, which is cheapest when
        // each key is larger than all the keys before it.
        Cursor usersCursor = context.getContentResolver().query(UsersContentProvider.contentUri, usersProjection, "account_id = " + accountId, null, "extension ASC");
        // When the query returns null, the map stays empty and every label falls back to the raw
        // number.
        if (usersCursor != null) {
            while (usersCursor.moveToNext()) {
                String fullName = usersCursor.getString(1);
                if (fullName != null) {
                    this.extensionNames.append(usersCursor.getInt(0), fullName);
                }
            }
            usersCursor.close();
        }

        // voiceboxes
        this.voiceboxNames = new SparseArray<>();
        String[] voiceboxProjection = new String[] {
                "vb_index",
                "description"
        };
        Cursor voiceboxCursor = context.getContentResolver().query(VoiceboxesContentProvider.contentUri, voiceboxProjection, "account_id = " + accountId, null, "description ASC");
        if (voiceboxCursor != null) {
            while (voiceboxCursor.moveToNext()) {
                String description = voiceboxCursor.getString(1);
                if (description != null) {
                    this.voiceboxNames.append(voiceboxCursor.getInt(0), description);
                }
            }
            voiceboxCursor.close();
        }

        // number bundles
        this.bundleNames = new HashMap<>();
        String[] bundleProjection = new String[] {
                "objectId",
                "name"
        };
        // Not sorted; the HashMap does not care about order, and duplicate objectIds keep the last
        // name read.
        Cursor bundleCursor = context.getContentResolver().query(NumberBundleContentProvider.CONTENT_URI, bundleProjection, "account_id = " + accountId, null, null);
        if (bundleCursor != null) {
            while (bundleCursor.moveToNext()) {
                String description = bundleCursor.getString(1);
                if (description != null) {
                    this.bundleNames.put(bundleCursor.getString(0), description);
                }
            }
            bundleCursor.close();
        }


        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }



    /**
     * Takes seconds since the epoch and formats today as time only, yesterday as time and day, and
     * anything older as a full date. Day of year and year are compared, so the 31st of December
     * counts as older on the 1st of January.
     */
    private String formatTime(final int time) {
        Calendar date = Calendar.getInstance();
        // The cast to long comes before the multiplication, so seconds such as 1,700,000,000
        // become 1,700,000,000,000 ms without int overflow.
        date.setTimeInMillis((long) time * 1000);

        SimpleDateFormat formatter;
        // With today = 100 in the current year, a call on day 100 shows only HH:mm, a call on day
        // 99 shows time and day, and a call on day 98 shows the full date.
        if (date.get(Calendar.DAY_OF_YEAR) == this.today && date.get(Calendar.YEAR) == this.year) {
            // today
            formatter = this.timeFormat;
        } else if (date.get(Calendar.DAY_OF_YEAR) == this.today - 1 && date.get(Calendar.YEAR) == this.year && this.today != 1) {
            // yesterday
            formatter = this.dateTimeFormat;
        } else {
            // Also covers calls from other years and any later day, such as a start time ahead of
            // the device clock.
            formatter = this.dateFormat;
        }
        return formatter.format(date.getTime());
    }


    /**
     * Only stores the position and does not notify the list, so the panel opens or moves the next
     * time getView draws the rows.
     */
    void setHighlightedPosition(int highlightedPosition) {
        this.highlightedPosition = highlightedPosition;
    }


    /**
     * Caches every column index before handing the cursor to the base class, so getView never
     * looks up columns by name. For a null cursor, the old indexes and highlight stay as they
     * were.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        log.logVerbose("swapCursor(" + cursor + ")");
        this.cursor = cursor;
        if (cursor != null) {
            this.groupLabelIndex = cursor.getColumnIndex("groupLabel");
            this.mailboxIndex = cursor.getColumnIndex("mailbox");
            this.pNameIndex = cursor.getColumnIndex("pName");
            this.peerNoIndex = cursor.getColumnIndex("peerNo");
            this.pickupNameIndex = cursor.getColumnIndex("pickupName");
            this.pickupNumberIndex = cursor.getColumnIndex("pickupNumber");
            this.startIndex = cursor.getColumnIndex("start");
            this.lineNoIndex = cursor.getColumnIndex("lineNo");
            this.lineIdIndex = cursor.getColumnIndex("lineId");
            this.filenameIndex = cursor.getColumnIndex("filename");
            this.groupedCallsIndex = cursor.getColumnIndex("groupedCalls");
            this.groupedCallsIdsIndex = cursor.getColumnIndex("groupedCallsIds");
            // Positions in a new cursor may point at different calls, so the open panel is
            // cleared.
            this.highlightedPosition = -1;
        }
        // Returns the previous cursor from the base class; this call does not close it.
        return super.swapCursor(cursor);
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View rowView;
        log.logVerbose("getView(" + position + ", " + convertView + ", " + parent + ")");

        final ViewHolder viewHolder;
        // A view whose tag is null, such as the empty View returned for a missing voicemail file,
        // is never reused and a fresh row is inflated instead.
        if (convertView != null && convertView.getTag() != null) {
            rowView = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            rowView = this.inflater.inflate(R.layout.item_connection_list, parent, false);
            viewHolder = new ViewHolder();

            // group header row
            viewHolder.groupFrame = (FrameLayout) rowView.findViewById(R.id.item_connectionlist_group_frame);
            viewHolder.groupLabel = (TextView) rowView.findViewById(R.id.item_connectionlist_group_label);

            // contact image frame
            viewHolder.contactImageFrame = (FrameLayout) rowView.findViewById(R.id.item_connectionlist_contact_image_frame);
            viewHolder.contactImage = (ImageView) rowView.findViewById(R.id.item_connectionlist_contact_image);

            // label layout
            viewHolder.labelLayout = (LinearLayout) rowView.findViewById(R.id.item_connectionlist_label_layout);
            viewHolder.label = (TextView) rowView.findViewById(R.id.item_connectionlist_label);
            viewHolder.stateLayout = (LinearLayout) rowView.findViewById(R.id.item_connectionlist_state_linear_layout);
            viewHolder.timeLabel = (TextView) rowView.findViewById(R.id.item_connectionlist_time_label);
            viewHolder.lineLabel = (TextView) rowView.findViewById(R.id.item_connectionlist_line_label);
            viewHolder.viewStub = (ViewStub) rowView.findViewById(R.id.item_connectionlist_viewstub);

            viewHolder.voicemailIcon = (ImageView) rowView.findViewById(R.id.item_connectionlist_voicemail);

            viewHolder.pickupLabel = (TextView) rowView.findViewById(R.id.item_connectionlist_pickup_label);
            viewHolder.pickupImage = (ImageView) rowView.findViewById(R.id.item_connectionlist_pickup_image);

            rowView.setTag(viewHolder);
        }

        // move to the correct row
        cursor.moveToPosition(position);

        // get content
        final int start = cursor.getInt(this.startIndex);
        // Every column is read before the header check, even though group rows use only
        // groupLabel.
        final String mailbox = cursor.getString(this.mailboxIndex);
        final String peerNo = cursor.getString(this.peerNoIndex);
        final String pName = cursor.getString(this.pNameIndex);
        final String pickupNumber = cursor.getString(this.pickupNumberIndex);
        final String pickupName = cursor.getString(this.pickupNameIndex);
        final String lineNo = cursor.getString(this.lineNoIndex);
        final String filename = cursor.getString(this.filenameIndex);
        final String groupLabel = cursor.getString(this.groupLabelIndex);
        final String groupedCalls = cursor.getString(this.groupedCallsIndex);
        final String cids = cursor.getString(this.groupedCallsIdsIndex);
        final String lineId = cursor.getString(this.lineIdIndex);


        // A recycled row shows no action panel of the row it showed before; only the highlighted
        // row opens it again below.
        if (viewHolder.extraView != null) {
            viewHolder.extraView.setVisibility(View.GONE);
        }

        // A group header returns early, so it never opens the action panel even when its position
        // is highlighted.
        if (groupLabel != null && !groupLabel.isEmpty()) {
            paintGroup(groupLabel, viewHolder);
            return rowView;
        }

        // Undoes paintGroup in case this recycled view last showed a header.
        viewHolder.groupFrame.setVisibility(View.GONE);
        viewHolder.contactImageFrame.setVisibility(View.VISIBLE);
        viewHolder.labelLayout.setVisibility(View.VISIBLE);
        // A reused row keeps nothing of the call it showed before.
        viewHolder.voicemailIcon.setTag(null);
        viewHolder.contactImage.setTag(null);
        viewHolder.lineLabel.setText("");

        // voicemail stuff
        boolean voicemail = false;
        boolean hasDocument;
        // Any non-empty filename counts as a document, even one that is neither .wav nor .jpg, and
        // that blocks the grouped-call icons below.
        if (filename != null && !filename.isEmpty()) {
            // document available
            if (filename.contains(".wav")) {
                // voicemail, show play button
                viewHolder.voicemailIcon.setVisibility(View.VISIBLE);
                // The voicemail icon carries the file name as its tag.
                viewHolder.voicemailIcon.setTag(filename);
                voicemail = true;
                // make sure file exists
                File voicemailFile = new File(context.getFilesDir() + "/voicebox/" + filename);
                // When the .wav file is not under files/voicebox, an empty untagged View takes the
                // row's place in the list.
                if (!voicemailFile.exists()) {
                    rowView.setTag(null);
                    return new View(context);
                }
            } else {
                viewHolder.voicemailIcon.setVisibility(View.INVISIBLE);
            }
            // Both checks use contains, so a name holding both ".wav" and ".jpg" sets both tags.
            // The image path points into files/tfe.
            if (filename.contains(".jpg")) {
                String path = context.getFilesDir().getAbsolutePath() + "/tfe/" + filename;
                viewHolder.contactImage.setTag(path);
            }
            hasDocument = true;
        } else {
            hasDocument = false;
            viewHolder.contactImage.setTag(null);
            viewHolder.voicemailIcon.setVisibility(View.INVISIBLE);
        }


        // add images
        String multiCalls = "";
        // Icons are added fresh on every bind, so the ones from a recycled row must go first.
        viewHolder.stateLayout.removeAllViews();
        if (!hasDocument && groupedCalls != null && !groupedCalls.isEmpty()) {
            int count = 0;
            // The counter goes up before the check, so at most three icons are added. For "0213"
            // the icons come from '0', '2' and '1', and the loop stops at the fourth character.
            for (char c : groupedCalls.toCharArray()) {
                count++;
                if (count > 3) {
                    break;
                }
                // A character other than '0' to '3' still adds an ImageView, but with no image,
                // which leaves an empty slot.
                ImageView imageView = new ImageView(context);
                switch (c) {
                    case '0':
                        imageView.setImageResource(R.drawable.ic_call_received_green);
                        break;
                    case '1':
                        imageView.setImageResource(R.drawable.ic_call_received_red);
                        break;
                    case '2':
                        imageView.setImageResource(R.drawable.ic_call_made_green);
                        break;
                    case '3':
                        imageView.setImageResource(R.drawable.ic_call_made_red);
                        break;
                }
                viewHolder.stateLayout.addView(imageView);
            }
            if (groupedCalls.length() > 3) {
                // For "0213" the length is 4, so the time label starts with "(4), "; strings of up
                // to three characters get no count.
                multiCalls = "(" + groupedCalls.length() + "), ";
            }

        }

        // set grouped call ids
        viewHolder.stateLayout.setTag(cids);

        // set time label
        viewHolder.timeLabel.setText(String.format(placeholder, multiCalls, formatTime(start)).trim());

        // extra view for the highlighted row
        if (position == this.highlightedPosition) {
            // the view stub has not been inflated and added yet
            if (viewHolder.extraView == null) {
                // A ViewStub can be inflated only once, so the panel is created the first time
                // this holder is highlighted and reused after that.
                viewHolder.extraView = viewHolder.viewStub.inflate();
            }
            viewHolder.extraView.setVisibility(View.VISIBLE);
        }

        // resolve peer number and name
        String peerName = null;
        // A null, empty or "?" number shows the unknown string, and peerName stays null.
        if (peerNo != null && !peerNo.isEmpty() && !peerNo.equals("?")) {
            String temp = null;
            // The contact cache comes before the pName column; a cache entry with a null name
            // falls through to pName.
            if (SetContactBadgeAndNameTask.getContactCache().containsKey(peerNo)) {
                temp = SetContactBadgeAndNameTask.getContactCache().get(peerNo).getName();
            }
            if (temp == null) {
                temp = pName;
            }
            // An empty name counts as missing, so the extension lookup gets its turn.
            if (temp != null && !temp.isEmpty()) {
                peerName = temp;
            } else {
                try {
                    // "21" looks up extension 21. A number with a leading "+" or too many digits
                    // for an int makes parseInt throw; the exception is caught and the raw number
                    // is shown.
                    String intPeerName = this.extensionNames.get(Integer.parseInt(peerNo));
                    if (intPeerName != null) {
                        peerName = intPeerName;
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }

            if (peerName == null) {
                viewHolder.label.setText(peerNo);
            } else {
                viewHolder.label.setText(peerName);
            }
        } else {
            viewHolder.label.setText(R.string.unknown);
        }

        // set line number
        if (lineNo != null && !lineNo.isEmpty()) {
            // The bundle name is used only when lineId matches a loaded bundle objectId; otherwise
            // the raw line number goes into the same via string.
            if (lineId != null && !lineId.isEmpty() && this.bundleNames.containsKey(lineId)) {
                viewHolder.lineLabel.setText(this.resources.getString(R.string.via, this.bundleNames.get(lineId)));
            } else {
                viewHolder.lineLabel.setText(this.resources.getString(R.string.via, lineNo));
            }
        } else if (Helpers.isIncoming(peerNo)) {
            viewHolder.lineLabel.setText(this.resources.getString(R.string.internal));
        }

        // remember peer number and name
        viewHolder.peerNumber = peerNo;
        // Stays null when only the raw number could be shown, and it is also handed to the contact
        // task below.
        viewHolder.peerName = peerName;

        // set pickup
        boolean pickup = false;
        // Uses the same rule as the peer number: null, empty or "?" means no pickup.
        if (pickupNumber != null && !pickupNumber.isEmpty() && !pickupNumber.equals("?")) {
            pickup = true;
            // Only a null pickupName falls back to the number; an empty name is shown as empty
            // text.
            if (pickupName == null) {
                viewHolder.pickupLabel.setText(pickupNumber);
            } else {
                viewHolder.pickupLabel.setText(pickupName);
            }
        } else {
            viewHolder.pickupLabel.setText("");
        }

        // set voicebox name
        if (voicemail) {
            String voiceboxName = null;
            try {
                // A null or non-numeric mailbox makes parseInt throw, which is caught, and
                // voiceboxName stays null.
                voiceboxName = this.voiceboxNames.get(Integer.parseInt(mailbox));
            } catch (Exception e) {
                // do nothing
            }

            // A mailbox with no known description, such as "7", is shown as "Voicebox: 7".
            if (voiceboxName == null && mailbox != null && !mailbox.isEmpty()) {
                voiceboxName = "Voicebox: " + mailbox;
            }

            if (voiceboxName != null) {
                // Set after the pickup text, so on a voicemail row the voicebox name replaces any
                // pickup name.
                pickup = true;
                viewHolder.pickupLabel.setText(voiceboxName);
            }

        }
        // INVISIBLE instead of GONE, so the icon keeps its space and the row layout does not
        // shift.
        if (pickup) {
            viewHolder.pickupImage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.pickupImage.setVisibility(View.INVISIBLE);
        }

        // clear contact image
        viewHolder.contactImage.setImageResource(0);

        // load contact image and name
        SetContactBadgeAndNameTask task = new SetContactBadgeAndNameTask(this.context);
        // A new task is started on every bind, recycled rows included, and gets this row's image
        // and label views; getView returns without using any result from it.
        task.execute(peerName, peerNo, viewHolder.contactImage, viewHolder.label);

        return rowView;
    }


    /*
     * Shows the row as a group header with the given label.
     */
    private void paintGroup(final String groupLabel, final ViewHolder viewHolder) {
        // Hides the image frame and the label layout that call rows use; getView shows them again
        // for call rows.
        viewHolder.groupFrame.setVisibility(View.VISIBLE);
        viewHolder.groupLabel.setText(groupLabel);
        viewHolder.contactImageFrame.setVisibility(View.GONE);
        viewHolder.labelLayout.setVisibility(View.GONE);
    }

    /**
     * Kept as the row view's tag; it holds the row's child views so getView does not search for
     * them on every bind, and extraView stays null until the row is first highlighted.
     */
    static class ViewHolder {
        FrameLayout groupFrame;
        TextView groupLabel;
        FrameLayout contactImageFrame;
        ImageView contactImage;
        LinearLayout labelLayout;
        TextView label;
        LinearLayout stateLayout;
        TextView timeLabel;
        TextView lineLabel;

        ViewStub viewStub;
        View extraView;

        /**
         * The number and resolved name of the call this holder last showed; peerName is null when
         * only the number was available.
         */
        String peerNumber;
        String peerName;
        ImageView voicemailIcon;
        TextView pickupLabel;
        ImageView pickupImage;
    }

}
