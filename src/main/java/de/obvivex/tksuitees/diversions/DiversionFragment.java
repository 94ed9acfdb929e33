/*
 * Shows the active account's call diversions as a list of rows with switches, and turns each
 * switch flip into a sync request. On resume it fetches the active account, rebuilds the rows from
 * the diversions content provider through updateData, and asks for a sync of the diversions and
 * users authorities; refresh runs updateData again. Each switch carries its diversion's objectId
 * as a tag, so onCheckedChanged can hand that id and the new state to the sync adapter instead of
 * writing the database itself. onAttach must run before onCreateView and onResume, because it
 * creates the logger and sync account manager they use.
 */
package de.obvivex.tksuitees.diversions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.database.SyncContract;
import de.obvivex.tksuitees.accounts.AccountStore;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;
import de.obvivex.tksuitees.misc.ItemSource;
import de.obvivex.tksuitees.misc.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Diversions view fragment.
 */
public class DiversionFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, ItemSource {

    /**
     * Authorities synced on every resume and reported through getValues; switch changes sync only
     * the first one.
     */
    private static final String[] PROVIDER_AUTHORITIES = {
            "de.obvivex.tksuitees.providers.diversions",
            "de.obvivex.tksuitees.providers.users"
    };

    private AccountStore accountStore;
    private Context context;
    private Logger logger;
    private MainActivity mainActivity;
    /**
     * Set in onCreateView; updateData reads the empty view from it, so it must not run before the
     * view exists.
     */
    private FrameLayout rootView;

    private SyncAccountManager syncAccountManager;
    private LayoutInflater layoutInflater;
    /**
     * Holds one inflated row per diversion; updateData clears and refills it on each call.
     */
    private LinearLayout container;

