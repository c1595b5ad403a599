/*
 * Serves S/MIME requests from other apps. onCreate reads the intent action and a message Uri,
 * parses the content into a MimeMessage, and sets up the screen for decrypt, verify, encrypt, or
 * sign (and encrypt). VERIFY finishes straight from onCreate. The other actions wait for the
 * proceed button, whose listener uses the key alias, recipient info, recipient list and signer map
 * that onCreate stored in fields. The finishing methods returnMessage, returnError and returnOK
 * each close the database, set the activity result and call finish; error carries the text that
 * returnError hands back. Key passwords are read from the password field only when proceed runs.
 */
package at.brirono.android.x509tools.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import at.brirono.android.util.Base64;
import at.brirono.android.x509tools.Constants;
import at.brirono.android.x509tools.CustomDialog;
import at.brirono.android.x509tools.FileLogger;
import at.brirono.android.x509tools.R;
import at.brirono.android.x509tools.SMimeProcessor;
import at.brirono.android.x509tools.SendMail;
import at.brirono.android.x509tools.ValidationResult;
import at.brirono.android.x509tools.provider.X509Database;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org2.bouncycastle.asn1.x509.X509Extension;
import org2.bouncycastle.cms.CMSException;
import org2.bouncycastle.cms.KeyTransRecipientId;
import org2.bouncycastle.cms.RecipientId;
import org2.bouncycastle.cms.RecipientInformation;
import org2.bouncycastle.cms.RecipientInformationStore;
import org2.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.mail.smime.SMIMEEnveloped;
import org2.bouncycastle.mail.smime.SMIMEException;
import org2.bouncycastle.operator.OperatorCreationException;
import org2.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/**
 * This Activity acts as a provider to ACTION_SIGN, ACTION_VERIFY ,ACTION_ENCRYPT and ACTION_SIGN_AND_ENCRYPT
 * and ACTION_DECRYPT for external apps.
 */
public class SMime4External extends Activity implements Constants {

	private static final FileLogger log = new FileLogger();

	/**
	 * Text sent back in EXTRA_ERROR by returnError; when no branch sets it, it stays null and no
	 * extra is added.
	 */
	private String error = null;
	/**
	 * Alias of the key whose certificate matched a recipient of the encrypted message; set only in
	 * the DECRYPT branch of onCreate and read by the proceed listener together with the typed
	 * password.
	 */
	private String keyAlias = null;
	/**
	 * Store name and type, taken from the same matching database row as keyAlias.
	 */
	private String keyStore = null;
	private String keyStoreType = null;

	/**
	 * Message parsed from the caller's Uri; it stays null when opening or parsing fails, which
	 * onCreate then reports as an unreadable path.
	 */
	private MimeMessage msg = null;
	private CheckBox chkEnc;
	private CheckBox chkSign;
	private RadioGroup radioGroupCert;
	private EditText editPassword;
	/**
	 * Kept so the view-message button can hand the same Uri to SMimeViewer.
	 */
	private Uri uri;
	private String action;

	/**
	 * Opened in onCreate and closed by each finishing method and again by onDestroy.
	 */
	private X509Database db = null;
	/**
	 * Envelope entry that matched a stored certificate; it is non-null only after a successful
	 * lookup in the DECRYPT branch.
	 */
	private RecipientInformation recipient = null;
	/**
	 * Bare addresses of every recipient of the message, filled by the ENCRYPT and SIGN branches
	 * and checked against stored certificates before encryption.
	 */
	private ArrayList<String> rcptList = new ArrayList<String>();
	/**
	 * Keys are the cursor position plus one, so they start at 1 and never equal -1, the id
	 * RadioGroup reports when nothing is checked.
	 */
	private HashMap<Integer, String> signerCert = new HashMap<Integer, String>(); //used to map rdBtn.getId to database.keyalias
	
