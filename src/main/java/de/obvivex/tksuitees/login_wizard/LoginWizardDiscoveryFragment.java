/*
 * Searches the local network for PBX devices with EsDiscovery, lists them as they arrive, and
 * reports the one the user taps to the activity through DiscoveryCallbacks, or hands over to
 * manual address entry. startSearch adds the number of search tasks EsDiscovery started to
 * discoverTaskCount, and each STOP event subtracts one. Events become AddDeviceRunnables posted to
 * a UI-thread handler. Each one either appends a device or, once the count reaches zero, sorts the
 * list and sets the final texts. The adapter shares the devices list, so changes appear after
 * notifyDataSetChanged.
 */
package de.obvivex.tksuitees.login_wizard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.misc.EsDiscovery;
import de.obvivex.tksuitees.misc.PbxDevice;
import de.obvivex.tksuitees.misc.RippleBackground;
import de.obvivex.tksuitees.misc.ResultStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LoginWizardDiscoveryFragment extends Fragment implements AdapterView.OnItemClickListener, EsDiscovery.Listener {

  private final Object lock = new Object();
  private DiscoveryCallbacks callbacks;
  private Handler handler;
  private PbxArrayAdapter adapter;
  private EsDiscovery discoverer;
  private RippleBackground rippleView;
  private List<PbxDevice> devices;
  private TextView discoveryLabel;
  private TextView discoveryInfo;
  private Logger log;
  private ListView listView;
  /**
   * Number of search tasks that have not yet sent STOP; zero means the list is final.
   */
  private int discoverTaskCount = 0;
  private Context appContext;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    log.logVerbose("onCreateView(" + container + ")");
    View view = inflater.inflate(R.layout.fragment_login_wizard_discovery, container, false);
    // onClick for manually button
    final TextView button = (TextView) view.findViewById(R.id.loginwizard_discovery_button);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        log.logInfo("onClick(" + v + ")");
        // The search is stopped before leaving, so no more devices are added while the manual page
        // is shown.
        discoverer.stopSearch();
        callbacks.onDiscoverManually();
      }
    });

    // Start search
    final ImageView image = (ImageView) view.findViewById(R.id.loginwizard_discovery_image);
    image.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        log.logInfo("onClick(" + v + ")");
        startSearch();
      }
    });

    // textview for discovery support message
    rippleView = (RippleBackground) view.findViewById(R.id.loginwizard_discovery_rippleview);
    discoveryLabel = (TextView) view.findViewById(R.id.loginwizard_discovery_label);
    discoveryLabel.setText(R.string.searching_devices);

    discoveryInfo = (TextView) view.findViewById(R.id.loginwizard_discovery_info);
    discoveryInfo.setVisibility(View.GONE);

    // Listview with devices
    listView = (ListView) view.findViewById(R.id.loginwizard_discovery_listview);
    // adapter is created in onCreate, which runs before onCreateView, so it already exists here.
    listView.setAdapter(adapter);
    listView.setDivider(null);
    listView.setOnItemClickListener(this);

    // Bound to the UI thread's looper for the posted runnables that touch views. startSearch only
    // runs from onResume or a click, and both come after this line.
    handler = new Handler();
    return view;
  }

  @Override
  public void onAttach(Context context) {
    // onAttach comes first among these callbacks, so the logger exists for onCreate and
    // onCreateView.
    if (log == null) {
      this.log = new Logger(context, "LoginWizardDiscoverFrag");
    }
    log.logDebug("onAttach(" + context + ")");
    super.onAttach(context);
    // The attaching activity is kept as the context for EsDiscovery, the adapter and the Wi-Fi
    // dialog.
    appContext = context;
    callbacks = (DiscoveryCallbacks) getActivity();
  }

  // Fragment creation: sets up the discovery and the device list
  @Override
  public void onCreate(Bundle savedInstanceState) {
    log.logVerbose("onCreate(" + savedInstanceState + ")");
    super.onCreate(savedInstanceState);
    discoverer = new EsDiscovery(appContext, this);
    devices = new ArrayList<>();
    adapter = new PbxArrayAdapter(appContext, devices);
  }

  // Fragment resumed
  @Override
  public void onResume() {
    log.logVerbose("onResume()");
    super.onResume();
    // Start search after startup
    if (devices.isEmpty() || listView.getCount() == 0) {
      startSearch();
    }

  }

  @Override
  public void onSearchEvent(final ResultStatus status, final PbxDevice pbxDevice) {
    if (log == null) {
      this.log = new Logger(getContext(), "LoginWizardDiscoverFrag");
    }

    log.logDebug("onDiscoveredDevice(" + status + ", " + pbxDevice + ")");
    if(status == ResultStatus.STOP){
      // Example: if startSearch returned 2, the first STOP leaves 1 and changes nothing, and the
      // second leaves 0 and triggers the final sort.
      discoverTaskCount--;
      if(discoverTaskCount == 0){
        rippleView.stopRippleAnimation();
        // devices does not change. reorder
        handler.post(new AddDeviceRunnable(appContext, null));
      }
    } else {
      synchronized (lock) {
        // Any other status posts its device. A null device while tasks remain is added as an entry
        // that getView draws as an empty view.
        handler.post(new AddDeviceRunnable(appContext, pbxDevice));
      }
    }
  }

  private void startSearch() {
    if (log == null) {
      this.log = new Logger(getContext(), "LoginWizardDiscoverFrag");
    }
    log.logDebug("startSearch()");
    discoveryInfo.setVisibility(View.GONE);
    // The old list is cleared first, so a new search shows only the devices it finds itself.
    devices.clear();
    adapter.notifyDataSetChanged();
    int count = discoverer.startSearch();
    // Added, not assigned, so tasks still running from an earlier start keep counting toward zero.
    discoverTaskCount += count;
    log.logDebug("mDiscoverTaskCount: " + discoverTaskCount);
    if(discoverTaskCount > 0) {
      rippleView.startRippleAnimation();
    } else { // error message --> only when wlan is disabled
      showWifiDisabledDialog();
    }
  }

  private void showWifiDisabledDialog() {
    if (log == null) {
      this.log = new Logger(getContext(), "LoginWizardDiscoverFrag");
    }
    log.logVerbose("onWifiDisabled()");
    final AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
    builder.setTitle(R.string.wifi_diabled);
    builder.setMessage(R.string.question_open_wifi_or_die);
    builder.setPositiveButton(R.string.wifi_settings, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
      }
    });
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Cancel ends the whole app process, not just the wizard.
        System.exit(0);
      }
    });
    builder.create().show();
  }

  // Fragment detached from its activity
  @Override
  public void onDetach() {
    log.logVerbose("onDetach()");
    super.onDetach();
    // Cleared so that no callback reaches an activity the fragment no longer belongs to.
    callbacks = null;
    rippleView.stopRippleAnimation();
  }

  // Fragment view destroyed
  @Override
  public void onDestroyView() {
    log.logVerbose("onDestroyView()");
    super.onDestroyView();
    // Discovery stops whenever this view goes away, including when the pager tears down this
    // page's view.
    discoverer.stopSearch();
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
    log.logInfo("onItemClick(" + adapterView + ", " + view + ", " + pos + ", " + id + ")");
    // Discovery is stopped before the hand-off, so no further devices change the list.
    discoverer.stopSearch();
    rippleView.stopRippleAnimation();
    PbxDevice itemAtPosition = (PbxDevice) listView.getItemAtPosition(pos);
    callbacks.onDeviceSelected(itemAtPosition);
  }

  interface DiscoveryCallbacks {

    void onDeviceSelected(PbxDevice pbxDevice);

    void onDiscoverManually();

  }

  private class AddDeviceRunnable implements Runnable {
    private final Logger log;

    PbxDevice device;

    AddDeviceRunnable(Context context, PbxDevice pbxDevice) {
      log = new Logger(context, "AddDeviceRunnable");
      log.logDebug("AddDeviceRunnable(" + pbxDevice + ")");
      this.device = pbxDevice;
    }

    @Override
    public void run() {
      log.logVerbose("run()");
      // Posted runnables can run after the fragment has left its activity; in that case no view or
      // resource is touched.
      if (!LoginWizardDiscoveryFragment.this.isAdded()) return;
      // device list does not change anymore
      if (device == null && discoverTaskCount == 0) {
        // Devices are sorted only after the last task stops, not on each arrival.
        Collections.sort(devices, new DeviceNameComparator());
        adapter.notifyDataSetChanged();
        listView.smoothScrollToPosition(0); // moves virtually to first item
        // texts
        if (!devices.isEmpty()) {
          discoveryLabel.setText(R.string.select_device);
        } else {
          discoveryLabel.setText(null);
          discoveryInfo.setVisibility(View.VISIBLE);
        }
      } else {
        // add item to list adapter
        devices.add(device);
        adapter.notifyDataSetChanged();

        // change texts if necessary
        listView.smoothScrollToPosition(listView.getCount() - 1);
        // Restores the searching text if an earlier final pass replaced it, for example when a new
        // search finds its first device.
        if (!discoveryLabel.getText()
                .equals(getString(R.string.searching_devices))) {
          discoveryLabel.setText(R.string.searching_devices);
        }
      }
    }
  }

  private static class DeviceNameComparator implements Comparator<PbxDevice> {

    @Override
    public int compare(PbxDevice deviceA, PbxDevice deviceB) {
      return deviceA.getLanIpAddress()
              .compareTo(deviceB.getLanIpAddress());
    }
  }

  private static class PbxArrayAdapter extends ArrayAdapter<PbxDevice> {
    private final Logger log;

    PbxArrayAdapter(Context context, List<PbxDevice> items) {
      // Resource id 0 is not inflated, because getView builds each row itself.
      super(context, 0, items);
      this.log = new Logger(context, "PBXArrayAdapter");
      log.logDebug("PBXArrayAdapter(" + context + ", " + items + ")");
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      log.logVerbose("getView(" + position + ", " + view + ", " + parent + ")");
      PbxDevice device = getItem(position);

      // A null entry yields a blank view instead of a row.
      if (device == null) {
        log.logErrorText("Device was NULL");
        return new View(getContext());
      }
      // Recycled rows are reused; a layout is inflated only when no view is passed in.
      if (view == null) {
        view = LayoutInflater.from(getContext())
                .inflate(R.layout.item_loginwizard, parent, false);
      }
      TextView deviceName = (TextView) view.findViewById(R.id.item_loginwizard_name);
      TextView type = (TextView) view.findViewById(R.id.item_loginwizard_type);
      TextView ip = (TextView) view.findViewById(R.id.item_loginwizard_ip);
      deviceName.setText(device.getDnsHostName());
      type.setText(device.getHwid());
      ip.setText(device.getLanIpAddress());

      return view;
    }
  }
}
