/*
 * Lists the current account's voicebox recordings, which are connection rows whose filename ends
 * in "wav". From each row the user can play the recording, dial the peer or delete the entry.
 * onAttach sets the logger, context and account manager, and onCreate needs them to read the
 * active account, build the adapter and start loader 0. The loader's cursor, newest first, is
 * handed to VoiceboxListAdapter. The adapter registers this fragment as the click listener on each
 * row's buttons, and onClick dispatches by view id. onResume rebuilds the adapter if the active
 * account changed, then requests a sync of the four provider authorities.
 */
package de.obvivex.tksuitees.voicebox;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.connections.ConnectionsContentProvider;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;
import de.obvivex.tksuitees.misc.Helpers;
import de.obvivex.tksuitees.misc.ItemSource;
import de.obvivex.tksuitees.misc.MainActivity;

import java.io.File;
import java.util.List;

public class VoiceboxFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AbsListView.OnScrollListener, ItemSource {

    /**
     * Used by onResume's requestSync and returned by getValues, so one sync request covers
     * connections, users, number bundles and voiceboxes.
     */
    private static final String[] providerAuthorities = {
            "de.obvivex.tksuitees.providers.connections",
            "de.obvivex.tksuitees.providers.users",
            "de.obvivex.tksuitees.providers.numberbundle",
            "de.obvivex.tksuitees.providers.voiceboxes"
    };

    private Logger logger;
    private MainActivity mainActivity;
    private Context context;
    private File voiceboxDir;
    private int accountId;
    private SyncAccountManager accountManager;
    private TextView discoveryInfoView;
    private VoiceboxListAdapter adapter;
    /**
     * The details layout now open, or null; onListItemClick closes it before opening another, so
     * at most one row stays expanded.
     */
    private View expandedDetailsLayout;

