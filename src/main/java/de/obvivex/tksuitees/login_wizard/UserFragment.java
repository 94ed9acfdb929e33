/*
 * Lets the user enter credentials for a chosen PBX device and tests them before the wizard
 * continues. The activity passes the device in through setPbxDevice, which may come before or
 * after the view exists, and receives results through UserCallback. Text watchers on the two
 * fields decide whether the next button is disabled, moves focus to the password or starts a
 * login, and every button change is posted through handler. testLogin refuses the name admin
 * locally and otherwise runs LoginTask in the background, whose result either calls onLoginSuccess
 * or sets errors on both fields.
 */
package de.obvivex.tksuitees.login_wizard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.es_connection.EsConnection;
import de.obvivex.tksuitees.es_connection.gson.GsonLoginTksuite;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.misc.PbxDevice;

public class UserFragment extends Fragment
{
    /**
     * Implemented by the hosting activity and cast in onAttach; onLoginSuccess carries the tested
     * ip, username and password on to the next step.
     */
    interface UserCallback
    {
        void onLoginSuccess(String ip, String username, String password);
        void onBack();
    }

    /**
     * What a click on the enabled next button does: FOCUS_PASSWORD when only the username is
     * filled, LOGIN when both are.
     */
    private enum NextAction
    {
        FOCUS_PASSWORD,
        LOGIN,
    }

    /**
     * Created in onCreate on the main thread; disableNextButton and enableNextButton post through
     * it.
     */
    private Handler handler;
    private UserCallback callback;
    /**
     * Set by setPbxDevice; its LAN address is the login target, and the retained instance keeps it
     * across activity recreation.
     */
    private PbxDevice pbxDevice;
    /**
     * Its enabled state, alpha and click listener change only inside posted runnables.
     */
    private LinearLayout nextButton;
    private Logger logger;
    private Context context;

    /**
     * Holds the frame returned by inflate, not the item root; it stays null until onCreateView,
     * which setPbxDevice checks.
     */
    private View pbxItemView;
    private TextView userHint;
    private EditText userEdit;
    private TextView passwordHint;
    private EditText passwordEdit;

    @Override
    public void onAttach(final Context context)
    {
        // The logger may already exist from setPbxDevice, and a retained instance keeps it on
        // reattach.
        if (logger == null)
        {
            logger = new Logger(context, "LoginWizardUserFragment");
        }
        logger.logDebug("onAttach("+context+")");
        super.onAttach(context);

        // Throws ClassCastException if the activity does not implement UserCallback.
        callback = (UserCallback)getActivity();
        this.context = context;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // onAttach runs before onCreate, so the logger is set here.
        logger.logVerbose("onCreate("+savedInstanceState+")");
        super.onCreate(savedInstanceState);
        // Kept when the activity is recreated, so the device stays set and a running login reaches
        // the new activity through callback
        setRetainInstance(true);

        // create a handler to get in the UI thread
        handler = new Handler();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState)
    {
        logger.logVerbose("onCreateView("+inflater+", "+parent+", "+savedInstanceState+")");

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_login_wizard_user, parent, false);

        // Inflate PBX item layout
        ViewGroup layout = (FrameLayout)v.findViewById(R.id.loginwizard_user_pbx_frame);
        // When a root is given, inflate attaches the item to the frame and returns the frame. The
        // lookups in updatePbxDeviceLayout therefore search the frame.
        pbxItemView = inflater.inflate(R.layout.item_loginwizard, layout);

        // setPbxDevice may have run before the view existed. The stored device is applied now;
        // later calls update the view directly.
        if (pbxDevice != null)
        {
            updatePbxDeviceLayout();
        }

