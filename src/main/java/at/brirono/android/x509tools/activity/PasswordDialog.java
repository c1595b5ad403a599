/*
 * Collects passwords for several keystore tasks on one screen, with layout and validation chosen
 * by the request code in the launching intent. onCreate copies the intent extras into fields, then
 * hides or relabels the inputs for that code. It then installs one button listener that checks the
 * input against the same code. On success the listener stores password and new_password in the
 * fields and calls one of the exit methods. That method packs them, with the store path or key
 * alias, into the result intent and finishes. Back always finishes with a canceled result.
 */
package at.brirono.android.x509tools.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import at.brirono.android.x509tools.Constants;
import at.brirono.android.x509tools.CustomDialog;
import at.brirono.android.x509tools.R;

import java.security.SecureRandom;

public class PasswordDialog extends Activity implements Constants {

	/**
	 * Filled by the click listener just before an exit method runs; the exit methods test these
	 * for null to choose between RESULT_OK and RESULT_CANCELED.
	 */
	private String password = null, new_password = null, keyalias = null;
	/**
	 * Stays 0 when the launching intent has no extras, and Bundle.getInt also gives 0 for a
	 * missing key; a value matching no case leaves every input shown and makes the button do
	 * nothing.
	 */
	private int reqCode = 0;
	/**
	 * Empty rather than null by default, so the equalsIgnoreCase call in the import branch of the
	 * listener has a receiver when no path was passed.
	 */
	private String storePath = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_activity);

		final TextView tv = (TextView) findViewById(R.id.passwordActivityText);
		final TextView tv2 = (TextView) findViewById(R.id.passwordActivityTextNewPass); 
		final Button btn = (Button) findViewById(R.id.passwordActivityButton);
		final Button btnGenerate = (Button) findViewById(R.id.passwordActivityGenerate);
		final EditText edit = (EditText) findViewById(R.id.passwordActivityPassword);
		final EditText editNew1 = (EditText) findViewById(R.id.passwordActivityNewPassword1);
		final EditText editNew2 = (EditText) findViewById(R.id.passwordActivityNewPassword2);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if (extras.getString(INTENT_KEY_PASSWORD_DIALOG_TEXT) != null) {
				tv.setText(extras.getString(INTENT_KEY_PASSWORD_DIALOG_TEXT));
			}
			if (extras.getString(INTENT_KEY_PASSWORD_DIALOG_KEYALIAS) != null) {
				keyalias = extras.getString(INTENT_KEY_PASSWORD_DIALOG_KEYALIAS);
			}
			if (extras.getString(INTENT_KEY_STORE_PATH) != null) {
				storePath = extras.getString(INTENT_KEY_STORE_PATH);
			}

			reqCode = extras.getInt(INTENT_KEY_REQ_CODE);
		}
		// Only adjusts the layout here; codes needing a single password hide the second group
		// (tv2, editNew1, editNew2).
		switch (reqCode) {
		case REQ_CODE_PASSWORD_KEY:
			tv2.setVisibility(View.GONE);
			editNew1.setVisibility(View.GONE);
			editNew2.setVisibility(View.GONE);
		    break;
		
		case REQ_CODE_PASSWORD_IMPORTP12:
			// For the smart-card store one PIN entry replaces the new-password pair, so the
			// confirmation field is hidden and the listener checks only editNew1.
			if (storePath != null && storePath.equalsIgnoreCase(TELTEMEX_KEYSTORE) ) {
				tv2.setText("USER PIN of your SmartCard:");
				editNew2.setVisibility(View.GONE);
				break;
			}
			tv2.setText("Password to protect key:");
		    break;

		case REQ_CODE_DECRYPT_P7M:
			tv2.setVisibility(View.GONE);
			editNew1.setVisibility(View.GONE);
			editNew2.setVisibility(View.GONE);
			break;

		case REQ_CODE_PASSWORD_CHANGESTOREPASS:
			tv.setText("Current Keystore Pass:");
			// For any other store the current password comes from shared preferences and is locked
			// against editing. The generate button fills both new-password fields with the same
			// value, so they always pass the listener's match check.
			if (storePath == null || !storePath.equalsIgnoreCase(TELTEMEX_KEYSTORE) ) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				edit.setText(sharedPref.getString(PREFS_KEY_STOREPASSWORD, null));
				edit.setEnabled(false);
				edit.setInputType(InputType.TYPE_CLASS_TEXT);
				btnGenerate.setVisibility(View.VISIBLE);
				btnGenerate.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View v) {
	    				// random hex password from the bits of a secure random double, without the leading exponent digits
	    				SecureRandom random = new SecureRandom();
	    				String newPass = Long.toHexString(Double.doubleToLongBits(random.nextDouble())).substring(2);
	    				editNew1.setText(newPass);
	    				editNew2.setText(newPass);
	    				// Setting only this flag replaces the input type given by the layout for
	    				// these fields.
	    				editNew1.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    				editNew2.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    			}
	    		});
			}			
			tv2.setText("New Pass:");
		    break;

		case REQ_CODE_PASSWORD_CHANGEKEYPASS:
			tv.setText("Current Pass:");
			tv2.setText("New Pass:");
		    break;
		}
		
		View.OnClickListener btnListener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (reqCode) {
				case REQ_CODE_PASSWORD_KEY:
					// An empty field is ignored with no message, and the dialog stays open.
					if (edit.getText().length() > 0) {
						password = edit.getText().toString();
						exit();
					}
			    	break;
				case REQ_CODE_PASSWORD_IMPORTP12:
					password = edit.getText().toString();
					if (password.length() == 0) {
						new CustomDialog(PasswordDialog.this, "Please enter the import Password");
					}
					else {
						// Smart-card import: any non-empty PIN is accepted, with no confirmation
						// or minimum length.
						if (storePath.equalsIgnoreCase(TELTEMEX_KEYSTORE) ) {
							new_password = editNew1.getText().toString();
							if (new_password.length() > 0) {
								exit_import_p12();
							}
							else {
								new CustomDialog(PasswordDialog.this, "Please enter your USER PIN.");
							}
						}
						else {
							// Both entries must match exactly and be longer than 4 characters; for
							// example "abcd" is rejected and "abcde" accepted.
							if (editNew1.getText().toString().contentEquals(editNew2.getText().toString())) {
								new_password = editNew1.getText().toString();
								if (new_password.length() > 4) {
									exit_import_p12();
								}
								else {
									new CustomDialog(PasswordDialog.this, "Please enter a password to protect the key with more then 4 chars.");
								}
							}
							else {
								new CustomDialog(PasswordDialog.this, "New passwords are not ident!");
							}
						}
					}
			    	break;
				case REQ_CODE_DECRYPT_P7M:
					if (edit.getText().length() > 0) {
						password = edit.getText().toString();
						exit();
					}
					break;
				case REQ_CODE_PASSWORD_CHANGESTOREPASS:
					password = edit.getText().toString();
					if (password.length() == 0) {
						new CustomDialog(PasswordDialog.this, "Please enter your old password");
					}
					else {
						if (editNew1.getText().toString().contentEquals(editNew2.getText().toString())) {
							new_password = editNew1.getText().toString();
							if (new_password.length() > 4) {
								exit_new_store();
							}
							else {
								new CustomDialog(PasswordDialog.this, "Please enter a password to protect the key with more then 4 chars.");
							}
						}
						else {
							new CustomDialog(PasswordDialog.this, "New passwords are not ident!");
						}
					}
			    	break;

				case REQ_CODE_PASSWORD_CHANGEKEYPASS:
					password = edit.getText().toString();
					if (password.length() == 0) {
						new CustomDialog(PasswordDialog.this, "Please enter your old Password");
					}
					else {
						// Only the match is checked here, not a minimum length; exit_new_key still
						// cancels if no key alias came in the intent.
						if (editNew1.getText().toString().contentEquals(editNew2.getText().toString())) {
							new_password = editNew1.getText().toString();

							exit_new_key();
						}
						else {
							new CustomDialog(PasswordDialog.this, "New passwords are not ident!");
						}
					}
			    	break;
				}
			}
		};

		btn.setOnClickListener(btnListener);
	}

	
	/**
	 * Returns the single password for key and P7M decryption requests; a null password yields a
	 * canceled result, which is how onBackPressed cancels.
	 */
	private void exit() {
		Intent intent = new Intent();
		if (password != null) {
			intent.putExtra(RETURN_KEY_PASSWORD_DIALOG_PASS, password);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED, intent);
		}
		finish();
	}
	
	/**
	 * Tests only new_password, since the listener always sets password before reaching here; the
	 * store path goes back so the caller knows which keystore the change is for.
	 */
	private void exit_new_store() {
		Intent intent = new Intent();
		if (new_password != null) {
			intent.putExtra(RETURN_KEY_PASSWORD_DIALOG_PASS, password);
			intent.putExtra(RETURN_KEY_PASSWORD_DIALOG_NEWPASS, new_password);
			intent.putExtra(RETURN_KEY_PASSWORD_DIALOG_KEYSTORE, storePath);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED, intent);
		}
		finish();
	}
	
	/**
	 * Returns storePath as well, so the caller can tell a smart-card import from one into a file
	 * keystore.
	 */
	private void exit_import_p12() {
		Intent intent = new Intent();
		if (password != null && new_password != null) {
			intent.putExtra(RETURN_KEY_PASSWORD_DIALOG_PASS, password);
			intent.putExtra(RETURN_KEY_PASSWORD_DIALOG_NEWPASS, new_password);
			intent.putExtra(RETURN_KEY_PASSWORD_DIALOG_KEYSTORE, storePath);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED, intent);
		}
		finish();
	}
	
	/**
	 * Cancels unless a key alias was passed in, so an OK result always carries the alias naming
	 * the entry whose password changes.
	 */
	private void exit_new_key() {
		Intent intent = new Intent();
		if (password != null && new_password != null && keyalias != null) {
			intent.putExtra(RETURN_KEY_PASSWORD_DIALOG_PASS, password);
			intent.putExtra(RETURN_KEY_PASSWORD_DIALOG_NEWPASS, new_password);
			intent.putExtra(RETURN_KEY_PASSWORD_DIALOG_KEYALIAS, keyalias);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED, intent);
		}
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back cancels, even after a click whose validation failed had set the password.
		password = null;
		exit();
	}

}
