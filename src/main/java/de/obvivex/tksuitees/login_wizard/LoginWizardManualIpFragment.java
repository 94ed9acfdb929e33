/*
 * Lets the user type a PBX address and tests it with an EsDiscovery search aimed at that address,
 * reporting a found device to the activity through ManualIpCallbacks. The next button is enabled
 * only while the field holds text. Pressing it calls testIpAddress, which resets the per-test
 * state, starts a new search and stores its event count in expectedCount. onSearchEvent then
 * decides the outcome: the first ERROR marks the address invalid, the last expected STOP without a
 * find marks the test failed, and a FOUND device ends the test.
 */
package de.obvivex.tksuitees.login_wizard;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.misc.EsDiscovery;
import de.obvivex.tksuitees.misc.PbxDevice;
import de.obvivex.tksuitees.misc.ResultStatus;

public class LoginWizardManualIpFragment extends Fragment implements EsDiscovery.Listener {
  private ManualIpCallbacks callbacks;
  private Handler handler;
  private EditText ipInput;
  private TextView hintLabel;
  private Logger log;
  private LinearLayout nextButton;
  private EsDiscovery discoverer;
  private Context appContext;
  /**
   * Set by the first ERROR; together with testInProgress it makes onSearchEvent ignore the rest of
   * the current test.
   */
  private boolean errorFound;
  private boolean testInProgress;
  /**
   * The number of STOP events the search will send, as returned by startSearch; the failed text
   * waits until all of them have arrived.
   */
  private int expectedCount;
  private int receivedCount;
  /**
   * Counts the tests started. Events of a search from an earlier test are not passed on.
   */
  private volatile int testCount;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    log.logVerbose("onCreateView(" + inflater + ", " + container + ", " + savedInstanceState + ")");
    View view = inflater.inflate(R.layout.fragment_login_wizard_manually_ip, container, false);
    // IP preference
    hintLabel = (TextView) view.findViewById(R.id.loginwizard_manually_ip_hint);
    hintLabel.setVisibility(View.INVISIBLE);
    ipInput = (EditText) view.findViewById(R.id.loginwizard_manually_ip_edittext);

