package de.obvivex.tksuitees.connection_details;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.misc.Helpers;
import de.obvivex.tksuitees.number_bundle.NumberBundleContentProvider;
import de.obvivex.tksuitees.voiceboxes.VoiceboxesContentProvider;

import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Builds the rows of the detail list: direction, line, pickup or voicebox, start time and
 * duration. Voicebox and line names for the account are read once here, so later changes only
 * appear with a new adapter.
 */
class ConnectionDetailCursorAdapter extends SimpleCursorAdapter
{
	// define fixed layout resource
	private final int layoutResId;
	// context of this adapter (given in constructor)
	private final Context context;
	// reference to resources
	private final Resources resources;
	// map containing voicebox names
	private final SparseArray<String> voiceboxNames;
	// map containing numbers and names
	private final HashMap<String, String> numberNames;
	// logger
	private final Logger logger;
	// cursor
	private Cursor cursor;

	// projection of query
	static final String[] projection = new String[]{
			"_id",
			"callDirection",
			"duration",
			"start",
			"lineNo",
			"lineId",
			"mailbox",
			"filename",
			"pickupNumber",
			"pickupName"};

	private int directionColumn;
	private int durationColumn;
	private int startColumn;
	private final boolean showInternal;
	private int lineNoColumn;
	private int lineIdColumn;
	private int mailboxColumn;
	private int filenameColumn;
	private int pickupNumberColumn;
	private int pickupNameColumn;

	ConnectionDetailCursorAdapter(Context context, int accountId, boolean showInternal)
	{
		super(context, R.layout.item_calldetail_connection_list, null, projection, null, 0);
		logger = new Logger(context, "ConnDetailListCursorAdapter");
		logger.logDebug("ConnectionDetailListCursorAdapter(" + context + ", " + accountId + ", " + showInternal + ")");

		// remember show internal flag and context
		this.showInternal = showInternal;
		this.context = context;
		resources = context.getResources();
		layoutResId = R.layout.item_calldetail_connection_list;
		cursor = null;

		// build map of voicebox names and indexes
		voiceboxNames = new SparseArray<>();
		// Maps vb_index to description. Rows with a null description are skipped, so their index
		// falls back to "Voicebox: n" in getView.
		String[] voiceboxProjection = new String[]{"vb_index", "description"};
		String voiceboxSelection = "account_id = " + accountId;
		String voiceboxSortOrder = "description ASC";
		Cursor voiceboxCursor = context.getContentResolver().query(VoiceboxesContentProvider.contentUri, voiceboxProjection, voiceboxSelection, null, voiceboxSortOrder);
		if (voiceboxCursor != null)
		{
			// iterate over cursor
			while (voiceboxCursor.moveToNext())
			{
				String name = voiceboxCursor.getString(1);
				if (name != null)
					// and append to list if not null
					voiceboxNames.append(voiceboxCursor.getInt(0), name);
			}
			voiceboxCursor.close();
		}

		// build map of number names
		numberNames = new HashMap<>();
		// build projection
		String[] projection = new String[]{"objectId", "name"};
		// build selection for query
		String selection = "account_id = " + accountId;
		// query
		Cursor numberCursor = context.getContentResolver().query(NumberBundleContentProvider.CONTENT_URI, projection, selection, null, null);
		// make sure cursor isn't null
		if (numberCursor != null)
		{
			// iterate over cursor
			while (numberCursor.moveToNext())
			{
				// get name
				String name = numberCursor.getString(1);
				// Maps objectId to name, used to label a row by its lineId. Null names are
				// skipped, and a repeated objectId keeps the last name read.
				if (name != null)
					// add to list if not null
					numberNames.put(numberCursor.getString(0), name);
			}
			numberCursor.close();
		}

	}

	/**
	 * Column indexes are read by name each time a cursor arrives, so the order of projection does
	 * not matter here. getView relies on these indexes.
	 */
	@Override
	public Cursor swapCursor(Cursor newCursor)
	{
		logger.logVerbose("swapCursor(" + newCursor + ")");

		// remember cursor
		cursor = newCursor;

		if (cursor != null)
		{
			// get column indexes
			directionColumn = cursor.getColumnIndex("callDirection");
			durationColumn = cursor.getColumnIndex("duration");
			startColumn = cursor.getColumnIndex("start");
			lineNoColumn = cursor.getColumnIndex("lineNo");
			lineIdColumn = cursor.getColumnIndex("lineId");
			mailboxColumn = cursor.getColumnIndex("mailbox");
			filenameColumn = cursor.getColumnIndex("filename");
			pickupNumberColumn = cursor.getColumnIndex("pickupNumber");
			pickupNameColumn = cursor.getColumnIndex("pickupName");
		}

		return super.swapCursor(newCursor);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		logger.logVerbose("getView(" + position + ", " + view + ", " + parent + ")");
		ViewHolder holder;
		// A recycled view carries its holder in the tag, so the findViewById lookups run once per
		// view.
		if (view != null && view.getTag() != null)
		{
			holder = (ViewHolder) view.getTag();
		}
		else
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(layoutResId, parent, false);
			view.setOnClickListener(null);

			holder = new ViewHolder();

			view.setTag(holder);
			holder.header = (TextView) view.findViewById(R.id.item_connectionlist_detail_header);
			holder.directionIcon = (ImageView) view.findViewById(R.id.item_calldetail_connection_list_state_direction);
			holder.directionLabel = (TextView) view.findViewById(R.id.item_calldetail_connection_list_state_direction_label);
			holder.pickupLabel = (TextView) view.findViewById(R.id.item_calldetail_connection_list_pickup_label);
			holder.pickupImage = (ImageView) view.findViewById(R.id.item_calldetail_connection_list_pickup_image);
			holder.timestamp = (TextView) view.findViewById(R.id.item_calldetail_connection_list_timestamp);
			holder.durationView = (TextView) view.findViewById(R.id.item_calldetail_connection_list_duration);
			holder.lineView = (TextView) view.findViewById(R.id.item_calldetail_connection_list_line);

		}

