/*
 * Lists the faxes of the active account, newest first, and handles the actions on each row. Rows
 * come from the connections provider through loader id 0 into a FaxboxCursorAdapter. onAttach sets
 * the context, logger and account manager that onCreate needs to build the adapter and start the
 * loader. The adapter sends clicks on each row's delete, save and view controls to onClick, which
 * dispatches by view id and reads the filename from the view's tag. onResume builds a new adapter
 * if the active account changed and requests a sync; deleting a fax and refresh both restart the
 * loader so the list is queried again.
 */
package de.obvivex.tksuitees.faxbox;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.connections.ConnectionsContentProvider;
import de.obvivex.tksuitees.connections.ConnectionsFragment;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;
import de.obvivex.tksuitees.misc.Helpers;
import de.obvivex.tksuitees.misc.ItemSource;
import de.obvivex.tksuitees.misc.MainActivity;

import java.io.File;

public class FaxesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AbsListView.OnScrollListener, ItemSource {

    /**
     * Replaced in onResume when the account changes. The loader callbacks swap cursors into
     * whichever adapter is current.
     */
    private FaxboxCursorAdapter adapter;
    /**
     * Made visible only when a load finishes with an empty list.
     */
    private TextView discoveryInfo;

    private File faxDir;
    private Logger logger;
    private Context context;
    private MainActivity activity;

    /**
     * The details panel of the row opened last, or null when none is open. Keeping it lets opening
     * one row close the panel of another.
     */
    private View selectedRow;
    private SyncAccountManager accountManager;
    private int accountId;

