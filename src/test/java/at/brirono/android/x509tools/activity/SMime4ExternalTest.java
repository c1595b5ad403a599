/*
 * Robolectric tests for SMime4External, which other apps start with an action constant and a
 * message URI. It answers through its activity result: RESULT_OK with a file URI holding the
 * processed message, or RESULT_CANCELED with the text under Constants.EXTRA_ERROR. setUp builds
 * the PKI and stores private keys for Alice and Bob. call() serves each message through a shadow
 * content URI. result() and error() read the answer. proceed() types a key password and presses
 * Proceed for actions that need a key.
 */
package at.brirono.android.x509tools.activity;

import static at.brirono.android.x509tools.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import at.brirono.android.x509tools.Constants;
import at.brirono.android.x509tools.FullX509Certificate;
import at.brirono.android.x509tools.R;
import at.brirono.android.x509tools.SMimeProcessor;
import at.brirono.android.x509tools.SendMail;
import at.brirono.android.x509tools.TestPki;
import at.brirono.android.x509tools.TestPki.Entity;
import at.brirono.android.x509tools.provider.X509Database;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org2.bouncycastle.mail.smime.SMIMEEnveloped;

@RunWith(RobolectricTestRunner.class)
public class SMime4ExternalTest {

	private Application app;
	private Entity root, ca, alice, bob;
	/**
	 * The counter gives every call its own content URI, so stream suppliers from earlier calls in
	 * the same test are not reused.
	 */
	private int messages;

	@Before
	public void setUp() throws Exception {
		app = freshApp(true);
		// Called before any message is built or processed in the test.
		SendMail.setMailCap();
		root = TestPki.root("Root");
		ca = TestPki.ca("Mail CA", root);
		alice = TestPki.person("Alice", "alice@example.org", ca);
		bob = TestPki.person("Bob", "bob@example.org", ca);
		createPrivateStore(0);
		addKey(app, alice, "alicepass", ca.cert, root.cert);
		addKey(app, bob, "bobpass", ca.cert, root.cert);
	}

	/**
	 * setRecipients with a string parses a comma-separated list, which lets one test address two
	 * recipients.
	 */
	private static MimeMessage message(String to) throws Exception {
		MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
		msg.setFrom(new InternetAddress("alice@example.org"));
		msg.setRecipients(Message.RecipientType.TO, to);
		msg.setSubject("Hi");
		msg.setText("Hello from an app");
		msg.saveChanges();
		return msg;
	}

