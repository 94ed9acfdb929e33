/*
 * Shows the details of one or more grouped connection records: either a full-width image loaded
 * from a file path, or a header with the contact picture, name and number, dial and voicebox
 * buttons, above a list of the grouped records. onCreate copies the argument bundle into fields
 * that the view builders, the loader and the adapter read later. The loader selects the grouped
 * record ids from the connections provider, newest first, and its cursor is handed to the adapter
 * when loading finishes and cleared on reset.
 */
package de.obvivex.tksuitees.connection_details;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.connections.ConnectionsContentProvider;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.misc.ContactNameLookup;
import de.obvivex.tksuitees.misc.Helpers;
import de.obvivex.tksuitees.misc.SetContactBadgeAndNameTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ConnectionDetailFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Decoded in onCreate from the "image" argument, or taken from SetContactBadgeAndNameTask when
	 * no image bytes were passed; createCallView shows it.
	 */
	private Bitmap contactBitmap;
	private Context context;
	private ConnectionDetailCursorAdapter adapter;
	String phoneNumber;
	private Logger logger;
	private ContactNameLookup contactLookup;
	private int accountId;
	private ArrayList<Integer> groupedIds;
	private String contactName;
	private Uri contentUri;
	private String filePath;
	private String voiceboxFilePath;
	/**
	 * Created in onCreate and used by the image layout listener to post the height change as a
	 * separate message instead of changing it inside the layout callback.
	 */
	private Handler handler;

	/**
	 * Builds the header for a call record. Label and number follow a fixed order: defaults first,
	 * then the contact name with the number under it, or else a usable number as the label with
	 * the second line cleared.
	 */
	private View createCallView(View rootView)
	{
		logger.logDebug("createViewCall(" + rootView + ")");

		final ImageView imageView = (ImageView) rootView.findViewById(R.id.connection_detail_tfe_image);
		imageView.setVisibility(View.GONE);

		final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.connection_detail_list_fab);

		// An empty number, "?" or a number Helpers.isIncoming accepts leaves nothing to dial, so
		// the dial button is hidden and gets no listener.
		if (phoneNumber == null || phoneNumber.isEmpty() || phoneNumber.equals("?") || Helpers.isIncoming(phoneNumber))
		{
			fab.hide();
		}
		else
		{
			fab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					logger.logInfo("onClick(" + v + ")");
					v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.abc_shrink_fade_out_from_bottom));

					// ACTION_DIAL opens the dialer with the number filled in; it does not place
					// the call itself.
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:" + phoneNumber));
					startActivity(callIntent);
				}
			});
		}

		final FloatingActionButton fabPlayVoicebox = (FloatingActionButton) rootView.findViewById(R.id.connection_detail_play_voicebox_fab);
		// The play button is offered only when a voicebox file name was passed in the arguments.
		if (voiceboxFilePath == null || voiceboxFilePath.isEmpty())
		{
			fabPlayVoicebox.hide();
		}
		else
		{
			fabPlayVoicebox.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					logger.logInfo("onClick(" + v + ")");
					playVoiceFile(v);
				}
			});
		}

		ImageView contactImageView = (ImageView) rootView.findViewById(R.id.connection_detail_contact_image);
		contactImageView.setImageBitmap(contactBitmap);

		TextView contactInitials = (TextView) rootView.findViewById(R.id.connection_detail_contact_initials);
		contactInitials.setText(null);

		TextView contactLabel = (TextView) rootView.findViewById(R.id.connection_detail_contact_label);
		TextView contactNumber = (TextView) rootView.findViewById(R.id.connection_detail_contact_number);
		// Defaults are set first so the branches below only override them; with no name and no
		// usable number both "unknown" texts stay.
		contactLabel.setText(getString(R.string.unknown));
		contactNumber.setText(getString(R.string.unknown_number));

		if (contactName != null)
		{
			contactLabel.setText(contactName);
			if (phoneNumber != null)
				contactNumber.setText(phoneNumber);
		}
		else if (phoneNumber != null && !phoneNumber.isEmpty() && !phoneNumber.equals("?"))
		{
			contactLabel.setText(phoneNumber);
			contactNumber.setText(null);
		}

		return rootView;
	}

	/**
	 * Builds the image view used when filePath names an existing file: both buttons and the call
	 * header layout are hidden and only the image is shown.
	 */
	private View createTfeView(View rootView)
	{
		logger.logDebug("createViewTfeImage(" + rootView + ")");

		final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.connection_detail_list_fab);
		fab.hide();

		final FloatingActionButton fabPlayVoicebox = (FloatingActionButton) rootView.findViewById(R.id.connection_detail_play_voicebox_fab);
		fabPlayVoicebox.hide();

		final RelativeLayout frameLayout = (RelativeLayout) rootView.findViewById(R.id.connection_detail_frame_layout);
		frameLayout.setVisibility(View.GONE);

		final ImageView tfeImageView = (ImageView) rootView.findViewById(R.id.connection_detail_tfe_image);
		tfeImageView.setVisibility(View.VISIBLE);

		// get bitmap from file
		File imgFile = new File(filePath);
		if (imgFile.exists())
		{
			Bitmap bitmap = BitmapFactory.decodeFile(filePath);
			tfeImageView.setImageBitmap(bitmap);

			// get ratio of image
			final float aspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();

			// register global layout listener and get width of image
			// The view width is only known after layout, so the height is derived from it here.
			// For example, a 1200 x 800 image gives a ratio of 1.5, and a view 900 px wide gets a
			// height of 600.
			tfeImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					// get width of tfe image view
					final int width = tfeImageView.getWidth();

					// The runnable reads the aspect ratio captured above, so the view height
					// follows the width measured at each layout.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// set height accordingly to width and aspect ratio
							tfeImageView.getLayoutParams().height = (int) (width / aspectRatio);
						}
					});
				}
			});
		}
		return rootView;
	}

	/**
	 * Opens the voicebox file in an external player. The name is resolved under the app's
	 * files/voicebox directory and exposed through the FileProvider authority; if the provider
	 * rejects the file with IllegalArgumentException, the error is logged and nothing is opened.
	 */
	private void playVoiceFile(View v)
	{
		logger.logInfo("onPlayVoiceFileButtonClick(" + v + ")");

		// get dir where voice box files are stored
		File voiceboxDir = new File(context.getFilesDir(), "/voicebox/");
		// create file to play
		final File file = new File(voiceboxDir, voiceboxFilePath);

		// get content uri of file from FileProvider
		Uri contentUri = null;
		try
		{
			contentUri = FileProvider.getUriForFile(context, "de.obvivex.tksuitees.providers.files", file);
		}
		catch (IllegalArgumentException e)
		{
			logger.logError("Error playing file " + file.getAbsolutePath(), e);
			return;
		}

		// The MIME type comes from the last three characters of the file name, so "msg.wav" gives
		// "wav". The read grant lets the player open the content URI, and the activity query shows
		// a toast instead of starting an intent no app can handle.
		final Intent audioIntent = new Intent(Intent.ACTION_VIEW);
		// determine mime type by extension
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(voiceboxFilePath.substring(voiceboxFilePath.length() - 3));
		// set intent data and type
		audioIntent.setDataAndType(contentUri, mimeType);

		// allow app to read that file/temporary permission to
		// do anything you want with the file
		audioIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// get package manager to check if there are some activities which can handle this intent
		PackageManager packageManager = context.getPackageManager();
		// and query available activities
		List<ResolveInfo> activities = packageManager.queryIntentActivities(audioIntent, 0);
		// if available, start activity
		// otherwise inform user
		if (!activities.isEmpty())
			startActivity(audioIntent);
		else
			Toast.makeText(context, getString(R.string.no_media_player), Toast.LENGTH_LONG).show();
	}

	/**
	 * Joins the grouped ids with OR. For ids [5, 9] the loop builds "_id = 5 OR _id = 9 OR " and
	 * the trailing four characters " OR " are cut, giving "_id = 5 OR _id = 9". The length check
	 * keeps substring from running on an empty selection when the list is empty.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		logger.logDebug("onCreateLoader(" + id + ")");

		// build a list of uris from remembered group ids
		String contentSelection = "";
		for (Integer item : groupedIds)
			contentSelection += "_id = " + item + " OR ";

		if (contentSelection.length() > 4)
			// remove last OR from selection
			contentSelection = contentSelection.substring(0, contentSelection.length() - 4);

		logger.logDebug("Selection: " + contentSelection);

		// create loader
		return new CursorLoader(context, ConnectionsContentProvider.CONTENT_URI, ConnectionDetailCursorAdapter.projection, contentSelection, null, "start DESC");
	}

	/**
	 * The layout is chosen by whether filePath names an existing file: image view if so, call
	 * header otherwise.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		logger.logVerbose("onCreateView(" + inflater + ", " + container + ", " + savedInstanceState + ")");

		// Inflate the fragment layout
		final View rootView = inflater.inflate(R.layout.fragment_connection_detail, container, false);

		// is a valid file available?
		if (filePath != null && new File(filePath).exists())
			return createTfeView(rootView);
		else
			return createCallView(rootView);
	}

	/**
	 * The logger is created before the super call because the first log line needs it. The context
	 * kept here is used later by the adapter, the loader, the file lookups and the toast.
	 */
	@Override
	public void onAttach(Context context)
	{
		logger = new Logger(context, "ConnectionDetailFrag");

		logger.logDebug("onAttach(" + context + ")");

		super.onAttach(context);

		// remember context
		this.context = context;

		// create contact lookup
		contactLookup = new ContactNameLookup(context);

	}

	/**
	 * Reads every argument into fields; without arguments they keep their defaults. Empty or
	 * missing image bytes fall back to the photo from resolveContact called with nulls. The
	 * adapter's showInternal flag is Helpers.isIncoming of the number, so its list rows label
	 * lines without a line number as internal. Loader 0 is started last, with this fragment
	 * receiving the callbacks.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		logger.logVerbose("onCreate(" + savedInstanceState + ")");

		super.onCreate(savedInstanceState);

		// load arguments
		if (getArguments() != null)
		{
			// get arguments
			Bundle args = getArguments();

			// load phone number
			phoneNumber = args.getString("number");
			contactName = args.getString("name");
			accountId = args.getInt("account_id");
			groupedIds = args.getIntegerArrayList("grouped_ids");
			contentUri = args.getParcelable("content_uri");
			filePath = args.getString("filepath");
			voiceboxFilePath = args.getString("voicebox_filepath");

			// load byte array and convert
			byte[] contactImageByte = args.getByteArray("image");
			if (contactImageByte != null && contactImageByte.length > 0)
			{
				contactBitmap = BitmapFactory.decodeByteArray(contactImageByte, 0, contactImageByte.length);
			}
			else
			{
				// create new SetContactBadgeAndNameTask
				SetContactBadgeAndNameTask task = new SetContactBadgeAndNameTask(context);
				// resolve contact
				contactBitmap = task.resolveContact(null, null, null).getPhoto();
			}
		}

		logger.logDebug("Creating view for " + phoneNumber + ", " + contactName + ", " + accountId + ", " + groupedIds + ", " + contentUri + ", " + filePath + ", " + voiceboxFilePath);

		// handler for running tasks on ui
		handler = new Handler();

		// create list adapter
		adapter = new ConnectionDetailCursorAdapter(context, accountId, Helpers.isIncoming(phoneNumber));
		setListAdapter(adapter);

		getLoaderManager().initLoader(0, null, this);

	}

	/**
	 * Swapping in null makes the adapter drop its cursor before the loader closes it.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		logger.logVerbose("onLoaderReset(" + loader + ")");

		// reset adapter
		adapter.swapCursor(null);
	}

	/**
	 * The adapter's swapCursor also reads the column indexes its getView depends on, so every new
	 * cursor goes through it.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		logger.logVerbose("onLoadFinished(" + loader + ", " + data + ")");

		// swap cursor
		adapter.swapCursor(data);
	}

	/**
	 * Dividers are removed once the list view exists, which is only after onCreateView has
	 * returned the layout.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		logger.logVerbose("onViewCreated(" + view + ", " + savedInstanceState + ")");

		super.onViewCreated(view, savedInstanceState);

		// remove dividers of list view
		getListView().setDivider(null);

	}
}