    /**
     * Deletes the connection related to the pressed delete button from the content provider and the
     * file system.
     *
     * @param button Delete button for which a connection is deleted
     */
    private void deleteFax(final Button button) {
        // The tag is the filename the adapter set in getView.
        final String tag = button.getTag().toString();

        this.logger.logInfo("onDeleteButtonClicked(" + tag + ")");
        // The file is removed first, then the provider row whose filename matches, so neither copy
        // is left behind.
        Helpers.deleteRecursively(this.context, new File(this.faxDir, tag));
        final String where = "filename = ?";
        this.context.getContentResolver().delete(ConnectionsContentProvider.CONTENT_URI, where, new String[]{tag});
        // Same id 0 and callbacks as in onCreate(Bundle) and refresh().
        this.getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Opens the fax related to the clicked image view in an external viewer.
     *
     * @param imageView {@link ImageView} whose tag holds the fax file name
     */
    private void shareFax(final ImageView imageView) {
        final String tag = imageView.getTag().toString();

        this.logger.logInfo("onViewButtonClicked(" + tag + ")");
        final File file = new File(this.faxDir, tag);
        Uri uri;
        try {
            // FileProvider throws IllegalArgumentException when the file lies outside the paths
            // configured for this authority. In that case the method logs and returns.
            uri = FileProvider.getUriForFile(this.context, "de.obvivex.tksuitees.providers.files", file);
        } catch (final IllegalArgumentException e) {
            this.logger.logError("Error sharing file " + file.getAbsolutePath(), e);
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type comes from the last three characters of the filename; for example,
        // "fax.pdf" gives "pdf".
        intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(tag.substring(tag.length() - 3)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Checked first because startActivity throws when no app can handle the intent.
        if (this.context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            Toast.makeText(this.context, this.getString(R.string.no_pdf_viewer), Toast.LENGTH_LONG).show();
        } else {
            startActivity(intent);
        }
    }

    /**
     * Exports connection related to the pressed save button from the file system.
     *
     * @param button Save button for which a connection is exported
     */
    private void exportFax(final Button button) {
        final String tag = button.getTag().toString();

        this.logger.logInfo("onSaveButtonClicked(" + tag + ")");
        final ShareActionProvider shareActionProvider = new ShareActionProvider(this.context);
        final File file = new File(this.faxDir, tag);
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(this.context, "de.obvivex.tksuitees.providers.files", file);
        } catch (final Exception e) {
            this.logger.logError("Error sharing file " + file.getAbsolutePath(), e);
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(tag.substring(tag.length() - 3)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        shareActionProvider.setShareIntent(intent);
        // The chooser lets the user pick the receiving app, and the read grant lets that app open
        // the content URI.
        startActivity(Intent.createChooser(intent, getString(R.string.export_fax)));
    }

    /*
     * ########## Loader Callbacks START ##########
     */

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
        this.logger.logDebug("onCreateLoader(" + id + ")");
        // LIKE '%pdf' keeps only filenames ending in pdf. The account id is bound as an argument
        // rather than joined into the string.
        final String selection = "filename LIKE '%pdf' AND account_id=?";
        this.logger.logDebug("Selection: " + selection);
        // Sorted newest first, so the rows of each date group sit together beneath the adapter's
        // header for that group.
        return new CursorLoader(this.context,
                ConnectionsContentProvider.CONTENT_URI, FaxboxCursorAdapter.PROJECTION, selection,
                new String[]{String.valueOf(this.accountId)}, "date DESC");
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        this.logger.logVerbose("onLoaderReset(" + loader + ")");
        // Drops the adapter's cursor reference when the loader's data is no longer valid.
        this.adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        this.logger.logVerbose("onLoadFinished(" + loader + ", " + data + ")");
        this.adapter.swapCursor(data);
        // Checked after the swap, so the count reflects the new cursor.
        if (this.getListView().getCount() == 0) {
            this.discoveryInfo.setVisibility(View.VISIBLE);
        } else {
            this.discoveryInfo.setVisibility(View.GONE);
        }
    }

    /*
     * ########## Loader Callbacks END ##########
     */

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        this.logger.logVerbose("onCreateView(" + inflater + ", " + container + ", " + savedInstanceState + ")");
        final View view = inflater.inflate(R.layout.fragment_faxbox, container, false);
        final ListView listView = (ListView) view.findViewById(android.R.id.list);
        // The framework shows this empty view while the list has no rows.
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        this.discoveryInfo = (TextView) view.findViewById(R.id.faxbox_discovery_info);
        this.discoveryInfo.setVisibility(View.GONE);
        return view;
    }

    /**
     * Called when this fragment is first attached to its context.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.logger = new Logger(context, "FaxesFragment");
        this.logger.logDebug("onAttach(" + context + ")");
        this.context = context;
        // Cast to MainActivity, the host this fragment uses for setTitle, restart and
        // setRefreshEnabled.
        this.activity = (MainActivity) this.getActivity();
        if (this.activity != null) {
            this.activity.setTitle(R.string.faxbox);
        }
        this.accountManager = new SyncAccountManager(context);
    }

    /**
     * Creates the list adapter for the active account and starts the loader.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.logger.logVerbose("onCreate(" + savedInstanceState + ")");
        // The same folder in which the adapter checks that each fax file exists.
        this.faxDir = new File(this.context.getFilesDir(), "/faxbox/");
        this.accountId = this.accountManager.getActiveAccount().getId();
        if (this.accountId == -1) {
            this.activity.restart();
        }
        this.adapter = new FaxboxCursorAdapter(this.context, this.accountId, this);
        this.setListAdapter(this.adapter);
        // Loader id 0 is also used by deleteFax, refresh and onResume, so each restart replaces
        // this loader.
        this.getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        this.logger.logVerbose("onViewCreated(" + view + ", " + savedInstanceState + ")");
        super.onViewCreated(view, savedInstanceState);
        this.getListView().setDivider(null);
        this.getListView().setOnScrollListener(this);
    }

    @Override
    public void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        this.logger.logInfo("onListItemClick(" + listView + ", " + view + ", " + position + ", " + id + ")");
        super.onListItemClick(listView, view, position, id);
        // The tag is the holder the adapter attached to the row in getView.
        final FaxboxCursorAdapter.FaxboxViewHolder viewHolder = (FaxboxCursorAdapter.FaxboxViewHolder) view.getTag();
        RelativeLayout detailsView = null;
        // Example: clicking row A opens A's panel; clicking row B hides A's and opens B's;
        // clicking B again closes it and selectedRow becomes null.
        if (viewHolder.detailsLayout.getVisibility() == View.GONE) {
            if (this.selectedRow != null) {
                this.selectedRow.setVisibility(View.GONE);
            }
            viewHolder.detailsLayout.setVisibility(View.VISIBLE);
            detailsView = viewHolder.detailsLayout;
        } else {
            viewHolder.detailsLayout.setVisibility(View.GONE);
        }
        this.selectedRow = detailsView;
    }

    @Override
    public void refresh() {
        // Runs the query again with the same selection and the current accountId.
        this.getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public String[] getValues() {
        return ConnectionsFragment.providerAuthorities;
    }

    @Override
    public void onClick(final View view) {
        this.logger.logInfo("onClick(" + view + ")");
        switch (view.getId()) {
            case R.id.item_faxbox_detail_delete_button:
                deleteFax((Button) view);
                break;
            case R.id.item_faxbox_detail_save_button:
                exportFax((Button) view);
                break;
            case R.id.item_faxbox_view_image:
                shareFax((ImageView) view);
                break;
        }
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        // Refresh is enabled only while row 0 is the first visible row, that is, while the list is
        // scrolled to the top.
        this.activity.setRefreshEnabled(firstVisibleItem == 0);
    }

    /**
     * Called when this fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.logger.logVerbose("onResume()");
        // The active account is read again because it can differ from the one used in onCreate(Bundle);
        // another account gets its own adapter and list.
        final int pausedAccountId = this.accountId;
        // A null active account is treated the same as an id of -1.
        this.accountId = this.accountManager.getActiveAccount() == null ? -1 : this.accountManager.getActiveAccount().getId();
        if (this.accountId == -1) {
            this.activity.restart();
        } else if (this.accountId != pausedAccountId) {
            this.adapter = new FaxboxCursorAdapter(this.context, this.accountId, this);
            this.setListAdapter(this.adapter);
            // Restarted rather than initialized, so the new adapter gets a cursor for the new
            // account.
            this.getLoaderManager().restartLoader(0, null, this);
        }
        final Bundle bundle = new Bundle();
        // The sync reason is passed as the ordinal of RESUME under the key KEY_SYNC_REASON.
        bundle.putInt("KEY_SYNC_REASON", BaseSyncAdapter.SyncReason.RESUME.ordinal());
        this.accountManager.requestSync(ConnectionsFragment.providerAuthorities, bundle);
    }
}
