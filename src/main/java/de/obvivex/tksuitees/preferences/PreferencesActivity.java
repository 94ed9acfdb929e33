/*
 * Settings screen that shows AccountPreferencesFragment under a toolbar with an up arrow, treats
 * any menu item as back, and closes itself on resume when no active account exists. restart()
 * relaunches the app by scheduling MainActivity through AlarmManager and then ending the process.
 */
package de.obvivex.tksuitees.preferences;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.misc.MainActivity;

public class PreferencesActivity extends AppCompatActivity {

    private Logger logger;

    /**
     * Restart app
     *
     */
    public void restart() {
        logger.logWarning("restart()");

        //create pending intent to restart app
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 123456, new Intent(this, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //get alarm service
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        // The alarm has to be set before System.exit ends the process, and FLAG_CANCEL_CURRENT
        // replaces any earlier pending intent with the same request code. If AlarmManager is
        // unavailable, the error is only logged and the process still exits, so the app does not
        // come back by itself.
        if (alarmManager != null)
            //set pending intent to launch in 100 ms
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        else
            logger.logException(new AppError(AppError.ErrorType.SYSTEMSERVICE_NULL, "Error getting AlarmManager"));

        //close app
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger = new Logger(getApplicationContext(), "PreferencesActivity");

        logger.logDebug("onCreate(" + savedInstanceState + ")");

        setContentView(R.layout.activity_preferences);

        //get toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_preferences);
        if (toolbar != null) {
            //set toolbar
            setSupportActionBar(toolbar);

            ActionBar actionbar = getSupportActionBar();
            if (actionbar != null) {
                //set home button displayed
                actionbar.setDisplayHomeAsUpEnabled(true);
            }
        }

        //create fragment
        AccountPreferencesFragment accountPreferencesFragment = new AccountPreferencesFragment();
        // Uses the framework fragment manager, not the support one; replace swaps out any fragment
        // already in the container.
        getFragmentManager().beginTransaction().replace(R.id.container, accountPreferencesFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.logInfo("onOptionsItemSelected(" + item + ")");
        // Every item, including the up arrow, is handled as back and reported as consumed.
        onBackPressed();

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.logVerbose("onResume()");

        //close activity if no accounts are present
        if (new SyncAccountManager(this).getActiveAccount() == null) {
            // Checked on each resume, so coming back here after the last account was removed
            // closes the screen.
            logger.logWarning("No accounts found");
            finish();
        }
    }
}
