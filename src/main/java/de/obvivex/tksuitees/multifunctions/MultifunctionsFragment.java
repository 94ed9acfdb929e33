/*
 * Shows the active account's multifunctions from MultifunctionsContentProvider as a list of
 * switches, with favorites first and then sorted by name. Flipping a switch requests a sync
 * carrying the item id and new state, which MultifunctionsSyncAdapter sends to the server before
 * it fetches the list again. The floating button toggles editMode between that list and a
 * favorites editor, whose star icons flip the favorite column directly in the provider. onAttach
 * must run first to set the logger, context and sync manager, and onResume must set account before
 * either list builder runs.
 */
package de.obvivex.tksuitees.multifunctions;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.database.SyncContract;
import de.obvivex.tksuitees.accounts.AccountStore;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;
import de.obvivex.tksuitees.misc.ItemSource;
import de.obvivex.tksuitees.misc.MainActivity;

import java.util.Arrays;

public class MultifunctionsFragment extends Fragment implements ItemSource {
    /**
     * Single authority that onResume syncs and getValues hands out.
     */
    private static final String[] authorities = {"de.obvivex.tksuitees.providers.multifunctions"};
    private Context context;
    private SyncAccountManager syncAccountManager;
    private AccountStore account;
    private LayoutInflater layoutInflater;
    private MainActivity mainActivity;
    private FrameLayout rootView;
    private LinearLayout itemContainer;
    /**
     * Flipped by the floating button: true shows the favorites editor, false the switch list.
     * refresh() always rebuilds the switch list, whatever this is.
     */
    private boolean editMode = false;
    private Logger logger;

    private Resources resources;

    /**
     * The button's tag is the object id set in refreshList; the sync adapter reads both bundle
     * keys only when the reason is SWITCH.
     */
    private void onSwitchChanged(CompoundButton button, boolean checked) {
        logger.logInfo("onSwitchChanged(" + button + ", " + checked + ")");

        final Bundle bundle = new Bundle();
        bundle.putInt("KEY_SYNC_REASON", BaseSyncAdapter.SyncReason.SWITCH.ordinal());
        bundle.putString("key_switch_id", (String) button.getTag());
        bundle.putBoolean("key_switch_active", checked);

        // Only a sync is requested; the row is not changed here.
        syncAccountManager.requestSync(new String[]{"de.obvivex.tksuitees.providers.multifunctions"}, bundle);
    }

