package de.obvivex.tksuitees.connection_details;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.misc.ContactNameLookup;
import de.obvivex.tksuitees.misc.Helpers;
import de.obvivex.tksuitees.notifications.NotificationHelper;

import java.util.ArrayList;

/**
 * Shows one connection, or a group of connections given by id, in a ConnectionDetailFragment.
 * Returns RESULT_OK to its caller once a contact was saved for the number.
 */
public class ConnectionDetailActivity extends AppCompatActivity
{
	private byte[] contactImage;
	private Context context;
	private Logger logger;
	private ContactNameLookup contactLookup;
	private int accountId;
	private ArrayList<Integer> groupedIds;
	private String phoneNumber;
	private String contactName;
	private boolean refreshFragment = false;
	private boolean contactAdded = false;
	private Uri contentUri;
	private String filePath;
	private String voiceboxFilePath;
	private Menu menu;

	/**
	 * Needs the menu kept by onCreateOptionsMenu and an id present in the inflated menu, otherwise
	 * findItem yields null.
	 */
	private void hideMenuItem(int id)
	{
		MenuItem item = menu.findItem(id);

		item.setVisible(false);
	}

	private void showMenuItem(int id)
	{
		MenuItem item = menu.findItem(id);

		item.setVisible(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		logger.logDebug("onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");

		// Request code 1 is the contact insert started from the add action in
		// onOptionsItemSelected.
		if (requestCode == 1 && resultCode == RESULT_OK)
		{
			// result from contact-add returned
			// lookup name of contact
			contactName = contactLookup.lookupDisplayName(phoneNumber);
			// A null name means no contact was saved under this number, so neither the result nor
			// the fragment changes.
			if (contactName != null)
			{
				// name was found, remember that if activity gets closed, it has
				// to return RESULT_OK
				contactAdded = true;
				// and refresh fragment
				refreshFragment = true;
			}
			if (getSupportActionBar() != null)
			{
				getSupportActionBar().invalidateOptionsMenu();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		logger.logVerbose("onBackPressed(), contactAdded:" + contactAdded);
		// if contact was added, return RESULT_OK to parent caller
		if (contactAdded)
		{
			setResult(RESULT_OK);
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// initialize context and logger
		context = getApplicationContext();
		logger = new Logger(context, "ConnDetailActivity");
		logger.logDebug("onCreate(" + savedInstanceState + ")");

		// get intent with arguments
		final Intent intent = getIntent();

		// initialize member fields from intent
		phoneNumber = intent.getStringExtra("number");
		contactName = intent.getStringExtra("name");
		// Falls back to -1 when the caller sends no account id; the value is passed on unchanged
		// to the fragment and the adapter.
		accountId = intent.getIntExtra("account_id", -1);
		contentUri = intent.getParcelableExtra("content_uri");
		filePath = intent.getStringExtra("filepath");
		voiceboxFilePath = intent.getStringExtra("voicebox_filepath");
		contactImage = intent.getByteArrayExtra("image");

		// create contact lookup
		contactLookup = new ContactNameLookup(context);

		// remember all grouped ids
		String[] groupedIdsStr = null;

		// .. from intent
		String intentGroupedIds = intent.getStringExtra("grouped_ids");
		// "grouped_ids" is a comma separated list, e.g. "12,15,20" becomes [12, 15, 20]. A missing
		// or empty extra leaves groupedIds empty.
		if (intentGroupedIds != null && !intentGroupedIds.isEmpty())
		{
			// if list contains any elements, split it again
			groupedIdsStr = intent.getStringExtra("grouped_ids").split(",");
		}

		// remember ids in a list
		groupedIds = new ArrayList<>();
		if (groupedIdsStr != null)
		{
			for (String id : groupedIdsStr)
			{
				// check for null and empty
				if (id == null || id.isEmpty())
				{
					// print error if id was invalid
					logger.logErrorText("Error parsing id [id=" + id + "]");
					// Empty entries, such as the middle one in "12,,15", are logged and skipped
					// while the other ids are kept.
					continue;
				}
				try
				{
					// ... and add element to fragment bundle
					groupedIds.add(Integer.parseInt(id));
				}
				catch (Exception e)
				{
					// Non-numeric entries, or values outside the int range, are dropped one by
					// one, so a single bad id does not discard the rest.
					logger.logError("Error parsing id [id=" + id + "]", e);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		logger.logVerbose("onCreateOptionsMenu(" + menu + ")");

		// remember menu for later use
		this.menu = menu;

		// clear previous menu items
		menu.clear();
		// and inflate menu
		getMenuInflater().inflate(R.menu.toolbar_calldetail, menu);

		// get permissions for reading/writing contacts
		int permission_read_contacts = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
		int permission_write_contacts = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);

		// and hide contact options in menu
		hideMenuItem(R.id.action_contacts_show);
		// Both contact items start hidden and at most one is shown below. "Show" needs a contact
		// uri and read access. "Add" needs no uri and both permissions.
		hideMenuItem(R.id.action_contacts_add);

		// if read access to contacts is granted
		if (permission_read_contacts == PackageManager.PERMISSION_GRANTED)
		{
			// and contact already exists
			if (contentUri != null)
				// set "show contact" menu item
				showMenuItem(R.id.action_contacts_show);
				// otherwise check if write access is granted
			else if (permission_write_contacts == PackageManager.PERMISSION_GRANTED)
			{
				// The add action is never offered for a number that Helpers.isIncoming matches.
				if (!Helpers.isIncoming(phoneNumber))
					// set "add contact" menu item
					showMenuItem(R.id.action_contacts_add);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		logger.logInfo("onOptionsItemSelected(" + item + ")");
		// Every item other than the two contact actions is handled like the back key, so the
		// contactAdded result is still reported.
		switch (item.getItemId())
		{
			case R.id.action_contacts_add:
			{
				// prepare an intent to add a contact
				final Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

				// set result with that intent; RESULT_OK only once a contact was saved
				setResult(contactAdded ? RESULT_OK : RESULT_CANCELED, intent);

				// set extra information
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
				// Finishing the editor on save brings control back to onActivityResult with
				// request code 1, where the new name is looked up.
				intent.putExtra("finishActivityOnSaveCompleted", true);

				// and send intent
				startActivityForResult(intent, 1);
				return true;
			}
			// This item is only made visible when contentUri is non-null, so setData always
			// receives a contact uri.
			case R.id.action_contacts_show:
			{
				// create intent to show contact
				final Intent intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
				// start in a new task
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// set uri of contact to show
				intent.setData(contentUri);
				// start activity
				startActivity(intent);
				return true;
			}
		}
		onBackPressed();
		return true;
	}

	/**
	 * Notifications are turned off in onResume and back on here, so they stay suppressed only
	 * while this screen is in the foreground.
	 */
	@Override
	protected void onPause()
	{
		logger.logVerbose("onPause(), contactAdded:" + contactAdded);
		super.onPause();

		// enable notifications
		NotificationHelper.getInstance(context).setEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		logger.logVerbose("onPostCreate()");
		// Each run builds a new fragment from the fields read in onCreate and replaces the one in
		// connection_detail_container.
		setContentView(R.layout.activity_connection_detail);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(getString(R.string.call_details));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// add connection detail fragment
		final ConnectionDetailFragment connectionDetailFragment = new ConnectionDetailFragment();

		// create new fragment with arguments
		Bundle args = new Bundle();
		// These keys and types must match the ones the fragment reads back in its create step.
		args.putString("number", phoneNumber);
		args.putString("name", contactName);
		args.putInt("account_id", accountId);
		args.putIntegerArrayList("grouped_ids", groupedIds);
		args.putParcelable("content_uri", contentUri);
		args.putString("filepath", filePath);
		args.putString("voicebox_filepath", voiceboxFilePath);
		args.putByteArray("image", contactImage);
		connectionDetailFragment.setArguments(args);

		logger.logDebug("Replacing fragment with " + phoneNumber + ", " + contactName + ", " + accountId + ", " + groupedIds + ", " + contentUri + ", " + filePath + ", " + voiceboxFilePath);
		getSupportFragmentManager().beginTransaction().replace(R.id.connection_detail_container, connectionDetailFragment).commit();
	}

	@Override
	protected void onResume()
	{
		logger.logVerbose("onResume()");
		super.onResume();

		// disable notifications
		NotificationHelper.getInstance(context).setEnabled(false);

		// Set only after a contact was added. The fragment is rebuilt so the header shows the new
		// contactName. The flag is cleared so later resumes do not rebuild it again.
		if (refreshFragment)
		{
			// create new fragment with arguments
			ConnectionDetailFragment fragment = new ConnectionDetailFragment();
			Bundle args = new Bundle();
			args.putString("number", phoneNumber);
			args.putString("name", contactName);
			args.putInt("account_id", accountId);
			args.putIntegerArrayList("grouped_ids", groupedIds);
			args.putParcelable("content_uri", contentUri);
			args.putString("filepath", filePath);
			args.putString("voicebox_filepath", voiceboxFilePath);
			args.putByteArray("image", contactImage);
			fragment.setArguments(args);

			logger.logDebug("Replacing fragment with " + phoneNumber + ", " + contactName + ", " + accountId + ", " + groupedIds + ", " + contentUri + ", " + filePath + ", " + voiceboxFilePath);
			getSupportFragmentManager().beginTransaction().replace(R.id.connection_detail_container, fragment).commit();

			refreshFragment = false;
		}
	}
}
