package com.evlalor.cashew.launcher;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.api.CacheException;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.tool.Analytics;
import com.evlalor.cashew.tool.Dialogs;
import com.evlalor.cashew.tool.JsonResults;
import com.evlalor.cashew.tool.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

// Activité utilisée pour les différentes opérations de gestion d'un compte (inscription,
// modification de mot de passe, etc.)
public class AccountManagementActivity extends SherlockFragmentActivity {
    // Constantes utilisées pour déterminer l'opération à réaliser
    public final static int SIGNUP = 0;
    public final static int FORGOT_PASSWORD = 1;
    public final static int CHANGE_PASSWORD = 2;
    public final static int CHANGE_EMAIL = 3;

    // Champs remplis par l'utilisateur
    private List<EditText> emailFields = new ArrayList<EditText>();
	
	// Bouton de validation, activé uniquement si tous les champs ont été remplis
	private Button confirmButton = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Envoi de l'information aux analytiques
		Analytics.onActivityStart();
		
		// Récupération de l'action à réaliser
		int action = getIntent().getIntExtra("action", -1);
		// A missing or unknown "action" extra reads as -1 and ends in the default branch. That
		// branch must return before the watcher and button setup, because confirmButton is still
		// null there.
		switch(action) {
		// Inscription
		case SIGNUP:
			// Mise en place du layout
			setContentView(R.layout.launcher_signup);
			
			// Récupération des deux champs à remplir
			emailFields.add((EditText) findViewById(R.id.email));
			// Field order doesn't matter here; the button check only needs every field to be
			// non-blank.
			emailFields.add((EditText) findViewById(R.id.password));
			
			confirmButton = (Button) findViewById(R.id.signup_confirm);
			
			loadAccountEmails((AutoCompleteTextView) findViewById(R.id.email));
			
			// Envoi de l'information aux analytiques
			Analytics.sendScreen("/Launcher/SignUp");
			break;

		// Mot de passe oublié
		case FORGOT_PASSWORD:
			// Mise en place du layout
			setContentView(R.layout.launcher_forgot_password);

			// Récupération du champ utilisateur à remplir
			emailFields.add((EditText) findViewById(R.id.email));
			
			confirmButton = (Button) findViewById(R.id.forgot_password_confirm);
			
			// Forgot password and email change also get address suggestions. The password change
			// layout has no email field.
			loadAccountEmails((AutoCompleteTextView) findViewById(R.id.email));
			break;

		// Modification du mot de passe
		case CHANGE_PASSWORD:
			// Mise en place du layout
			setContentView(R.layout.launcher_password);

			// Récupération des champs ancien et nouveau mot de passe
			emailFields.add((EditText) findViewById(R.id.old_password));
			emailFields.add((EditText) findViewById(R.id.new_password));
			
			confirmButton = (Button) findViewById(R.id.password_update_confirm);
			break;

		// Modification de l'adresse mail
		case CHANGE_EMAIL:
			// Mise en place du layout
			setContentView(R.layout.launcher_email);

			// Récupération des champs adresse mail et mot de passe
			emailFields.add((EditText) findViewById(R.id.email));
			emailFields.add((EditText) findViewById(R.id.password));
			
			confirmButton = (Button) findViewById(R.id.email_update_confirm);
			
			loadAccountEmails((AutoCompleteTextView) findViewById(R.id.email));
			break;
			
		// Erreur : aucune action spécifiée
		default:
			finish();
			return;
		}

