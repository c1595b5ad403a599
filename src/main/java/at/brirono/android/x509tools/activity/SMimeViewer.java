/*
 * Displays an e-mail or a CMS (p7m) file handed over by a view intent: it decrypts enveloped data
 * with a private key stored in the app's certificate database, checks signatures, fills the header
 * views, shows the body as text or HTML, and lists attachments as buttons to open or save.
 * onCreate reads the URI and either parses a whole MIME message or inspects the CMS type.
 * Encrypted input stores the matching recipient and key alias in fields and asks for a password in
 * a separate activity. onActivityResult then calls decrypt. Every successful path ends in
 * parseMimeBodyPart, which calls draw. The header text views double as state: draw, the options
 * menu and reply building all test whether the From text is empty.
 */
package at.brirono.android.x509tools.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.brirono.android.util.Base64;
import at.brirono.android.x509tools.Constants;
import at.brirono.android.x509tools.CustomDialog;
import at.brirono.android.x509tools.FileLogger;
import at.brirono.android.x509tools.FullX509Certificate;
import at.brirono.android.x509tools.R;
import at.brirono.android.x509tools.SMIMEInspector;
import at.brirono.android.x509tools.SendMail;
import at.brirono.android.x509tools.Utils;
import at.brirono.android.x509tools.provider.X509Database;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org2.bouncycastle.asn1.x509.X509Extension;
import org2.bouncycastle.cert.X509CertificateHolder;
import org2.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org2.bouncycastle.cms.CMSEnvelopedData;
import org2.bouncycastle.cms.CMSException;
import org2.bouncycastle.cms.CMSSignedData;
import org2.bouncycastle.cms.KeyTransRecipientId;
import org2.bouncycastle.cms.RecipientId;
import org2.bouncycastle.cms.RecipientInformation;
import org2.bouncycastle.cms.RecipientInformationStore;
import org2.bouncycastle.cms.SignerInformation;
import org2.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org2.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org2.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.mail.smime.SMIMESigned;
import org2.bouncycastle.mail.smime.SMIMEUtil;
import org2.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/**
 * Implementing Constants lets the class use request codes, intent keys and directory constants
 * without qualification.
 */
public class SMimeViewer extends Activity implements Constants {

	private TextView mailText;
	private TextView tvFrom, tvSubject, tvTo, tvCc, tvDate, tvSigned;
	private TextView tvFromText, tvSubjectText, tvToText, tvCcText, tvDateText, tvSignedText;
	private TextView attachmentText;
	private LinearLayout attachmentLayout;
	private Button btnExpandHeaders;
	private static final FileLogger log = new FileLogger();

	/**
	 * PEM text of the signer certificate chosen by setSignerCert; handed to CertificateViewer when
	 * the signed label is tapped and to CertificateStore on import.
	 */
	private String signerCert;

	/**
	 * Recipient list of the enveloped data, searched in onCreate for an entry whose key is held in
	 * the database.
	 */
	private RecipientInformationStore recipients;
	/**
	 * Set only from the password dialog's result; decrypt uses it both to open the key store and
	 * to recover the private key from it.
	 */
	private String password = null;
	/**
	 * Read by draw to show or hide To, Cc and Date; the header button flips it, and a full MIME
	 * message starts with it set to true.
	 */
	private boolean isExpandHeaders = false;

