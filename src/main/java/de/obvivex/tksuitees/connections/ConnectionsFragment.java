/*
 * Shows the active account's call connections as a list. A CursorLoader queries
 * ConnectionsContentProvider and ConnectionsCursorAdapter binds the rows. onAttach resolves the
 * active account and its preference file, onCreate builds the adapter and starts loader 0, and
 * onLoadFinished swaps the cursor in and toggles the empty text. Tapping a row opens an inline
 * panel, inflated lazily from a ViewStub, with call, details and voice-file buttons. onResume
 * re-reads the active account, rebuilds the adapter if it changed, and either enables sync on
 * first run or requests a resume sync for the three provider authorities.
 */
package de.obvivex.tksuitees.connections;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.accounts.AccountStore;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.connection_details.ConnectionDetailActivity;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;
import de.obvivex.tksuitees.misc.Helpers;
import de.obvivex.tksuitees.misc.ItemSource;
import de.obvivex.tksuitees.misc.MainActivity;
import de.obvivex.tksuitees.misc.PhonebookEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Acts as the loader callback for its own list, and as an ItemSource whose refresh re-runs the
 * query and whose getValues hands out the provider authorities.
 */
public class ConnectionsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, ItemSource {

    private Context context;
    private ConnectionsCursorAdapter adapter;
    /**
     * Panel of the row that was expanded last, or null; it is hidden before another row's panel is
     * shown.
     */
    private View expandedView;
    private SharedPreferences prefs;
    private SharedPreferences defaultPrefs;
    /**
     * Id of the account whose rows are queried; onCreateLoader binds it into both selection
     * placeholders.
     */
    private int accountId;
    private AccountStore account;
    private SyncAccountManager accountManager;
    private TextView emptyText;
    private Logger logger;
    private MainActivity mainActivity;

    /**
     * Authorities returned by getValues and passed to requestSync in onResume.
     */
    public static final String[] providerAuthorities = {
            "de.obvivex.tksuitees.providers.connections",
            "de.obvivex.tksuitees.providers.users",
            "de.obvivex.tksuitees.providers.numberbundle"
    };

    // ---------------------------------------------------------------------------
    // override methods
    // ---------------------------------------------------------------------------