    private void onEditFavMode() {
        logger.logVerbose("onEditFavMode()");

        itemContainer.removeAllViews();

        // Drops the first three contract columns, so indexes 0, 1 and 2 below are read as name, id
        // and favorite in that order.
        final String[] projection = Arrays.copyOfRange(SyncContract.SyncColumns.COLUMNS, 3, SyncContract.SyncColumns.COLUMNS.length);
        final int accountId = account.getId();

        // Query data
        final Cursor query = context.getContentResolver().query(MultifunctionsContentProvider.contentUri, projection, "account_id=?", new String[]{String.valueOf(accountId)}, "favorite DESC,name ASC");
        // A null cursor leaves the container empty, and this mode never shows the empty view.
        if (query != null) {
            String name, objId;
            boolean isFav;

            while (query.moveToNext()) {
                name = query.getString(0);
                objId = query.getString(1);
                isFav = query.getInt(2) != 0;

                final RelativeLayout itemView = (RelativeLayout)layoutInflater.inflate(R.layout.item_favorite, null);

                ((TextView) itemView.findViewById(R.id.item_favorite_name)).setText(name);
                final ImageView imageView = (ImageView) itemView.findViewById(R.id.item_favorite_image);
                // The id and current favorite flag travel as view tags, so the click handler reads
                // the state from the view it was given.
                imageView.setTag(R.id.id_multifunction_objid_tag, objId);
                imageView.setTag(R.id.id_multifunction_favorite_tag, isFav);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.logInfo("onClick(" + v + ")");
                        final String objId = (String) v.getTag(R.id.id_multifunction_objid_tag);
                        final boolean oldIsFav = (boolean) v.getTag(R.id.id_multifunction_favorite_tag);

                        ContentValues values = new ContentValues();
                        // Writes the opposite flag, e.g. a stored favorite (true) becomes 0.
                        values.put("favorite", oldIsFav ? 0 : 1);
                        context.getContentResolver().update(MultifunctionsContentProvider.contentUri, values, "account_id=? AND id=?", new String[]{String.valueOf(accountId), objId});

                        // Rebuilds the whole editor, so the toggled row moves according to the
                        // "favorite DESC,name ASC" ordering.
                        onEditFavMode();
                    }
                });
                // The two-argument getColor exists only from API 23 (M); older devices use the
                // single-argument form.
                imageView.setColorFilter(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.ActionBarColorPrimary, null) : getResources().getColor(R.color.ActionBarColorPrimary), PorterDuff.Mode.SRC_ATOP);
                imageView.setImageResource(isFav ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_border_white_24dp);

                // Tapping anywhere on the row acts like tapping its star.
                itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        imageView.performClick();
                    }
                });

                itemContainer.addView(itemView);
            }

            query.close();
        }
    }

    private void refreshList() {
        logger.logVerbose("updateData()");

        itemContainer.removeAllViews();

        // Drops only the first two contract columns, so index 0 is the active state, followed by
        // name, id and favorite.
        final String[] projection = Arrays.copyOfRange(SyncContract.SyncColumns.COLUMNS, 2, SyncContract.SyncColumns.COLUMNS.length);
        final int accountId = account.getId();

        // Query data
        final Cursor data = context.getContentResolver().query(MultifunctionsContentProvider.contentUri, projection, "account_id=?", new String[]{String.valueOf(accountId)}, "favorite DESC,name ASC");
        // Stays true for a null cursor or zero rows, and in both cases the empty view is shown.
        boolean noDataFound = true;
        if (data != null) {
            boolean isActive, isFav;
            String name, objId;

            logger.logVerbose("Adding " + data.getCount() + " multifunctions...");

            while (data.moveToNext()) {
                noDataFound = false;

                isActive = data.getInt(0) != 0;
                name = data.getString(1);
                objId = data.getString(2);
                isFav = data.getInt(3) != 0;

                final RelativeLayout itemView = (RelativeLayout) layoutInflater.inflate(R.layout.item_multifunction, null);

                ((TextView) itemView.findViewById(R.id.item_multifunction_name)).setText(name);
                final SwitchCompat switchView = (SwitchCompat) itemView.findViewById(R.id.item_multifunction_switch);
                // The checked state is set before the listener is attached, so filling the list
                // triggers no sync.
                switchView.setChecked(isActive);
                switchView.setTag(objId);
                switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        onSwitchChanged(buttonView, isChecked);
                    }
                });

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // performClick toggles the switch, which fires the listener above and so
                        // requests a sync.
                        switchView.performClick();
                    }
                });

                final ImageView favoriteButton = (ImageView) itemView.findViewById(R.id.item_multifunction_favorite);
                favoriteButton.setImageResource(R.drawable.ic_star_white_24dp);
                favoriteButton.setColorFilter(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.ActionBarColorPrimary, null) : getResources().getColor(R.color.ActionBarColorPrimary), PorterDuff.Mode.SRC_ATOP);
                // In this list the star is only an indicator and takes no clicks; it is hidden for
                // non-favorites.
                favoriteButton.setVisibility(isFav ? View.VISIBLE : View.GONE);

                logger.logVerbose("Adding view for " + objId + ", " + isActive + ", " + name + ", " + isFav);

                itemContainer.addView(itemView);
            }

            data.close();
        }

        // The empty view is looked up in rootView, so onCreateView must have run.
        final TextView emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        if (noDataFound) {
            logger.logVerbose("No multifunctions");
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.logVerbose("onCreateView(" + inflater + ", " + container + ", " + savedInstanceState + ")");

        // With attachToRoot false the framework adds the returned view to the container itself.
        rootView = (FrameLayout) inflater.inflate(R.layout.fragment_multifunctions, container, false);
        itemContainer = (LinearLayout) rootView.findViewById(R.id.lin_container);

        NestedScrollView scrollView = (NestedScrollView) rootView.findViewById(R.id.multifunctions_scroll_view);
        scrollView.setNestedScrollingEnabled(true);

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.multifunctions_fab);

        // Uses the context stored in onAttach, which runs before this.
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Without the dev-mode preference fab.hide() is called. The toggle listener below is attached
        // either way.
        if (!sharedPref.getBoolean(resources.getString(R.string.pref_key_dev_mode), false)) {
            fab.hide();
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logInfo("onClick(" + v + ")");

                // The first click sets editMode to true and opens the favorites editor; a second
                // click goes back to the switch list.
                editMode = !editMode;
                if (editMode) {
                    onEditFavMode();
                } else {
                    refreshList();
                }
            }
        });

        // Kept for the list builders, which run later from onResume, refresh or the button.
        layoutInflater = inflater;

        return rootView;
    }

    /**
     * Sets logger, context, resources and syncAccountManager, which every other method here relies on.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        logger = new Logger(context, "MultifunctionsFragment");
        logger.logDebug("onAttach(" + context + ")");

        this.context = context;

        // The cast assumes the host is a MainActivity; the title is set only when an activity is
        // present.
        mainActivity = ((MainActivity) getActivity());
        if (mainActivity != null) {
            mainActivity.setTitle(R.string.multifunction);
        }

        resources = context.getResources();

        // Used by onResume and onSwitchChanged to find the active account and to request syncs.
        syncAccountManager = new SyncAccountManager(context);
    }

    @Override
    public void refresh() {
        // Entry point for outside callers through ItemSource.
        refreshList();
    }

    @Override
    public String[] getValues() {
        // Returns the shared static array itself, not a copy.
        return authorities;
    }

    /**
     * Rereads the active account each time. With none, restart() is called and no list is built,
     * but a sync is still requested.
     */
    @Override
    public void onResume() {
        logger.logVerbose("onResume()");

        super.onResume();

        // Read again on every resume, so switching accounts takes effect on the next resume.
        account = syncAccountManager.getActiveAccount();
        if (account == null) {
            // mainActivity here is the reference taken in onAttach.
            mainActivity.restart();
        } else {
            refreshList();
        }

        final Bundle bundle = new Bundle();
        // The RESUME reason tells the adapter only to fetch, not to switch anything.
        bundle.putInt("KEY_SYNC_REASON", BaseSyncAdapter.SyncReason.RESUME.ordinal());
        syncAccountManager.requestSync(authorities, bundle);
    }
}
