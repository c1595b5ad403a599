/*
 * Robolectric tests for AccountSetup and SMimeComposer, with a GreenMail SMTP server that receives
 * what the composer sends. setUp starts the server and builds a root, a CA and the two mail users,
 * and tearDown stops the server after each test. account() saves an SMTP account that points at
 * that server. prepareComposer() adds Alice's key with its chain, Bob's certificate, the account,
 * a contact without a certificate and an attachment file, and must run before send(). send() works
 * the composer's widgets and dialogs like a user, then parses the received mail back into
 * javax.mail so the S/MIME helpers can check it.
 */
package at.brirono.android.x509tools.activity;

import static at.brirono.android.x509tools.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import at.brirono.android.x509tools.Account;
import at.brirono.android.x509tools.R;
import at.brirono.android.x509tools.TestPki;
import at.brirono.android.x509tools.TestPki.Entity;
import at.brirono.android.x509tools.provider.X509Database;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org2.bouncycastle.mail.smime.SMIMEUtil;

@RunWith(RobolectricTestRunner.class)
public class MailTest {

	private Application app;
	private GreenMail greenMail;
	private Entity root, ca, alice, bob;

	@Before
	public void setUp() throws Exception {
		app = freshApp(true);
		// A dynamic port keeps the server off a fixed port, and account() reads the port actually
		// chosen.
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		root = TestPki.root("Root");
		ca = TestPki.ca("Mail CA", root);
		alice = TestPki.person("Alice", "alice@example.org", ca);
		bob = TestPki.person("Bob", "bob@example.org", ca);
	}

	@After
	public void tearDown() {
		greenMail.stop();
	}

	/**
	 * The account is named after Alice's address and uses no security and no authentication
	 * against the local server.
	 */
	private void account() {
		Account account = new Account(app, "alice@example.org");
		account.setHost("127.0.0.1");
		account.setPort(String.valueOf(greenMail.getSmtp().getPort()));
		account.setSecurity("None");
		account.setAuthentication("None");
		account.setSenderName("Alice");
		account.save();
	}

