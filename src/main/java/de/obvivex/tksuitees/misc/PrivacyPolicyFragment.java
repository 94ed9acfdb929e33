/*
 * Shows the privacy policy as a fragment: onAttach creates the logger and sets the host activity's
 * title, then onCreateView inflates the policy layout without attaching it to the container.
 */
package de.obvivex.tksuitees.misc;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.log.Logger;

public class PrivacyPolicyFragment extends Fragment {
    private Logger logger;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.logger.logVerbose("onCreateView(" + inflater + ", " + container + ", " + savedInstanceState + ")");
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false);
    }

    @Override
    public void onAttach(Context context) {
        // The logger is created here because onAttach runs before onCreateView in the fragment
        // lifecycle, and onCreateView uses it.
        this.logger = new Logger(context, "PrivacyPolicyFragment");
        this.logger.logDebug("onAttach(" + context + ")");

        super.onAttach(context);

        if (null != getActivity()) {
            getActivity().setTitle(R.string.privacy_policy);
        }
    }
}