    public ConnectionsFragment() {
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        logger = new Logger(context, "ConnectionsFragment");
        logger.logDebug("onAttach(" + context + ")");

        this.context = context;
        mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
            mainActivity.setTitle(R.string.connectionlist);

        accountManager = new SyncAccountManager(this.context);
        // The active account is used right away for its preference file, so the per-account prefs
        // follow whichever account is active at attach time.
        account = accountManager.getActiveAccount();

        prefs = context.getSharedPreferences(account.getPreferenceFile(), Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.logVerbose("onCreate(" + savedInstanceState + ")");

        accountId = account.getId();
        // An id of -1 makes the activity restart, but setup below still runs with that id.
        if (accountId == -1) mainActivity.restart();

        expandedView = null;

        adapter = new ConnectionsCursorAdapter(context, accountId);
        setListAdapter(adapter);

        // Loader id 0 is shared with refresh and onResume, whose restartLoader calls replace this
        // query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.logVerbose("onCreateView(" + inflater + ", " + container + ", " + savedInstanceState + ")");

        View rootView = inflater.inflate(R.layout.fragment_connection_list, container, false);
        emptyText = (TextView) rootView.findViewById(R.id.fragment_connections_text);
        // Stays hidden until onLoadFinished knows whether any rows came back.
        emptyText.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        logger.logDebug("onCreateLoader(" + id + ")");

        String selectionArguments[] = new String[2];
        selectionArguments[0] = String.valueOf(accountId);
        selectionArguments[1] = String.valueOf(accountId);

        // Because SQL's != yields NULL for a NULL callDirection, the first group alone would drop
        // those rows. The second group adds them back. For example, direction 2 is excluded, 0 is
        // included, and NULL matches the second group.
        String selection = "account_id=? AND show=1 AND callDirection!=2";
        selection += " OR ";
        // AND binds tighter than OR, so this is two complete account-and-show groups joined by OR.
        selection += "account_id=? AND show=1 AND callDirection IS NULL";

        logger.logDebug("Selection: " + selection);

        // Newest connections come first, ordered by start descending.
        return new CursorLoader(context, ConnectionsContentProvider.CONTENT_URI, ConnectionsCursorAdapter.COLUMNS, selection, selectionArguments, "start DESC");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        logger.logVerbose("onLoaderReset(" + loader + ")");

        // Releases the adapter's reference to the cursor the loader is about to close.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        logger.logVerbose("onLoadFinished(" + loader + ", " + data + ")");

        adapter.swapCursor(data);
        // The count is read after the swap, so a result with zero rows shows the empty text.
        emptyText.setVisibility((getListView().getCount() == 0) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        logger.logVerbose("onViewCreated(" + view + ", " + savedInstanceState + ")");

        getListView().setDivider(null);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is allowed only while the first row is at the top. For example,
                // scrolling so row 3 is first disables it.
                mainActivity.setRefreshEnabled(firstVisibleItem == 0);
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);

        logger.logInfo("onListItemClick(" + l + ", " + v + ", " + position + ", " + id + ")");

        boolean isNewView = false;

        // The adapter stores each row's ViewHolder as the row's tag; clicks on rows whose group
        // frame is visible are ignored.
        final ConnectionsCursorAdapter.ViewHolder viewHolder = (ConnectionsCursorAdapter.ViewHolder) v.getTag();
        if (viewHolder.groupFrame.getVisibility() == View.VISIBLE)
            return;

        adapter.setHighlightedPosition(-1);

        // The stub is inflated on the first click only. An inflated stub is already visible, so
        // isNewView keeps the toggle below from collapsing it immediately.
        if (viewHolder.extraView == null) {
            isNewView = true;
            viewHolder.extraView = viewHolder.viewStub.inflate();
        }

        Button callButton = (Button) viewHolder.extraView.findViewById(R.id.viewstub_button_call);
        Button detailsButton = (Button) viewHolder.extraView.findViewById(R.id.viewstub_button_details);
        Button deleteButton = (Button) viewHolder.extraView.findViewById(R.id.viewstub_button_delete);
        Button playVoiceFileButton = (Button) viewHolder.extraView.findViewById(R.id.viewstub_button_play_voicefile);

        // A second click on an open panel collapses it; otherwise the panel opens.
        if (viewHolder.extraView.getVisibility() == View.VISIBLE && !isNewView) {
            viewHolder.extraView.setVisibility(View.GONE);
        } else {
            if (expandedView != null)
                expandedView.setVisibility(View.GONE);

            viewHolder.extraView.setVisibility(View.VISIBLE);
            expandedView = viewHolder.extraView;

            // On devices without telephony the call button is hidden.
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) { // If has phone then set the callbutton action
                callButton.setVisibility(View.VISIBLE);
                callButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        placeCall(v);
                    }
                });
                // Each button carries the ViewHolder as its tag so the click handlers can read the
                // row's data.
                callButton.setTag(viewHolder);
            } else {
                callButton.setVisibility(View.GONE);
            }

            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDetails(v, position);
                }
            });
            detailsButton.setTag(viewHolder);

            // The voicemail icon's tag holds the voice file name; if it is missing or empty, the
            // play button is hidden.
            if (viewHolder.voicemailIcon.getTag() != null) {
                String filename = viewHolder.voicemailIcon.getTag().toString();
                if (filename == null || filename.isEmpty())
                    playVoiceFileButton.setVisibility(View.GONE);
                else {
                    logger.logInfo("playVoiceFileButton: (" + filename + ")");
                    playVoiceFileButton.setVisibility(View.VISIBLE);
                    playVoiceFileButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            playVoiceFile(v, position);
                        }
                    });
                    playVoiceFileButton.setTag(viewHolder);
                }
            } else playVoiceFileButton.setVisibility(View.GONE);

            // Deleting is not offered in this list
            deleteButton.setVisibility(View.GONE);
        }

        // This runs whether the panel was opened or closed. It hides the call button for empty
        // numbers and for numbers Helpers.isIncoming accepts. A null number leaves the button as
        // set above.
        if (viewHolder.peerNumber != null && (viewHolder.peerNumber.isEmpty() || Helpers.isIncoming(viewHolder.peerNumber)))
            callButton.setVisibility(View.GONE);
    }

    @Override
    public void refresh() {
        // Re-runs the query with the current accountId, replacing the loader's previous results.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public String[] getValues() {
        return providerAuthorities;
    }

    @Override
    public void onResume() {
        logger.logVerbose("onResume()");
        super.onResume();
        // Kept so a change of active account while the fragment was paused can be detected.
        int previousAccountId = accountId;
        account = accountManager.getActiveAccount();
        if (account != null)
            accountId = accountManager.getActiveAccount().getId();
        else
            mainActivity.restart();
        // Another account became active while paused: the list, its names and the preferences
        // follow it.
        if (accountId != previousAccountId) {
            prefs = context.getSharedPreferences(account.getPreferenceFile(), Context.MODE_PRIVATE);
            adapter = new ConnectionsCursorAdapter(context, accountId);
            setListAdapter(adapter);
            // A new adapter and a restarted loader are needed because the adapter is built for one
            // account id and the selection binds it.
            getLoaderManager().restartLoader(0, null, this);
        }
        // The missing key marks the first resume for this account's prefs. The key is written as
        // true and sync is enabled, otherwise a sync is requested with the RESUME reason's ordinal
        // under KEY_SYNC_REASON.
        if (!prefs.contains(getString(R.string.pref_key_enabled_sync_default))) {
            prefs.edit().putBoolean(getString(R.string.pref_key_enabled_sync_default), true).apply();
            accountManager.enableSync(account);
        } else {
            Bundle b = new Bundle();
            b.putInt("KEY_SYNC_REASON", BaseSyncAdapter.SyncReason.RESUME.ordinal());
            accountManager.requestSync(providerAuthorities, b);
        }
        // Writes a default of false for the log setting once, only when no value exists yet.
        if (!defaultPrefs.contains(getString(R.string.pref_key_write_log))) {
            defaultPrefs.edit().putBoolean(getString(R.string.pref_key_write_log), false).apply();
        }
    }

    // ---------------------------------------------------------------------------
    // Callback functions
    // ---------------------------------------------------------------------------

    private void openDetails(View v, int position) { // opens the detail activity with the number and additional data of the connection
        logger.logInfo("onDetailsButtonClick(" + v + ", " + position + ")");

        // The holder comes from the button tag set in onListItemClick.
        ConnectionsCursorAdapter.ViewHolder holder = (ConnectionsCursorAdapter.ViewHolder) v.getTag();

        v.startAnimation(AnimationUtils.loadAnimation(mainActivity, R.anim.abc_grow_fade_in_from_bottom));

        Intent intent = new Intent();

        intent.putExtra("number", holder.peerNumber);
        intent.putExtra("name", holder.peerName);
        intent.putExtra("account_id", accountId);

        // The label's tag, when set, is a PhonebookEntry whose contact URI is passed on.
        if (holder.label.getTag() != null)
            intent.putExtra("content_uri", ((PhonebookEntry) holder.label.getTag()).getContactUri());
        intent.putExtra("grouped_ids", (String) holder.stateLayout.getTag());

        intent.putExtra("filepath", (String) holder.contactImage.getTag());
        intent.putExtra("voicebox_filepath", (String) holder.voicemailIcon.getTag());
        // The drawable is assumed to be a BitmapDrawable. PNG bytes are written only when no file
        // path tag is set. With a path, an empty byte array is sent next to the filepath extra.
        if (holder.contactImage.getDrawable() != null) {
            Bitmap image = ((BitmapDrawable) holder.contactImage.getDrawable()).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (holder.contactImage.getTag() == null) {
                image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            intent.putExtra("image", stream.toByteArray());
        }

        intent.setClass(mainActivity, ConnectionDetailActivity.class);
        // Started through the activity with request code 1, so the result goes to the activity and
        // not to this fragment.
        mainActivity.startActivityForResult(intent, 1);
    }

    private void placeCall(View v) {
        logger.logInfo("onCallButtonClick(" + v + ")");

        String phoneNumber = ((ConnectionsCursorAdapter.ViewHolder) v.getTag()).peerNumber;
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // used; empty numbers do nothing.
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            v.startAnimation(AnimationUtils.loadAnimation(mainActivity, R.anim.abc_grow_fade_in_from_bottom));
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        }
    }

    private void playVoiceFile(View v, int position) {
        logger.logInfo("onPlayVoiceFileButtonClick(" + v + ", " + position + ")");

        ConnectionsCursorAdapter.ViewHolder holder = (ConnectionsCursorAdapter.ViewHolder) v.getTag();
        if (holder.voicemailIcon.getTag() != null) {
            String filename = holder.voicemailIcon.getTag().toString();
            if (filename != null && !filename.isEmpty()) {
                // Voice files live in the app's private files directory under voicebox.
                File f = new File(new File(context.getFilesDir(), "/voicebox/"), filename);
                Uri uri;
                try {
                    // FileProvider throws IllegalArgumentException when the file is outside its
                    // configured paths; the error is logged and playback is skipped.
                    uri = FileProvider.getUriForFile(context, "de.obvivex.tksuitees.providers.files", f);
                } catch (IllegalArgumentException e) {
                    logger.logError("Error playing file " + f.getAbsolutePath(), e);
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The MIME type is looked up from the last three characters of the name. For
                // example, "msg.wav" looks up "wav".
                intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substring(filename.length() - 3)));
                // Lets the receiving player read the content URI without its own storage access.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Starts the player only if some activity can handle the intent; otherwise a toast
                // reports that no media player is available.
                if (!context.getPackageManager().queryIntentActivities(intent, 0).isEmpty())
                    startActivity(intent);
                else
                    Toast.makeText(context, getString(R.string.no_media_player), Toast.LENGTH_LONG).show();
            } else logger.logErrorText("Empty or invalid filename");
        }
    }

}
