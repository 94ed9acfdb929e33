/*
 * Shows a fixed faxbox info text in the info layout and sets the activity title to the faxbox
 * string.
 */
package de.obvivex.tksuitees.faxbox;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.log.Logger;

public class FaxboxInfoFragment extends Fragment {

    private Logger logger;

    public FaxboxInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        logger.logVerbose("onCreateView(" + inflater + ", " + container + ", " + savedInstanceState + ")");
        // Inflated with attachToRoot false, because the fragment framework adds the returned view
        // to the container.
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        TextView textView = (TextView) view.findViewById(R.id.info_text);
        textView.setText(R.string.faxbox_info);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        // Created here because onAttach runs before onCreate and onCreateView, which both log
        // through it.
        logger = new Logger(context, "FaxboxInfoFragment");
        logger.logVerbose("onAttach(" + context + ")");
        super.onAttach(context);
        getActivity().setTitle(R.string.faxbox);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.logVerbose("onCreate()");
        super.onCreate(savedInstanceState);
    }
}
