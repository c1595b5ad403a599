/*
 * Composes an email, optionally S/MIME-signs and encrypts it, and sends it on a background thread.
 * The send button builds a plain multipart message from the text and attachments. When signing is
 * checked, it looks up the account's key alias and starts a password activity; onActivityResult
 * then signs the message and passes it to encrypt. Otherwise the message goes straight to encrypt.
 * encrypt sets the headers, collects recipient certificates and encrypts if asked, then starts
 * run() on a new thread; the handler dismisses the progress dialog and either finishes or shows
 * the error. plainMsg, signerAlias and mailToSend carry state between these separate callbacks,
 * and emailList and emailSelection are shared between the recipient dialog and its button handler.
 */
package at.brirono.android.x509tools.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;

import at.brirono.android.x509tools.Account;
import at.brirono.android.x509tools.Constants;
import at.brirono.android.x509tools.CustomDialog;
import at.brirono.android.x509tools.FileLogger;
import at.brirono.android.x509tools.R;
import at.brirono.android.x509tools.SMimeProcessor;
import at.brirono.android.x509tools.SendMail;
import at.brirono.android.x509tools.provider.X509Database;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org2.bouncycastle.cms.CMSException;
import org2.bouncycastle.mail.smime.SMIMEException;
import org2.bouncycastle.operator.OperatorCreationException;

public class SMimeComposer extends Activity implements Constants, Runnable {

	private Spinner accountSpinner;
	private Button clickBtn, addAttachment, addRcpt;
	private EditText mailText, subject;
	private X509Database db;
	private final FileLogger log = new FileLogger();
	private LinearLayout attachmentLayout;
	private MimeMessage plainMsg, mailToSend;
	/**
	 * Files attached in the order they were picked; each entry is also a value in btnList, so
	 * removing a button removes its file from here.
	 */
	private ArrayList<File> attachmentFiles = new ArrayList<File>();
	private HashMap<Button, File> btnList;
	/**
	 * Key alias chosen when the password dialog is started; onActivityResult reads it later to
	 * load the key and certificate.
	 */
	private String signerAlias;
	private ProgressDialog progressDialog;
	private MultiAutoCompleteTextView recipient;
	private ArrayAdapter<String> rcptAdapterEnc, rcptAdapterNoEnc;
	/**
	 * Check state for the recipient dialog, indexed like emailList; the dialog writes user ticks
	 * into this array in place.
	 */
	private boolean[] emailSelection = null;
	private CheckBox chkSign, chkEnc, chkSendToMe;

	private List<String> emailListEnc = new ArrayList<String>();
	private List<String> emailListNoEnc = new ArrayList<String>();
	/**
	 * Points to either emailListEnc or emailListNoEnc, chosen when the recipient dialog opens, and
	 * read again by DialogButtonClickHandler.
	 */
	private List<String> emailList = new ArrayList<String>();

	/**
	 * Builds the unsigned message from the current text and attachments, then either starts the
	 * password step for signing or hands the message to encrypt.
	 */
	private View.OnClickListener sendBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			String textToEnc = mailText.getText().toString();
			String r = recipient.getText().toString();
			