    /**
     * Queries data from database and creates views for diversions.
     */
    private void updateData() {
        logger.logVerbose("updateData()");
        int accountId = this.accountStore.getId();
        String userUUID = this.accountStore.getUuid();

        List<ContentValues> userDiversions = new ArrayList<>();
        List<ContentValues> otherDiversions = new ArrayList<>();
        try {
            // The projection drops the first two PROJECTION columns, so cursor index 0 is the
            // third column; the reads below depend on that column order, which must be active,
            // mode, objectId and so on through targetContactName, 15 columns in all.
            Cursor cursor = context.getContentResolver().query(
                    DiversionsContentProvider.CONTENT_URI,
                    Arrays.copyOfRange(SyncContract.DiversionColumns.PROJECTION, 2, SyncContract.DiversionColumns.PROJECTION.length),
                    "account_id=?",
                    new String[] {String.valueOf(accountId)},
                    null
            );
            // A null cursor leaves both lists empty, so the empty text is shown.
            if (cursor != null) {
                logger.logVerbose("Adding " + cursor.getCount() + " diversions...");

                while (cursor.moveToNext()) {
                    // A row that fails to read is logged and skipped, and the remaining rows still
                    // load.
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put("active", cursor.getInt(0));
                        cv.put("mode", cursor.getInt(1));
                        cv.put("objectId", cursor.getString(2));
                        cv.put("source", cursor.getString(3));
                        cv.put("sourceCallGroupName", cursor.getString(4));
                        cv.put("sourceExtension", cursor.getInt(5));
                        cv.put("sourceUserUUID", cursor.getString(6));
                        cv.put("target", cursor.getString(7));
                        cv.put("targetCallGroupName", cursor.getString(8));
                        cv.put("targetExtension", cursor.getInt(9));
                        cv.put("targetType", cursor.getInt(10));
                        cv.put("targetUserUUID", cursor.getString(11));
                        cv.put("targetDescription", cursor.getString(12));
                        cv.put("targetContactId", cursor.getString(13));
                        cv.put("targetContactName", cursor.getString(14));

                        logger.logVerbose("Adding diversion " + cv);
                        // A diversion without source user, such as a call group's, is one of
                        // the others.
                        if (userUUID != null && userUUID.equals(cv.getAsString("sourceUserUUID"))) {
                            userDiversions.add(cv);
                        } else {
                            otherDiversions.add(cv);
                        }
                    } catch (Exception e) {
                        logger.logException(new AppError(AppError.ErrorType.DB_QUERY, null, "Error reading cursor", e));
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            logger.logException(new AppError(AppError.ErrorType.DB_QUERY, null, "Error querying diversions", e));
        }
        // Orders by call-group name, then mode, by comparing the two joined as one string: group
        // "Sales" with mode 0 gives "Sales0", which sorts before "Sales1". A null group name turns
        // into the text "null" here, so such rows sort as if they had that name.
        Comparator<ContentValues> comparator = new Comparator<ContentValues>() {
            @Override
            public int compare(ContentValues lhs, ContentValues rhs) {
                String lp = lhs.getAsString("sourceCallGroupName") + lhs.getAsInteger("mode");
                String rp = rhs.getAsString("sourceCallGroupName") + rhs.getAsInteger("mode");
                return lp.compareTo(rp);
            }
        };

        logger.logVerbose("Sorting diversions");
        if (!otherDiversions.isEmpty()) {
            Collections.sort(otherDiversions, comparator);
        }
        // The user's own diversions are sorted on their own and put in front, so otherDiversions
        // ends up holding the full display order with the user's diversions first.
        if (!userDiversions.isEmpty()) {
            Collections.sort(userDiversions, comparator);
            otherDiversions.addAll(0, userDiversions);
        }
        try {
            // Old rows are cleared first so a refresh does not add them twice; if clearing fails,
            // the method returns and leaves the old rows and the empty text as they were.
            container.removeAllViews();
        } catch (Exception e) {
            logger.logError("Error removing views", e);
            return;
        }

        logger.logVerbose("Creating views");
        for (ContentValues cv : otherDiversions) {
            try {
                RelativeLayout row = (RelativeLayout) layoutInflater.inflate(R.layout.item_diversion, null);

                TextView source = (TextView) row.findViewById(R.id.item_call_diversion_source);
                source.setText(cv.getAsString("sourceCallGroupName"));
                source.setTag(cv.getAsString("sourceUserUUID"));

                int mode = cv.getAsInteger("mode");
                TextView modeAndTarget = (TextView) row.findViewById(R.id.item_call_diversion_mode_and_target);
                modeAndTarget.setTag(mode);
                String modeString = "";
                // Mode 0 is permanent, 1 is on busy and 2 is on no answer; any other value is
                // logged and the row is skipped through continue, so no view is added for it.
                switch (mode) {
                    case 0:
                        modeString = getString(R.string.permanent);
                        break;
                    case 1:
                        modeString = getString(R.string.on_busy);
                        break;
                    case 2:
                        modeString = getString(R.string.on_no_answer);
                        break;
                    default:
                        logger.logErrorText("Unknown mode in " + cv);
                        continue;
                }
                modeString += " ";
                // The target label falls back from description to contact name, to call-group
                // name, to the raw target, and the first non-empty one wins; with mode 1, no
                // description, no contact name and group "Support", the text is the on_busy
                // string, a space, then "Support".
                String targetString = cv.getAsString("targetDescription");
                if (targetString == null || targetString.isEmpty()) {
                    targetString = cv.getAsString("targetContactName");
                }
                if (targetString == null || targetString.isEmpty()) {
                    targetString = cv.getAsString("targetCallGroupName");
                }
                if (targetString == null || targetString.isEmpty()) {
                    targetString = cv.getAsString("target");
                }
                modeAndTarget.setText(modeString + targetString);

                SwitchCompat zwitch = (SwitchCompat) row.findViewById(R.id.item_call_diversion_switch);
                // The objectId tag is what onCheckedChanged sends to the sync adapter to identify
                // the diversion.
                zwitch.setTag(cv.getAsString("objectId"));
                // The state is set before the listener is attached, so filling in the stored state
                // does not request a sync.
                zwitch.setChecked(cv.getAsInteger("active") == 1);
                zwitch.setOnCheckedChangeListener(this);

                RelativeLayout rl = (RelativeLayout) row.findViewById(R.id.item_call_diversion);
                // A tap anywhere on the row clicks the switch found inside the tapped layout,
                // which toggles it and so goes through onCheckedChanged.
                rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logger.logInfo("onClick(" + view + ")");
                        view.findViewById(R.id.item_call_diversion_switch).performClick();
                    }
                });

                logger.logVerbose("Adding view for " + cv.getAsString("objectId"));
                container.addView(row);
            } catch (Exception e) {
                logger.logError("Error adding view", e);
            }
        }
        // Visibility follows the list, not the number of rows actually added, so rows skipped for
        // an unknown mode still hide the empty text.
        TextView emptyTextView = (TextView) rootView.findViewById(android.R.id.empty);
        if (otherDiversions.isEmpty()) {
            logger.logVerbose("No diversions");
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            emptyTextView.setVisibility(View.GONE);
        }
    }

    /* ----------  lifecycle callbacks ---------- */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The logger is created here, the first callback in the lifecycle, and every later method
        // uses it.
        logger = new Logger(context, "DiversionsFragment");
        logger.logDebug("onAttach(" + context + ")");
        this.context = context;
        // Kept so onResume can restart the activity when no account is active.
        this.mainActivity = (MainActivity) getActivity();
        if (this.mainActivity != null) {
            this.mainActivity.setTitle(R.string.calldiversion);
        }
        syncAccountManager = new SyncAccountManager(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.logVerbose("onCreateView(" + inflater + ", " + container + ", " + savedInstanceState + ")");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = (FrameLayout) inflater.inflate(R.layout.fragment_diversion, container, false);
        this.container = (LinearLayout) rootView.findViewById(R.id.lin_container);
        NestedScrollView nestedScrollView = (NestedScrollView) rootView.findViewById(R.id.diversion_scroll_view);
        nestedScrollView.setNestedScrollingEnabled(true);
        this.layoutInflater = inflater;
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.logVerbose("onResume()");
        // The active account is read again on every resume; with none, the activity restarts and
        // no list is built, but the sync request below is still made.
        this.accountStore = syncAccountManager.getActiveAccount();
        if (this.accountStore == null) {
            this.mainActivity.restart();
        } else {
            updateData();
        }
        Bundle extras = new Bundle();
        // The reason is passed as its ordinal, which the sync adapter maps back to a SyncReason
        // value.
        extras.putInt("KEY_SYNC_REASON", BaseSyncAdapter.SyncReason.RESUME.ordinal());
        syncAccountManager.requestSync(PROVIDER_AUTHORITIES, extras);
    }

    /* ----------  event callbacks ---------- */

    @Override
    public void refresh() {
        updateData();
    }

    @Override
    public String[] getValues() {
        // Returns the shared array itself, so a caller that changes it also changes what onResume
        // syncs.
        return PROVIDER_AUTHORITIES;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        logger.logInfo("onCheckedChanged(" + compoundButton + ", " + isChecked + ")");
        Bundle extras = new Bundle();
        extras.putInt("KEY_SYNC_REASON", BaseSyncAdapter.SyncReason.SWITCH.ordinal());
        // These keys must match the ones DiversionsSyncAdapter.performSync reads; only the
        // diversions authority is synced here.
        extras.putString("key_switch_id", (String) compoundButton.getTag());
        extras.putBoolean("key_switch_active", isChecked);
        syncAccountManager.requestSync(new String[] {"de.obvivex.tksuitees.providers.diversions"}, extras);
    }
}
