/*
 * Runs the last login wizard step: it adds an account from the entered credentials, asks for
 * contact permissions on API 23 and up, then starts an initial sync for every authority in
 * AUTHORITIES and marks each row as its sync reports back. setUserDataAndSync is the entry point
 * and needs onCreate and onCreateView to have run first, since it uses the account manager and the
 * row views. Status broadcasts reach the receiver, are posted through handler and are counted down
 * in onBroadcastReceived against syncsToFinish. When the count reaches zero the activity, cast to
 * SyncCallback in onAttach, gets onFinished; a failed account add reports onError instead and
 * starts no sync.
 */
package de.obvivex.tksuitees.login_wizard;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;
import de.obvivex.tksuitees.notifications.NotificationHelper;

public class SyncFragment extends Fragment
{
    /**
     * Shared monitor for the counter update in onBroadcastReceived; it is static, so every
     * instance of this fragment locks the same object.
     */
    private static final Object LOCK = new Object();

    /**
     * Implemented by the hosting activity, which onAttach casts to this type; onFinished follows
     * the last counted sync, onError a failed account add.
     */
    interface SyncCallback
    {
        void onFinished();
        void onError(AppError error);
    }

    /**
     * All authorities are requested in one batch. The status switch in onBroadcastReceived has no
     * case for remotecredentials, so that authority only lowers the counter and shows no image.
     */
    public static final String[] AUTHORITIES =
    {
        "de.obvivex.tksuitees.providers.users",
        "de.obvivex.tksuitees.providers.numberbundle",
        "de.obvivex.tksuitees.providers.connections",
        "de.obvivex.tksuitees.providers.profiles",
        "de.obvivex.tksuitees.providers.diversions",
        "de.obvivex.tksuitees.providers.remotecredentials",
        "de.obvivex.tksuitees.providers.voiceboxes",
        "de.obvivex.tksuitees.providers.multifunctions"
    };


    /**
     * Created in onCreate from the attach context; it adds the account and requests the syncs.
     */
    private SyncAccountManager accountManager;
    /**
     * Built in onCreate, so it posts to the main thread's looper, where the views may be changed.
     */
    private Handler handler;
    /**
     * Registered only after a successful account add, for the KEY_SYNC_STATUS action, and
     * unregistered in onDetach.
     */
    private BroadcastReceiver receiver;
    /**
     * Cleared in onDetach, so a final broadcast after detach skips onFinished.
     */
    private SyncCallback callback;
    /**
     * Target of the permission request; cleared in onDetach.
     */
    private FragmentActivity activity;
    private Logger logger;
    /**
     * The attach context, used for the receiver, toasts and permission checks; onDetach
     * unregisters through it as well.
     */
    private Context context;


    /**
     * Set from the count returned by requestSync. It drops by one per finished or failed
     * broadcast, and onFinished fires only when it reaches exactly zero. An extra finish broadcast
     * pushes it below zero, and no further callback follows.
     */
    private int syncsToFinish;

    /**
     * Shown once the syncs are requested and hidden when the count reaches zero.
     */
    private ProgressBar progressBar;

    /**
     * Each row pairs a label with a done image; the labels appear when syncing starts, and the
     * account image appears on a successful add.
     */
    private TextView accountText;
    private ImageView accountImage;
    private TextView usersText;
    private ImageView usersImage;
    private TextView numberBundleText;
    private ImageView numberBundleImage;
    private TextView profilesText;
    private ImageView profilesImage;
    private TextView diversionsText;
    private ImageView diversionsImage;
    private TextView connectionsText;
    private ImageView connectionsImage;
    private TextView voiceboxesText;
    private ImageView voiceboxesImage;
    private TextView multifunctionsText;
    private ImageView multifunctionsImage;