	/**
	 * Given to dialogs that should end the activity: any button click on them becomes returnError
	 * with the current error text.
	 */
	private DialogInterface.OnClickListener returnErrorListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			returnError();
		}
	};

	/**
	 * Runs when the user presses proceed, or at once for ENCRYPT through performClick. DECRYPT
	 * unlocks the key found in onCreate. Other actions sign first and then encrypt, so a signed
	 * result is what gets enveloped. A null result after these steps ends in a dialog tied to
	 * returnError; a non-null one is written out by returnMessage.
	 */
	private View.OnClickListener proceedBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				MimeMessage msgToReturn = null;

				if(DECRYPT.equalsIgnoreCase(action)) {

					// This local keyStore hides the field of the same name; the alias picks the
					// entry and the typed password unlocks it.
					KeyStore keyStore = db.getKeyStore(
							SMime4External.this,
							keyAlias,
							editPassword.getText().toString());

					PrivateKey privKey = (PrivateKey) keyStore.getKey(keyAlias,
							editPassword.getText().toString().toCharArray());

					// recipient is the envelope entry matched in onCreate for this key, so
					// decryption uses the recipient info that belongs to it.
					msgToReturn = SMimeProcessor.decrypt(msg, privKey, recipient);
				}
				else {
					// As action is not DECRYPT we check if we have to sign the message

					if(chkSign.isChecked()) {
						// The map is empty when no stored certificate matched the sender; signing
						// is then skipped, but encryption below may still run on the original
						// message.
						if(signerCert.isEmpty()) {
							new CustomDialog(SMime4External.this, "No signing certificate found!");
						}
						else {
							// The checked button id maps back to a key alias; with several
							// candidates the last row added is checked unless the user picks
							// another.
							String signerAlias = signerCert.get(radioGroupCert.getCheckedRadioButtonId());
							KeyStore keyStore = db.getKeyStore(
									SMime4External.this,
									signerAlias,
									editPassword.getText().toString());
							PrivateKey key = (PrivateKey) keyStore.getKey(signerAlias,
									editPassword.getText().toString().toCharArray());
							// From here to the end of the block, this local hides the signerCert
							// map.
							X509Certificate signerCert = (X509Certificate) keyStore.getCertificate(signerAlias);
							if(key != null && signerCert != null) {
								msgToReturn = SMimeProcessor.sign(msg, key, signerCert);
							} 
							else {
								new CustomDialog(SMime4External.this, "Error finding key and/or Certificate to sign message");
							}							
						}
					} //End sign
					// Now we check if we have to encrypt the message
					if(chkEnc.isChecked())
					{
						// First make sure we have certificates for every recipient
						// Try to find a certificate for every recipient in rcptList
						List<String> rcptWithoutCert = checkRcpts(rcptList);

						if(rcptWithoutCert.isEmpty()) {

							ArrayList<X509Certificate> certsForEnc = new ArrayList<X509Certificate>();

							// Every certificate stored for each trimmed address is added, so a
							// recipient with two certificates contributes both to the list.
							for (String rcpt : rcptList)
							{
								for(X509Certificate cert: db.getCertFromEmail(rcpt.trim())) {
									certsForEnc.add(cert);
									log.i(LOG_TAG, "encrypting mail for " + rcpt);
								}
							}
							// When signing produced a result, that signed message is encrypted;
							// otherwise the caller's message is encrypted as is.
							if(msgToReturn == null) {
								msgToReturn = SMimeProcessor.encrypt(msg, certsForEnc);
							}
							else {
								msgToReturn = SMimeProcessor.encrypt(msgToReturn, certsForEnc);
							}

						}
						else {
							new CustomDialog(SMime4External.this, "Error no certificates found for: " + rcptWithoutCert.toString());
						}
					}//End Encrypt

				}	
				// msgToReturn stays null when neither box was checked or a step above only showed
				// a dialog.
				if(msgToReturn != null) {
					returnMessage(msgToReturn);
				}
				else {
					new CustomDialog(
							SMime4External.this, 
							"Error processing message!",
							returnErrorListener
					);
				}
			} catch (CertificateEncodingException e) {
				// No listener is passed to these dialogs, so the activity stays open and the user
				// can try again, for example with another password.
				log.e("Error processing message: " + e.getStackTrace());
				new CustomDialog(SMime4External.this, "Error processing Message: " + e.getMessage());
				e.printStackTrace();
			} catch (MessagingException e) {
				log.e("Error processing message: " + e.getStackTrace());
				new CustomDialog(SMime4External.this, "Error processing Message: " + e.getMessage());
				e.printStackTrace();
			} catch (CMSException e) {
				log.e("Error processing message: " + e.getStackTrace());
				new CustomDialog(SMime4External.this, "Error processing Message: " + e.getMessage());
				e.printStackTrace();
			} catch (SMIMEException e) {
				log.e("Error processing message: " + e.getStackTrace());
				new CustomDialog(SMime4External.this, "Error processing Message: " + e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				log.e("Error processing message: " + e.getStackTrace());
				new CustomDialog(SMime4External.this, "Error processing Message: " + e.getMessage());
				e.printStackTrace();
			} catch (KeyStoreException e) {
				log.e("Error processing message: " + e.getStackTrace());
				new CustomDialog(SMime4External.this, "Error processing Message: " + e.getMessage());
				e.printStackTrace();
			} catch (NoSuchProviderException e) {
				log.e("Error processing message: " + e.getStackTrace());
				new CustomDialog(SMime4External.this, "Error processing Message: " + e.getMessage());
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				log.e("Error processing message: " + e.getStackTrace());
				new CustomDialog(SMime4External.this, "Error processing Message: " + e.getMessage());
				e.printStackTrace();
			} catch (CertificateException e) {
				log.e("Error processing message: " + e.getStackTrace());
				new CustomDialog(SMime4External.this, "Error processing Message: " + e.getMessage());
				e.printStackTrace();
			} catch (UnrecoverableKeyException e) {
				log.e("Error processing message: " + e.getStackTrace());
				// Reported as a wrong password, since the typed password is the one used to
				// recover the key.
				new CustomDialog(SMime4External.this, "Error processing Message: Wrong Key-Password!");
				e.printStackTrace();
			}catch (OperatorCreationException e) {
				log.e("Error processing message: " + e.getStackTrace());
				new CustomDialog(SMime4External.this, "Error processing Message: " + e.getMessage());
				e.printStackTrace();
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smime_for_external_apps);
		// Runs on each creation; Security.addProvider returns -1 and changes nothing when a
		// provider with the same name is already installed.
		Security.addProvider(new BouncyCastleProvider());
		SendMail.setMailCap();

		editPassword = (EditText) findViewById(R.id.smime4externEditPassword);
		radioGroupCert = (RadioGroup) findViewById(R.id.smime4externRadioGroupCert);
		chkEnc = (CheckBox) findViewById(R.id.smime4externchkEnc);
		chkSign = (CheckBox) findViewById(R.id.smime4externchkSign);
		Button btnProceed = (Button) findViewById(R.id.smime4externbtnProceed);
		Button btnCancel = (Button) findViewById(R.id.smime4externbtnCancel);
		TextView tvInfo = (TextView) findViewById(R.id.smime4externTvInfo);
		TextView tvSigEnc = (TextView) findViewById(R.id.smime4externTvSignEnc);
		Button btnViewMsg = (Button) findViewById(R.id.smime4externBtnViewMsg);

		// Cancel always reports back as an error with a fixed message.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log.d("Button Cancel pressed!");
				error = "Action canceled by user!";
				returnError();
			}
		});
		btnProceed.setOnClickListener(proceedBtnListener);

		Intent intent = getIntent();
		// The action picks the branch below; any action other than DECRYPT, VERIFY or ENCRYPT
		// falls into the sign branch.
		action = intent.getAction();
		uri = intent.getData(); //Get data from intent

		ContentResolver cr = getContentResolver();
		String callingAppName = "";
		// Try to determine calling Package
		ComponentName callingApp = getCallingActivity();
		// getCallingActivity is null unless the caller started this activity for a result; in that
		// case the name shown stays empty.
		if(callingApp != null) {
			try {
				// If the lookup throws NameNotFoundException, the component's package name is used
				// as is.
				callingAppName = getPackageManager().getPackageInfo(callingApp.getPackageName(), 0).packageName;
			} catch (PackageManager.NameNotFoundException e1) {
				// Fall back to the package name of the calling component
				callingAppName = callingApp.getPackageName();
			}
		}

		// Opened before the Uri check so the finishing methods, which close it, work on every
		// path.
		db = new X509Database(this);

		// Just do something if FileUri is provided
		if(uri != null) {
			try {
				// Parse the submitted data as a MimeMessage
				InputStream is = cr.openInputStream(uri);
				// Uses the process-wide default session built from system properties, with no
				// authenticator.
				Session session = Session.getDefaultInstance(System.getProperties(), null);
				try {
					msg = new MimeMessage(session, is);
				} finally {
					// The stream is closed whether parsing succeeds or not.
					is.close();
				}
			} catch (FileNotFoundException e) {
				error = "Error submitted file not found";
				log.e("Error submitted FileNotFound: " + e.getMessage());
				new CustomDialog(this, "Error submitted FileNotFound!", returnErrorListener);
				e.printStackTrace();
			} catch (MessagingException e) {
				error = "Error parsing submitted EMail - unable to process!";
				log.e("Error parsing submitted MimeMessage: " + e.getMessage());
				new CustomDialog(
						this,
						"Error parsing submitted EMail - unable to process!",
						returnErrorListener
				);
				e.printStackTrace();
			} catch (IOException e) {
				// This IOException can come from reading as well as from closing. msg may still be
				// null here, so the check below can raise a second dialog.
				log.e("Error closing inputstream: " + e.getMessage());
				new CustomDialog(this, "Error closing inputstream!", returnErrorListener);
				e.printStackTrace();
			}

			// Catches every failure above, and also a stream that yielded no message, turning it
			// into an error return.
			if(msg == null) {
				error = "Cannot read message from supplied path: " + uri.toString();
				new CustomDialog(
						this, 
						"Cannot read message from supplied path: " + uri.toString(), 
						returnErrorListener);
			}
			// The action is set to DECRYPTION 
			else if(DECRYPT.equalsIgnoreCase(action)) {
				// Here comes the code to show info message and find the key to decrypt with
				Cursor c = null;
				try {
					// Decrypt only needs the password, so the sign and encrypt controls and the
					// view button are hidden.
					tvInfo.setText("Request to decrypt message from:" + '\n' + callingAppName + '\n' + '\n' + "Please enter the key password and proceed!");
					// we don't need these at this stage
					chkEnc.setVisibility(View.GONE);
					chkSign.setVisibility(View.GONE);
					tvSigEnc.setVisibility(View.GONE);
					btnViewMsg.setVisibility(View.GONE);

					// A message that is not enveloped goes straight to an error return.
					if(SMimeProcessor.isencrypted(msg)) {
						SMIMEEnveloped env = new SMIMEEnveloped(msg);
						// rs holds the envelope's recipient entries, which are matched against
						// stored certificates below.
						RecipientInformationStore rs = env.getRecipientInfos();
						// Here comes the SQL to fill the RadioBtn's!!!
						c = db.db().query("certificates", 
								new String[] { 
										"c_subject", 
										"c_cert",
										"c_keyalias",
										"c_certstore", 
										"c_certstoretype"}, 
										"c_keyalias NOT NULL", 
										null, null, null, null);

						// Stops at the first certificate that matches and leaves the cursor on
						// that row, so the columns read after the loop belong to it. Rows without
						// a key alias were already dropped by the query.
						while(recipient == null && c.moveToNext()) {
							// Column 1 holds the certificate bytes; they are Base64-encoded and
							// wrapped in certificate armor so the X.509 CertificateFactory can
							// parse them.
							byte [] certFromDB = c.getBlob(1);
							String certB64 = 
								"-----BEGIN CERTIFICATE-----\n" + 
								Base64.encodeBase64String(certFromDB) +
								"-----END CERTIFICATE-----\n";
							InputStream cis = new ByteArrayInputStream(certB64.getBytes());
							X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(cis);

							// First attempt matches by the certificate's issuer and serial number.
							recipient = rs.get(new JceKeyTransRecipientId(cert));
							if(recipient == null) {
								// Fall back to matching the recipient by subject key identifier
								byte [] skiDerValue = cert.getExtensionValue(X509Extension.subjectKeyIdentifier.getId());
								// A certificate without a subject key identifier extension cannot
								// match this way, and the loop moves on.
								if(skiDerValue != null) {
									// getExtensionValue returns the extension wrapped in an OCTET
									// STRING; SubjectKeyIdentifierStructure unwraps it to the raw
									// identifier bytes.
									byte [] skiBytes = new SubjectKeyIdentifierStructure(
											skiDerValue).getKeyIdentifier();
									RecipientId recId = new KeyTransRecipientId(skiBytes);
									recipient = rs.get(recId);
								}
							}
						}
						// Decrypt offers only one key: a single button with the fixed id 1,
						// checked at once.
						if(recipient != null) {
							keyAlias = c.getString(2);
							keyStore = c.getString(3);
							keyStoreType = c.getString(4);
							RadioButton rdBtn = new RadioButton(radioGroupCert.getContext());
							rdBtn.setText(c.getString(0));
							rdBtn.setId(1);
							radioGroupCert.addView(rdBtn);
							radioGroupCert.check(1);
						}
						else {
							error = "Sorry no key found to decrypt message!";
							new CustomDialog(
									this, 
									"Sorry no key found to decrypt message!",
									returnErrorListener
							);
						}
					}
					else {
						error = "This message is not encrypted according S/MIME standards";
						new CustomDialog(
								this, 
								"This message is not encrypted according S/MIME standards",
								returnErrorListener
						);
					}
				} catch (MessagingException e) {
					// These dialogs have no returnErrorListener, so the activity stays open.
					log.e("Error decrypting message: " + e.getStackTrace());
					new CustomDialog(this, "Error decrypting Message: " + e.getMessage());
					e.printStackTrace();
				} catch (CMSException e) {
					log.e("Error decrypting message: " + e.getStackTrace());
					new CustomDialog(this, "Error decrypting Message: " + e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					log.e("Error decrypting message: " + e.getStackTrace());
					new CustomDialog(this, "Error decrypting Message: " + e.getMessage());
					e.printStackTrace();
				} catch (CertificateException e) {
					log.e("Error decrypting message: " + e.getStackTrace());
					new CustomDialog(this, "Error decrypting Message: " + e.getMessage());
					e.printStackTrace();
				} finally {
					if(c != null)
						c.close();
				}
			}
			// The action is set to VERIFY
			else if(VERIFY.equalsIgnoreCase(action)) {
				try {
					// Both results are created up front so the check below can read them even when
					// the message is not signed.
					ValidationResult.SignatureValidationResult sigValidationResult = new ValidationResult().new SignatureValidationResult();
					ValidationResult.CertificateValidationResult certValidationResult = new ValidationResult().new CertificateValidationResult();
					if(SMimeProcessor.issigned(msg)) {
						// Trust anchors come from the BKS store at SYSTEM_ROOT_STORE_PATH, loaded
						// through the provider named BC2.
						KeyStore ks = KeyStore.getInstance("BKS", "BC2");
						FileInputStream caStore = new FileInputStream(SYSTEM_ROOT_STORE_PATH);
						ks.load(caStore, "".toCharArray());
						caStore.close();
						// The signer certificate and intermediates from the signature check feed
						// the chain validation, done for the current time.
						sigValidationResult = SMimeProcessor.verifySignature(msg);
						certValidationResult = SMimeProcessor.validateCert(
								sigValidationResult.signerCertificate, 
								ks, 
								sigValidationResult.signerIntermediates, 
								new Date());
					}
					else {
						sigValidationResult.errors.add("Message not signed!");
					}
					// Any failing flag returns an error whose text joins every message, each
					// followed by a newline. For example, errors ["Message not signed!"] and none
					// from the certificate give "Message not signed!\n".
					if(!sigValidationResult.signatureValid || !certValidationResult.certValid || !certValidationResult.chainValid) {
						error = "";
						for(String s : sigValidationResult.errors) {
							error = error + s + "\n";
						}
						for(String s : certValidationResult.errors) {
							error = error + s + "\n";
						}
						returnError();
					}
					else {
						returnOK(); //Calls  finish() 
					}
				} catch (IOException e) {
					log.e("Error verifying message: " + e.getStackTrace());
					new CustomDialog(this, "Error verifying Message: " + e.getMessage());
					e.printStackTrace();
				} catch (KeyStoreException e) {
					log.e("Error verifying message: " + e.getStackTrace());
					new CustomDialog(this, "Error verifying Message: " + e.getMessage());
					e.printStackTrace();
				} catch (NoSuchProviderException e) {
					log.e("Error verifying message: " + e.getStackTrace());
					new CustomDialog(this, "Error verifying Message: " + e.getMessage());
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					log.e("Error verifying message: " + e.getStackTrace());
					new CustomDialog(this, "Error verifying Message: " + e.getMessage());
					e.printStackTrace();
				} catch (CertificateException e) {
					log.e("Error verifying message: " + e.getStackTrace());
					new CustomDialog(this, "Error verifying Message: " + e.getMessage());
					e.printStackTrace();
				} catch (MessagingException e) {
					log.e("Error verifying message: " + e.getStackTrace());
					new CustomDialog(this, "Error verifying Message: " + e.getMessage());
					e.printStackTrace();
				} catch (OperatorCreationException e) {
					log.e("Error verifying message: " + e.getStackTrace());
					new CustomDialog(this, "Error verifying Message: " + e.getMessage());
					e.printStackTrace();
				} catch (CMSException e) {
					log.e("Error verifying message: " + e.getStackTrace());
					new CustomDialog(this, "Error verifying Message: " + e.getMessage());
					e.printStackTrace();
				} catch (SMIMEException e) {
					log.e("Error verifying message: " + e.getStackTrace());
					new CustomDialog(this, "Error verifying Message: " + e.getMessage());
					e.printStackTrace();
				} catch (InvalidAlgorithmParameterException e) {
					log.e("Error verifying message: " + e.getStackTrace());
					new CustomDialog(this, "Error verifying Message: " + e.getMessage());
					e.printStackTrace();
				}
			} //End VERIFY
			// The action is is set to ENCRYPT
			else if(ENCRYPT.equalsIgnoreCase(action)) {
				tvInfo.setText("Request to encrypt message from" + '\n' + callingAppName + '\n' + '\n' + "Please enter the key password and proceed!");
				try {
					// First check if Message is already encrypted
					if(!SMimeProcessor.isencrypted(msg)) {
						// No - OK proceed
						// Check if we have a valid receipient list 
						if(msg.getRecipients(MimeMessage.RecipientType.TO) != null || msg.getRecipients(MimeMessage.RecipientType.CC) != null) {
							// Fill rcptList with all required receipients
							for(Address a : msg.getAllRecipients()) {
								// Each address is parsed again so only the bare address is kept:
								// "Team <team@host>" becomes "team@host".
								rcptList.add(new InternetAddress(a.toString()).getAddress());
							}
							
							// Checking encryption makes the proceed listener run its encrypt step.
							chkEnc.setChecked(true);
							
							// check if we have to start encryption process immediately
							if(ENCRYPT.equalsIgnoreCase(action)) {
								// Runs the proceed listener now instead of waiting for the user.
								btnProceed.performClick();
							}
						}
						else {
							// A message with no TO or CC recipient is treated like a parse failure
							// and ends through the catch below.
							throw new MessagingException();
						}
					}
					else {
						error = "Message already encrypted!";
						new CustomDialog(
								this, 
								"Message already encrypted!",
								returnErrorListener
						);
					}
				} catch (MessagingException e) {
					error = "Error parsing submitted EMail - unable to process!";
					log.e("Error parsing submitted MimeMessage: " + e.getMessage());
					new CustomDialog(
							this, 
							"Error parsing submitted EMail - unable to process!", 
							returnErrorListener
					);
					e.printStackTrace();
				}
			}
			// The action is set to SIGN or SIGN AND ENCRYPT
			else {
				tvInfo.setText("Request to sign (and encrypt) message from" + '\n' + callingAppName + '\n' + '\n' + "Please enter the key password and proceed!");

				// Get certificates from database
				// These become the RadioButtons!
				Cursor c = null;
				try {
					// First check if Message is already signed or encrypted
					if(!SMimeProcessor.issigned(msg) && !SMimeProcessor.isencrypted(msg)) {
						// No - OK proceed
						// Check if we have a valid receipient list 
						if(msg.getRecipients(MimeMessage.RecipientType.TO) != null || msg.getRecipients(MimeMessage.RecipientType.CC) != null) {
							// Fill rcptList with all required receipients
							for(Address a : msg.getAllRecipients()) {
								rcptList.add(new InternetAddress(a.toString()).getAddress());
							}
						}
						else {
							// Here a message without TO or CC reaches the catch, whose dialog ends
							// the activity.
							throw new MessagingException();
						}

						// from[0] is used only when the message has no Sender header.
						Address[] from = msg.getFrom();
						InternetAddress sender;
						
						// Use the Sender field if present, otherwise the first From address
						if(msg.getSender()==null){
							sender = new InternetAddress(from[0].toString());
						} else {
							sender = new InternetAddress(msg.getSender().toString());	
						}
						
						// The whole sender address must stand in the comma-joined c_email, compared
						// without case as LIKE did, so a sender "b@host" does not match "ab@host".
						c = db.db().query("certificates", 
								new String[] { 
										"c_subject", 
										"c_keyalias",
										}, 
								"c_keyalias NOT NULL AND instr(lower(',' || c_email || ','), lower(?)) > 0", 
								new String[] { "," + sender.getAddress() + "," },
								null, null, null);

						
						// Example of the query's match: c_email "ab@host,b@host" becomes
						// ",ab@host,b@host,", which contains ",b@host,", while "ab@host" alone
						// becomes ",ab@host," and does not. Each matching row adds one signer
						// button.
						while (c.moveToNext()) {
							RadioButton rdBtn = new RadioButton(radioGroupCert.getContext());
							rdBtn.setText(c.getString(0));
							// Ids are the cursor position plus one, so the first row gets 1 and
							// the last row added ends up checked; the same id maps to the row's
							// alias in signerCert.
							rdBtn.setId(c.getPosition()+1);
							radioGroupCert.addView(rdBtn);
							radioGroupCert.check(c.getPosition()+1);
							signerCert.put(c.getPosition()+1, c.getString(1));
						}	

						// Immediately check if we have valid recipients for all of them
						if(SIGNANDENCRYPT.equalsIgnoreCase(action)) {
							// Try to find a certificate for every recipient in rcptList
							List<String> rcptWithoutCert = checkRcpts(rcptList);
							// With SIGNANDENCRYPT, encryption is preselected only when every
							// recipient has a certificate; otherwise the dialog lists the
							// addresses that have none.
							if(!rcptWithoutCert.isEmpty()) {
								new CustomDialog(this, "Error no certificates found for: " + rcptWithoutCert.toString());
								chkEnc.setChecked(false);
							}
							else {
								chkEnc.setChecked(true);
							}
						}	

						if(SIGNANDENCRYPT.equalsIgnoreCase(action) || SIGN.equalsIgnoreCase(action)) {
							// If we have no certificate to sign the messages,disable chkSign
							if(radioGroupCert.getCheckedRadioButtonId() == -1) {
								// An id of -1 means no signer button was added, so signing is
								// turned off and cannot be turned back on.
								new CustomDialog(this, "No signing certificate found for: " + sender.toString());
								chkSign.setChecked(false);
								chkSign.setClickable(false);
							}
							else {
								chkSign.setChecked(true);
							}
						}

						// Registered after the initial setChecked calls, so it only guards later
						// changes. The setChecked(false) inside it calls back with isChecked
						// false, which does nothing.
						chkEnc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if(isChecked) {
									// First make sure we have certificates for every recipient
									// Try to find a certificate for every recipient in rcptList
									List<String> rcptWithoutCert = checkRcpts(rcptList);
									if(!rcptWithoutCert.isEmpty()) {
										new CustomDialog(SMime4External.this, "Error no certificates found for: " + rcptWithoutCert.toString());
										chkEnc.setChecked(false);
									}
								}
							}							
						});
						
						// now we register a onClickListener on the viewMessage Button
						btnViewMsg.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								//call smimeviewer to view msg:
								Intent intent = new Intent (SMime4External.this, SMimeViewer.class);
								// Opens the same Uri in SMimeViewer with the VIEW action; this
								// activity stays underneath.
								intent.setAction(VIEW);
								intent.setData(uri);
								startActivity(intent);								
							}
						});
					}
					else {
						error = "Message is already signed or encrypted!";
						new CustomDialog(
								this, 
								"Message is already signed or encrypted!",
								returnErrorListener
						);
					}

				} catch (MessagingException e) {
					log.e("Error processing message!");
					new CustomDialog(this, "Error processing message!", returnErrorListener);
					e.printStackTrace();
				} finally {
					if(c != null)
						c.close();
				}
			} // End SIGN or SIGN_AND_ENCRYPT
		}
		// Sorry but we need a msg to deal with... 
		else {
			error = "No Message data submitted by calling app!";
			new CustomDialog(
					this, 
					"No Message data submitted by calling app!", 
					returnErrorListener
			);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// also when the user leaves with back; closing it again does no harm
		db.close();
	}

	/**
	 * Prepare intent with result, set result to OK and quit the 
	 * activity with finish.
	 * 
	 * @param msgToReturn Signed or encrypted MimeMessage
	 * 
	 * @throws MessagingException 
	 * @throws IOException 
	 */
	private void returnMessage(MimeMessage msgToReturn) throws IOException, MessagingException {
		// The database is closed before the file is written; onDestroy closes it once more.
		db.close();
		File file;
		FileOutputStream fos;
		Intent intent = new Intent();
		// Tests the caller's msg, not msgToReturn; when msg is null the result carries no data
		// Uri.
		if(msg != null) {
			File dir = new File(Constants.TEMP_DIR);
			if(!dir.exists())
				dir.mkdirs();
			// A random UUID name keeps results in TEMP_DIR from overwriting each other; the caller
			// reads the file through the returned file Uri.
			file = new File(dir, UUID.randomUUID().toString() + ".msg");
			fos = new FileOutputStream(file);
			msgToReturn.writeTo(fos);
			fos.flush();
			fos.close();
			intent.setData(Uri.fromFile(file));
		}
		setResult(Activity.RESULT_OK, intent);
		log.d("calling finish ...");
		finish();
	}

	/**
	 * Prepare intent with error information, set result to ERROR and quit the 
	 * activity with finish.
	 */
	private void returnError() { 
		db.close();
		Intent intent = new Intent();
		// Cancel and the error branches set error before calling this; when it is null the result
		// has no EXTRA_ERROR.
		if(error != null)
			intent.putExtra(EXTRA_ERROR, error);
		setResult(Activity.RESULT_CANCELED, intent);
		log.d("calling finish ...");
		finish();
	}

	/**
	 * Used by VERIFY when the signature, the certificate and the chain all pass: RESULT_OK with an
	 * intent that carries no data.
	 */
	private void returnOK() { 
		db.close();
		Intent intent = new Intent();

		setResult(Activity.RESULT_OK, intent);
		log.d("calling finish ...");
		finish();
	}

	/**
	 * Verify that a database entry exists for every email address in 
	 * rcpts parameter.
	 * 
	 * @param rcptsorig ArrayList of e-mail addresses
	 * @return List of e-mail addresses without valid certificates
	 */
	private ArrayList<String> checkRcpts(ArrayList<String> rcptsorig) {

		// Works on a copy so the caller's list is left unchanged. Matching is an exact
		// String.equals lookup in the list from getEmailAddresses(true).
		ArrayList<String> rcpts = new ArrayList<String>(rcptsorig);
		List<String> emailWithCerts = db.getEmailAddresses(true);

		// Iterates the original while removing from the copy. For example, with rcpts [a, b, a]
		// and only a known, each a removes one copy and [b] is returned.
		for(String r : rcptsorig) {
			if(emailWithCerts.contains(r)) {
				rcpts.remove(r);
			}
		}
		rcpts.trimToSize();
		return rcpts;
	}

}