    /**
     * The button tag holds the recording's file name, set by the adapter. The file is removed
     * first, whether or not the database delete works. If the provider can't be acquired or delete
     * throws, the row stays, but the adapter hides rows whose file is missing.
     */
    private void deleteVoicebox(Button button) {
        String filename = button.getTag().toString();
        logger.logInfo("onDeleteButtonClicked(" + filename + ")");
        File file = new File(context.getFilesDir().getAbsolutePath() + "/voicebox/" + filename);
        Helpers.deleteRecursively(context, file);
        // The file name is a bound argument; the account id is an int, so only digits are
        // concatenated.
        String selection = "filename = ? AND account_id = " + accountId;
        ContentProviderClient cpc = null;
        try {
            cpc = context.getContentResolver().acquireContentProviderClient(ConnectionsContentProvider.CONTENT_URI);
            if (cpc != null) {
                cpc.delete(ConnectionsContentProvider.CONTENT_URI, selection, new String[]{filename});
                // Restarting loader 0 runs a fresh query, so the deleted row leaves the list.
                getLoaderManager().restartLoader(0, null, this);
            }
        } catch (Exception e) {
            logger.logError("Error deleting db voicebox entry", e);
        } finally {
            if (cpc != null) {
                // ContentProviderClient.close exists from API 24 (N); older releases must call
                // release instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cpc.close();
                } else {
                    //noinspection deprecation
                    cpc.release();
                }
            }
        }
    }

    /**
     * The ImageView tag is the file name. FileProvider throws IllegalArgumentException when the
     * file lies outside its configured paths; the error is logged and nothing plays.
     */
    private void playVoicebox(ImageView imageView) {
        logger.logInfo("onPlayButtonClicked(" + imageView + ")");
        String filename = (String) imageView.getTag();
        File file = new File(voiceboxDir, filename);
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(context, "de.obvivex.tksuitees.providers.files", file);
        } catch (IllegalArgumentException e) {
            logger.logError("Error playing file " + file.getAbsolutePath(), e);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Takes the last three characters as the extension, e.g. "a.wav" gives "wav". The loader
        // only lists names ending in "wav", and a name under three characters would throw here.
        String extension = filename.substring(filename.length() - 3);
        intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Lets the receiving player read the content URI without file access of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PackageManager manager = context.getPackageManager();
        // startActivity throws when no activity matches, so the list of matching activities is
        // checked first and a toast is shown instead.
        List<ResolveInfo> info = manager.queryIntentActivities(intent, 0);
        if (!info.isEmpty()) {
            startActivity(intent);
        } else {
            Toast.makeText(context, getString(R.string.no_media_player), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
     * The tag is the peer number, which the adapter sets only for non-incoming peers.
     */
    private void dialNumber(Button button) {
        logger.logInfo("onCallButtonClicked(" + button + ")");
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.abc_shrink_fade_out_from_bottom);
        button.startAnimation(animation);
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + button.getTag());
        intent.setData(data);
        startActivity(intent);
    }

    // region lifecycle methods

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Loader id 0 is used everywhere in this class. The "start DESC" order is needed by the
        // adapter's date headers, which mark the first row of each category.
        logger.logDebug("onCreateLoader(" + loaderId + ", " + args + ")");
        String selection = "filename LIKE '%wav' AND account_id=?";
        logger.logDebug("Selection: " + selection);
        return new CursorLoader(context, ConnectionsContentProvider.CONTENT_URI,
                VoiceboxListAdapter.projection,
                selection,
                new String[]{String.valueOf(accountId)}, "start DESC");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.logVerbose("onCreateView(" + inflater + ", " + container + ", " + savedInstanceState + ")");
        View view = inflater.inflate(R.layout.fragment_voicebox, container, false);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        // The empty view shows while the adapter has no rows.
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        discoveryInfoView = (TextView) view.findViewById(R.id.voicebox_discovery_info);
        // Stays hidden until onLoadFinished sees an empty result.
        discoveryInfoView.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        // Runs before onCreate, so the fields set here are ready there. The cast throws
        // ClassCastException if the host activity is not a MainActivity.
        super.onAttach(context);
        logger = new Logger(context, "VoiceboxFragment");
        logger.logDebug("onAttach(" + context + ")");
        this.context = context;
        mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) mainActivity.setTitle(R.string.voicebox);
        accountManager = new SyncAccountManager(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.logVerbose("onCreate()");
        // The same folder deleteVoicebox deletes from and the adapter checks for existence.
        voiceboxDir = new File(context.getFilesDir(), "/voicebox/");
        // The account id is read for the adapter, whose user and number bundle name maps are
        // loaded for this account only; onResume builds a new one when the account changes.
        accountId = accountManager.getActiveAccount().getId();
        adapter = new VoiceboxListAdapter(context, accountId, this);
        setListAdapter(adapter);
        // initLoader keeps an existing loader 0 and re-delivers its cursor rather than querying
        // again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        logger.logVerbose("onLoaderReset(" + loader + ")");
        // Drops the adapter's reference to a cursor the loader is about to close.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        logger.logVerbose("onLoadFinished(" + loader + ", " + data + ")");
        adapter.swapCursor(data);
        // After the swap, a count of 0 means no recordings, and the discovery hint is shown.
        discoveryInfoView.setVisibility((getListView().getCount() == 0) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        logger.logVerbose("onViewCreated(" + view + ", " + savedInstanceState + ")");
        super.onViewCreated(view, savedInstanceState);
        getListView().setDivider(null);
        // Lets onScroll turn refresh on or off as the list moves.
        getListView().setOnScrollListener(this);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        logger.logInfo("onListItemClick(" + listView + ", " + view + ", " + position + ", " + id + ")");
        super.onListItemClick(listView, view, position, id);
        VoiceboxListAdapter.ViewHolder viewHolder = (VoiceboxListAdapter.ViewHolder) view.getTag();
        if (viewHolder.detailsLayout.getVisibility() == View.GONE) {
            if (expandedDetailsLayout != null) {
                expandedDetailsLayout.setVisibility(View.GONE);
            }
            viewHolder.detailsLayout.setVisibility(View.VISIBLE);
            expandedDetailsLayout = viewHolder.detailsLayout;
        } else {
            viewHolder.detailsLayout.setVisibility(View.GONE);
            expandedDetailsLayout = null;
        }

    }
    @Override
    public void onResume() {
        super.onResume();
        logger.logVerbose("onResume()");
        // The active account may have changed while paused; -1 means there is none, and the
        // activity restarts. Another account gets its own adapter and list.
        int pausedAccountId = accountId;
        // pausedAccountId holds the id from onCreate or the last resume. The sync below is still
        // requested after restart() is called.
        accountId = accountManager.getActiveAccount() == null ? -1 : accountManager.getActiveAccount().getId();
        if (accountId == -1) {
            mainActivity.restart();
        } else if (accountId != pausedAccountId) {
            adapter = new VoiceboxListAdapter(context, accountId, this);
            setListAdapter(adapter);
            getLoaderManager().restartLoader(0, null, this);
        }
        Bundle bundle = new Bundle();
        // The reason travels as an ordinal, so the enum's order must match wherever it is read
        // back.
        bundle.putInt("KEY_SYNC_REASON", BaseSyncAdapter.SyncReason.RESUME.ordinal());
        accountManager.requestSync(providerAuthorities, bundle);
    }

    // endregion lifecycle methods

    @Override
    public void refresh() {
        // Restarts loader 0 so the list is queried again.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public String[] getValues() {
        // Returns the shared static array itself.
        return providerAuthorities;
    }

    @Override
    public void onClick(View view) {
        logger.logInfo("onClick(" + view + ")");
        // The casts match the view types the adapter registers this fragment on for each id.
        switch (view.getId()) {
            case R.id.voicebox_action_image:
                playVoicebox((ImageView) view);
                break;
            case R.id.item_voicebox_detail_call_button:
                dialNumber((Button) view);
                break;
            case R.id.item_voicebox_detail_delete_button:
                deleteVoicebox((Button) view);
                break;
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Refresh is on only while the first row is the first visible one; when row 3 is at the
        // top, it is off.
        mainActivity.setRefreshEnabled(firstVisibleItem == 0);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }
}
