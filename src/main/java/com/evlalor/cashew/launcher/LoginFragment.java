/*
 * Shows the log-in form, pre-fills it from device accounts and the last saved entry, and signs in
 * off the UI thread. A text watcher enables the login button only while both fields hold non-blank
 * text. login() packs the field values and a progress dialog into a LaunchDialogHolder and hands
 * it to LoginTask. LoginTask saves the entered values in the package-named shared preferences,
 * calls DataManager.loginUser, stores a session when a token comes back, and turns the reply into
 * a result code. onPostExecute closes the dialog and then either moves the launcher to its
 * logged-in state and starts a push-settings sync, or shows an error chosen by that code.
 */
package com.evlalor.cashew.launcher;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.api.CacheException;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.settings.PushSettings;
import com.evlalor.cashew.tool.Analytics;
import com.evlalor.cashew.tool.Dialogs;
import com.evlalor.cashew.tool.JsonResults;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment containing the log-in view.
 * <p/>
 * Use {@link #fillAndLogin(String, String)} to fill the email and password
 * fields and trigger a log in process.
 */
public final class LoginFragment extends Fragment {

  /**
   * Result codes that onPostExecute switches on. UNKNOWN_ERROR_CODE and CONNECTION_ERROR_CODE are
   * set locally in doInBackground; the others only match values returned by
   * JsonResults.getErrorCode. All must stay distinct from Activity.RESULT_OK, which marks success.
   */
  private static final int ACTIVATION_REQUIRED = 22;
  private static final int UNKNOWN_ERROR_CODE = 42001;
  private static final int CONNECTION_ERROR_CODE = 42002;
  private static final int LOGIN_ERROR_CODE = 42004;

  /**
   * Bound in onCreateView, so fillAndLogin and clearFieldFocus need that to have run first;
   * isInputValid tolerates them being null.
   */
  private View rootView;
  private Button loginButton;
  private EditText usernameField;
  private EditText passwordField;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps this fragment instance across configuration changes, so a running LoginTask still
    // belongs to the fragment that is reattached to the new activity.
    setRetainInstance(true);
    setHasOptionsMenu(false);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.launcher_login, container, false);

    loginButton = (Button) rootView.findViewById(R.id.login);
    usernameField = (EditText) rootView.findViewById(R.id.EditText_username);
    passwordField = (EditText) rootView.findViewById(R.id.EditText_password);

    loginButton.setTypeface(LauncherActivity.regularTypeface);
    usernameField.setTypeface(LauncherActivity.regularTypeface);
    passwordField.setTypeface(LauncherActivity.regularTypeface);
    ((TextView) rootView.findViewById(R.id.forgot_password)).setTypeface(LauncherActivity.regularTypeface);
    ((Button) rootView.findViewById(R.id.signup)).setTypeface(LauncherActivity.regularTypeface);

    // suggest the email addresses of the accounts registered on the device
    final AutoCompleteTextView emailField = (AutoCompleteTextView) usernameField;
    // Accounts of every type on the device; only names shaped like mail addresses are kept as
    // suggestions.
    final Account[] accountList = AccountManager.get(getActivity()).getAccounts();
    // A set, so a name shared by several accounts, for example of different types, appears only
    // once in the dropdown.
    final Set<String> emailSet = new HashSet<String>();
    // Case-insensitive: a local part, '@', a domain, then a dot and two to four letters; a name
    // without '@' fails and is skipped.
    final Pattern emailPattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$",
        Pattern.CASE_INSENSITIVE);
    for (final Account a : accountList) {
      if (emailPattern.matcher(a.name).matches()) {
        emailSet.add(a.name);
      }
    }
    emailField.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(emailSet)));

    // Recomputes the button state on each edit of either field.
    final TextWatcher twListener = new TextWatcher() {
      @Override
      public void afterTextChanged(final Editable s) {
      }

      @Override
      public void beforeTextChanged(final CharSequence s, final int start, final int count,
          final int after) {
      }

      @Override
      public void onTextChanged(final CharSequence s, final int start, final int before,
          final int count) {
        loginButton.setEnabled(isInputValid());
      }
    };

    usernameField.addTextChangedListener(twListener);
    passwordField.addTextChangedListener(twListener);

    // With a non-empty fixed login in the config, the username field is hidden but filled, so
    // isInputValid passes for it and the user types only the password.
    if (AppConfig.settings.type == AppConfig.AppType.CustomShaker
        && !AppConfig.settings.customShakerLogin.equals("")) {
      usernameField.setVisibility(View.GONE);
      usernameField.setText(AppConfig.settings.customShakerLogin);
    }

    passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // Reacts to the keyboard's Go action or to a hardware Enter press. Checking ACTION_DOWN
        // stops one Enter key from logging in twice, once on down and once on up. event is null
        // when the action does not come from a key.
        if (actionId == EditorInfo.IME_ACTION_GO
            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
          final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
              Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(passwordField.getApplicationWindowToken(), 0);
          login();
        }
        return true;
      }
    });

    if (rootView != null) {
      // fill the email and password fields with the account used during the
      // last session (if any)
      final LauncherActivity activity = (LauncherActivity) getActivity();
      final SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(),
          Activity.MODE_PRIVATE);
      // Written by LoginTask under the same key; the empty default leaves the field blank on a
      // first launch.
      final String previousEmail = settings.getString("login_previousEmail", "");
      // Only a blank field is filled, so the fixed custom login set above is kept.
      if (usernameField.getText().toString().equals("")) {
        usernameField.setText(previousEmail);
      }
      if (AppConfig.settings.rememberPassword) {
        final String previousPassword = settings.getString("login_previousPassword", "");
        if (passwordField.getText().toString().equals("")) {
          passwordField.setText(previousPassword);
        }
      }
      // Also covers the case where neither field was changed, so no watcher fired.
      loginButton.setEnabled(isInputValid());
    }

    return rootView;
  }

  /**
   * Whether the input is valid or not (the password and email are not empty).
   */
  private boolean isInputValid() {
    // Whitespace-only text counts as empty. Fields that are not yet bound make this return false.
    return passwordField != null && usernameField != null
        && !passwordField.getText().toString().trim().equals("")
        && !usernameField.getText().toString().trim().equals("");
  }

  /**
   * Fills the email and password fields, then triggers the log in process.
   *
   * @param email    An email, used to log in.
   * @param password A password related to the given email, used to log in.
   */
  public void fillAndLogin(final String email, final String password) {
    // setText fires the watcher; login() then re-checks the input and does nothing if either value
    // is blank.
    usernameField.setText(email);
    passwordField.setText(password);
    login();
  }

  /**
   * Triggers the login process using the fields previously filled.
   */
  public void login() {
    // With blank input this is a no-op, and no dialog or task is started.
    if (isInputValid()) {
      hideKeyboard();
      final LaunchDialogHolder holder = new LaunchDialogHolder();
      // The holder's appTitle carries the password and appId the login; LoginTask reads them back
      // under these same names.
      holder.appTitle = passwordField.getText().toString();
      // The configured login takes precedence over the field, matching the value put in the hidden
      // field in onCreateView.
      if (AppConfig.settings.type == AppConfig.AppType.CustomShaker
          && !AppConfig.settings.customShakerLogin.equals("")) {
        holder.appId = AppConfig.settings.customShakerLogin;
      } else {
        holder.appId = usernameField.getText().toString();
      }
      // Stored in the holder so onPostExecute can cancel it when the task ends.
      holder.dialog = Dialogs.showProgressDialog(getActivity(), R.string.loading);
      new LoginTask().execute(holder);
    }
  }

  /**
   * Asynchronous log in task.
   */
  final class LoginTask extends AsyncTask<LaunchDialogHolder, Void, Integer> {

    /**
     * Set in doInBackground and read in onPostExecute to reach the dialog.
     */
    private LaunchDialogHolder request;
    // Taken on the UI thread when the task is made, while the fragment is attached.
    private final Context appContext = getActivity().getApplicationContext();

    @Override
    protected Integer doInBackground(final LaunchDialogHolder... args) {
      // Stays the unknown code when loginUser returns null.
      Integer resultCode = UNKNOWN_ERROR_CODE;
      try {
        Context ctx = appContext;

        request = args[0];

        final SharedPreferences settings = ctx.getSharedPreferences(ctx.getPackageName(),
            Activity.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        // The values are saved before the request, so they are remembered even if the login fails.
        // The password is saved only when rememberPassword is set.
        editor.putString("login_previousEmail", request.appId);
        if (AppConfig.settings.rememberPassword) {
          editor.putString("login_previousPassword", request.appTitle);
        }
        editor.commit();

        final JSONObject json = DataManager.loginUser(request.appId, request.appTitle);

        if (json != null) {
          final JSONObject resultSet = json.getJSONObject("resultSet");

          // A reply carrying access_token counts as success. user_id and fullname are optional and
          // become null when absent.
          if (resultSet.has("access_token")) {
            final String accessToken;

            final String developerId = resultSet.optString("user_id", null);
            final String developerName = resultSet.optString("fullname", null);

            accessToken = resultSet.getString("access_token");

            // An empty token still yields RESULT_OK but stores no session.
            if (accessToken != null && !accessToken.equals("")) {
              DataManager.saveSession(ctx, accessToken, developerId, developerName, request.appId);
            }

            resultCode = Activity.RESULT_OK;
          } else if (JsonResults.hasError(json)) {
            resultCode = JsonResults.getErrorCode(json);
          } else {
            resultCode = UNKNOWN_ERROR_CODE;
          }
        }
      } catch (final JSONException e) {
        e.printStackTrace();
        CrashReporter.logException(e);
        resultCode = UNKNOWN_ERROR_CODE;
      } catch (final CacheException e) {
        // A CacheException is reported as a connection error only when no network is available;
        // otherwise it becomes the unknown code.
        if (!DataManager.isNetworkAvailable(appContext)) {
          resultCode = CONNECTION_ERROR_CODE;
        } else {
          resultCode = UNKNOWN_ERROR_CODE;
        }
      }
      return Integer.valueOf(resultCode);
    }

    @Override
    protected void onPostExecute(final Integer resultCode) {
      // Read now on the UI thread, so it is the activity the retained fragment is attached to at
      // this moment, or null if it is detached.
      final LauncherActivity litsv = (LauncherActivity) getActivity();
      // Cancelled before the null check, so the dialog is closed even when there is no activity to
      // report to.
      request.dialog.cancel();
      // With the screen gone, the next one shows the saved session or the form.
      if (litsv == null) {
        return;
      }

      switch (resultCode) {
        case Activity.RESULT_OK:
          Analytics.sendAppEvent("LogIn");
          final Context appCtx = litsv.getApplicationContext();
          // The push-settings sync runs on its own background task so the UI thread does not wait.
          // It holds only the application context, which outlives the activity.
          new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
              PushSettings.syncPushSettings(appCtx);
              return null;
            }
          }.execute();
          // Switches the launcher to its logged-in state, relying on the session saved in
          // doInBackground.
          litsv.refreshLoggedIn();
          break;
        case LOGIN_ERROR_CODE:
          Dialogs.showErrorDialog(litsv, R.string.login_failed);
          break;
        case ACTIVATION_REQUIRED:
          Dialogs.showErrorDialog(litsv, R.string.login_error_activation_required);
          break;
        case CONNECTION_ERROR_CODE:
          Dialogs.showErrorDialog(litsv, R.string.login_connection_error);
          break;
        // Any other code, including unlisted codes from the reply and UNKNOWN_ERROR_CODE, shows
        // the generic error.
        default:
          Dialogs.showErrorDialog(litsv, R.string.error_generic);
      }
    }
  }

  /**
   * Clear the focus on the password and email fields.
   */
  public void clearFieldFocus() {
    // Skipped when detached; the fields must already be bound by onCreateView.
    if (getActivity() != null) {
      passwordField.clearFocus();
      usernameField.clearFocus();
    }
  }

  /**
   * Hides the keyboard.
   */
  public void hideKeyboard() {
    final LauncherActivity litsv = (LauncherActivity) getActivity();
    if (litsv != null) {
      final InputMethodManager imm = (InputMethodManager) litsv.getSystemService(Context.INPUT_METHOD_SERVICE);
      // HIDE_NOT_ALWAYS leaves open a keyboard that the user opened explicitly.
      imm.hideSoftInputFromWindow(passwordField.getApplicationWindowToken(),
          InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }
}