	/**
	 * Attachment parts keyed by file name, so two parts with the same name keep only the later
	 * one; draw makes one button per key.
	 */
	private HashMap<String, Part> attachments = new HashMap<String, Part>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smime_viewer);
		// we need to setup the mailcaps for parsing the attachments and letting
		// Android choose the required apps
		SendMail.setMailCap();
		// also add the BC provider for PKCS7 related stuff
		Security.addProvider(new BouncyCastleProvider());

		mailText = (TextView) findViewById(R.id.bodySMIMEViewer);
		btnExpandHeaders = (Button) findViewById(R.id.smimeViewerBtnExpandHeader);
		tvFrom = (TextView) findViewById(R.id.smimeViewerTVfrom);
		tvFromText = (TextView) findViewById(R.id.smimeViewerTVfromText);
		tvSubject = (TextView) findViewById(R.id.smimeViewerTVsubject);
		tvSubjectText = (TextView) findViewById(R.id.smimeViewerTVsubjectText);
		tvTo = (TextView) findViewById(R.id.smimeViewerTVto);
		tvToText = (TextView) findViewById(R.id.smimeViewerTVtoText);
		tvCc = (TextView) findViewById(R.id.smimeViewerTVcc);
		tvCcText = (TextView) findViewById(R.id.smimeViewerTVccText);
		tvDate = (TextView) findViewById(R.id.smimeViewerTVdate);
		tvDateText = (TextView) findViewById(R.id.smimeViewerTVdateText);
		tvSigned = (TextView) findViewById(R.id.smimeViewerTVsigned);
		tvSignedText = (TextView) findViewById(R.id.smimeViewerTVsignedText);
		attachmentLayout = (LinearLayout) findViewById(R.id.smimeViewerattachmentLinearLayout);
		attachmentText = (TextView) findViewById(R.id.smimeViewerattachmentText);

		ImageView footer = (ImageView) findViewById(R.id.footer);
		footer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the footer image opens the vendor page in a browser.
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/x509tools"));
				startActivity(myIntent);
			}
		});

		btnExpandHeaders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isExpandHeaders = !isExpandHeaders;
				draw();
			}
		});

		Intent intent = getIntent();
		Uri uri = intent.getData();
		ContentResolver cr = this.getContentResolver();

		MimeMessage msg = null;

		// This branch is tested first, so a URI whose action matches VIEW is always parsed as a
		// full MIME message and never reaches the CMS branch below.
		if (uri != null && VIEW.equalsIgnoreCase(intent.getAction())) {
			// read data
			try {
				InputStream is = cr.openInputStream(uri);
				Session session = Session.getDefaultInstance(System.getProperties(), null);
				msg = new MimeMessage(session, is);
				// The MimeMessage constructor has already parsed the whole stream, so it can be
				// closed here.
				is.close();
				// The message content is copied into a plain body part so that parseMimeBodyPart
				// can handle it like a decrypted or unwrapped part; the original message headers
				// are passed separately.
				MimeBodyPart msgToDisplay = new MimeBodyPart();
				msgToDisplay.setContent(msg.getContent(), msg.getContentType());
				// setContent keeps a multipart's type out of the headers that isMimeType reads
				msgToDisplay.setHeader("Content-Type", msg.getContentType());
				isExpandHeaders = true;
				parseMimeBodyPart(msgToDisplay, msg.getAllHeaders());
			} catch (FileNotFoundException e) {
				log.e("Error submitted FileNotFound: " + e.getMessage());
				new CustomDialog(this, "Error submitted FileNotFound!");
				e.printStackTrace();
			} catch (MessagingException e) {
				log.e("Error parsing submitted MimeMessage: " + e.getMessage());
				new CustomDialog(this, "Error parsing submitted EMail - unable to process!");
				e.printStackTrace();
			} catch (IOException e) {
				log.e("Error parsing submitted MimeMessage: " + e.getMessage());
				new CustomDialog(this, "Error parsing submitted EMail - no content found!");
				e.printStackTrace();
			}
		} else if (uri != null && intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)) {
			// read data
			try {
				InputStream is = cr.openInputStream(uri);
				// Detecting the type reads from the stream, so the stream is closed and opened
				// again to hand the CMS parser the data from its start.
				SMIMEInspector.CMSContentType cmsType = SMIMEInspector.getContentType(is);
				is.close();
				is = cr.openInputStream(uri);

				if (cmsType == SMIMEInspector.CMSContentType.ENVELOPEDDATA
						|| cmsType == SMIMEInspector.CMSContentType.SIGNEDANDENVELOPEDDATA) {
					CMSEnvelopedData ed = new CMSEnvelopedData(is);
					recipients = ed.getRecipientInfos();
					// Only rows with a key alias are fetched, because only those certificates have
					// a private key that could decrypt; column 0 is the subject, 1 the alias and 2
					// the encoded certificate.
					X509Database db = new X509Database(this);
					SQLiteDatabase dbase = db.db();
					Cursor c = dbase.query("certificates", new String[] { "c_subject", "c_keyalias", "c_cert" },
							"c_keyalias NOT NULL", null, null, null, null);
					// The loop stops at the first certificate that matches a recipient, so the
					// cursor stays on that row and the subject and alias read below belong to the
					// matching key.
					while (recipient == null && c.moveToNext()) {
						X509Certificate cert = new FullX509Certificate(c.getBlob(2)).getCertificate();
						recipient = recipients.get(new JceKeyTransRecipientId(cert));
						if (recipient == null) {
							// fall back to matching the recipient by subject key identifier
							byte[] skiDerValue = cert.getExtensionValue(X509Extension.subjectKeyIdentifier.getId());
							if (skiDerValue != null) {
								// getExtensionValue returns the extension still wrapped in an
								// OCTET STRING; the structure unwraps it to the raw identifier
								// bytes that a recipient id compares.
								byte[] skiBytes = new SubjectKeyIdentifierStructure(skiDerValue).getKeyIdentifier();
								RecipientId recId = new KeyTransRecipientId(skiBytes);
								recipient = recipients.get(recId);
							}
						}
					}

					// Decryption cannot run yet because the password is unknown, so recipient and
					// alias stay in fields until onActivityResult calls decrypt.
					if (recipient != null) {
						String certSubject = c.getString(0).replace(",", "\n");
						alias = c.getString(1);
						c.close();
						db.close();
						Intent pwdIntent = new Intent(this, PasswordDialog.class);
						pwdIntent.putExtra(INTENT_KEY_PASSWORD_DIALOG_TEXT, "Please enter your password for the key with subject: \n"
								+ certSubject + "\n");
						// The request code goes both into the extras and into
						// startActivityForResult; onActivityResult switches on the latter.
						pwdIntent.putExtra(INTENT_KEY_REQ_CODE, REQ_CODE_DECRYPT_P7M);
						startActivityForResult(pwdIntent, REQ_CODE_DECRYPT_P7M);
					} else {
						c.close();
						db.close();
						new CustomDialog(this, "Sorry no key found to decrypt message!");
					}
				} else if (cmsType == SMIMEInspector.CMSContentType.SIGNEDDATA) {
					// this should be a signed data encapsulation
					CMSSignedData s = new CMSSignedData(is);
					// The encapsulated content is buffered in memory and parsed as a MIME body
					// part, so signed-only p7m files go through the same display path as decrypted
					// ones.
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					s.getSignedContent().write(bos);
					MimeBodyPart res = SMIMEUtil.toMimeBodyPart(bos.toByteArray());
					bos.close();
					// A failed check only warns and the content is still shown; the signer link is
					// set only when every signer verifies.
					if (isSignatureValid(s)) {
						setSignerCert(s.getCertificates().getMatches(null));
					} else {
						new CustomDialog(this, "The signature of this message could not be verified!");
					}
					// The headers come from the inner part; if it carries no From header, draw
					// hides the whole header area.
					parseMimeBodyPart(res, res.getAllHeaders());
				} else {
					new CustomDialog(this, "This p7m is not encrypted or signed!");
				}
				is.close();
			} catch (FileNotFoundException e) {
				log.e(LOG_TAG, "Error reading enveloped data!" + e, e.getStackTrace());
				new CustomDialog(this, "Cannot read file provided by calling app: " + e.getMessage());
			} catch (CMSException e) {
				log.e(LOG_TAG, "Error reading enveloped data!" + e, e.getStackTrace());
				new CustomDialog(this, "Error reading enveloped data: " + e.getMessage());
			} catch (IllegalArgumentException e) {
				log.e(LOG_TAG, "Error reading enveloped data!" + e, e.getStackTrace());
				new CustomDialog(this, "Error reading enveloped data: " + e.getMessage());
			} catch (Exception e) {
				log.e(LOG_TAG, "Error reading enveloped data!" + e, e.getStackTrace());
				new CustomDialog(this, "Error reading enveloped data: " + e.getMessage());
			}
		} else {
			log.e("Error passed URI is NULL!");
			new CustomDialog(this, "Error URI is NULL - no data passed to SMimeViewer!");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// clean up temporary directory created for opening attachments
		File dir = new File(Constants.TEMP_DIR);
		if (dir.exists()) {
			log.i("onResume() - Deleting temp dir: " + Constants.TEMP_DIR);
			Utils.deleteDir(dir);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// clean up temporary directory created for opening attachments
		File dir = new File(Constants.TEMP_DIR);
		if (dir.exists()) {
			log.i("onDestroy() - Deleting temp dir: " + Constants.TEMP_DIR);
			Utils.deleteDir(dir);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A missing result intent yields null extras, so the switch below does nothing for it.
		Bundle extras = intent != null ? intent.getExtras() : null;

		switch (requestCode) {
		case REQ_CODE_DECRYPT_P7M:
			// Decryption starts only when the dialog returned OK with extras; a cancelled dialog
			// leaves the screen as it is.
			if (extras != null && resultCode == Activity.RESULT_OK) {
				password = extras.getString(RETURN_KEY_PASSWORD_DIALOG_PASS);
				decrypt();
			}
			break;
		}

	}

	private RecipientInformation recipient = null;
	private String alias = null;

	/**
	 * Loads the key store for the stored alias with the user's password, takes the private key
	 * under the same password, unwraps the enveloped content with it and parses the result as
	 * MIME. A wrong password surfaces as UnrecoverableKeyException and gets its own message.
	 */
	private void decrypt() {
		X509Database db = null;
		try {
			KeyStore ks = null;
			byte[] decryptedContent = null;
			if (recipient != null && alias != null) {
				db = new X509Database(this);
				ks = db.getKeyStore(this, alias, password);
				db.close();
				decryptedContent = recipient.getContent(new JceKeyTransEnvelopedRecipient((PrivateKey) ks.getKey(alias,
						password.toCharArray())));
			}
			// The content stays null only when no recipient or alias was found in onCreate.
			if (decryptedContent != null) {
				MimeBodyPart res = SMIMEUtil.toMimeBodyPart(decryptedContent);
				parseMimeBodyPart(res, res.getAllHeaders());
			} else {
				new CustomDialog(this, "Error decrypting Data - No Key Found");
			}
		} catch (CMSException e) {
			log.e(LOG_TAG, "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this, "Error decrypting Message:\n" + e.getMessage());
		} catch (KeyStoreException e) {
			log.e(LOG_TAG, "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this, "Error decrypting Message:\n" + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			log.e(LOG_TAG, "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this, "Error decrypting Message:\n" + e.getMessage());
		} catch (UnrecoverableKeyException e) {
			log.e(LOG_TAG, "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this, "Error decrypting Message: Wrong Password");
		} catch (Exception e) {
			log.e(LOG_TAG, "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this, "Error decrypting Message:\n" + e.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * First walks the given headers into the From, To, Cc, Date and Subject views, then removes an
	 * S/MIME signature layer if present, then picks the body text. The headers come from the
	 * caller, so they can belong to an outer message while the body comes from res. draw runs at
	 * the end even when parsing failed, so the header area always reflects whatever text the views
	 * hold.
	 */
	private void parseMimeBodyPart(MimeBodyPart res, Enumeration headers) {
		try {
			String textType;
			Object cont;

			log.d("HEADERS:\n=============");
			while (headers.hasMoreElements()) {
				Header h = (Header) headers.nextElement();
				log.d(h.getName() + ": " + h.getValue());
				if (h.getName().equalsIgnoreCase("from")) {
					// Only the bare address is shown; any display name is dropped.
					InternetAddress add = new InternetAddress(h.getValue());
					tvFromText.setText(add.getAddress());
				}
				if (h.getName().equalsIgnoreCase("to")) {
					// parse keeps a comma inside a quoted name, e.g. "Smith, Bob" <bob@example.org>
					InternetAddress[] adds = InternetAddress.parse(h.getValue());
					String to = "";
					for (InternetAddress add : adds) {
						to += ", " + add.getAddress();
					}
					tvToText.setText(to.substring(2));
				}
				if (h.getName().equalsIgnoreCase("cc")) {
					InternetAddress[] adds = InternetAddress.parse(h.getValue());
					String cc = "";
					for (InternetAddress add : adds) {
						cc += ", " + add.getAddress();
					}
					tvCcText.setText(cc.substring(2));
				}
				if (h.getName().equalsIgnoreCase("date")) {
					try {
						// The pattern follows the RFC 822 date form; if parsing fails the raw
						// header value is shown instead.
						DateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
						Date date = df.parse(h.getValue());
						if (date != null) {
							tvDateText.setText(date.toLocaleString());
						}
					} catch (Exception ee) {
						// cannot parse date, leave it as string
						log.e(LOG_TAG, "Error Parsing Date: " + ee, ee.getStackTrace());
						tvDateText.setText(h.getValue());
					}

				}
				if (h.getName().equalsIgnoreCase("subject")) {
					tvSubjectText.setText(h.getValue());
				}
			}
			log.d("=============");
			// Both the detached form (multipart/signed) and the opaque form (pkcs7-mime) are
			// unwrapped here, which also covers a signed message found inside decrypted enveloped
			// data.
			if (res.isMimeType("multipart/signed") || res.isMimeType("application/pkcs7-mime")
					|| res.isMimeType("application/x-pkcs7-mime")) {
				SMIMESigned s;
				if (res.isMimeType("multipart/signed")) {
					s = new SMIMESigned((MimeMultipart) res.getContent());
				} else {
					s = new SMIMESigned(res);
				}
				MimeBodyPart content = s.getContent();
				// SMIMESigned is a CMSSignedData, so the same check used for p7m files applies.
				if (isSignatureValid(s)) {
					setSignerCert(s.getCertificates().getMatches(null));
				} else {
					new CustomDialog(this, "The signature of this message could not be verified!");
				}
				// From here on the inner signed content, not the outer part, supplies the type and
				// body.
				textType = content.getContentType();
				cont = content.getContent();
			} else {
				textType = res.getContentType();
				cont = res.getContent();
			}
			// try to print the msg
			if (cont instanceof Multipart) {
				// When both an HTML and a plain-text part exist, the HTML one is rendered.
				HashMap<String, String> displayableContent = parsemulti((Multipart) cont);
				if (displayableContent.containsKey("text/html")) {
					Spanned marked_up = Html.fromHtml(displayableContent.get("text/html"));
					mailText.setText(marked_up);
				} else {
					mailText.setText(displayableContent.get("text/plain"));
				}
				// Only parts directly inside this multipart are searched for attachments;
				// getAttachments does not descend into nested multiparts.
				attachments = getAttachments((Multipart) cont);
			} else if (cont instanceof String) {
				// contains is used because the content type may carry parameters such as a
				// charset.
				if (textType.contains("text/html")) {
					Spanned marked_up = Html.fromHtml((String) cont);
					mailText.setText(marked_up);
				} else {
					mailText.setText((String) cont);
				}
			} else {
				// Reached when the content is neither a Multipart nor a String, for example a
				// stream for a binary type.
				mailText.setText("No content to display. Contenttype: " + cont.toString());
			}
		} catch (FileNotFoundException e) {
			log.e(LOG_TAG, "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this, "Error decrypting Message:\n" + e.getMessage());
		} catch (IOException e) {
			log.e(LOG_TAG, "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this, "Error decrypting Message:\n" + e.getMessage());
		} catch (CMSException e) {
			log.e(LOG_TAG, "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this, "Error decrypting Message:\n" + e.getMessage());
		} catch (KeyStoreException e) {
			log.e(LOG_TAG, "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this, "Error decrypting Message:\n" + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			log.e(LOG_TAG, "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this, "Error decrypting Message:\n" + e.getMessage());
		} catch (CertificateException e) {
			log.e(LOG_TAG, "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this, "Error decrypting Message:\n" + e.getMessage());
		} catch (UnrecoverableKeyException e) {
			log.e(LOG_TAG, "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this, "Error decrypting Message: Wrong Password");
		} catch (Exception e) {
			log.e(LOG_TAG, "Decryption Error: " + e, e.getStackTrace());
			new CustomDialog(this, "Error decrypting Message:\n" + e.getMessage());
		}
		draw();
	}

	/**
	 * Every signer's signature must verify, and its certificate's chain must reach a trusted root in
	 * the database, as the certificate validator's does.
	 */
	private boolean isSignatureValid(CMSSignedData s) {
		try {
			Collection<?> signers = s.getSignerInfos().getSigners();
			// A signed message without any signer counts as not verified.
			if (signers.isEmpty()) {
				return false;
			}
			for (Object o : signers) {
				SignerInformation signer = (SignerInformation) o;
				// The signer's certificate is looked up by its signer id among the certificates
				// embedded in the message; only the first match is used.
				Collection<?> matches = s.getCertificates().getMatches(signer.getSID());
				if (matches.isEmpty()) {
					return false;
				}
				X509CertificateHolder holder = (X509CertificateHolder) matches.iterator().next();
				if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider())
						.build(holder))) {
					return false;
				}
				X509Database db = new X509Database(this);
				ArrayList<FullX509Certificate> chain = db.getChain(new FullX509Certificate(holder.getEncoded()), false);
				// The last chain element is taken as the root, and the signer is trusted only when
				// that root is self-signed and stored in the database. An empty chain makes get
				// throw, which the catch turns into false.
				FullX509Certificate root = chain.get(chain.size() - 1);
				boolean trusted = root.isSelfSigned() && db.isCertInStore(root);
				db.close();
				if (!trusted) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			log.e(LOG_TAG, "Signature verification error: " + e, e.getStackTrace());
			return false;
		}
	}

	/**
	 * Converts each embedded certificate and treats every non-CA one as the signer: it sets the
	 * link text and PEM string and offers an import if the certificate is not yet stored. With
	 * several non-CA certificates the last one's PEM wins, and each may raise its own import
	 * prompt.
	 */
	private void setSignerCert(Collection<X509CertificateHolder> certs) throws CertificateException {
		log.d("Signed Message - found following certificates:");
		JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter()
				.setProvider(new BouncyCastleProvider());
		for (X509CertificateHolder cer : certs) {
			final FullX509Certificate cert = new FullX509Certificate(certConverter.getCertificate(cer));
			if (!cert.isCA()) {
				tvSignedText.setText("View Certificate");
				tvSignedText.setTextColor(Constants.R2_COLOR);
				// The PEM string is what CertificateViewer and CertificateStore receive through
				// the intent extra.
				signerCert = "-----BEGIN CERTIFICATE-----\n" + Base64.encodeBase64String(cert.getEncoded())
						+ "-----END CERTIFICATE-----\n";
				X509Database db = new X509Database(this);
				if (!db.isCertInStore(cert.getCertificate())) {
					new CustomDialog(this, "Do you want to import the signer certificate?",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Only a certificate that isValid accepts is sent to the
									// store, which is asked to finish once the import succeeds.
									if (cert != null && cert.isValid()) {
										Intent intent = new Intent(SMimeViewer.this, CertificateStore.class);
										intent.putExtra(INTENT_KEY_CERTIFICATE, signerCert);
										intent.putExtra(INTENT_KEY_FINISH_AFTER_SUCESS, true);
										startActivity(intent);
									} else if (cert != null) {
										new CustomDialog(SMimeViewer.this, "Certificate is outdated and not imported!");
									} else {
										new CustomDialog(SMimeViewer.this, "Error: Certificate to import is NULL!");
									}
								}
							}, null);
				}
				db.close();
			}
			log.d(cer.getSubject().toString());
		}
	}

	/**
	 * Lays out the header area. tvSigned goes below From when there are no headers, below Cc or To
	 * when expanded, and below Subject when collapsed. It then adds one button per attachment.
	 */
	private void draw() {
		RelativeLayout.LayoutParams lpSigned = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// An empty From field is the test for having no header data at all.
		if (tvFromText.getText().length() == 0) {
			// if there is no from field do not show header data
			tvFrom.setText("Sorry no header information available!");
			btnExpandHeaders.setVisibility(View.GONE);
			tvFromText.setVisibility(View.GONE);
			tvSubject.setVisibility(View.GONE);
			tvSubjectText.setVisibility(View.GONE);
			tvTo.setVisibility(View.GONE);
			tvToText.setVisibility(View.GONE);
			tvCc.setVisibility(View.GONE);
			tvCcText.setVisibility(View.GONE);
			tvDate.setVisibility(View.GONE);
			tvDateText.setVisibility(View.GONE);
			tvSigned.setVisibility(View.GONE);
			tvSignedText.setVisibility(View.GONE);
			lpSigned.addRule(RelativeLayout.BELOW, tvFrom.getId());
		} else {
			if (isExpandHeaders) {
				tvTo.setVisibility(View.VISIBLE);
				tvToText.setVisibility(View.VISIBLE);
				if (tvCcText.getText().length() > 0) {
					tvCc.setVisibility(View.VISIBLE);
					tvCcText.setVisibility(View.VISIBLE);
					lpSigned.addRule(RelativeLayout.BELOW, tvCcText.getId());
				} else {
					tvCc.setVisibility(View.GONE);
					tvCcText.setVisibility(View.GONE);
					lpSigned.addRule(RelativeLayout.BELOW, tvToText.getId());
				}
				tvDate.setVisibility(View.VISIBLE);
				tvDateText.setVisibility(View.VISIBLE);
				btnExpandHeaders.setBackgroundDrawable(getResources().getDrawable(R.drawable.expander_ic_maximized));
			} else {
				tvTo.setVisibility(View.GONE);
				tvToText.setVisibility(View.GONE);
				tvCc.setVisibility(View.GONE);
				tvCcText.setVisibility(View.GONE);
				tvDate.setVisibility(View.GONE);
				tvDateText.setVisibility(View.GONE);
				lpSigned.addRule(RelativeLayout.BELOW, tvSubjectText.getId());
				btnExpandHeaders.setBackgroundDrawable(getResources().getDrawable(R.drawable.expander_ic_minimized));
			}
		}
		tvSigned.setLayoutParams(lpSigned);
		// The signed row appears only after setSignerCert has set its text, that is, only for a
		// verified signature.
		if (tvSignedText.getText().length() > 0) {
			tvSigned.setVisibility(View.VISIBLE);
			tvSignedText.setVisibility(View.VISIBLE);
			tvSignedText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent certView = new Intent(getBaseContext(), CertificateViewer.class);
					certView.putExtra(INTENT_KEY_CERTIFICATE, signerCert);
					startActivity(certView);
				}
			});
		}
		// draw runs again on every header toggle, so old buttons are removed first to avoid
		// duplicates.
		attachmentLayout.removeAllViews();
		for (String a : attachments.keySet()) {
			Button attBtn = new Button(this);
			attBtn.setText(a);
			attBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The button's own text is the key used to look up the attachment part.
					final String fileName = ((Button) v).getText().toString();
					final CharSequence[] items = { "Open", "Save" };
					AlertDialog.Builder builder = new AlertDialog.Builder(SMimeViewer.this);
					builder.setTitle("Open / Save");
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							if (((String) items[item]).equalsIgnoreCase("Open")) {
								// View file using default app
								Intent intent = new Intent(Intent.ACTION_VIEW);
								try {
									// get mime type
									String type = attachments.get(fileName).getContentType().split(";")[0];
									intent.setDataAndType(Uri.fromFile(saveAttachmentToTemp(attachments.get(fileName))),
											type);
									log.d("starting chooser for mime-type: " + type);
									startActivity(Intent.createChooser(intent, "Open " + fileName + ":"));
								} catch (MessagingException e) {
									log.e("Error open attachment " + fileName + ": " + e, e.getStackTrace());
									new CustomDialog(SMimeViewer.this, "Error open attachment " + fileName + ": "
											+ e.getMessage());
								} catch (IOException e) {
									log.e("Error saving attachment " + fileName + " to temp dir: " + e, e.getStackTrace());
									new CustomDialog(SMimeViewer.this, "Error saving attachment " + fileName
											+ " to temp dir: " + e.getMessage());
								}
							} else {
								try {
									String savedFileName = saveAttachment(attachments.get(fileName)).getAbsolutePath();
									Toast toast = Toast.makeText(SMimeViewer.this, "Saved file to " + savedFileName,
											Toast.LENGTH_LONG);
									toast.show();
								} catch (MessagingException e) {
									log.e("Error saving attachment " + fileName + ": " + e, e.getStackTrace());
									new CustomDialog(SMimeViewer.this, "Error saving attachment " + fileName + ": "
											+ e.getMessage());
								} catch (IOException e) {
									log.e("Error saving attachment " + fileName + ": " + e, e.getStackTrace());
									new CustomDialog(SMimeViewer.this, "Error saving attachment " + fileName + ": "
											+ e.getMessage());
								}
							}
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
			attachmentLayout.addView(attBtn);
		}
		if (attachments.size() < 1) {
			attachmentText.setVisibility(View.GONE);
			attachmentLayout.setVisibility(View.GONE);
		}
	}

	// Get the plain text and html bodies out of a multipart object,
	// keyed by their mime type ("text/plain" / "text/html")
	private static HashMap<String, String> parsemulti(Multipart mPart) throws Exception {
		HashMap<String, String> returnValue = new HashMap<String, String>();

		for (int i = 0; i < mPart.getCount(); i++) {
			BodyPart bp = mPart.getBodyPart(i);
			if (bp.getContent() instanceof Multipart) {
				returnValue = parsemulti((Multipart) bp.getContent());
				break; // no need to iterate other parts
			}
			// The cast assumes every body part is a MimeBodyPart, which is needed for
			// getDisposition and isMimeType.
			MimeBodyPart mbp = (MimeBodyPart) bp;
			if (Part.ATTACHMENT.equals(mbp.getDisposition())) {
				continue; // attachments are listed as buttons, not shown as the body
			}
			if (mbp.isMimeType("text/plain")) {
				returnValue.put("text/plain", mbp.getContent().toString());
			} else if (mbp.isMimeType("text/html")) {
				returnValue.put("text/html", mbp.getContent().toString());
			}
		}
		if (returnValue.size() == 0) {
			returnValue.put("text/plain", "No 'text/plain' or 'text/html' part found!");
		}

		return returnValue;
	}

	/**
	 * Returns parts whose disposition is attachment, or inline with a file name, keyed by file
	 * name; parts without a disposition are never listed.
	 */
	private static HashMap<String, Part> getAttachments(Multipart mPart) throws MessagingException, IOException {
		HashMap<String, Part> att = new HashMap<String, Part>();
		int n = mPart.getCount();

		for (int i = 0; i < n; i++) {
			BodyPart mbp = mPart.getBodyPart(i);
			String disposition = mbp.getDisposition();
			if (disposition != null) {
				// an inline part without a file name is shown in the body, not offered as a file
				if (disposition.equals(Part.ATTACHMENT) || (disposition.equals(Part.INLINE) && mbp.getFileName() != null)) {
					att.put(mbp.getFileName(), mbp);
					log.i("Found attachment of content-type: " + mbp.getContentType());
				}
			}
		}
		return att;
	}

	/**
	 * Writes the part under its base name into the temp directory, overwriting any file of that
	 * name; onResume and onDestroy delete the directory again.
	 */
	private File saveAttachmentToTemp(Part part) throws MessagingException, IOException {

		File dir = new File(Constants.TEMP_DIR);
		File file;

		if (!dir.exists()) {
			dir.mkdirs();
		}

		// strip any path components from the attachment name
		String name = new File(part.getFileName()).getName();
		file = new File(dir, name);

		InputStream is = part.getInputStream();
		FileOutputStream fos = new FileOutputStream(file);
		byte[] buf = new byte[1024];
		int len;
		// read returns -1 at end of stream, which ends the copy loop.
		while ((len = is.read(buf)) > 0) {
			fos.write(buf, 0, len);
		}
		fos.close();
		is.close();
		log.d("Returning file: " + file.getAbsolutePath());
		return file;
	}

	/**
	 * Saves the part into the app directory without overwriting. If "a.pdf" exists, it tries
	 * "copy_0_a.pdf", then "copy_1_a.pdf", and so on until a free name is found.
	 */
	private File saveAttachment(Part part) throws MessagingException, IOException {

		File dir = new File(Constants.APP_DIR);
		File file;

		if (!dir.exists()) {
			dir.mkdirs();
		}
		int i = 0;
		// strip any path components from the attachment name
		String name = new File(part.getFileName()).getName();
		file = new File(dir, name);
		while (file.exists()) {
			file = new File(dir, "copy_" + i + "_" + name);
			i++;
		}

		InputStream is = part.getInputStream();
		FileOutputStream fos = new FileOutputStream(file);
		byte[] buf = new byte[1024];
		int len;
		while ((len = is.read(buf)) > 0) {
			fos.write(buf, 0, len);
		}
		fos.close();
		is.close();
		log.d("Saved file: " + file.getAbsolutePath());
		return file;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.smime_viewer_menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.smime_viewer_menu, menu);
		if (tvFromText.getText().length() == 0) {
			// no from address in header -> no composing possible
			menu.removeItem(R.id.menuReply);
			menu.removeItem(R.id.menuReplyAll);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent sendIntent;

		switch (item.getItemId()) {
		case R.id.menuReply:
			sendIntent = new Intent(getApplicationContext(), SMimeComposer.class);
			sendIntent.putExtra(INTENT_KEY_MAIL_TEXT, "\n\n\n----- Original Message -----\n" + mailText.getText().toString());
			sendIntent.putExtra(INTENT_KEY_MAIL_TO, tvFromText.getText());
			sendIntent.putExtra(INTENT_KEY_MAIL_SUBJECT, "Re: " + tvSubjectText.getText().toString());
			startActivity(sendIntent);
			break;
		case R.id.menuReplyAll:
			sendIntent = new Intent(getApplicationContext(), SMimeComposer.class);
			sendIntent.putExtra(INTENT_KEY_MAIL_TEXT, "\n\n\n----- Original Message -----\n" + mailText.getText().toString());
			// Recipients are joined with a trailing separator; for example, From a@x and To b@y
			// give "a@x, b@y, ".
			String replyto = tvFromText.getText().toString() + ", ";
			if (tvToText.getText().length() > 0) {
				replyto += tvToText.getText().toString() + ", ";
			}
			if (tvCcText.getText().length() > 0) {
				replyto += tvCcText.getText().toString() + ", ";
			}
			sendIntent.putExtra(INTENT_KEY_MAIL_TO, replyto);
			sendIntent.putExtra(INTENT_KEY_MAIL_SUBJECT, "Re: " + tvSubjectText.getText().toString());
			startActivity(sendIntent);
			break;
		case R.id.menuForward:
			sendIntent = new Intent(getApplicationContext(), SMimeComposer.class);
			sendIntent.putExtra(INTENT_KEY_MAIL_TEXT, "\n\n\n----- Original Message -----\n" + mailText.getText().toString());
			sendIntent.putExtra(INTENT_KEY_MAIL_SUBJECT, "Fwd: " + tvSubjectText.getText().toString());
			startActivity(sendIntent);
			break;
		}
		return true;
	}

}