			// Recipient text of five characters or fewer is treated as no recipient at all.
			if (r.length() > 5) {
				// Create new message
				plainMsg = new MimeMessage(Session.getInstance(new Properties()));
				try {
					// Create message part (text) 
					BodyPart messageBodyPart = new MimeBodyPart();
					messageBodyPart.setText(textToEnc);

					// Create multipart and add text to it
					Multipart multipart = new MimeMultipart();
					multipart.addBodyPart(messageBodyPart);

					// Add attachments
					for (File f : attachmentFiles) {
						// Each attachment becomes its own body part after the text part, named by
						// the file's base name and read from disk through a FileDataSource.
						BodyPart messageBodyPart1 = new MimeBodyPart();
						DataSource source = new FileDataSource(f);
						messageBodyPart1.setDataHandler(new DataHandler(source));
				        messageBodyPart1.setFileName(f.getName());
						multipart.addBodyPart(messageBodyPart1);
					}
					// adding the multipart to the plain message
					plainMsg.setContent(multipart);
					
					// Signing is asynchronous. The message and key alias are stored, the password
					// activity is started, and the REQ_CODE_PASSWORD_KEY result in onActivityResult signs and
					// then calls encrypt.
					if (chkSign.isChecked()) {
						// Get private key for signing email
			    		List<String> signerList = db.getKeyAliasFromEmail((String)accountSpinner.getSelectedItem());
			    		// Only the first alias returned for the selected account is used for
			    		// signing.
			    		if (!signerList.isEmpty()) {
			    			Intent intent = new Intent(SMimeComposer.this, PasswordDialog.class);
			    			
			    			Cursor c = db.db().query(
			    					"certificates",
			    					new String[] {"c_subject"},
			    					"c_keyalias = ?",
			    					new String[]{signerList.get(0)},
			    					null, null, null);
		    				// Stays empty if no certificate row matches the alias; otherwise each
		    				// comma-separated part of the subject is shown on its own line in the
		    				// password prompt.
		    				String certSubject = "";
		    				if (c.moveToFirst()) {
		    					certSubject = c.getString(0).replace(",", "\n");
		    				}
		    				if (c != null) {
		    					c.close();
		    				}
		    				
			    			// Store key alias for later use
			    			signerAlias = signerList.get(0);
			    			
			    			intent.putExtra(INTENT_KEY_PASSWORD_DIALOG_TEXT, "Please enter your password for the key with subject: \n" + certSubject + "\n");
				            intent.putExtra(INTENT_KEY_REQ_CODE, REQ_CODE_PASSWORD_KEY);
				            // The request code routes the result to the signing branch of
				            // onActivityResult.
				            SMimeComposer.this.startActivityForResult(intent, REQ_CODE_PASSWORD_KEY);
			    		} else {
			    			new CustomDialog(SMimeComposer.this, "Error: no signing key for email " + accountSpinner.getSelectedItem() + " with valid certificate found!");
			    		}
					} else {
						encrypt(plainMsg);
					}
				} catch (MessagingException e) {
					log.e(LOG_TAG, "Error creating the message: " + e, e.getStackTrace());
					new CustomDialog(SMimeComposer.this, "Error  creating the message:\n" + e.getMessage());
				}
			} else {
				new CustomDialog(SMimeComposer.this, "Please choose at least one recipient!");
			}
		}
	};
	
	/**
	 * Wires up the views, opens the database and fills both recipient suggestion lists before
	 * draw() attaches listeners and adapters.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.smime_composer);

		clickBtn = (Button)findViewById(R.id.sendEncMailbtnSend);
		addAttachment = (Button)findViewById(R.id.sendEncMailbtnAddAttachment);
		addRcpt = (Button)findViewById(R.id.sendEcnMailbtnAddTo);
		accountSpinner = (Spinner)findViewById(R.id.sendEncMailAccountSpinner);
		recipient = (MultiAutoCompleteTextView)findViewById(R.id.sendEncMailmultiACTV);
		mailText = (EditText)findViewById(R.id.sendEncMailmailText);
		subject = (EditText)findViewById(R.id.sendEncMaileditSubject);
		attachmentLayout = (LinearLayout)findViewById(R.id.sendEncMailattachmentLinearLayout);
		chkSign = (CheckBox)findViewById(R.id.sendEncMailchkSign);
		chkEnc = (CheckBox)findViewById(R.id.sendEncMailchkEnc);
		chkSendToMe = (CheckBox)findViewById(R.id.sendEncMailchkCopyToMe);

		btnList = new HashMap<Button, File>();

		// Set MailCap for SMIMEProcessor
		SendMail.setMailCap();

		// This database stays open for the activity's lifetime and is closed in onDestroy or just
		// before finishing.
		db = new X509Database(this);

		// Get all E-Mail addresses from contacts
		ContentResolver cr = getContentResolver();
		// Every contact email is parsed as an InternetAddress and stored in lower case for the
		// non-encrypted suggestion list; entries that fail to parse are logged and skipped.
		Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null, null);
		
		while (emailCursor.moveToNext()) {
		    String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		    try {
		    	InternetAddress toUser = new InternetAddress(email);
		    	emailListNoEnc.add(toUser.getAddress().toLowerCase());
		    } catch (AddressException e1) {
		    	log.e("Error parsing all contact email addresses!");
		      }		    
		}
		emailCursor.close();
		
		// Retrieve email addresses with certificates from database
		emailListEnc = db.getEmailAddresses(true);

		rcptAdapterEnc = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, emailListEnc);
		rcptAdapterNoEnc = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, emailListNoEnc);

	    // Both adapters sort with String.compareTo, which orders upper case before lower case.
	    rcptAdapterEnc.sort(new Comparator<String>() {
			@Override
			public int compare(String object1, String object2) {
				return object1.compareTo(object2);
			}
	    });
	    rcptAdapterNoEnc.sort(new Comparator<String>() {
			@Override
			public int compare(String object1, String object2) {
				return object1.compareTo(object2);
			}
	    });

	    
		// Get incoming extras
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Extras from the starting intent prefill the body, subject and recipient fields.
		if (extras != null) {
			if (extras.containsKey(INTENT_KEY_MAIL_TEXT)) {
				mailText.setText(extras.getString(INTENT_KEY_MAIL_TEXT));
			}
			if (extras.containsKey(INTENT_KEY_MAIL_SUBJECT)) {
				subject.setText(extras.getString(INTENT_KEY_MAIL_SUBJECT));
			}
			if (extras.containsKey(INTENT_KEY_MAIL_TO)) {
				recipient.setText(extras.getString(INTENT_KEY_MAIL_TO));
			}
		}
	    draw();
	}

	/**
	 * Installs the adapters and listeners and rebuilds the attachment row from btnList, so it is
	 * called again after every attachment change.
	 */
	private void draw() {
		
		// Recipients
		recipient.setAdapter(rcptAdapterEnc);
		recipient.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

		// Send
		clickBtn.setText("Send email ...");
		clickBtn.setOnClickListener(sendBtnListener);

		// Accounts
		List<String> accountNames = Account.getNames(this);
		// With no accounts, the user gets a dialog whose button closes the database and the
		// activity.
		if (accountNames != null) {
			ArrayAdapter<String> accountAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accountNames);				
			accountSpinner.setAdapter(accountAdapter);
		} else {
			new CustomDialog(SMimeComposer.this, "Please create a SMTP account first!", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					db.close();
					SMimeComposer.this.finish();
				}});
		}

		// Attachments
		attachmentLayout.removeAllViews();
		// Buttons are re-added in HashMap key order, which need not match the order in which files
		// were added.
		for (Button b : btnList.keySet()) {
			attachmentLayout.addView(b);
		}

		// Checkboxes
		chkEnc.setChecked(true);
		chkEnc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					recipient.setAdapter(rcptAdapterEnc);
				} else {
					recipient.setAdapter(rcptAdapterNoEnc);
				}
			}
		});
		
		// Add recipients
		addRcpt.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {

				// The list offered in the dialog follows the encryption box, so encrypted mail
				// only offers addresses that have certificates in the database.
				if (chkEnc.isChecked()) {
					emailList = emailListEnc;
				} else {
					emailList = emailListNoEnc;
				}
				emailSelection = new boolean[emailList.size()];

				String r = recipient.getText().toString();
	    		List<String> recipients = new ArrayList<String>();
	    		if (r.length() > 8) {
	    			recipients.addAll(Arrays.asList(r.substring(0, r.length()-2).split(",")));
	    		}
	    		for (int i=0;i<emailList.size();i++) {
	    			if (recipients.contains(emailList.get(i))) {
	    				emailSelection[i] = true;
	    			}
	    			// Entries after the first keep the space that followed the comma, so they are
	    			// matched with a leading space as well.
	    			if (recipients.contains(" " + emailList.get(i))) {
	    				emailSelection[i] = true;
	    			}
	    		}
		        CharSequence[] list = new CharSequence[emailList.size()];
		        emailList.toArray(list);
		     
		        AlertDialog.Builder dlg = new AlertDialog.Builder(SMimeComposer.this)
		        			.setTitle("Recipients")
		        			.setMultiChoiceItems(list, emailSelection, new DialogSelectionClickHandler())
		        			.setPositiveButton("OK", new DialogButtonClickHandler());
		        dlg.create().show();
		    }
		});

		// Add attachments
		addAttachment.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	Intent storeActivity = new Intent(SMimeComposer.this.getApplicationContext(), FileSelector.class);
		    	SMimeComposer.this.startActivityForResult(storeActivity, REQ_CODE_FILE_SELECTOR);
		    }
		});
	}
	
	/*
	 * Handles the results of the file selector (attachments) and the password dialog (signing)
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {  
		super.onActivityResult(requestCode, resultCode, intent);
		// The intent is null when the started activity returns without data, such as on cancel.
		Bundle extras = intent != null ? intent.getExtras() : null;
		switch(requestCode) {
			// A picked file is added both to attachmentFiles and as a button; clicking that button
			// removes the file and redraws.
			case REQ_CODE_FILE_SELECTOR:
				if (extras != null && resultCode == RESULT_OK) {
					String filename = extras.getString(RETURN_KEY_FILE_SELECTOR_FILEPATH);
					File file = new File(filename);
					attachmentFiles.add(file);
					final Button fileBtn = new Button(this);
					fileBtn.setText(file.getName());
					fileBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The clicked view is the key, so the file mapped to that button is
							// removed from the attachment list.
							attachmentFiles.remove(btnList.get(v));
							btnList.remove(v);
							draw();
						}
					});
					btnList.put(fileBtn, file);
				}
				// Redraw runs on cancel as well, so the attachment row always reflects btnList.
				draw();
				break;
			// Second half of the signing flow started by the send button: it uses the stored
			// signerAlias and plainMsg.
			case REQ_CODE_PASSWORD_KEY:
				if (extras != null && resultCode == RESULT_OK) {
					String keyPassword = extras.getString(RETURN_KEY_PASSWORD_DIALOG_PASS);
					MimeMessage signedMsg = null;
					try {
						// The entered password both opens the key store and unlocks the private
						// key stored under the alias.
						KeyStore keyStore = db.getKeyStore(SMimeComposer.this, signerAlias, keyPassword);
						PrivateKey key = (PrivateKey)keyStore.getKey(signerAlias, keyPassword.toCharArray());
						X509Certificate cert = (X509Certificate)keyStore.getCertificate(signerAlias);
						
						if (key != null && cert != null) {
							// Sign the message
							signedMsg = SMimeProcessor.sign(plainMsg, key, cert);
						} else {
							new CustomDialog(SMimeComposer.this, "Error finding Key and/or Certificate to sign message");
						}
					} catch (NoSuchAlgorithmException e) {
						log.e(LOG_TAG, "Error signing message: " + e, e.getStackTrace());
						new CustomDialog(SMimeComposer.this, "Error signing message:\n" + e.getMessage());
					} catch (UnrecoverableKeyException e) {
						log.e(LOG_TAG, "Error signing message: " + e, e.getStackTrace());
						new CustomDialog(SMimeComposer.this, "Error signing message:\n" + e.getMessage());
					} catch (CertificateEncodingException e) {
						log.e(LOG_TAG, "Error signing message: " + e, e.getStackTrace());
						new CustomDialog(SMimeComposer.this, "Error signing message:\n" + e.getMessage());
					} catch (KeyStoreException e) {
						log.e(LOG_TAG, "Error signing message: " + e, e.getStackTrace());
						new CustomDialog(SMimeComposer.this, "Error signing message:\n" + e.getMessage());
					} catch (IOException e) {
						log.e(LOG_TAG, "Error signing message: " + e, e.getStackTrace());
						new CustomDialog(SMimeComposer.this, "Error signing message:\n" + e.getMessage());
					} catch (MessagingException e) {
						log.e(LOG_TAG, "Error signing message: " + e, e.getStackTrace());
						new CustomDialog(SMimeComposer.this, "Error signing message:\n" + e.getMessage());
					} catch (SMIMEException e) {
						log.e(LOG_TAG, "Error signing message: " + e, e.getStackTrace());
						new CustomDialog(SMimeComposer.this, "Error signing message:\n" + e.getMessage());
					} catch (OperatorCreationException e) {
						log.e(LOG_TAG, "Error signing message: " + e, e.getStackTrace());
						new CustomDialog(SMimeComposer.this, "Error signing message:\n" + e.getMessage());
					} catch (NoSuchProviderException e) {
						log.e(LOG_TAG, "Error signing message: " + e, e.getStackTrace());
						new CustomDialog(SMimeComposer.this, "Error signing message:\n" + e.getMessage());
					} catch (CertificateException e) {
						log.e(LOG_TAG, "Error signing message: " + e, e.getStackTrace());
						new CustomDialog(SMimeComposer.this, "Error signing message:\n" + e.getMessage());
					}
					// Runs even after an exception: signedMsg is then still null, and encrypt
					// reports the failed signature instead of sending.
					encrypt(signedMsg);	
				} else {
					new CustomDialog(SMimeComposer.this, "Please enter your password to sign the message!");
				}
				break;
		}
	}
	
	/**
	 * Receives either the plain message or the signed one; null means signing failed, and nothing
	 * is sent.
	 */
	private void encrypt(MimeMessage msgToEncrypt) {
		if (msgToEncrypt == null) {
			new CustomDialog(SMimeComposer.this, "Signature failed!");
		} else {
			try {
				String r = recipient.getText().toString();
				if (r.trim().endsWith(",")) {
					r = r.substring(0, r.length()-1);
				}
				String[] recipients = r.split(",");
				Account account = new Account(this, (String)accountSpinner.getSelectedItem());
				// The sender display name is added only when the account has one.
				if (account.getSenderName() != null) {
					msgToEncrypt.setFrom(new InternetAddress(account.getName(), account.getSenderName()));
				} else {
					msgToEncrypt.setFrom(new InternetAddress(account.getName()));					
				}

				for (String rcpt : recipients) {
					Address toUser  = new InternetAddress(rcpt.trim());
					msgToEncrypt.addRecipient(javax.mail.Message.RecipientType.TO, toUser);
				}
				msgToEncrypt.setSentDate(new Date());
				msgToEncrypt.setSubject(subject.getText().toString());
				
				// Get certificates for recipients
				ArrayList<X509Certificate> certsForEnc = new ArrayList<X509Certificate>();
				if (chkEnc.isChecked()) {
					for (String rcpt : recipients) {
						// One recipient without a database entry aborts the whole send before any
						// encryption happens.
						if (!emailListEnc.contains(rcpt.trim())) {
							new CustomDialog(this, "Cannot encrypt message - no certificate found for " + rcpt);
							return;
						} else {
							for (X509Certificate c : db.getCertFromEmail(rcpt.trim())) {
								certsForEnc.add(c);
								log.i(LOG_TAG, "encrypting mail for "+rcpt);
							}
						}
					}
				}
				
				// Add certificate for myself
				if (chkSendToMe.isChecked()) {
					// The sender is added as a TO recipient, and its certificates join the list
					// that is used only when encryption is checked.
					msgToEncrypt.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress((String)accountSpinner.getSelectedItem()));
					for (X509Certificate cert : db.getCertFromEmail((String)accountSpinner.getSelectedItem())) {
						certsForEnc.add(cert);
						log.i(LOG_TAG, "encrypting mail for youself!");
					}
				}
				
				// Headers must be written out before the message is encrypted or sent as is.
				msgToEncrypt.saveChanges();
				// Encrypt and send the mail
				if (chkEnc.isChecked()) {
					mailToSend = SMimeProcessor.encrypt(msgToEncrypt, certsForEnc);
				} else {
					mailToSend = msgToEncrypt;
				}
				// The progress dialog cannot be cancelled; it stays until the handler gets the
				// send result.
				progressDialog = ProgressDialog.show(this, "", "Sending email...", true, false);

				Thread thread = new Thread(this);
				thread.start();
				return;
			} catch (FileNotFoundException e) {
				log.e(LOG_TAG, "Error encrypting message: " + e, e.getStackTrace());
				new CustomDialog(this, "Error encrypting message:\n" + e.getMessage());
			} catch (IOException e) {
				log.e(LOG_TAG, "Error encrypting message: " + e, e.getStackTrace());
				new CustomDialog(this, "Error encrypting message:\n" + e.getMessage());
			} catch (MessagingException e) {
				log.e(LOG_TAG, "Error encrypting message: " + e, e.getStackTrace());
				new CustomDialog(this, "Error encrypting message:\n" + e.getMessage());
			} catch (CMSException e) {
				log.e(LOG_TAG, "Error encrypting message: " + e, e.getStackTrace());
				new CustomDialog(this, "Error encrypting message:\n" + e.getMessage());
			} catch (CertificateEncodingException e) {
				log.e(LOG_TAG, "Error encrypting message: " + e, e.getStackTrace());
				new CustomDialog(this, "Error encrypting message:\n" + e.getMessage());
			} catch (SMIMEException e) {
				log.e(LOG_TAG, "Error encrypting message: " + e, e.getStackTrace());
				new CustomDialog(this, "Error encrypting message:\n" + e.getMessage());
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Also runs when the user leaves without sending; closing the database again does no harm.
		super.onDestroy();
		// also when the user leaves without sending; closing it again does no harm
		db.close();
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may dismiss the dialog and finish the activity.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	// A null error string from SendMail.sendMail means success: the activity closes. Any
        	// other value is shown to the user, and the composer stays open.
        	String result = msg.getData().getString("error");
        	progressDialog.dismiss();
        	if (result == null) {
        		db.close();
        		SMimeComposer.this.finish();
        	} else {
        		new CustomDialog(SMimeComposer.this, "Error sending email:\n" + result);
        	}
        }
    };		

	@Override
	public void run() {
		// Runs on the worker thread started by encrypt and sends mailToSend through the selected
		// account, then passes the result to the handler.
		String result = SendMail.sendMail(mailToSend, new Account(getBaseContext(), (String)accountSpinner.getSelectedItem()));
		Message osMsg = new Message();
		Bundle data = new Bundle();
		data.putString("error", result);
		osMsg.setData(data);
		handler.sendMessage(osMsg);
	}

    /**
     * On OK, appends each ticked address followed by ", " unless its text already appears in the
     * recipient field.
     */
    public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
			    case DialogInterface.BUTTON_POSITIVE:
	        		String rcpts = recipient.getText().toString();
		    		for (int i=0; i<emailList.size();i++) {
		    			if (emailSelection[i]) {
		    				if (!rcpts.contains(emailList.get(i))) {
		    					rcpts = rcpts + emailList.get(i) + ", ";
		    				}
		    			}
		    		}
	    			recipient.setText(rcpts);
			    	break;
			 }
	    }
    }

	/**
	 * Ticks are already written into emailSelection by the dialog itself, so this listener has
	 * nothing to do.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
		}
    }		
}
