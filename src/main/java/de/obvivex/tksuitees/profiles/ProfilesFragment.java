/*
 * Shows the active account's call profiles as a radio group and turns a new selection into a
 * profile switch on the server. onAttach creates the logger and sync manager, and onCreateView
 * keeps the inflater and scroll view. onResume then loads the active account, builds the list from
 * the profiles provider and requests a sync. populateProfiles depends on all three of these, so it
 * only works once onResume has run. Checking a button requests a SWITCH sync whose extras carry
 * the user and profile numbers, which ProfilesSyncAdapter reads back.
 */
package de.obvivex.tksuitees.profiles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.accounts.AccountStore;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;
import de.obvivex.tksuitees.misc.ItemSource;
import de.obvivex.tksuitees.misc.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class ProfilesFragment extends Fragment
        implements OnCheckedChangeListener, ItemSource
{
	/**
	 * Returned through getValues and synced on every resume; the first entry is the host of
	 * ProfilesContentProvider.profilesUri and the only authority a switch syncs.
	 */
	private static final String[] syncAuthorities =
	{
			"de.obvivex.tksuitees.providers.profiles",
			"de.obvivex.tksuitees.providers.users"
	};

	private Context context;
	private LayoutInflater inflater;
	private AccountStore accountInfo;
	private NestedScrollView scrollView;
	private Logger logger;
	private MainActivity activity;
	private SyncAccountManager accountSync;

	public ProfilesFragment()
	{
	}// required default constructor

	@Override
	public void onAttach(Context context)
	{
		// Created before anything else because every later callback, onCreateView included, logs
		// through it without a null check.
		logger = new Logger(context, "ProfilesFragment");
		logger.logDebug("onAttach(" + context + ")");
		super.onAttach(context);
		this.context = context;
		// The title is set only when an activity is already attached; the cast assumes it is a
		// MainActivity.
		activity = (MainActivity)getActivity();
		if (activity != null)
			activity.setTitle(R.string.callprofile);
		accountSync = new SyncAccountManager(context);
	}

	/**
	 * Rebuilds the whole list from the database on each call and needs accountInfo, inflater,
	 * scrollView and context to be set already.
	 */
	private void populateProfiles()
	{
		logger.logVerbose("updateData()");
		String userObjectId = accountInfo.getObjectId();
		int accountId = accountInfo.getId();
		List<ContentValues> profileList = new ArrayList<ContentValues>();

		// The projection order fixes the column indices read below: 0 active, 1 name, 2 objectId,
		// with rows sorted by name and limited to this account.
		Cursor cursor = context.getContentResolver().query(ProfilesContentProvider.profilesUri,
				new String[]{"active", "name", "objectId"}, "account_id=?",
				new String[]{String.valueOf(accountId)}, "name ASC");
		if (cursor != null)
		{
			logger.logVerbose("Adding " + cursor.getCount() + " profiles...");
			while (cursor.moveToNext())
			{
				ContentValues cv = new ContentValues();
				cv.put("active", cursor.getInt(0));
				cv.put("name", cursor.getString(1));
				cv.put("objectId", cursor.getString(2));
				profileList.add(cv);
			}

			cursor.close();
		}

		RelativeLayout layoutView;
		// The layout holds a text column and a radio group that are filled in parallel, one label
		// and one button per profile.
		layoutView = (RelativeLayout)inflater.inflate(R.layout.item_callprofile, null);
		final LinearLayout textLayout = (LinearLayout)layoutView
		        .findViewById(R.id.item_callprofile_textlayout);
		final RadioGroup radioGroup = (RadioGroup)layoutView
		        .findViewById(R.id.item_callprofile_radiogroup);

		// Returning here leaves the scroll view untouched, so any list built earlier stays on
		// screen.
		if (userObjectId == null)
		{
			logger.logErrorText("userObjectID NULL");
			return;
		}

		int groupId = 0;
		try
		{
			// For example "abc17" gives 17; if the rest is not a number, groupId stays 0 and the
			// list is still built.
			groupId = Integer.valueOf(userObjectId.substring(3));// drop the three-character prefix
		}
		catch (NumberFormatException e1)
		{
			logger.logError("Error parsing userObjectID[" + userObjectId + "]", e1);
		}
		// The group id carries the user number that onCheckedChanged sends as the "/1:" part.
		radioGroup.setId(groupId);
		try
		{
			scrollView.removeAllViews();
		}
		catch (Exception e1)
		{
			logger.logError("Error removing views", e1);
		}
		logger.logVerbose("Creating views");
		for (ContentValues cv : profileList)
		{
			try
			{
				final AppCompatRadioButton button;
				final TextView text;

				button = (AppCompatRadioButton)inflater.inflate(R.layout.item_callprofile_button, null);
				text = (TextView)inflater.inflate(R.layout.item_callprofile_text, null);

				text.setText(cv.getAsString("name"));
				text.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						logger.logInfo("onClick(" + view + ")");
						view.startAnimation(AnimationUtils.loadAnimation(context,
								R.anim.abc_grow_fade_in_from_bottom));
						button.toggle();
					}
				});
				// A stored active value of 1 reads as true, and 0 reads as false.
				if (cv.getAsBoolean("active"))
				{
					// Buttons are checked before the listener is attached at the end, so restoring
					// the stored state never starts a switch sync.
					button.setChecked(true);
				}
				String objectId = cv.getAsString("objectId");
				logger.logWarning("userObjectID: [" + userObjectId + "]");
				// The user's objectId is removed, then three more characters, and the rest is
				// parsed: userObjectId "abc5" and objectId "abc5xyz9" give "xyz9", then "9", so
				// the id is 9. A parse failure jumps to the catch before either view is added,
				// which keeps labels and buttons aligned.
				button.setId(Integer.valueOf((objectId.replace(userObjectId, "")).substring(3)));

				textLayout.addView(text);
				radioGroup.addView(button);
				logger.logVerbose("Adding view for " + cv.getAsString("objectId"));
			}
			catch (Exception e)
			{
				logger.logError("Error adding view for profile", e);
			}
		}
		// Attached only after every button is in the group, so only later user choices reach
		// onCheckedChanged.
		radioGroup.setOnCheckedChangeListener(this);
		scrollView.addView(layoutView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		logger.logVerbose("onCreateView(" + inflater + ", " + container + ", " + savedInstanceState
				+ ")");

		// Not attached to the container because the fragment returns the view and the framework
		// adds it.
		scrollView = (NestedScrollView)inflater.inflate(R.layout.fragment_callprofile, container,
				false);
		scrollView.setNestedScrollingEnabled(true);
		this.inflater = inflater;
		return scrollView;
	}

	@Override
	public void refresh()
	{ populateProfiles(); }

	@Override
	public String[] getValues()
	{ return syncAuthorities; }

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int viewId)
	{
		logger.logDebug("onCheckedChanged(" + radioGroup + ", " + viewId + ")");
		// With group id 42 and checked view id 7 the result is "/1:42/3:7".
		String switchId = "/1:" + radioGroup.getId(); // 1 = user
		switchId += "/3:" + viewId; // 3 = profile
		Bundle extras = new Bundle();
		// The reason is sent as the enum ordinal, so BaseSyncAdapter has to map it back in the
		// same order.
		extras.putInt("KEY_SYNC_REASON", BaseSyncAdapter.SyncReason.SWITCH.ordinal());
		extras.putString("key_switch_id", switchId);
		// Only the profiles authority is synced, and its adapter's SWITCH branch reads
		// key_switch_id.
		accountSync.requestSync(new String[]{"de.obvivex.tksuitees.providers.profiles"}, extras);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		logger.logVerbose("onResume()");
		accountInfo = accountSync.getActiveAccount();
		// With no active account the activity restarts instead of building the list, but the
		// resume sync below is still requested.
		if (accountInfo == null)
		{
			activity.restart();
		}
		else
		{
			populateProfiles();
		}

		Bundle extras = new Bundle();
		// Every resume syncs both authorities, so the list is refreshed again once new data
		// arrives.
		extras.putInt("KEY_SYNC_REASON", BaseSyncAdapter.SyncReason.RESUME.ordinal());
		accountSync.requestSync(syncAuthorities, extras);
	}
}