	/**
	 * Works for any TextView subclass, including the EditText and auto-complete fields used here.
	 */
	private static void type(android.app.Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	@Test
	public void accountsAreSavedChosenEditedAndDeleted() throws Exception {
		AccountSetup setup = Robolectric.buildActivity(AccountSetup.class).setup().get();
		// With no saved account, the default checkbox starts ticked.
		assertTrue(((CheckBox) setup.findViewById(R.id.accountSetupChkDefault)).isChecked());
		type(setup, R.id.accountSetupEditEmail, "alice@example.org");
		type(setup, R.id.accountSetupEditHost, "smtp.example.org");
		setup.findViewById(R.id.accountSetupBtnUpdate).performClick();
		// Email and host alone fail validation, and nothing is saved, so getNames returns null
		// rather than an empty list.
		assertEquals("E-Mail, Host and Port are mandatory Parameters!", dialogMessage());
		assertNull(Account.getNames(app));
		type(setup, R.id.accountSetupEditPort, "587");
		((Spinner) setup.findViewById(R.id.accountSetupSpinnerSec)).setSelection(2);
		setup.findViewById(R.id.accountSetupBtnUpdate).performClick();
		// A valid save finishes the activity.
		assertTrue(setup.isFinishing());

		setup = Robolectric.buildActivity(AccountSetup.class).setup().get();
		Spinner names = (Spinner) setup.findViewById(R.id.accountSetupSpinnerName);
		// Index 1 is not a saved account: the form shows port 25 rather than the 587 saved before,
		// and saving it adds a second name.
		names.setSelection(1);
		// idle() lets the spinner's selection listener fill the fields before they are read.
		idle();
		assertEquals("25", ((EditText) setup.findViewById(R.id.accountSetupEditPort)).getText().toString());
		type(setup, R.id.accountSetupEditEmail, "work@example.org");
		type(setup, R.id.accountSetupEditHost, "mail.work.org");
		setup.findViewById(R.id.accountSetupBtnUpdate).performClick();
		assertEquals(Arrays.asList("alice@example.org", "work@example.org"), Account.getNames(app));

		setup = Robolectric.buildActivity(AccountSetup.class).setup().get();
		names = (Spinner) setup.findViewById(R.id.accountSetupSpinnerName);
		names.setSelection(0);
		idle();
		assertEquals("smtp.example.org", ((EditText) setup.findViewById(R.id.accountSetupEditHost)).getText().toString());
		assertEquals("STARTTLS", ((Spinner) setup.findViewById(R.id.accountSetupSpinnerSec)).getSelectedItem());
		assertTrue(((CheckBox) setup.findViewById(R.id.accountSetupChkDefault)).isChecked());
		type(setup, R.id.accountSetupEditHost, "smtp2.example.org");
		setup.findViewById(R.id.accountSetupBtnUpdate).performClick();
		// Editing the selected existing account changes it in place instead of adding a name.
		assertEquals("smtp2.example.org", new Account(app, "alice@example.org").getHost());

		setup = Robolectric.buildActivity(AccountSetup.class).setup().get();
		((Spinner) setup.findViewById(R.id.accountSetupSpinnerName)).setSelection(1);
		idle();
		assertEquals("work@example.org", ((EditText) setup.findViewById(R.id.accountSetupEditEmail)).getText().toString());
		// Delete removes the account selected in the spinner, here the second one.
		setup.findViewById(R.id.accountSetupBtnDelete).performClick();
		assertEquals(Arrays.asList("alice@example.org"), Account.getNames(app));

		// the account left becomes the default when the default one is deleted
		new Account(app, "work@example.org").save();
		setup = Robolectric.buildActivity(AccountSetup.class).setup().get();
		((Spinner) setup.findViewById(R.id.accountSetupSpinnerName)).setSelection(0);
		idle();
		// Index 0 is now Alice's account, the default, so only the work account remains.
		setup.findViewById(R.id.accountSetupBtnDelete).performClick();
		assertEquals(Arrays.asList("work@example.org"), Account.getNames(app));
	}

	/**
	 * Purging first makes the received message at index 0 the one from this call. Encrypted mail
	 * goes to Bob, who has a stored certificate, and other mail goes to Carol, who has none. When
	 * signing, the key password is entered after Send. A password other than Alice's returns null
	 * at once, so the caller can check the error dialog instead of waiting for mail.
	 */
	private MimeMessage send(boolean sign, boolean encrypt, boolean copyToMe, String keyPassword) throws Exception {
		greenMail.purgeEmailFromAllMailboxes();
		SMimeComposer composer = Robolectric.buildActivity(SMimeComposer.class).setup().get();
		composer.findViewById(R.id.sendEncMailbtnAddAttachment).performClick();
		pickFile(composer, new File(Environment.getExternalStorageDirectory(), "report.txt"));
		((CheckBox) composer.findViewById(R.id.sendEncMailchkEnc)).setChecked(encrypt);
		((CheckBox) composer.findViewById(R.id.sendEncMailchkSign)).setChecked(sign);
		((CheckBox) composer.findViewById(R.id.sendEncMailchkCopyToMe)).setChecked(copyToMe);
		composer.findViewById(R.id.sendEcnMailbtnAddTo).performClick();
		String to = encrypt ? "bob@example.org" : "carol@example.org";
		// indexOf gives -1 if no row text equals the address exactly, so the pick dialog must list
		// the plain lowercase address.
		shadowOf(latestDialog()).clickOnItem(rows(latestDialog().getListView()).indexOf(to));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// A picked recipient lands in the field followed by a comma and a space.
		assertEquals(to + ", ",
				((TextView) composer.findViewById(R.id.sendEncMailmultiACTV)).getText().toString());
		type(composer, R.id.sendEncMaileditSubject, "Report");
		type(composer, R.id.sendEncMailmailText, "Hello Bob");
		composer.findViewById(R.id.sendEncMailbtnSend).performClick();
		if (sign) {
			enterPasswords(composer, keyPassword, null, null);
		}
		if (keyPassword != null && !keyPassword.equals("keypass1")) {
			return null;
		}
		// Sending runs in the background, so the loopers are run until the composer finishes, and
		// then the server is given up to five seconds for one message.
		idleUntil(composer::isFinishing);
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		// GreenMail returns a jakarta message, which is re-parsed from its raw text as a
		// javax.mail message. ISO-8859-1 maps each byte to one char and back, so signatures
		// survive the copy.
		jakarta.mail.internet.MimeMessage last = greenMail.getReceivedMessages()[0];
		return new MimeMessage(Session.getInstance(new Properties()),
				new ByteArrayInputStream(GreenMailUtil.getWholeMessage(last).getBytes("ISO-8859-1")));
	}

	/**
	 * The body is expected to be a multipart with the text first and the attachment second.
	 */
	private static void assertPlainContent(MimeBodyPart part) throws Exception {
		Multipart multipart = (Multipart) part.getContent();
		assertEquals("Hello Bob", multipart.getBodyPart(0).getContent());
		assertEquals("report.txt", multipart.getBodyPart(1).getFileName());
	}

	private static MimeBodyPart decrypt(MimeMessage msg, Entity recipient) throws Exception {
		return SMIMEUtil.toMimeBodyPart(TestPki.decrypt(msg, recipient));
	}

	private void prepareComposer() throws Exception {
		createPrivateStore(0);
		addKey(app, alice, "keypass1", ca.cert, root.cert);
		X509Database db = new X509Database(app);
		db.storeCertificate(bob.cert);
		db.close();
		account();
		// Carol is a contact without a certificate, and the composer offers her only for
		// unencrypted mail.
		Contacts.EMAILS.add("Carol <Carol@Example.org>");
		TestPki.write(new File(Environment.getExternalStorageDirectory(), "report.txt"), "numbers".getBytes());
	}

	@Test
	public void sendsPlainSignedEncryptedAndSignedEncryptedMail() throws Exception {
		prepareComposer();
		MimeMessage plain = send(false, false, false, null);
		assertEquals("Report", plain.getSubject());
		// The contact was added in mixed case, yet the recipient is the lowercase address.
		assertEquals("carol@example.org", plain.getAllRecipients()[0].toString());
		// Plain mail is wrapped into a body part so the same content check applies to every mode.
		assertPlainContent(toPart(plain));

		MimeMessage signed = send(true, false, false, "keypass1");
		assertPlainContent(TestPki.verify((MimeMultipart) signed.getContent(), alice));

		MimeMessage encrypted = send(false, true, true, null);
		// Copy-to-me adds Alice as a second recipient, and each of the two can decrypt the mail.
		assertEquals(2, encrypted.getAllRecipients().length);
		assertPlainContent(decrypt(encrypted, bob));
		assertPlainContent(decrypt(encrypted, alice));

		MimeMessage both = send(true, true, false, "keypass1");
		// Signing comes before encryption: decrypting for Bob yields a signed multipart that
		// verifies against Alice.
		assertPlainContent(TestPki.verify((MimeMultipart) decrypt(both, bob).getContent(), alice));
	}

	/**
	 * Copies the message's content and content type into a standalone part.
	 */
	private static MimeBodyPart toPart(MimeMessage msg) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		part.setContent(msg.getContent(), msg.getContentType());
		return part;
	}

	@Test
	public void composerRefusesWhatItCannotSend() throws Exception {
		SMimeComposer composer = Robolectric.buildActivity(SMimeComposer.class).setup().get();
		// Without an account the composer refuses at once, and confirming the dialog closes it.
		assertEquals("Please create a SMTP account first!", dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(composer.isFinishing());

		prepareComposer();
		composer = Robolectric.buildActivity(SMimeComposer.class).setup().get();
		composer.findViewById(R.id.sendEncMailbtnSend).performClick();
		assertEquals("Please choose at least one recipient!", dialogMessage());
		type(composer, R.id.sendEncMailmultiACTV, "carol@example.org, ");
		composer.findViewById(R.id.sendEncMailbtnSend).performClick();
		// The default settings encrypt, so a recipient with no stored certificate stops the send.
		assertEquals("Cannot encrypt message - no certificate found for carol@example.org", dialogMessage());

		// A wrong key password makes send() return null, and the check below confirms no mail
		// reached the server.
		assertNull(send(true, false, false, "wrong"));
		assertEquals("Signature failed!", dialogMessage());
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}