	/** Starts the service as another app does, with the message behind a content URI. */
	private SMime4External call(String action, MimeMessage msg) throws Exception {
		Intent intent = new Intent(action);
		if (msg != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			msg.writeTo(out);
			Uri uri = Uri.parse("content://com.example.mailer/message/" + messages++);
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
					.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(out.toByteArray()));
			intent.setData(uri);
		}
		return Robolectric.buildActivity(SMime4External.class, intent).setup().get();
	}

	/**
	 * Asserts success, then parses the message from the file path in the result intent's data URI.
	 */
	private static MimeMessage result(Activity activity) throws Exception {
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		File file = new File(shadowOf(activity).getResultIntent().getData().getPath());
		try (FileInputStream in = new FileInputStream(file)) {
			return new MimeMessage(Session.getInstance(new Properties()), in);
		}
	}

	/**
	 * Asserts the activity is finishing and cancelled, and returns the error text it handed back.
	 */
	private static String error(Activity activity) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getStringExtra(Constants.EXTRA_ERROR);
	}

	private static void proceed(Activity activity, String password) {
		((EditText) activity.findViewById(R.id.smime4externEditPassword)).setText(password);
		activity.findViewById(R.id.smime4externbtnProceed).performClick();
		// Runs the queued work started by Proceed before the test checks the outcome.
		idle();
	}

	/**
	 * TestPki returns the decrypted content bytes, which are parsed as a whole MIME message.
	 */
	private static MimeMessage decrypt(MimeMessage msg, Entity recipient) throws Exception {
		return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(TestPki.decrypt(msg, recipient)));
	}

	private static void assertSignedByAlice(MimeMessage msg, Entity alice) throws Exception {
		assertEquals("Hello from an app", TestPki.verify((MimeMultipart) msg.getContent(), alice).getContent());
	}

	@Test
	public void encryptsAtOnceForRecipientsWithCertificates() throws Exception {
		// Encryption needs no password, so the result is ready as soon as the activity is set up.
		SMime4External service = call(Constants.ENCRYPT, message("bob@example.org"));
		assertEquals("Hello from an app", decrypt(result(service), bob).getContent());
		// an address that stands inside bob's takes its own certificate alone
		Entity b = TestPki.person("B", "b@example.org", ca);
		X509Database db = new X509Database(app);
		db.storeCertificate(b.cert);
		db.close();
		// A single RecipientInfo means only one certificate was used for the short address.
		assertEquals(1, new SMIMEEnveloped(result(call(Constants.ENCRYPT, message("b@example.org")))).getRecipientInfos().size());

		service = call(Constants.ENCRYPT, message("carol@example.org"));
		// Without a certificate for the recipient, an error dialog appears, and confirming it
		// cancels the activity.
		assertEquals("Error processing message!", dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(service.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(service).getResultCode());
	}

	@Test
	public void signsWithTheChosenKeyAndItsPassword() throws Exception {
		SMime4External service = call(Constants.SIGN, message("carol@example.org"));
		RadioGroup keys = (RadioGroup) service.findViewById(R.id.smime4externRadioGroupCert);
		// Only one key is offered, although both Alice's and Bob's keys are stored, and its label
		// is Alice's subject.
		assertEquals(1, keys.getChildCount());
		assertEquals(new FullX509Certificate(alice.cert).getSubject(), ((RadioButton) keys.getChildAt(0)).getText().toString());
		assertTrue(((CheckBox) service.findViewById(R.id.smime4externchkSign)).isChecked());
		proceed(service, "wrong");
		assertEquals("Error processing Message: Wrong Key-Password!", dialogMessage());
		// A wrong password shows a dialog but keeps the activity open for another try.
		assertFalse(service.isFinishing());
		proceed(service, "alicepass");
		assertSignedByAlice(result(service), alice);
	}

	@Test
	public void signsThenEncryptsWhenEveryRecipientHasACertificate() throws Exception {
		SMime4External service = call(Constants.SIGNANDENCRYPT, message("bob@example.org"));
		assertTrue(((CheckBox) service.findViewById(R.id.smime4externchkEnc)).isChecked());
		proceed(service, "alicepass");
		assertSignedByAlice(decrypt(result(service), bob), alice);

		service = call(Constants.SIGNANDENCRYPT, message("bob@example.org, carol@example.org"));
		// Missing certificates are listed in the dialog, and encryption is switched off instead of
		// failing.
		assertEquals("Error no certificates found for: [carol@example.org]", dialogMessage());
		assertFalse(((CheckBox) service.findViewById(R.id.smime4externchkEnc)).isChecked());
	}

	@Test
	public void decryptsWithTheMatchingKey() throws Exception {
		// Encrypted for Bob alone, so the key offered for decryption is Bob's.
		MimeMessage encrypted = SMimeProcessor.encrypt(message("bob@example.org"), new ArrayList<>(Arrays.asList(bob.cert)));
		SMime4External service = call(Constants.DECRYPT, encrypted);
		RadioGroup keys = (RadioGroup) service.findViewById(R.id.smime4externRadioGroupCert);
		assertEquals(new FullX509Certificate(bob.cert).getSubject(), ((RadioButton) keys.getChildAt(0)).getText().toString());
		proceed(service, "bobpass");
		assertEquals("Hello from an app", result(service).getContent());
	}

	@Test
	public void verifiesAgainstTheSystemCaStore() throws Exception {
		// The trusted signer is issued directly by the root, while Alice's certificate hangs below
		// the intermediate CA, which the root store does not hold.
		Entity trusted = TestPki.person("Alice", "alice@example.org", root);
		File cacerts = new File(Constants.SYSTEM_ROOT_STORE_PATH);
		File created = cacerts.getParentFile();
		// Climbs to the highest missing directory. For example, if the store's folder is /a/b/c
		// and only /a exists, created ends as /a/b, and cleanup removes /a/b/c and then /a/b,
		// stopping at /a.
		while (!created.getParentFile().exists()) {
			created = created.getParentFile();
		}
		// madeDirs stays false when the folder already existed, so cleanup then deletes only the
		// store file.
		boolean madeDirs = !created.exists() && cacerts.getParentFile().mkdirs();
		try {
			KeyStore ks = KeyStore.getInstance("BKS", "BC2");
			ks.load(null, null);
			// The system store written here holds the root alone.
			ks.setCertificateEntry("root", root.cert);
			try (FileOutputStream out = new FileOutputStream(cacerts)) {
				ks.store(out, "".toCharArray());
			}
			MimeMessage signed = SMimeProcessor.sign(message("bob@example.org"), trusted.keys.getPrivate(), trusted.cert);
			SMime4External service = call(Constants.VERIFY, signed);
			// VERIFY needs no key, so a valid signature finishes the activity with RESULT_OK at
			// once.
			assertTrue(service.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(service).getResultCode());

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			signed.writeTo(out);
			MimeMessage tampered = new MimeMessage(Session.getInstance(new Properties()),
					new ByteArrayInputStream(out.toString("ISO-8859-1").replace("Hello from", "Jello from").getBytes("ISO-8859-1")));
			assertEquals("Signature not valid! The message was modified after signing!\n", error(call(Constants.VERIFY, tampered)));

			MimeMessage untrusted = SMimeProcessor.sign(message("bob@example.org"), alice.keys.getPrivate(), alice.cert);
			// Alice's chain needs the intermediate CA, which neither the store nor this message
			// supplies.
			assertEquals("Certificate chain not valid!\n", error(call(Constants.VERIFY, untrusted)));

			// the same signer, with the message carrying its intermediate CA as well
			MimeBodyPart body = new MimeBodyPart();
			body.setText("Hello from an app");
			ByteArrayOutputStream part = new ByteArrayOutputStream();
			body.writeTo(part);
			MimeMessage chained = message("bob@example.org");
			// The signed data carries the intermediate CA beside Alice's certificate, so the chain
			// up to the stored root can be built from the message itself.
			chained.setDataHandler(new DataHandler(new ByteArrayDataSource(TestPki.signedData(alice, part.toByteArray(), true,
					alice.cert, ca.cert), "application/pkcs7-mime; smime-type=signed-data; name=smime.p7m")));
			chained.saveChanges();
			service = call(Constants.VERIFY, chained);
			assertTrue(service.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(service).getResultCode());
			// the same signed data sent as a file with a p7m name
			chained.setDataHandler(new DataHandler(new ByteArrayDataSource(TestPki.signedData(alice, part.toByteArray(), true,
					alice.cert, ca.cert), "application/octet-stream; name=smime.p7m")));
			chained.saveChanges();
			service = call(Constants.VERIFY, chained);
			assertEquals(Activity.RESULT_OK, shadowOf(service).getResultCode());

			// a second signer does not make good the first one's failed address check
			Entity carol = TestPki.person("Carol", "carol@example.org", root);
			Entity alice2 = TestPki.person("Alice", "alice@example.org", root);
			// Carol signs first and her address does not match the sender. The later signer Alice2
			// does match, yet the message is rejected.
			chained.setDataHandler(new DataHandler(new ByteArrayDataSource(TestPki.signedData(new Entity[] { carol, alice2 },
					part.toByteArray(), true, carol.cert, alice2.cert), "application/pkcs7-mime; smime-type=signed-data; name=smime.p7m")));
			chained.saveChanges();
			assertEquals("Sender email Address is not in signing certificate!\n", error(call(Constants.VERIFY, chained)));
			// A plain message is reported as not signed.
			assertEquals("Message not signed!\n", error(call(Constants.VERIFY, message("bob@example.org"))));
		} finally {
			// Removes the store file, and only the directories this test created.
			cacerts.delete();
			if (madeDirs) {
				for (File dir = cacerts.getParentFile(); !dir.equals(created.getParentFile()); dir = dir.getParentFile()) {
					dir.delete();
				}
			}
		}
	}

	@Test
	public void answersErrorsAndCancelWithTheirText() throws Exception {
		// Without message data an error dialog appears, and after confirming it the same text is
		// returned as the error.
		SMime4External service = call(Constants.SIGN, null);
		assertEquals("No Message data submitted by calling app!", dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("No Message data submitted by calling app!", error(service));

		// A file URI to a file that does not exist yields an error naming that URI.
		Uri missing = Uri.fromFile(new File(app.getFilesDir(), "missing.eml"));
		service = Robolectric.buildActivity(SMime4External.class, new Intent(Constants.SIGN, missing)).setup().get();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Cannot read message from supplied path: " + missing, error(service));

		MimeMessage signed = SMimeProcessor.sign(message("bob@example.org"), alice.keys.getPrivate(), alice.cert);
		// A message that is already signed is refused for signing.
		service = call(Constants.SIGN, signed);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Message is already signed or encrypted!", error(service));

		MimeMessage encrypted = SMimeProcessor.encrypt(message("bob@example.org"), new ArrayList<>(Arrays.asList(bob.cert)));
		// A message that is already encrypted is refused for encryption.
		service = call(Constants.ENCRYPT, encrypted);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Message already encrypted!", error(service));

		service = call(Constants.SIGN, message("bob@example.org"));
		// Cancel returns its own error text to the calling app.
		service.findViewById(R.id.smime4externbtnCancel).performClick();
		assertEquals("Action canceled by user!", error(service));
	}
}