    @Override
    public void onAttach(final Context context)
    {
        // The logger is made before super and before onCreate, which logs through it without a
        // null check.
        logger = new Logger(context, "LoginWizardSyncFragment");
        logger.logDebug("onAttach("+context+")");
        super.onAttach(context);

        // The activity must implement SyncCallback, or this cast throws ClassCastException at
        // attach.
        callback = (SyncCallback)getActivity();
        activity = getActivity();
        this.context = context;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        logger.logVerbose("onCreate("+savedInstanceState+")");

        // create a handler to get in the UI thread
        handler = new Handler();

        // create the BroadcastReceiver
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                logger.logVerbose("onReceive("+context+", "+intent+")");
                // Every intent is handed to onBroadcastReceived through handler, so counting and
                // view changes happen one message at a time on the main thread.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onBroadcastReceived(intent);
                    }
                });
            }
        };

        // Created here, so setUserDataAndSync must not run before onCreate.
        accountManager = new SyncAccountManager(context);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState)
    {
        logger.logDebug("onCreateView("+parent+")");

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_login_wizard_sync, parent, false);
        progressBar = (ProgressBar)v.findViewById(R.id.loginwizard_sync_progresbar);
        // Every row starts hidden. setUserDataAndSync reveals the texts, and each image appears
        // only when its authority reports done.
        progressBar.setVisibility(View.INVISIBLE);
        accountText = (TextView)v.findViewById(R.id.loginwizard_sync_text_account);
        accountText.setVisibility(View.INVISIBLE);
        accountImage = (ImageView)v.findViewById(R.id.loginwizard_sync_image_account);
        accountImage.setVisibility(View.INVISIBLE);
        usersText = (TextView)v.findViewById(R.id.loginwizard_sync_text_users);
        usersText.setVisibility(View.INVISIBLE);
        usersImage = (ImageView)v.findViewById(R.id.loginwizard_sync_image_users);
        usersImage.setVisibility(View.INVISIBLE);
        numberBundleText = (TextView)v.findViewById(R.id.loginwizard_sync_text_number_bundle);
        numberBundleText.setVisibility(View.INVISIBLE);
        numberBundleImage = (ImageView)v.findViewById(R.id.loginwizard_sync_image_number_bundle);
        numberBundleImage.setVisibility(View.INVISIBLE);
        profilesText = (TextView)v.findViewById(R.id.loginwizard_sync_text_profiles);
        profilesText.setVisibility(View.INVISIBLE);
        profilesImage = (ImageView)v.findViewById(R.id.loginwizard_sync_image_profiles);
        profilesImage.setVisibility(View.INVISIBLE);
        diversionsText = (TextView)v.findViewById(R.id.loginwizard_sync_text_deversions);
        diversionsText.setVisibility(View.INVISIBLE);
        diversionsImage = (ImageView)v.findViewById(R.id.loginwizard_sync_image_diversions);
        diversionsImage.setVisibility(View.INVISIBLE);
        connectionsText = (TextView)v.findViewById(R.id.loginwizard_sync_text_connections);
        connectionsText.setVisibility(View.INVISIBLE);
        connectionsImage = (ImageView)v.findViewById(R.id.loginwizard_sync_image_connections);
        connectionsImage.setVisibility(View.INVISIBLE);
        voiceboxesText = (TextView)v.findViewById(R.id.loginwizard_sync_text_voiceboxes);
        voiceboxesText.setVisibility(View.INVISIBLE);
        voiceboxesImage = (ImageView)v.findViewById(R.id.loginwizard_sync_image_voiceboxes);
        voiceboxesImage.setVisibility(View.INVISIBLE);
        multifunctionsText = (TextView)v.findViewById(R.id.loginwizard_sync_text_multifunctions);
        multifunctionsText.setVisibility(View.INVISIBLE);
        multifunctionsImage = (ImageView)v.findViewById(R.id.loginwizard_sync_image_multifunctions);
        multifunctionsImage.setVisibility(View.INVISIBLE);

        return v;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        logger.logVerbose("onDetach()");

        activity = null;
        // When the account add failed the receiver was never registered; unregisterReceiver then
        // throws IllegalArgumentException, which is caught and only logged.
        try
        {
            context.unregisterReceiver(receiver);
        }
        catch (Exception e)
        {
            logger.logError("Error unregistering receiver", e);
        }

        // From here on a final broadcast still updates the rows but no longer reaches onFinished.
        callback = null;
    }

    /**
     * Called by the activity once credentials are known. On a failed add a toast and onError
     * follow and the method returns before the receiver is registered, so nothing is counted. On
     * success the receiver is registered before any sync is requested, so no status broadcast sent
     * for these syncs arrives unregistered; the sync then starts at once below API 23, or after
     * the permission check from API 23 on.
     */
    public void setUserDataAndSync(final String username, final String password, final String ip)
    {
        if (logger == null)
        {
            logger = new Logger(getContext(), "LoginWizardSyncFragment");
        }
        // The password is masked in the log line.
        logger.logInfo("setUserDataAndSync(" + username + ", ****, " + ip + ")");

        // Add the account
        accountText.setVisibility(View.VISIBLE);
        boolean added = accountManager.addAccount(ip, username, password);

        // Adding the account failed
        if (!added)
        {
            Toast.makeText(context, context.getString(R.string.error_add_account), Toast.LENGTH_LONG).show();
            callback.onError(new AppError(AppError.ErrorType.ADD_ACCOUNT));

            // The failed account is not in the list, so any existing account makes this a
            // multi-account signup; with one existing account the size is 1 and SIGNUP_MULTI is
            // logged.
            if (accountManager.getAccounts().size() > 0)
            {
                logger.logEvent(Logger.EventType.SIGNUP_MULTI, false);
            }
            else
            {
                logger.logEvent(Logger.EventType.SIGNUP_SINGLE, false);
            }

            return;
        }

        // Register the receiver
        context.registerReceiver(receiver, new IntentFilter("KEY_SYNC_STATUS"), Context.RECEIVER_NOT_EXPORTED);

        // Show the synchronization items
        accountImage.setVisibility(View.VISIBLE);
        usersText.setVisibility(View.VISIBLE);
        numberBundleText.setVisibility(View.VISIBLE);
        profilesText.setVisibility(View.VISIBLE);
        diversionsText.setVisibility(View.VISIBLE);
        connectionsText.setVisibility(View.VISIBLE);
        voiceboxesText.setVisibility(View.VISIBLE);
        multifunctionsText.setVisibility(View.VISIBLE);

        // The new account is now in the list, so more than one means another already existed; with
        // one existing account the size is 2 and SIGNUP_MULTI is logged.
        if (accountManager.getAccounts().size() > 1)
        {
            logger.logEvent(Logger.EventType.SIGNUP_MULTI, true);
        }
        else
        {
            logger.logEvent(Logger.EventType.SIGNUP_SINGLE, true);
        }

        // Runtime permissions exist from API 23; earlier versions grant them at install, so the
        // sync starts directly.
        if (Build.VERSION.SDK_INT >= 23)
        {
            requestPermissions();
        }
        else
        {
            startSync();
        }
    }

    /**
     * Requests both contact permissions together with request code 1 when either is missing; if
     * both are granted the sync starts now. The request is made on the activity, so its result
     * arrives there first, and the sync waits until onRequestPermissionsResult is called.
     */
    private void requestPermissions()
    {
        logger.logVerbose("requestPermissions()");

        // Check and request permissions
        final String readContactsPermission = Manifest.permission.READ_CONTACTS;
        final String writeContactsPermission = Manifest.permission.WRITE_CONTACTS;

        if (ContextCompat.checkSelfPermission(context, readContactsPermission) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, writeContactsPermission) != PackageManager.PERMISSION_GRANTED)
        {
            // Request the missing permissions
            ActivityCompat.requestPermissions(activity, new String[]{readContactsPermission, writeContactsPermission}, 1);
        }
        else
        {
            startSync();
        }
    }

    /**
     * Request code 1 matches requestPermissions. The sync starts whether or not the permissions
     * were granted; the outcome is only logged.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Any other request code is ignored and starts no sync.
        if (requestCode == 1)
        {
            // Indexes follow the order of the request array: 0 is READ_CONTACTS, 1 is
            // WRITE_CONTACTS. An empty result array logs both as false through the length check.
            boolean readContacts = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean writeContacts = grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_GRANTED;
            logger.logInfo("readContacts[" + readContacts + "], writeContacts[" + writeContacts + "]");

            // Start the sync
            startSync();
        }
    }

    /**
     * Turns notifications off through NotificationHelper, requests one sync per authority with the
     * INITIAL reason, and stores the returned count as the number of broadcasts to wait for before
     * showing progress.
     */
    private void startSync()
    {
        logger.logVerbose("startSync()");

        NotificationHelper.getInstance(context).setEnabled(false);

        // Request the synchronization
        Bundle extras = new Bundle();
        // The reason is stored as the enum ordinal, so a reader must map it back with the same
        // SyncReason order.
        extras.putInt("KEY_SYNC_REASON", BaseSyncAdapter.SyncReason.INITIAL.ordinal());
        // For example, if requestSync returns 8 for the eight authorities, eight finish or error
        // broadcasts are needed before onFinished.
        syncsToFinish = accountManager.requestSync(AUTHORITIES, extras);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the main thread for each KEY_SYNC_STATUS broadcast. Intents without extras,
     * authority or status are dropped without changing the count; KEY_START is only logged;
     * KEY_FINISHED and KEY_ERROR both count one sync as done.
     */
    private void onBroadcastReceived(final Intent intent)
    {
        if (logger == null)
        {
            logger = new Logger(getContext(), "LoginWizardSyncFragment");
        }
        logger.logVerbose("onBroadcastReceived(" + intent + ")");

        // Check if the extra for the authority has been passed along
        Bundle extras = intent.getExtras();
        if (extras == null)
        {
            return;
        }

        String authority = extras.getString("KEY_AUTHORITY");
        logger.logDebug("SyncAdapter: " + authority);
        if (authority == null)
        {
            return;
        }

        final String status = extras.getString("KEY_STATUS");
        if (status == null)
        {
            logger.logErrorText("Status was NULL");
            return;
        }

        switch (status)
        {
            case "KEY_START":
                logger.logInfo("SyncAdapter started: "+authority+" [mSyncsToFinish: "+syncsToFinish+"]");
                break;
            case "KEY_FINISHED":
            case "KEY_ERROR":
                // Both statuses fall through to here, so a failed sync also lowers the count and
                // shows its row's image.
                synchronized (LOCK)
                {
                    // decrease the number of synchronizations for the login wizard
                    syncsToFinish--;
                    logger.logInfo("SyncAdapter finished: "+authority+" [mSyncsToFinish: "+syncsToFinish+"]");

                    // Any authority string not listed here changes only the count.
                    switch (authority)
                    {
                        case "de.obvivex.tksuitees.providers.users":
                            usersImage.setVisibility(View.VISIBLE);
                            break;
                        case "de.obvivex.tksuitees.providers.numberbundle":
                            numberBundleImage.setVisibility(View.VISIBLE);
                            break;
                        case "de.obvivex.tksuitees.providers.profiles":
                            profilesImage.setVisibility(View.VISIBLE);
                            break;
                        case "de.obvivex.tksuitees.providers.diversions":
                            diversionsImage.setVisibility(View.VISIBLE);
                            break;
                        case "de.obvivex.tksuitees.providers.connections":
                            connectionsImage.setVisibility(View.VISIBLE);
                            break;
                        case "de.obvivex.tksuitees.providers.voiceboxes":
                            voiceboxesImage.setVisibility(View.VISIBLE);
                            break;
                        case "de.obvivex.tksuitees.providers.multifunctions":
                            multifunctionsImage.setVisibility(View.VISIBLE);
                            break;
                    }

                    // With a count of 8, the eighth finish or error broadcast brings it from 1 to
                    // 0 and triggers the hand-off below.
                    if (syncsToFinish == 0)
                    {
                        // A detached fragment has no callback; the bar then stays visible and
                        // nothing is reported.
                        if (callback != null)
                        {
                            progressBar.setVisibility(View.INVISIBLE);

                            try
                            {
                                // Sleeps one second on the main thread while holding LOCK; the
                                // finally block calls onFinished even when the sleep is
                                // interrupted.
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            finally
                            {
                                callback.onFinished();
                            }
                        }
                    }

                    // The error is logged after the zero check, so for the last sync onFinished
                    // runs before its error is logged.
                    if (status.equals("KEY_ERROR"))
                    {
                        // Get the error
                        AppError error = (AppError)extras.get("KEY_ERROR");
                        // The error is null when the extras hold no KEY_ERROR value, and the log
                        // line then shows null.
                        logger.logError("SyncAdapter finished with error: "+authority+" [error: "+error+", mSyncsToFinish: "+syncsToFinish+"]", null);
                    }
                }
                break;
        }
    }
}
