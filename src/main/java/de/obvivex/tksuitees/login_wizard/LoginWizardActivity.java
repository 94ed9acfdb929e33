/*
 * Runs the login wizard as four pages in a NonSwipeViewPager, which changes page only through the
 * setCurrentItem calls here: 0 discovery, 1 manual address entry, 2 user login, 3 first sync. The
 * activity implements the callbacks of all four page fragments. Each callback either switches the
 * page or hands data forward through the pager adapter, which keeps one instance per page so the
 * activity can reach the pages by index. The chosen device goes to the user page, the credentials
 * go to the sync page, and a finished sync opens MainActivity and closes the wizard.
 */
package de.obvivex.tksuitees.login_wizard;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.misc.Helpers;
import de.obvivex.tksuitees.misc.MainActivity;
import de.obvivex.tksuitees.misc.NonSwipeViewPager;
import de.obvivex.tksuitees.misc.PbxDevice;

import java.util.ArrayList;
import java.util.List;

public class LoginWizardActivity extends AppCompatActivity implements LoginWizardDiscoveryFragment.DiscoveryCallbacks,
                                                                      LoginWizardManualIpFragment.ManualIpCallbacks,
                                                                      SyncFragment.SyncCallback, UserFragment.UserCallback  {
  private NonSwipeViewPager viewPager;
  private LoginFragmentPagerAdapter pagerAdapter;
  /**
   * Created in onCreate on the UI thread. Device selection and error dialogs are posted through
   * it, so pager and dialog work runs there even when a callback comes from the search's thread.
   */
  private Handler handler;
  /**
   * True while the manual address page led to the user page, so onBack returns to page 1 instead
   * of discovery.
   */
  private boolean manualIpSelected;
  private Context appContext;
  private Logger log;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    appContext = getApplicationContext();
    log = new Logger(appContext, "LoginWizardActivity");
    log.logDebug("onCreate(" + savedInstanceState + ")");

    checkManufacturerPermissions();

    setContentView(R.layout.activity_login_wizard);
    handler = new Handler();

    viewPager = (NonSwipeViewPager) findViewById(R.id.loginwizard_viewpager);
    // Built on the support fragment manager so that pages restored after recreation are reused, as
    // the adapter constructor shows.
    pagerAdapter = new LoginFragmentPagerAdapter(appContext, getSupportFragmentManager());
    viewPager.setAdapter(pagerAdapter);
    viewPager.setCurrentItem(0); // Use discoveryFragment as first fragment
  }

  private void checkManufacturerPermissions() {
    log.logInfo("checkForManufacturerPermissions()");
    // If Xiaomi device, show dialog to open Manufacturer security center
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    // The key is only written when OK is tapped, so until then the dialog returns on every
    // onCreate. Only the key's presence is checked, never its stored value.
    if (prefs.contains(getString(R.string.pref_key_custom_permissions_infos_shown))) {
      return;
    }
    // Case-insensitive match on Build.MANUFACTURER; every other device skips the dialog entirely.
    boolean isXiaomi = Build.MANUFACTURER.equalsIgnoreCase("xiaomi");
    if (isXiaomi) {
      log.logInfo("Xiaomi device, requesting permissions");
      DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          try {
            // Written before startActivity, so the dialog counts as shown even if the settings
            // screen cannot be opened.
            prefs.edit().putBoolean(getString(R.string.pref_key_custom_permissions_infos_shown), true).apply();
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            startActivity(intent);
          } catch (Exception e) {
            log.logError("Xiaomi detected but error on intent", e);
          }
        }
      };
      showManufacturerPermissionDialog(okListener);
    }
  }

  private void showManufacturerPermissionDialog(DialogInterface.OnClickListener okListener) {
    log.logInfo("checkForManufacturerPermissions()");
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.additional_permissions);
    builder.setMessage(R.string.manufacturer_permission_info);
    builder.setPositiveButton(R.string.ok, okListener);
    builder.create().show();
  }

  @Override
  public void onManualIpBackPressed() {
    log.logInfo("onManualIpBackPressed()");
    manualIpSelected = false;
    viewPager.setCurrentItem(0);
  }

  @Override
  public void onDiscoverManually() {
    log.logInfo("onDiscoveryPbxDeviceManually()");
    manualIpSelected = true;
    viewPager.setCurrentItem(1);
  }

  @Override
  public void onDeviceSelected(final PbxDevice pbxDevice) {
    log.logInfo("onDiscoveryPbxDeviceSelected(" + pbxDevice + ")");
    // DeviceSelectedRunnable fills the user page with the device and then moves the pager to it.
    handler.post(new DeviceSelectedRunnable(pbxDevice));
  }

  @Override
  public void onDeviceFound(final PbxDevice pbxDevice) {
    log.logInfo("onManualIpPbxDeviceSelected(" + pbxDevice + ")");
    // Takes the same path as a discovered device. The manual page calls this from the search's
    // thread, so the post moves the page change onto the UI thread.
    handler.post(new DeviceSelectedRunnable(pbxDevice));
  }

  @Override
  public void onBack() {
    log.logInfo("onUserBackPressed()");
    viewPager.setCurrentItem(manualIpSelected ? 1 : 0);
  }

  @Override
  public void onLoginSuccess(String pbxAddress, String name, String pw) {
    log.logInfo("onUserLoginSuccess()");
    // The page is shown first; setUserData then makes the sync page start syncing with these
    // credentials.
    viewPager.setCurrentItem(3);
    pagerAdapter.setUserData(name, pw, pbxAddress);
  }

  @Override
  public void onError(AppError error) {
    log.logErrorText("onFirstSyncError(" + error + ")");
    // These four remote states are not treated as failures: no dialog is shown and the page does
    // not change.
    if(error.errorType == AppError.ErrorType.PBX_REMOTE_TUNNEL_INACTIVE
            || error.errorType == AppError.ErrorType.PBX_REMOTE_START_REQUESTED
            || error.errorType == AppError.ErrorType.PBX_REMOTE_SWITCH_OFF
            || error.errorType == AppError.ErrorType.PBX_REMOTE_TUNNEL_ESTABLISHING
    ){
      // do nothing. wait
    } else {
      final AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
      errorDialog.setTitle(R.string.error);
      errorDialog.setMessage(error.errorType.name());
      final Context context = getApplicationContext();
      // ADD_ACCOUNT has its own text. Every other type gets its message from
      // Helpers.getErrorMessage, which replaces the type name set just above.
      switch (error.errorType) {
        case ADD_ACCOUNT:
          errorDialog.setMessage(R.string.error_add_account);
          break;
        default:
          errorDialog.setMessage(Helpers.getErrorMessage(context, error.errorType));
          break;
      }

      errorDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int i) {
          // Any error dialog ends the wizard and restarts at MainActivity rather than returning to
          // an earlier page.
          LoginWizardActivity.this.finish();
          LoginWizardActivity.this.startActivity(new Intent(context, MainActivity.class));
        }
      });

      handler.post(new Runnable() {
        @Override
        public void run() {
          errorDialog.create()
                  .show();
        }
      });
    }
  }

  @Override
  public void onFinished() {
    log.logInfo("onFirstSyncCompleted()");
    startActivity(new Intent(this, MainActivity.class));
    finish();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Every permission result goes to the sync page at index 3, whatever the request code.
    pagerAdapter.forwardPermissionsResult(requestCode, permissions, grantResults);
  }

  private class DeviceSelectedRunnable implements Runnable {

    PbxDevice mDevice;

    DeviceSelectedRunnable(PbxDevice pbxDevice) {
      mDevice = pbxDevice;
    }

    @Override
    public void run() {
      // The device is set on the user page before the pager moves to index 2.
      new Logger(appContext, "DeviceSelectedRunnable").logInfo("run() mDevice: " + mDevice);
      pagerAdapter.setPbxFrame(mDevice);
      viewPager.setCurrentItem(2);
    }
  }

  /**
   * Holds four pages in a fixed order. setPbxFrame, setUserData and forwardPermissionsResult cast
   * by index, so the constructor must keep UserFragment at 2 and SyncFragment at 3.
   */
  private static class LoginFragmentPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;
    private final Context context;
    private final Logger log;

    LoginFragmentPagerAdapter(Context context, FragmentManager manager) {
      super(manager);
      this.log = new Logger(context, "LoginFragmentPagerAdapt");
      log.logInfo("LoginFragmentPagerAdapter(" + manager + ")");
      this.context = context;
      fragments = new ArrayList<>();
      fragments.add(new LoginWizardDiscoveryFragment());
      fragments.add(new LoginWizardManualIpFragment());
      fragments.add(new UserFragment());
      fragments.add(new SyncFragment());
      // A recreated activity gets back the pages the fragment manager restored, under the tags
      // FragmentPagerAdapter gave them, so the device and the credentials reach the shown pages
      for (int i = 0; i < fragments.size(); i++) {
        // With the default getItemId the id part equals the position, so index i finds the
        // fragment FragmentPagerAdapter added for page i.
        Fragment restored = manager.findFragmentByTag("android:switcher:" + R.id.loginwizard_viewpager + ":" + i);
        if (restored != null) {
          fragments.set(i, restored);
        }
      }
    }

    // Returns the page fragment at the given position
    @Override
    public Fragment getItem(int position) {
      log.logVerbose("getItem(" + position + ")");
      // Returns the same stored instance each time instead of a new fragment, so data set by the
      // activity stays on the page the pager shows.
      return fragments.get(position);
    }

    // Number of pages
    @Override
    public int getCount() {
      return fragments.size();
    }

    void forwardPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      ((SyncFragment) getItem(3)).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    void setPbxFrame(PbxDevice device) {
      log.logDebug("setPbxFrame(" + device + ")");
      ((UserFragment) getItem(2)).setPbxDevice(context, device);
    }

    void setUserData(String name, String pw, String pbxAddress) {
      // The password is masked in the log; the name and address are logged as they are.
      log.logDebug("setUserData(" + name + ", ***, " + pbxAddress + ")");
      ((SyncFragment) getItem(3)).setUserDataAndSync(name, pw, pbxAddress);
    }
  }

}
