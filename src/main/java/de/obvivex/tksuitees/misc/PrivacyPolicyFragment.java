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
    public View onCreateView(LayoutInflater p1, ViewGroup p2, Bundle p3) {
        this.logger.logVerbose("onCreateView(" + p1 + ", " + p2 + ", " + p3 + ")");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return p1.inflate(R.layout.fragment_privacy_policy, p2, false);
    }

    @Override
    public void onAttach(Context p1) {
        // The logger is created here because onAttach runs before onCreateView, which logs through
        // it.
        this.logger = new Logger(p1, "PrivacyPolicyFragment");
        this.logger.logDebug("onAttach(" + p1 + ")");

        super.onAttach(p1);

        if (null != getActivity()) {
            getActivity().setTitle(R.string.privacy_policy);
        }
    }
}
