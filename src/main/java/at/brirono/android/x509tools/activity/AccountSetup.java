/*
 * A form screen for creating, editing and deleting mail accounts stored through Account. onCreate
 * binds the views, fills the account spinner with stored names plus a trailing "New..." entry, and
 * fills the authentication and security spinners from string-array resources. Choosing an entry
 * either clears the form or loads that account into it. Update and Delete both build an Account
 * from the e-mail field's text rather than from the spinner choice, so editing the e-mail changes
 * which account is saved or removed.
 */
package at.brirono.android.x509tools.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import at.brirono.android.x509tools.Account;
import at.brirono.android.x509tools.Constants;
import at.brirono.android.x509tools.CustomDialog;
import at.brirono.android.x509tools.R;

import java.util.List;

public class AccountSetup extends Activity implements Constants {

	private Button updateBtn, deleteBtn;
	private CheckBox defaultChkBox;
	private Spinner authSpinner, secSpinner, accountSpinner;
	private ArrayAdapter<String> authAdapter, secAdapter, accountAdapter;
	private EditText hostEdit, userEdit, emailEdit, portEdit, passEdit, senderNameEdit;
	private List<String> accountNames;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup);
            
	    updateBtn = (Button) findViewById(R.id.accountSetupBtnUpdate);
        deleteBtn = (Button) findViewById(R.id.accountSetupBtnDelete);
	    defaultChkBox = (CheckBox) findViewById(R.id.accountSetupChkDefault);
        accountSpinner = (Spinner) findViewById(R.id.accountSetupSpinnerName);
        authSpinner = (Spinner) findViewById(R.id.accountSetupSpinnerAuth);
        secSpinner = (Spinner) findViewById(R.id.accountSetupSpinnerSec);
        emailEdit = (EditText) findViewById(R.id.accountSetupEditEmail);
	    hostEdit = (EditText) findViewById(R.id.accountSetupEditHost);
	    portEdit = (EditText) findViewById(R.id.accountSetupEditPort);
	    userEdit = (EditText) findViewById(R.id.accountSetupEditUser);
	    passEdit = (EditText) findViewById(R.id.accountSetupEditPassword);
	    senderNameEdit = (EditText) findViewById(R.id.accountSetupSenderName);

	    // When there are no stored names, the account spinner gets no adapter and the first
	    // account is preset as the default.
	    accountNames = Account.getNames(AccountSetup.this);
	    if(accountNames != null) {
	    	accountAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accountNames);
		    // "New..." comes after the stored names, so the other positions match indexes in
		    // accountNames: with two stored names, positions 0 and 1 load those accounts and
		    // position 2 is "New...".
		    accountAdapter.add("New...");
		    accountSpinner.setAdapter(accountAdapter);
	    } else {
	    	defaultChkBox.setChecked(true);
	    }
	    
	    authAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.accountAuthMethods));
	    authSpinner.setAdapter(authAdapter);

	    secAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, 
				getResources().getStringArray(R.array.accountSecurity));
	    secSpinner.setAdapter(secAdapter);

        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The "New..." entry is found by its text, so a stored account with that exact
				// name would be treated as this entry.
				if(accountAdapter.getPosition("New...") == pos) {
					emailEdit.setText("");
					hostEdit.setText("");
					// A new account starts with port 25 and the first authentication and security
					// options.
					portEdit.setText("25");
					userEdit.setText("");
					passEdit.setText("");
					senderNameEdit.setText("");
					defaultChkBox.setChecked(false);
					authSpinner.setSelection(0);
					secSpinner.setSelection(0);
				} else {
					Account currentAccount = new Account(AccountSetup.this,accountNames.get(pos));
					emailEdit.setText(currentAccount.getName());
					hostEdit.setText(currentAccount.getHost());
					portEdit.setText(currentAccount.getPort());
					userEdit.setText(currentAccount.getUser());
					passEdit.setText(currentAccount.getPassword());
					senderNameEdit.setText(currentAccount.getSenderName());
					// The stored text is looked up in the resource arrays, so it only finds a
					// spinner entry if it exactly matches one of them.
					authSpinner.setSelection(authAdapter.getPosition(currentAccount.getAuthentication()));
					secSpinner.setSelection(secAdapter.getPosition(currentAccount.getSecurity()));
					defaultChkBox.setChecked(currentAccount.isDefaultAccount());
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {} 
        });

        updateBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only e-mail, host and port are required. User, password and sender name may be
				// left empty.
				if( hostEdit.getText().length() !=0 && 
					portEdit.getText().length() !=0 && 
					emailEdit.getText().length() !=0) {
					Account currentAccount = new Account(AccountSetup.this,emailEdit.getText().toString());
					currentAccount.setHost(hostEdit.getText().toString());
					currentAccount.setPort(portEdit.getText().toString());
					currentAccount.setUser(userEdit.getText().toString());
					currentAccount.setPassword(passEdit.getText().toString());
					currentAccount.setSenderName(senderNameEdit.getText().toString());
					currentAccount.setDefaultAccount(defaultChkBox.isChecked());
					// The selected spinner text is stored as it is, which is the same text that is
					// matched again when the account is loaded.
					currentAccount.setAuthentication((String) authSpinner.getSelectedItem());
					currentAccount.setSecurity((String) secSpinner.getSelectedItem());
					currentAccount.save();
					finish();
				} else {
					// The activity stays open after the dialog, so the user can correct the
					// fields.
					new CustomDialog(AccountSetup.this,"E-Mail, Host and Port are mandatory Parameters!");
				}
			} 
        });
        
        deleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The account is chosen by the current e-mail text. An unsaved or edited address
				// refers to a different key than the account selected in the spinner.
				Account currentAccount = new Account(AccountSetup.this,emailEdit.getText().toString());
				currentAccount.delete();
				finish();
			}
        });

	}
}