    // On focus the placeholder is replaced by the hint label; losing focus does not undo this.
    ipInput.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {

      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        log.logVerbose("onFocusChange(" + view + ", " + hasFocus + ")");
        if (hasFocus) {
          hintLabel.setVisibility(View.VISIBLE);
          ipInput.setHint(null);
        }
      }
    });

    ipInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // empty
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An empty field disables the button and any text enables it. The address format is not
        // checked here; a bad address comes back from the search as ERROR.
        if (s.length() == 0) {
          disableNextButton();
        } else {
          enableNextButton();
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
        // empty
      }
    });

    // back
    ImageView backButton = (ImageView) view.findViewById(R.id.loginwizard_manually_ip_back);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        log.logInfo("onClick(" + v + ")");
        // The activity clears its manual flag, so the user page's back then returns to discovery.
        callbacks.onManualIpBackPressed();
      }
    });

    // next
    nextButton = (LinearLayout) view.findViewById(R.id.loginwizard_manually_ip_next);
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        log.logInfo("onClick(" + v + ")");
        testIpAddress(ipInput.getText().toString());
      }
    });
    return view;
  }

  @Override
  public void onAttach(Context context) {
    // Created here because onAttach comes before onCreate and onCreateView, which log right away.
    this.log = new Logger(context, "LoginWizardManualIpFrag");
    log.logDebug("onAttach(" + context + ")");
    super.onAttach(context);
    callbacks = (ManualIpCallbacks) getActivity();
    appContext = context;
  }

  // Fragment creation
  @Override
  public void onCreate(Bundle savedInstanceState) {
    log.logVerbose("onCreate(" + savedInstanceState + ")");
    super.onCreate(savedInstanceState);
    handler = new Handler();
    testInProgress = false;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    log.logVerbose("onViewCreated(" + savedInstanceState + ")");
    super.onViewCreated(view, savedInstanceState);
    // The field starts empty, so the button starts disabled.
    disableNextButton();
  }

  private void testIpAddress(String ipAddress) {
    if (log == null) {
      this.log = new Logger(getContext(), "LoginWizardManualIpFrag");
    }
    log.logInfo("testIpAddress(" + ipAddress + ")");
    testInProgress = false;
    // Disabled for the test; only a later text change enables it again.
    disableNextButton();
    ipInput.setError(null);
    receivedCount = 0;
    errorFound = false;
    // A search still running from an earlier test is stopped, and its events are dropped
    if (discoverer != null) {
      discoverer.stopSearch();
    }
    // Example: the first test gets 1, and pressing next again makes testCount 2, so a late STOP
    // from the first search compares 1 with 2 and is dropped.
    final int test = ++testCount;
    discoverer = new EsDiscovery(appContext, new EsDiscovery.Listener() {
      @Override
      public void onSearchEvent(ResultStatus status, PbxDevice pbxDevice) {
        if (test == testCount) {
          LoginWizardManualIpFragment.this.onSearchEvent(status, pbxDevice);
        }
      }
    }, ipAddress);
    // receivedCount was reset to zero above, so the count compared against it covers only this
    // search.
    expectedCount = discoverer.startSearch();
  }


  @Override
  public void onSearchEvent(ResultStatus status, PbxDevice pbxDevice) {
    if (log == null) {
      this.log = new Logger(getContext(), "LoginWizardManualIpFrag");
    }

    log.logDebug("onDiscoveredDevice(" + status + ", " + pbxDevice + ")");
    if (errorFound || testInProgress) {
      return;
    }
    if (status == ResultStatus.ERROR) {
      errorFound = true;
      showIpError(status);
    } else if (status == ResultStatus.STOP) {
      // Example: with expectedCount 2, the first STOP makes 1 and returns, and the second makes 2
      // and shows the failed text.
      receivedCount++;
      if (expectedCount != receivedCount) {
        return;
      }
      showIpError(status);
    } else if (status == ResultStatus.FOUND && pbxDevice != null) {
      // Set before stopSearch, so any event the stop causes is ignored.
      testInProgress = true;
      discoverer.stopSearch();
      // Found on the search's thread: after onDetach no activity takes the device
      ManualIpCallbacks current = callbacks;
      if (current != null) {
        current.onDeviceFound(pbxDevice);
      }
    }
  }

  private void enableNextButton() {
    if (log == null) {
      this.log = new Logger(getContext(), "LoginWizardManualIpFrag");
    }
    log.logVerbose("enableNextButton()");
    // Posted to the handler and skipped once the fragment is no longer added, so a late call does
    // not touch a detached view.
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!isAdded()) {
          return;
        }
        nextButton.setEnabled(true);
        nextButton.setAlpha(1.0f);
      }
    });
  }

  private void disableNextButton() {
    if (log == null) {
      this.log = new Logger(getContext(), "LoginWizardManualIpFrag");
    }
    log.logVerbose("disableNextButton()");
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!isAdded()) {
          return;
        }
        nextButton.setEnabled(false);
        nextButton.setAlpha(0.33f);
      }
    });
  }

  private void showIpError(final ResultStatus status) {
    if (log == null) {
      this.log = new Logger(getContext(), "LoginWizardManualIpFrag");
    }
    log.logInfo("setErrorText(" + status + ")");
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!isAdded()) {
          return;
        }
        // Only ERROR and STOP have texts; any other status leaves the field unchanged.
        switch (status) {
          case ERROR:
            ipInput.setError(getString(R.string.no_valid_ip));
            break;
          case STOP:
            ipInput.setError(getString(R.string.ip_test_failed));
            break;
        }
      }
    });

  }

  // Fragment detached from its activity
  @Override
  public void onDetach() {
    log.logVerbose("onDetach()");
    super.onDetach();
    // Stops the running test and drops the activity link, so a later find is not reported.
    callbacks = null;
    if (discoverer != null) {
      discoverer.stopSearch();
    }
  }

  interface ManualIpCallbacks {

    void onManualIpBackPressed();

    void onDeviceFound(PbxDevice pbxDevice);

  }
}
