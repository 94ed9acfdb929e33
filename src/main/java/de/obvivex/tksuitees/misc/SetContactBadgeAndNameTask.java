/*
 * Loads a contact's name and a circular avatar on a background thread and applies them to an
 * ImageView and a TextView. It is run as execute(contactName, nickname, imageView, textView):
 * doInBackground forwards to loadInBackground, which calls resolveContact, and onPostExecute
 * passes the result to applyResult on the UI thread. All instances share static state: the
 * application context, the resources, the content resolver, a sync receiver and a cache of entries
 * keyed by nickname. The first constructor sets that state up and releaseResources tears it down.
 * A finished contacts sync broadcast empties the cache.
 */
package de.obvivex.tksuitees.misc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.log.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SetContactBadgeAndNameTask extends AsyncTask {
    @SuppressLint("StaticFieldLeak")
    private static Logger logger;
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    private static ContentResolver contentResolver;
    private static BroadcastReceiver contactReceiver;

    private static Resources resources;

    private final static Object lock = new Object();
    /**
     * Keyed by nickname, which may be null because HashMap permits a null key; the synchronized
     * wrapper lets background tasks and the receiver use it concurrently.
     */
    private final static Map<String, PhonebookEntry> contactCache = Collections.synchronizedMap(new HashMap<String, PhonebookEntry>());

    public SetContactBadgeAndNameTask(Context context) {
        // Double-checked locking: only the first construction, or the first one after
        // releaseResources, initializes the shared fields, and later instances reuse them.
        if (appContext == null)
            synchronized (SetContactBadgeAndNameTask.lock) {
                if (appContext == null) {
                    logger = new Logger(context, "SetContactBadgeAndNameTask");
                    logger.logDebug("SetContactBadgeAndNameTask()");

                    appContext = context.getApplicationContext();
                    resources = appContext.getResources();
                    contentResolver = appContext.getContentResolver();

                    // clears the cache once a contacts sync has finished
                    contactReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Bound to the instance that ran this initialization; that instance's
                            // onSyncStatusChanged handles every later broadcast.
                            SetContactBadgeAndNameTask.this.onSyncStatusChanged(intent);
                        }
                    };

                    try {
                        // Registered for the "KEY_SYNC_STATUS" action as not exported; a failure
                        // is only logged, and the cache is then never cleared by sync.
                        appContext.registerReceiver(contactReceiver, new IntentFilter("KEY_SYNC_STATUS"), Context.RECEIVER_NOT_EXPORTED);
                    } catch (Exception e) {
                        logger.logError("Error registering receiver", e);
                    }
                }
            }
    }

    private Bitmap makeCircular(Bitmap bitmap) {
        Bitmap output;
        // The output is a square with the side of the shorter edge, so a 200x100 input yields
        // 100x100 with radius 50; integer division makes an odd side of 99 give radius 49.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            output = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        float radius = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getHeight() / 2 : bitmap.getWidth() / 2;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(radius, radius, radius, paint);
        // SRC_IN keeps source pixels only where the circle was drawn, so the bitmap, drawn at its
        // own size from the top-left, shows through the circle and anything outside it is dropped.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    private Bitmap scaleBitmap(Bitmap bm, float scalePercentage){
        int width = bm.getWidth();
        int height = bm.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(scalePercentage, scalePercentage);

        //create scaled bitmap
        Bitmap scaledBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);

        //free original src bitmap
        bm.recycle();

        //return scaled bitmap
        return scaledBitmap;
    }

    private Bitmap drawInitialsAvatar(PhonebookEntry entry) {
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Helpers.getMaterialColor(entry.getName()));

        Bitmap textBitmap = this.drawTextBitmap(entry.getInitial());
        Matrix matrix = new Matrix();
        // Scales the text to half the 120 px canvas height: a 40 px tall text image gets scale
        // 1.5, becomes 60 px tall and is then centred.
        float scale = ((float) bitmap.getHeight()) / 2 / textBitmap.getHeight();
        matrix.postScale(scale, scale);
        textBitmap = Bitmap.createBitmap(textBitmap, 0, 0, textBitmap.getWidth(), textBitmap.getHeight(), matrix, false);
        int wf = textBitmap.getWidth() / 2;
        int hf = textBitmap.getHeight() / 2;
        canvas.drawBitmap(textBitmap, bitmap.getWidth() / 2 - wf, bitmap.getHeight() / 2 - hf, null);

        return this.makeCircular(bitmap);
    }

    private Bitmap createDefaultAvatar(String contactName, String nickname) {
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Helpers.getMaterialColor(contactName == null ? nickname : contactName));

        Bitmap iconBitmap = resources != null ? BitmapFactory.decodeResource(resources, R.drawable.ic_person) : null;
        if (iconBitmap != null) {
            // The decoded icon is copied into a mutable ARGB_8888 bitmap, and scaleBitmap recycles
            // that copy after scaling it to half the canvas height.
            iconBitmap = iconBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        if (iconBitmap != null) {
            float scale = ((float) bitmap.getHeight()) / 2 / iconBitmap.getHeight();
            iconBitmap = this.scaleBitmap(iconBitmap, scale);
            int wf = iconBitmap.getWidth() / 2;
            int hf = iconBitmap.getHeight() / 2;
            canvas.drawBitmap(iconBitmap, bitmap.getWidth() / 2 - wf, bitmap.getHeight() / 2 - hf, null);
        }

        return this.makeCircular(bitmap);
    }

    private PhonebookEntry queryPhonebookContact(String otherPhoneNumber) {
        Cursor phoneLookupCursor = null;
        Uri contactPhotoUri = null;
        PhonebookEntry entry = null;

        String contactName = null;

        // Because && binds tighter than ||, this returns null when READ_CONTACTS is denied, or on
        // Android M and later when WRITE_CONTACTS is denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (appContext != null && ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                ||
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        try {
            Uri where =
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(otherPhoneNumber));

            // The projection order DISPLAY_NAME, PHOTO_THUMBNAIL_URI, _ID matches the indices 0, 1
            // and 2 read below; an exception leaves the cursor null and the method returns null.
            phoneLookupCursor = contentResolver.query(where,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                            ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
                            BaseColumns._ID}
                    , null, null, null);
        } catch (Exception e) {
            logger.logError("Error accessing phonebook", e);
        }

        if (phoneLookupCursor != null) {
            if (phoneLookupCursor.moveToFirst()) {
                contactName = phoneLookupCursor.getString(0);
                String photoUri = phoneLookupCursor.getString(1);
                Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, phoneLookupCursor.getString(2));
                // Only the first match becomes the entry. Its contact URI is the contacts content
                // URI plus that row's _ID, and a missing thumbnail leaves the photo URI null.
                entry = new PhonebookEntry(contactName, photoUri != null ? Uri.parse(photoUri) : contactPhotoUri, contactUri);
            }
            phoneLookupCursor.close();
        }

        return entry;
    }

    /**
     * Unregisters the receiver and clears the shared handles so that the next constructor
     * initializes them again; the cache and the logger are left as they are.
     */
    static void releaseResources() {
        if (appContext != null)
            synchronized (lock) {
                if (appContext != null) {
                    logger.logDebug("onDestroy()");

                    try {
                        appContext.unregisterReceiver(contactReceiver);
                    } catch (Exception e) {
                        logger.logError("Error unregistering receiver", e);
                    }
                    resources = null;
                    contentResolver = null;

                    appContext = null;
                }
            }
    }

    private void onSyncStatusChanged(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String authority = bundle.getString("KEY_AUTHORITY");
            // Only a "KEY_FINISHED" status for the "com.android.contacts" authority clears the
            // cache, so the next resolveContact call queries the phonebook again.
            if (authority != null && authority.equals("com.android.contacts")) {
                String status = bundle.getString("KEY_STATUS");
                if (status != null && status.equals("KEY_FINISHED")) {
                    contactCache.clear();
                }
            }
        }
    }

    private Bitmap drawTextBitmap(String s) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
        paint.setTextSize(60.0F);
        paint.setColor(resources.getColor(R.color.TextColorPrimaryLight));
        paint.setTextAlign(Paint.Align.LEFT);
        // Ascent is negative, so its negation is the baseline's distance from the top; adding 0.5
        // before truncating rounds the width and height to the nearest pixel.
        float baseline = -paint.ascent();
        int width = (int) (paint.measureText(s) + 0.5f);
        int height = (int) (baseline + paint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(s, 0, baseline, paint);
        return image;
    }

    public static Map<String, PhonebookEntry> getContactCache() {
        // Returns the live shared map, not a copy; iterating it requires synchronizing on the map,
        // as Collections.synchronizedMap demands.
        return contactCache;
    }

    protected Pair<View[], PhonebookEntry> loadInBackground(Object... params) {
        logger.logVerbose("doInBackground(" + Arrays.toString(params) + ")");

        // Parameters are positional: contact name, nickname, ImageView and TextView. The image
        // view's tag supplies an optional image file path.
        String contactName = (String) params[0];
        String nickname = (String) params[1];
        ImageView imageView = (ImageView) params[2];

        String imagePath = (String) imageView.getTag();
        TextView textView = (TextView) params[3];

        PhonebookEntry entry = this.resolveContact(contactName, nickname, imagePath);

        return new Pair<>(new View[]{imageView, textView}, entry);
    }

    public PhonebookEntry resolveContact(String contactName, String nickname, String imagePath) {
        // A cached nickname returns early, ignoring this call's contactName and imagePath.
        if (contactCache.containsKey(nickname)) {
            return contactCache.get(nickname);
        }

        PhonebookEntry entry = null;
        if (nickname != null && !nickname.isEmpty())
            entry = queryPhonebookContact(nickname);

        // Without a phonebook match, the caller's contactName is used with no photo or contact
        // URI.
        if (entry == null) {
            entry = new PhonebookEntry(contactName, null, null);
        }
        Uri contactPhotoUri = entry.getPhotoUri();

        // Photo priority is an existing image file, then the contact thumbnail, then the generic
        // icon when the nickname is "?" or there is no name, and otherwise initials. A decode
        // failure is logged and leaves the photo unset.
        if (imagePath != null && new File(imagePath).exists()) {
            try {
                entry.setPhoto(makeCircular(BitmapFactory.decodeFile(imagePath)));
            } catch (Exception e) {
                logger.logError("Error creating bitmap tfe imagePath[" + imagePath + "]", e);
            }
        } else if (contactPhotoUri != null) {
            try {
                InputStream photoDataStream = contentResolver.openInputStream(contactPhotoUri);
                Bitmap photo = BitmapFactory.decodeStream(photoDataStream);
                if (photoDataStream != null) {
                    photoDataStream.close();
                }
                entry.setPhoto(makeCircular(photo));
            } catch (Exception e) {
                logger.logError("Error creating bitmap contact contactPhotoUri[" + contactPhotoUri + "]", e);
            }

        } else if (nickname != null && nickname.equals("?") || null == contactName) {
            entry.setPhoto(createDefaultAvatar(contactName, nickname));
        } else {
            entry.setPhoto(drawInitialsAvatar(entry));
        }

        // entries with an explicit image path are not cached
        if (imagePath == null) {
            // Entries are cached even when the nickname had no phonebook match, so that result
            // stays until a sync clears the cache.
            contactCache.put(nickname, entry);
        }
        return entry;
    }

    protected void applyResult(Pair<View[], PhonebookEntry> resultObject) {
        logger.logVerbose("onPostExecute(" + resultObject + ")");

        // Index 1 holds the TextView and index 0 the ImageView, matching loadInBackground; a null
        // name keeps the view's existing text.
        if (resultObject != null && resultObject.second != null) {
            try {
                if (resultObject.second.getName() != null) {
                    ((TextView) resultObject.first[1]).setText(resultObject.second.getName());
                }
                ((ImageView) resultObject.first[0]).setImageBitmap(resultObject.second.getPhoto());

                // Tagging the text view with the entry lets other code read the resolved contact
                // from the view; any cast or view error is only logged.
                resultObject.first[1].setTag(resultObject.second);
            } catch (Exception e) {
                logger.logError("Error setting values", e);
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return loadInBackground(objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        applyResult((Pair<View[], PhonebookEntry>) o);
    }
}