		// Un TextWatcher sera appliqué sur tous les champs pour savoir s'ils ont été remplis
		// ou non.
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				updateConfirmButton();
			}
		};
		
		// One watcher is shared by all fields; a change in any field rechecks every field.
		for (EditText emailField : emailFields) {
			emailField.addTextChangedListener(textWatcher);
		}
		
		// Sets the button state once at start, since no text change event fires for fields that
		// start empty. Without this call, the button would stay enabled until the first keystroke.
		updateConfirmButton();
		
		// Configuration de l'Action Bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.ic_actionbar);
		actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		UiUtils.applyFontToWindow(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
				
		// Refresh Analytics session
		getApplicationContext();
		Analytics.refreshSession();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Pause Analytics session
		Analytics.touchSession();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Envoi de l'information aux analytiques
		Analytics.onActivityStop();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
        case android.R.id.home:
            // Home closes the screen without setting a result, so the caller receives
            // RESULT_CANCELED.
            finish();
            return true;
            
        default:
            return super.onOptionsItemSelected(item);
	    }
	}
	
    // Recherche dans l'appareil des adresses mail disponibles et mise à jour de la liste de
    // suggestion du champ mail
    private void loadAccountEmails(AutoCompleteTextView emailTextView) {
        // Listing device accounts through AccountManager requires the GET_ACCOUNTS permission.
        Account[] accounts = AccountManager.get(this).getAccounts();
        // A set removes names that appear under several account types. Its iteration order, and so
        // the suggestion order, is unspecified.
        Set<String> emailSet = new HashSet<String>();
        Pattern emailPattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                emailSet.add(account.name);
            }
        }
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line,  new ArrayList<String>(emailSet));
        
        emailTextView.setAdapter(adapter);
    }
	
	// Mise à jour de l'état d'activation du bouton de validation en fonction des champs
	// remplis
	private void updateConfirmButton() {
		boolean isEnabled = true;
		for (EditText emailField : emailFields) {
			// A field holding only whitespace counts as empty. Despite its name, emailFields also
			// holds the password fields, and every field in it must be filled.
			if (emailField.getText().toString().trim().equals("")) {
				isEnabled = false;
				break;
			}
		}
		
		confirmButton.setEnabled(isEnabled);
	}

	// Callback lors d'un clic sur le bouton d'inscription
	public void onClickSignup(View view) {
	    // Vérification de la connexion
	    if (!DataManager.isNetworkAvailable(this)) {
	        Dialogs.showErrorDialog(AccountManagementActivity.this, R.string.error_no_connection);
	        return;
	    }
	    
	    // Récupération et affichage de l'adresse mail renseignée
	    String email = ((EditText) findViewById(R.id.email)).getText().toString();
	    
	    // Shows the entered address for confirmation. The account is only created after the user
	    // accepts.
	    Dialogs.showTitledConfirmDialog(this, R.string.signup_confirm_title, email,
	            R.string.signup_confirm_ok, R.string.signup_confirm_ko, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // The progress dialog opens on the UI thread before the task starts, and
	            // onPostExecute cancels it before showing any result dialog.
	            final ProgressDialog progressDialog = Dialogs.showProgressDialogForActivity(
	                    AccountManagementActivity.this, R.string.loading);
	            AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
	                String email;
	                String password;
	                
	                // Code de retour : soit -2 si l'inscription a fonctionné, soit -1 si
	                // une validation de l'adresse mail est nécessaire, soit le code
	                // d'erreur du serveur, ou soit une erreur interne si aucune autre
	                // valeur n'est spécifiée.
	                @Override
	                protected Integer doInBackground(Void... params) {
	                    try {
	                        // Création de l'utilisateur
	                        EditText mailField = (EditText) findViewById(R.id.email);
	                        EditText passwordField = (EditText) findViewById(R.id.password);
	                        
	                        // Email and password are stored in task fields rather than locals
	                        // because the success dialog's listener reads them later to build the
	                        // result.
	                        email = mailField.getText().toString();
	                        password = passwordField.getText().toString();
	                        
	                        JSONObject result = DataManager.createUser(email, password);
	                        
	                        // Gestion des cas d'erreur
	                        if (result.getJSONObject("resultSet").optString("success").equals("YES")) {
	                            return -2;
	                        }
	                        else if (result.getJSONObject("resultSet").optString("success").equals("required")) {
	                            return -1;
	                        }
	                        else if (JsonResults.hasError(result)) {
	                            return JsonResults.getErrorCode(result);
	                        }
	                        else {
	                            // Envoi d'une nouvelle erreur
	                            return 42001;
	                        }
	                    }
	                    catch (CacheException cacheException) {
	                    }
	                    catch (JSONException jsonException) {
	                        jsonException.printStackTrace();
	                        CrashReporter.logException(jsonException);
	                    }
	                    
	                    // Reached after a CacheException or a JSONException; both are reported to
	                    // the user as the internal error 42001.
	                    return 42001;
	                }
	                
	                // Affichage du résultat. Plusieurs cas possibles :
	                // - Erreur interne : affichage d'une erreur
	                // - Erreur de création de l'utilisateur : affichage de l'erreur correspondante
	                // - Création réussie : affichage d'une confirmation
	                @Override
	                protected void onPostExecute(Integer jsonResult) {
	                    // Fermeture de la boîte de dialogue d'attente
	                    progressDialog.cancel();
	                    
	                    // Détermination du message d'erreur correspondant au résultat, si erreur
	                    int errorMessage = -1;
	                    // Only -2 and -1 are the two success outcomes below; every other code sets
	                    // an error message.
	                    switch (jsonResult) {
	                    case -2:
	                        // Succès
	                        break;
	                    case -1:
	                        // Validation nécessaire de l'adresse mail
	                        break;

	                    case 42001:
	                    // Server code 1 and the internal code 42001 share the same generic
	                    // message.
	                    case 1:
	                        errorMessage = R.string.error_generic;
	                        break;
	                    case 11:
	                        errorMessage = R.string.signup_error_email_missing;
	                        break;
	                    case 12:
	                        errorMessage = R.string.signup_error_email_incorrect;
	                        break;
	                    case 13:
	                        errorMessage = R.string.signup_error_email_used;
	                        break;
	                    case 14:
	                        errorMessage = R.string.signup_error_pasword_length;
	                        break;
	                    default:
	                        errorMessage = R.string.error_generic;
	                        break;
	                    }
	                    
	                    if (errorMessage != -1) {
	                        Dialogs.showErrorDialog(AccountManagementActivity.this, errorMessage);
	                    }
	                    else {
	                        // Affichage d'une confirmation
	                        if (jsonResult == -2) {
	                            Dialogs.showInfoDialog(AccountManagementActivity.this, R.string.signup_succeed,
	                                    new DialogInterface.OnClickListener() {
	                                @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Envoi du résultat à l'activité appelante
                                        Intent result = new Intent();
                                        // The caller's own extras are reused, so the result
                                        // carries the original "action" value plus the new
                                        // credentials. They can't be null here, because onCreate
                                        // only reaches this screen when the "action" extra held a
                                        // known value.
                                        Bundle extras = AccountManagementActivity.this.getIntent().getExtras();
                                        extras.putString("email", email);
                                        extras.putString("password", password);

                                        result.putExtras(extras);

                                        // The result must be set before finish() so the calling
                                        // activity receives RESULT_OK with the email and password.
                                        // Leaving through the home button never sets a result.
                                        setResult(Activity.RESULT_OK, result);
                                        finish();
                                    }
	                            });
	                        }
	                        else {
	                            // Dans le cas d'une validation nécessaire de l'adresse mail,
	                            // impossible d'enchainer directement sur la connexion
	                            Dialogs.showInfoDialog(AccountManagementActivity.this,
	                                    R.string.signup_succeed_confirmation_required, new DialogInterface.OnClickListener() {
	                                @Override
	                                public void onClick(DialogInterface dialog, int which) {
	                                    // When the address must be confirmed first, the screen
	                                    // closes without a result, so the caller does not receive
	                                    // the credentials.
	                                    finish();
	                                }
	                            });
	                        }
	                    }
	                }
	            };
	            
	            task.execute();
	        }
	    });
	}
	
	// Callback lors d'un clic sur le bouton de modification du mot de passe
	public void onClickChangePassword(View view) {
	    // Vérification de la connexion
	    if (!DataManager.isNetworkAvailable(this)) {
	        Dialogs.showErrorDialog(AccountManagementActivity.this, R.string.error_no_connection);
	        return;
	    }
	    
	    // Affichage d'un indicateur de chargement avec la mention standard
	    final ProgressDialog progressDialog = Dialogs.showProgressDialogForActivity(this, R.string.loading);
	    
	    AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
	        // Message d'erreur retourné par le serveur : soit -1 si aucune erreur, soit le
	        // code d'erreur du serveur, soit une erreur interne si le résultat ne
	        // contenait aucune erreur
	        @Override
	        protected Integer doInBackground(Void... params) {
	            try {
	                // Changement du mot de passe
	                EditText oldPasswordField = (EditText) findViewById(R.id.old_password);
	                EditText newPasswordField = (EditText) findViewById(R.id.new_password);
	                
	                JSONObject result = DataManager.changePassword(oldPasswordField.getText().toString(),
	                        newPasswordField.getText().toString());
	                
	                // Gestion des cas d'erreur
	                if (result.getJSONObject("resultSet").optString("success").equals("YES")) {
	                    return -1;
	                }
	                else if (JsonResults.hasError(result)) {
	                    return JsonResults.getErrorCode(result);
	                }
	                else {
	                    // Envoi d'une nouvelle erreur
	                    return 42001;
	                }
	            }
	            catch (CacheException cacheException) {
                }
	            catch (JSONException jsonException) {
	                jsonException.printStackTrace();
	                CrashReporter.logException(jsonException);
	            }
	            
	            return 42001;
	        }
	        
	        // Affichage du résultat : soit une erreur, soit une confirmation
	        @Override
	        protected void onPostExecute(Integer errorCode) {
	            // Fermeture de la boîte de dialogue d'attente
                progressDialog.cancel();
                
                // Gestion des cas d'erreur
                switch(errorCode) {
                // Ancien mot de passe incorrect
                case 15:
                    // Code 15 means the old password was refused; code 14 means the new one was
                    // refused.
                    Dialogs.showErrorDialog(AccountManagementActivity.this, R.string.password_update_error_old);
                    break;
                    
                // Nouveau mot de passe incorrect
                case 14:
                    Dialogs.showErrorDialog(AccountManagementActivity.this, R.string.password_update_error_new);
                    break;
                    
                // Codes 42005 and 42006 show a token error dialog and close the screen once it is
                // dismissed.
                case 42005:
                case 42006:
                    Dialogs.showErrorDialogWithListener(AccountManagementActivity.this, R.string.oauth_token_error,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    break;
                    
                // Autre erreur
                default:
                    Dialogs.showErrorDialog(AccountManagementActivity.this, R.string.error_generic);
                    break;
                    
                // Succès
                case -1:
                    Dialogs.showInfoDialog(AccountManagementActivity.this, R.string.password_update_succeed,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    break;
                }
	        }
	    };
	    	    
	    task.execute();
	}
	
	// Callback lors d'un clic sur le bouton de modification de l'adresse mail
    public void onClickChangeEmail(View view) {
        // Vérification de la connexion
        if (!DataManager.isNetworkAvailable(this)) {
            Dialogs.showErrorDialog(AccountManagementActivity.this, R.string.error_no_connection);
            return;
        }
        
        // Récupération et affichage de l'adresse mail saisie
        final EditText emailField = (EditText) findViewById(R.id.email);
        final String email = emailField.getText().toString();
        
        // The address is read before the confirmation dialog, so the value sent to the server is
        // exactly the one shown for confirmation. The password is read only when the task runs.
        Dialogs.showTitledConfirmDialog(this, R.string.signup_confirm_title, email,
                R.string.signup_confirm_ok, R.string.signup_confirm_ko, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Affichage d'un indicateur de chargement avec la mention standard
                final ProgressDialog progressDialog = Dialogs.showProgressDialogForActivity(
                        AccountManagementActivity.this, R.string.loading);

                AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
                    // Retour du serveur, une des valeurs ci-dessous, soit la valeur d'une
                    // erreur interne (cache illisible, retour incompréhensible du serveur)
                    @Override
                    protected Integer doInBackground(Void... params) {
                        try {
                            // Changement de l'adresse mail
                            EditText passwordField = (EditText) findViewById(R.id.password);
                            String password = passwordField.getText().toString();
                            // Argument order is password first, then the new address.
                            JSONObject result = DataManager.changeEmail(password, email);

                            // Gestion des cas d'erreur
                            if (result.getJSONObject("resultSet").optString("success").equals("YES")) {
                                return -1;
                            }
                            else if (JsonResults.hasError(result)) {
                                return JsonResults.getErrorCode(result);
                            }
                            else {
                                // Envoi d'une nouvelle erreur
                                return 42001;
                            }
                        }
                        catch (CacheException cacheException) {
                        }
                        catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                            CrashReporter.logException(jsonException);
                        }

                        return 42001;
                    }

                    // Affichage du résultat : soit une erreur, soit la confirmation de
                    // la modification
                    @Override
                    protected void onPostExecute(Integer errorCode) {
                        // Fermeture de la boîte de dialogue d'attente
                        progressDialog.cancel();

                        // Gestion des cas d'erreur
                        switch(errorCode) {
                        // Adresse mail incorrecte
                        case 11:
                            Dialogs.showErrorDialog(AccountManagementActivity.this, R.string.signup_error_email_missing);
                            break;
                        case 12:
                            Dialogs.showErrorDialog(AccountManagementActivity.this, R.string.signup_error_email_incorrect);
                            break;
                        case 13:
                            Dialogs.showErrorDialog(AccountManagementActivity.this, R.string.signup_error_email_used);
                            break;

                        // Mot de passe incorrect
                        case 15:
                            // Code 15 means the password given to authorise the change was
                            // refused.
                            Dialogs.showErrorDialog(AccountManagementActivity.this, R.string.email_update_error_password);
                            break;
                            
                        case 42005:
                        case 42006:
                            Dialogs.showErrorDialogWithListener(AccountManagementActivity.this, R.string.oauth_token_error,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                            break;
                        
                        // Autre erreur
                        default:
                            Dialogs.showErrorDialog(AccountManagementActivity.this, R.string.error_generic);
                            break;

                        // Succès
                        case -1:
                            Dialogs.showInfoDialog(AccountManagementActivity.this, R.string.email_update_succeed,
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            break;
                        }	
                    }
                };

                task.execute();
            }
        });
    }
	
	// Callback lors d'un clic sur le bouton de mot de passe oublié
	public void onClickForgotPassword(View view) {
	    // Vérification de la connexion
	    if (!DataManager.isNetworkAvailable(this)) {
	        Dialogs.showErrorDialog(AccountManagementActivity.this, R.string.error_no_connection);
	        return;
	    }
	    
	    // Affichage d'un indicateur de chargement avec la mention standard
	    final ProgressDialog progressDialog = Dialogs.showProgressDialogForActivity(this, R.string.loading);

	    AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
	        // Retour du serveur, une des valeurs ci-dessous, soit -1 si la requête a
	        // réussi, la valeur d'une erreur interne (cache illisible, retour
	        // incompréhensible du serveur) ou la valeur de l'une des erreurs définies
	        // ci-dessous.
	        @Override
	        protected Integer doInBackground(Void... params) {
	            try {
	                // Mot de passe oublié
	                EditText emailField = (EditText) findViewById(R.id.email);
	                String email = emailField.getText().toString();
	                JSONObject result = DataManager.forgotPassword(email);
	                
	                // Gestion des cas d'erreur
	                if (result.getJSONObject("resultSet").optString("success").equals("YES")) {
	                    return -1;
	                }
	                else if (JsonResults.hasError(result)) {
	                    return JsonResults.getErrorCode(result);
	                }
	                else {
	                    // Envoi d'une nouvelle erreur
	                    return 42001;
	                }
	            }
	            catch (CacheException cacheException) {
	            }
	            catch (JSONException jsonException) {
	                jsonException.printStackTrace();
	                CrashReporter.logException(jsonException);
	            }
	            
	            return 42001;
	        }
	        
	        // Affichage du résultat : soit une erreur, soit la confirmation du succès
	        @Override
	        protected void onPostExecute(Integer errorCode) {
	            // Fermeture de la boîte de dialogue d'attente
	            progressDialog.cancel();
	            
	            // Gestion des différents cas d'erreur
	            int errorMessage = -1;
                switch (errorCode) {
                // Succès
	            case -1:
	                break;
	            
	            // Only code 41, an address with no account, gets its own message. Every other
	            // non-success code, including 42001, shows the generic error.
	            case 41:
	                errorMessage = R.string.forgot_password_error_no_email;
	                break;
	                
	            default:
	                errorMessage = R.string.error_generic;
	                break;
	            
	            }
                
	            // Affichage du message d'erreur
	            if (errorMessage != -1) {
                    Dialogs.showErrorDialog(AccountManagementActivity.this, errorMessage);
	            }
	            // Affichage d'une confirmation
	            else {
	                Dialogs.showInfoDialog(AccountManagementActivity.this, R.string.forgot_password_succeed,
	                        new DialogInterface.OnClickListener() {
	                    @Override
						public void onClick(DialogInterface dialog, int which) {
	                		finish();
	                	}
	                });
	            }
	        }
	    };
	    	    
	    task.execute();
	}
	
}