		// show/hide header
		if (position == 0)
			holder.header.setVisibility(View.VISIBLE);
		else
			holder.header.setVisibility(View.GONE);

		// Assumes a cursor has been set through the override above, with at least position + 1
		// rows.
		cursor.moveToPosition(position);
		// get properties of cursor
		int start = cursor.getInt(startColumn);
		// start holds seconds and is multiplied by 1000L below, so the product is a long. An int
		// product would overflow beyond 2,147,483 seconds.
		int duration = cursor.getInt(durationColumn);
		int direction = cursor.getInt(directionColumn);
		String lineNo = cursor.getString(lineNoColumn);
		String lineId = cursor.getString(lineIdColumn);
		String mailbox = cursor.getString(mailboxColumn);
		String filename = cursor.getString(filenameColumn);
		String pickupNumber = cursor.getString(pickupNumberColumn);
		String pickupName = cursor.getString(pickupNameColumn);

		// time in ms
		long startTimeMillis = start * 1000L;

		// set direction icon
		holder.directionIcon.setImageResource(Helpers.getCallIconRes(direction, duration));
		// set direction label
		holder.directionLabel.setText(resources.getText(Helpers.getCallLabelRes(direction, duration)));

		// set line label
		if (lineNo != null && !lineNo.isEmpty())
		{
			// a recycled row may have hidden the line view
			holder.lineView.setVisibility(View.VISIBLE);
			// check for number assigned to this id
			if (lineId != null && !lineId.isEmpty() && numberNames.containsKey(lineId))
			{
				// A line number with a known lineId shows the stored name, otherwise the raw line
				// number.
				holder.lineView.setText(resources.getString(R.string.via, numberNames.get(lineId)));
			}
			else
			{
				// or show full number
				holder.lineView.setText(resources.getString(R.string.via, lineNo));
			}
		}
		else if (!showInternal)
		{
			// no number found, hide line view
			holder.lineView.setVisibility(View.GONE);
		}
		else
		{
			// A row without a line number reads as internal only when showInternal is set;
			// otherwise the line view is hidden.
			holder.lineView.setText(resources.getString(R.string.internal));
		}

		// The pickup icon is shown only if a pickup number or a voicebox label was set. INVISIBLE
		// keeps its space in the row.
		boolean showPickup = false;
		// if pickup number is set
		if (pickupNumber != null && !pickupNumber.isEmpty() && !pickupNumber.equals("?"))
		{
			if (pickupName == null)
			{
				// print number only
				holder.pickupLabel.setText(pickupNumber);
			}
			else
			{
				// print name
				holder.pickupLabel.setText(pickupName);
			}
			showPickup = true;
		}
		else
			holder.pickupLabel.setText("");

		// show pickup info for voice box files
		if (filename != null && !filename.isEmpty())
		{
			boolean isVoicBox = false;
			// Any filename containing ".wav" counts as a voicebox recording, and its voicebox
			// label replaces the pickup label.
			if (filename.contains(".wav"))
			{
				isVoicBox = true;
			}
			if (isVoicBox)
			{
				String vbName = null;
				// get voicebox name for that index (null if index not found)
				try
				{
					// A null or non-numeric mailbox ends up in the catch and leaves vbName null.
					vbName = voiceboxNames.get(Integer.parseInt(mailbox));
				}
				catch(Exception ignore)
				{
					// do nothing here since vbName = null handles that
				}

				// For example, mailbox "3" with no stored description gives "Voicebox: 3".
				if (vbName == null && mailbox != null && !mailbox.isEmpty())
					vbName = "Voicebox: " + mailbox;
				if (vbName != null)
				{
					holder.pickupLabel.setText(vbName);
					showPickup = true;
				}
			}
		}

		// hide picked up view if nothing was picked up
		if (!showPickup)
			holder.pickupImage.setVisibility(View.INVISIBLE);
		else
			holder.pickupImage.setVisibility(View.VISIBLE);

		// The day and month names follow Helpers.getLocale rather than the default locale.
		final SimpleDateFormat sdf = new SimpleDateFormat("EEE dd. MMM yyyy, HH:mm:ss", Helpers.getLocale(context));
		holder.timestamp.setText(sdf.format(startTimeMillis));

		// A duration of zero or less hides the duration view.
		if (duration > 0)
		{
			holder.durationView.setVisibility(View.VISIBLE);
			String durationStr = Helpers.formatDuration(duration);
			holder.durationView.setText(Helpers.replacePlaceholders(context, durationStr));
		}
		else
			holder.durationView.setVisibility(View.GONE);

		return view;
	}

	/**
	 * Caches the row's child views so they are looked up only once per inflated view.
	 */
	private static class ViewHolder
	{
		TextView header;
		ImageView directionIcon;
		TextView directionLabel;
		TextView pickupLabel;
		ImageView pickupImage;
		TextView timestamp;
		TextView durationView;
		TextView lineView;
	}
}