        userHint = (TextView)v.findViewById(R.id.loginwizard_user_user_hint);
        userHint.setVisibility(View.INVISIBLE);
        userEdit = (EditText)v.findViewById(R.id.loginwizard_user_user_edittext);
        // On first focus the label above the field appears and the in-field hint is removed;
        // losing focus restores neither.
        userEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus)
            {
                logger.logVerbose("onFocusChange(" + view + ", " + hasFocus + ")");
                if (hasFocus)
                {
                    userHint.setVisibility(View.VISIBLE);
                    userEdit.setHint(null);
                }
            }
        });

        userEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            {
            }
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            {
                // Typing in the username field sets the action to FOCUS_PASSWORD, or to LOGIN when
                // a password is already filled in.
                if (s.length() == 0)
                {
                    // Clearing the username disables the button even when a password is filled in.
                    disableNextButton();
                }
                else
                {
                    enableNextButton(passwordEdit.getText().length() == 0 ? NextAction.FOCUS_PASSWORD : NextAction.LOGIN);
                }
            }
            @Override
            public void afterTextChanged(final Editable editable)
            {

            }
        });

        passwordHint = (TextView)v.findViewById(R.id.loginwizard_user_password_hint);
        passwordHint.setVisibility(View.INVISIBLE);
        passwordEdit = (EditText)v.findViewById(R.id.loginwizard_user_password_edittext);
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus)
            {
                logger.logVerbose("onFocusChange(" + view + ", " + hasFocus + ")");
                if (hasFocus)
                {
                    passwordHint.setVisibility(View.VISIBLE);
                    passwordEdit.setHint(null);
                }
            }
        });
        passwordEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            {
            }
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            {
                // Both fields must be non-empty; for example, a password with an empty username
                // keeps the button disabled.
                if (s.length() == 0 || userEdit.getText().length() == 0)
                {
                    disableNextButton();
                }
                else
                {
                    enableNextButton(NextAction.LOGIN);
                }
            }
            @Override
            public void afterTextChanged(final Editable editable)
            {
            }
        });

        ImageView backImage = (ImageView)v.findViewById(R.id.loginwizard_user_back);
        backImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                logger.logInfo("onClick("+view+")");
                // Navigation back is left entirely to the activity.
                callback.onBack();
            }
        });

        nextButton = (LinearLayout)v.findViewById(R.id.loginwizard_user_next);
        // This is the first listener. enableNextButton replaces it each time the button is
        // enabled.
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                logger.logInfo("onClick("+view+")");
                testLogin(pbxDevice.getLanIpAddress(), userEdit.getText().toString(), passwordEdit.getText().toString());
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        logger.logVerbose("onViewCreated("+savedInstanceState+")");
        super.onViewCreated(view, savedInstanceState);

        // The button starts disabled; since the change is posted, it runs after the view setup
        // finishes, and any later watcher event can enable it again.
        disableNextButton();
    }

    @Override
    public void onDetach()
    {
        logger.logVerbose("onDetach()");
        super.onDetach();
        // A LoginTask that finishes after detach finds callback null and skips onLoginSuccess.
        callback = null;
    }

    /**
     * Fills the device item's name, hardware id and LAN address; it needs both pbxItemView and
     * pbxDevice set, and getResources needs the fragment attached.
     */
    private void updatePbxDeviceLayout()
    {
        if (logger == null)
        {
            logger = new Logger(context, "LoginWizardUserFragment");
        }
        logger.logVerbose("updatePbxDeviceLayout()");

        ((TextView)pbxItemView.findViewById(R.id.item_loginwizard_name)).setText(pbxDevice.getDnsHostName());
        ((TextView)pbxItemView.findViewById(R.id.item_loginwizard_name)).setTextColor(getResources().getColor(R.color.TextColorGray));
        ((TextView)pbxItemView.findViewById(R.id.item_loginwizard_type)).setText(pbxDevice.getHwid());
        ((TextView)pbxItemView.findViewById(R.id.item_loginwizard_ip)).setText(pbxDevice.getLanIpAddress());
    }

    /**
     * May be called before the fragment is attached; the context argument is then only used to
     * build the logger. The device is stored either way and is shown now only if the view already
     * exists, otherwise onCreateView shows it.
     */
    public void setPbxDevice(Context context, final PbxDevice pbxDevice)
    {
        if (logger == null)
        {
            logger = new Logger(context, "LoginWizardUserFragment");
        }
        logger.logDebug("setPbxDevice(" + pbxDevice + ")");
        this.pbxDevice = pbxDevice;

        if (this.pbxItemView != null)
        {
            updatePbxDeviceLayout();
        }
    }

    // Helper to disable the next button
    private void disableNextButton()
    {
        if (logger == null)
        {
            logger = new Logger(context, "LoginWizardUserFragment");
        }
        logger.logVerbose("disableNextButton()");

        // Posted so both text watchers and testLogin can call it; isAdded drops the change if the
        // fragment has left its activity by the time the runnable runs.
        handler.post(new Runnable()
        {
            public void run()
            {
                if (!isAdded())
                {
                    return;
                }

                nextButton.setEnabled(false);
                // One third opacity gives the disabled look; enableNextButton restores 1.0.
                nextButton.setAlpha(0.33f);
            }
        });
    }

    // Helper to enable the next button
    private void enableNextButton(final NextAction action)
    {
        if (logger == null)
        {
            logger = new Logger(context, "LoginWizardUserFragment");
        }
        logger.logVerbose("enableNextButton("+action+")");

        // Also posted after the matching disable calls, so the last call made decides the final
        // state.
        handler.post(new Runnable()
        {
            public void run()
            {
                if (!isAdded())
                {
                    return;
                }

                // Enabling clears both field errors, so an edit after a failed login removes the
                // messages set by LoginTask.
                userEdit.setError(null);
                passwordEdit.setError(null);

                nextButton.setEnabled(true);
                nextButton.setAlpha(1.0f);
                View.OnClickListener listener = null;

                switch (action)
                {
                    case FOCUS_PASSWORD:
                        listener = new View.OnClickListener()
                        {
                            @Override
                            public void onClick(final View view)
                            {
                                passwordEdit.requestFocus();
                            }
                        };
                        break;
                    case LOGIN:
                        listener = new View.OnClickListener()
                        {
                            @Override
                            public void onClick(final View view)
                            {
                                testLogin(pbxDevice.getLanIpAddress(), userEdit.getText().toString(), passwordEdit.getText().toString());
                            }
                        };
                        break;
                }

                // Replacing the listener means a click always follows the action of the latest
                // enable call.
                nextButton.setOnClickListener(listener);
            }
        });
    }

    /**
     * Disables the button first; nothing re-enables it until a field is edited, whether the name
     * is refused here or LoginTask reports a result.
     */
    private void testLogin(final String ip, final String username, final String password)
    {
        if (logger == null)
        {
            logger = new Logger(context, "LoginWizardUserFragment");
        }
        logger.logInfo("testLogin(" + ip + ", " + username + ", ****)");

        disableNextButton();
        userEdit.setError(null);
        passwordEdit.setError(null);

        // Only the exact lowercase name admin is refused, with no network request; equals is
        // case-sensitive, so Admin goes on to the server.
        if (username.equals("admin"))
        {
            userEdit.setError(getString(R.string.error_admin_forbidden));
        }
        else
        {
            // The task gets this fragment and the current edit texts; because the fragment is
            // retained, the same object receives the result after the activity is recreated.
            new LoginTask(context, ip, username, password, this, userEdit, passwordEdit).execute();
        }
    }

    /**
     * The static class holds the fragment only as a field: the retained fragment's callback is the
     * current activity when the result comes. It keeps its own edit texts.
     */
    @SuppressLint("StaticFieldLeak")
    static class LoginTask extends AsyncTask<Void, Void, GsonLoginTksuite>
    {
        /**
         * The application context, so the task holds no activity.
         */
        private Context context;
        private String ip;
        private String username;
        private String password;
        private UserFragment fragment;
        private EditText userEdit;
        private EditText passwordEdit;

        LoginTask(final Context context, final String ip, final String username, final String password, final UserFragment fragment, final EditText userEdit, final EditText passwordEdit)
        {
            // Uses the application context for the login; the activity is reached only through the
            // fragment's callback.
            this.context = context.getApplicationContext();
            this.ip = ip;
            this.username = username;
            this.password = password;
            this.fragment = fragment;
            this.userEdit = userEdit;
            this.passwordEdit = passwordEdit;
        }

        @Override
        protected GsonLoginTksuite doInBackground(final Void... voids)
        {
            // Runs off the UI thread; its result, possibly null, is handed to onPostExecute on the
            // UI thread.
            return EsConnection.testLogin(context, ip, username, password);
        }

        @Override
        protected void onPostExecute(final GsonLoginTksuite loginResult)
        {
            super.onPostExecute(loginResult);

            // On a null result the error type comes from EsConnection.getLoginError, or stays
            // UNKNOWN when that returns null; in that case the message is formatted with the
            // suffix " (UNKNOWN)".
            if (loginResult == null)
            {
                // Something went wrong
                AppError.ErrorType errorType = AppError.ErrorType.UNKNOWN;
                AppError loginError = EsConnection.getLoginError();
                if (loginError != null)
                {
                    errorType = loginError.errorType;
                }

                String errorSuffix = " (" + errorType.name() + ")";
                // Focus moves to the username field so its error is shown first; both fields carry
                // the same message.
                userEdit.requestFocus();
                userEdit.setError(context.getString(R.string.error_unknown, errorSuffix));
                passwordEdit.setError(context.getString(R.string.error_unknown, errorSuffix));
            }
            else if (loginResult.loginOkay())
            {
                // Login okay; no activity takes it once the wizard is gone
                if (fragment.callback != null)
                {
                    fragment.callback.onLoginSuccess(ip, username, password);
                }
            }
            else
            {
                // The server answered but loginOkay was false; both fields get the same message
                // and the button stays disabled until an edit.
                userEdit.setError(context.getString(R.string.credentials_test_failed));
                passwordEdit.setError(context.getString(R.string.credentials_test_failed));
            }
        }
    }
}
