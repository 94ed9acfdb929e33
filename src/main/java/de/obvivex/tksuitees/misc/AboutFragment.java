/*
 * Shows the about screen. The mail and social buttons open outside apps through intents, while
 * clicks on the logo, icon and version text drive a small state machine that switches on a
 * developer-mode preference. onAttach sets up the logger and context before onCreateView and
 * onClick use them. clickCount and lastClickedId are shared between checkDeveloperUnlock and
 * onPause, and onPause clears them, so an unlock sequence must be finished without leaving the
 * screen.
 */
package de.obvivex.tksuitees.misc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.log.Logger;

public class AboutFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    /**
     * Number of correct clicks in a row in the unlock sequence; any wrong click and every pause
     * set it back to 0.
     */
    private int clickCount;
    private Context context;
    private Logger logger;
    /**
     * Id of the last spot clicked in the right order, or 0 when no sequence is running; the unlock
     * check accepts only the spot that follows it in the cycle.
     */
    private int lastClickedId;

    @Override
    public void onAttach(Context context) {
        // The logger is created first because every later method logs through it.
        logger = new Logger(context, "AboutFragment");
        logger.logDebug("onAttach(" + context + ")");
        super.onAttach(context);
        if (getActivity() != null) {
            getActivity().setTitle(R.string.about);
        }
        this.context = context;
        clickCount = 0;
        lastClickedId = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.logVerbose("onCreateView(" + inflater + ", " + container + ", " + savedInstanceState + ")");
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        view.findViewById(R.id.imageButtonMail).setOnClickListener(this);
        view.findViewById(R.id.imageButtonWeb).setOnClickListener(this);
        view.findViewById(R.id.imageButtonFB).setOnClickListener(this);
        view.findViewById(R.id.imageButtonTwit).setOnClickListener(this);
        view.findViewById(R.id.imageButtonYT).setOnClickListener(this);
        view.findViewById(R.id.imageViewObvivex).setOnClickListener(this);
        view.findViewById(R.id.imageViewIcon).setOnClickListener(this);
        // The version text is both an unlock target and the label built from the about_version
        // format, filled with the app name, a version string and a number.
        view.findViewById(R.id.textViewVersion).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.textViewVersion)).setText(String.format( getString(R.string.about_version), getString(R.string.app_name),
                "1.3.8", 99));
        return view;
    }

    @Override
    public void onClick(View view) {
        logger.logInfo("onClick(" + view + ")");
        Intent intent;
        switch (view.getId()) {
            case R.id.imageButtonMail:
                // ACTION_SEND with the rfc822 type makes the chooser offer mail clients, prefilled
                // with the address resource and a fixed subject.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.obvivex_mail)});
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback Android App");
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, null));
                break;
            case R.id.imageButtonWeb:
                openUrl(getString(R.string.obvivex_web));
                break;
            case R.id.imageButtonFB:
                openUrl(getString(R.string.obvivex_facebook));
                break;
            case R.id.imageButtonTwit:
                openUrl(getString(R.string.obvivex_twitter));
                break;
            case R.id.imageButtonYT:
                openUrl(getString(R.string.obvivex_youtube));
                break;
            // Reached for the logo, icon and version views, and for any other view that is given
            // this listener.
            default:
                // User clicking several spots in sequence
                checkDeveloperUnlock(view.getId());
                break;
        }
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Accepts the cycle logo, icon, version, logo and so on, starting only from the logo. Trace:
     * clicks 1 to 3 make the first round, the sixth click (version) shows a toast, and the ninth
     * (version again, ending the third round) enables developer mode. An out-of-order click resets
     * both fields and does not itself start a new sequence, so clicking the logo twice leaves the
     * count at 0. Correct clicks after the ninth keep counting but trigger nothing more.
     */
    private void checkDeveloperUnlock(int clickedId) {
        logger.logVerbose("checkDeveloperUnlock(" + clickedId + ")");
        if ((lastClickedId == 0 && clickedId == R.id.imageViewObvivex) ||
                (lastClickedId == R.id.imageViewObvivex && clickedId == R.id.imageViewIcon) ||
                (lastClickedId == R.id.imageViewIcon && clickedId == R.id.textViewVersion) ||
                (lastClickedId == R.id.textViewVersion && clickedId == R.id.imageViewObvivex)) {
            lastClickedId = clickedId;
            ++clickCount;
            logger.logVerbose("mCorrectClickCount: " + clickCount);
            if (clickCount == 6) {
                Toast.makeText(context, "Noch eine Runde", Toast.LENGTH_SHORT).show();
            } else if (clickCount == 9) {
                enableDeveloperMode();
            }
        } else {
            logger.logVerbose("Resetting counter");
            lastClickedId = 0;
            clickCount = 0;
        }
    }

    /**
     * Stores true under the dev-mode key in the default shared preferences; apply writes it in the
     * background and reports no result.
     */
    private void enableDeveloperMode() {
        logger.logInfo("unlockDeveloperMode()");
        Toast.makeText(context, "DevMode aktiv", Toast.LENGTH_SHORT).show();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(getString(R.string.pref_key_dev_mode), true).apply();
    }

    @Override
    public void onPause() {
        logger.logVerbose("onPause()");
        super.onPause();
        // Reset developer count
        logger.logVerbose("Resetting counter");
        lastClickedId = 0;
        clickCount = 0;
    }
}
