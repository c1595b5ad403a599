/*
 * Robolectric tests that open the S/MIME viewer activity on message files and check what it shows
 * and which activities it starts. Each test writes its input under the "mail" folder of external
 * storage and opens the viewer with an intent carrying a file URI. It then asserts on text views,
 * dialog messages, toasts and the next started intent. The first test covers a signed MIME message
 * with an attachment and the answer menu, the second covers p7m files of several kinds, and the
 * third follows the start screen's open-p7m menu through the file selector. setUp builds a fresh
 * root, mail CA, Alice and Bob before every test.
 */
package at.brirono.android.x509tools.activity;

import static at.brirono.android.x509tools.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import at.brirono.android.x509tools.Constants;
import at.brirono.android.x509tools.R;
import at.brirono.android.x509tools.SMimeProcessor;
import at.brirono.android.x509tools.SendMail;
import at.brirono.android.x509tools.TestPki;
import at.brirono.android.x509tools.TestPki.Entity;
import at.brirono.android.x509tools.provider.X509Database;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Part;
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
import org.robolectric.shadows.ShadowToast;

import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org2.bouncycastle.asn1.cms.ContentInfo;

@RunWith(RobolectricTestRunner.class)
public class SMimeViewerTest {

	private Application app;
	/**
	 * Root and the intermediate mail CA form the chain; Alice, issued by the CA, is the signer,
	 * and Bob, also issued by it, is the recipient whose key decrypts.
	 */
	private Entity root, ca, alice, bob;
	/**
	 * Folder under external storage where each test writes the files it opens.
	 */
	private File dir;

	@Before
	public void setUp() throws Exception {
		app = freshApp(true);
		SendMail.setMailCap();
		root = TestPki.root("Root");
		ca = TestPki.ca("Mail CA", root);
		alice = TestPki.person("Alice", "alice@example.org", ca);
		bob = TestPki.person("Bob", "bob@example.org", ca);
		dir = new File(Environment.getExternalStorageDirectory(), "mail");
	}

	/**
	 * Builds a two-part body: an inline text part "Hello Bob" and an attachment named report.txt
	 * holding "numbers". The tests assert these exact strings as the shown body, the attachment
	 * button label and the saved file content, so changing them here means changing those
	 * assertions.
	 */
	private static MimeMultipart content() throws Exception {
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("Hello Bob");
		text.setDisposition(Part.INLINE);
		multipart.addBodyPart(text);
		MimeBodyPart attachment = new MimeBodyPart();
		attachment.setDataHandler(new DataHandler(new ByteArrayDataSource("numbers".getBytes(), "text/plain")));
		attachment.setFileName("report.txt");
		multipart.addBodyPart(attachment);
		return multipart;
	}

	private static MimeMessage message() throws Exception {
		MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
		msg.setFrom(new InternetAddress("alice@example.org", "Alice"));
		msg.setRecipients(Message.RecipientType.TO, "\"Smith, Bob\" <bob@example.org>");
		msg.setSubject("Report");
		msg.setSentDate(new Date());
		msg.setContent(content());
		// saveChanges brings the MIME headers in line with the multipart content before the
		// message is signed, encrypted or written.
		msg.saveChanges();
		return msg;
	}

	/**
	 * Reads the text of the view with the given id; it fails with a ClassCastException if that
	 * view is not a TextView.
	 */
	private static String text(SMimeViewer viewer, int id) {
		return ((TextView) viewer.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the viewer with an intent of the given action and a file URI, then runs it through
	 * setup(), which creates, starts and resumes it, so everything the activity does on creation
	 * has run when this returns.
	 */
	private SMimeViewer open(String action, File file) {
		return Robolectric.buildActivity(SMimeViewer.class, new Intent(action, Uri.fromFile(file))).setup().get();
	}

	/**
	 * Returns the single attachment button; the count check makes a test fail early if the viewer
	 * shows anything other than the one attachment content() adds.
	 */
	private Button attachment(SMimeViewer viewer) {
		LinearLayout attachments = (LinearLayout) viewer.findViewById(R.id.smimeViewerattachmentLinearLayout);
		assertEquals(1, attachments.getChildCount());
		return (Button) attachments.getChildAt(0);
	}

	/**
	 * A signed message opened through the app's own view action: header fields, body, certificate
	 * link, saving and sharing the attachment, and the three answer menu items.
	 */
	@Test
	public void showsASignedMessageItsAttachmentAndAnswersIt() throws Exception {
		// Alice signs with her private key and certificate, and the serialized bytes become the
		// .eml file.
		MimeMessage signed = SMimeProcessor.sign(message(), alice.keys.getPrivate(), alice.cert);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		signed.writeTo(out);
		// Only the root and the CA go into the database, not Alice's certificate, so the viewer is
		// expected to ask about importing the signer certificate.
		X509Database db = new X509Database(app);
		db.storeCertificate(root.cert);
		db.storeCertificate(ca.cert);
		db.close();
		SMimeViewer viewer = open(Constants.VIEW, TestPki.write(new File(dir, "signed.eml"), out.toByteArray()));

		assertEquals("Do you want to import the signer certificate?", dialogMessage());
		assertEquals("alice@example.org", text(viewer, R.id.smimeViewerTVfromText));
		// Only the address is shown, without the "Smith, Bob" display name from the header.
		assertEquals("bob@example.org", text(viewer, R.id.smimeViewerTVtoText));
		assertEquals("Report", text(viewer, R.id.smimeViewerTVsubjectText));
		assertFalse(text(viewer, R.id.smimeViewerTVdateText).isEmpty());
		assertEquals("Hello Bob", text(viewer, R.id.bodySMIMEViewer));
		assertEquals("View Certificate", text(viewer, R.id.smimeViewerTVsignedText));
		viewer.findViewById(R.id.smimeViewerTVsignedText).performClick();
		assertEquals(CertificateViewer.class.getName(), nextStarted(viewer).getComponent().getClassName());

		// Clicking the attachment opens a list dialog. Item 1 saves the file under
		// Constants.APP_DIR with the attachment's name and reports the full path in a toast; item
		// 0 hands the file to a chooser intent.
		attachment(viewer).performClick();
		shadowOf(latestDialog()).clickOnItem(1);
		File saved = new File(Constants.APP_DIR, "report.txt");
		assertEquals("Saved file to " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		assertEquals("numbers", new String(Files.readAllBytes(saved.toPath())));
		attachment(viewer).performClick();
		shadowOf(latestDialog()).clickOnItem(0);
		assertEquals(Intent.ACTION_CHOOSER, nextStarted(viewer).getAction());

		// Expected mailTo and subject for each menu item, in the same order as items. Reply goes
		// to the sender only. Reply all lists the sender and the To address, each followed by ",
		// ", including the last. Forward sets no mailTo extra, so getStringExtra gives null.
		String[][] answers = { { "alice@example.org", "Re: Report" }, { "alice@example.org, bob@example.org, ", "Re: Report" },
				{ null, "Fwd: Report" } };
		int[] items = { R.id.menuReply, R.id.menuReplyAll, R.id.menuForward };
		for (int i = 0; i < items.length; i++) {
			shadowOf(viewer).clickMenuItem(items[i]);
			Intent compose = nextStarted(viewer);
			assertEquals(SMimeComposer.class.getName(), compose.getComponent().getClassName());
			assertEquals(answers[i][0], compose.getStringExtra("mailTo"));
			assertEquals(answers[i][1], compose.getStringExtra("mailSubject"));
			// Every answer quotes the original body after three newlines and an "Original Message"
			// line.
			assertEquals("\n\n\n----- Original Message -----\nHello Bob", compose.getStringExtra("mailText"));
		}
	}

	/**
	 * Opens p7m files of five kinds in turn; each open builds a new viewer, so each dialog message
	 * is checked right after its matching open.
	 */
	@Test
	public void opensEnvelopedSignedTamperedAndOtherP7mFiles() throws Exception {
		// Bob's private key is stored with key password "keypass1" together with the CA and root
		// certificates; that password is typed into the viewer's password dialog to decrypt.
		createPrivateStore(0);
		addKey(app, bob, "keypass1", ca.cert, root.cert);
		MimeMessage encrypted = SMimeProcessor.encrypt(message(), new ArrayList<>(Arrays.asList(bob.cert)));
		// getInputStream yields the decoded content of the encrypted message: the raw enveloped
		// data without MIME headers, which is what a p7m file holds.
		File p7m = TestPki.write(new File(dir, "enveloped.p7m"), encrypted.getInputStream().readAllBytes());
		SMimeViewer viewer = open(Intent.ACTION_VIEW, p7m);
		enterPasswords(viewer, "keypass1", null, null);
		assertEquals("Hello Bob", text(viewer, R.id.bodySMIMEViewer));
		assertEquals("report.txt", attachment(viewer).getText().toString());

		// The signed content is a serialized MIME part with its headers, so the viewer has a part
		// to parse after unwrapping the signature.
		MimeBodyPart body = new MimeBodyPart();
		body.setText("Signed hello");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		body.writeTo(out);
		byte[] signed = TestPki.signedData(alice, out.toByteArray(), true, alice.cert);
		viewer = open(Intent.ACTION_VIEW, TestPki.write(new File(dir, "signed.p7m"), signed));
		assertEquals("Signed hello", text(viewer, R.id.bodySMIMEViewer));
		assertEquals("View Certificate", text(viewer, R.id.smimeViewerTVsignedText));

		// ISO-8859-1 maps every byte to one char and back unchanged, and "hello" and "jello" have
		// the same length. So only content bytes change, the DER lengths stay valid, and the file
		// still parses while its signature no longer matches.
		String der = new String(signed, "ISO-8859-1");
		byte[] tampered = der.replace("Signed hello", "Signed jello").getBytes("ISO-8859-1");
		viewer = open(Intent.ACTION_VIEW, TestPki.write(new File(dir, "tampered.p7m"), tampered));
		assertEquals("The signature of this message could not be verified!", dialogMessage());
		// The body is still shown after a failed verification.
		assertEquals("Signed jello", text(viewer, R.id.bodySMIMEViewer));

		// a signer whose certificate made itself is neither trusted nor offered for import
		Entity self = TestPki.issue("CN=Alice,O=Self", null, false, "alice@example.org", null, null, null, 0);
		viewer = open(Intent.ACTION_VIEW, TestPki.write(new File(dir, "self.p7m"), TestPki.signedData(self, out.toByteArray(), true, self.cert)));
		assertEquals("The signature of this message could not be verified!", dialogMessage());
		// With no trusted chain, the certificate link text is left empty.
		assertEquals("", text(viewer, R.id.smimeViewerTVsignedText));

		// A ContentInfo of type data is neither enveloped nor signed, so the viewer rejects it
		// with a dialog.
		byte[] data = new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString("plain".getBytes())).getEncoded();
		open(Intent.ACTION_VIEW, TestPki.write(new File(dir, "data.p7m"), data));
		assertEquals("This p7m is not encrypted or signed!", dialogMessage());
	}

	/**
	 * Goes from the start screen menu through the file selector to the intent aimed at the viewer.
	 */
	@Test
	public void startScreenOpensAP7mThroughTheFileSelector() throws Exception {
		createPrivateStore(0);
		// The p7m holds a single zero byte; the test only checks the intent aimed at the viewer,
		// so the file is never parsed.
		File p7m = TestPki.write(new File(dir, "enveloped.p7m"), new byte[] { 0 });
		// A non-p7m file in the same folder, which the extension filter must hide.
		TestPki.write(new File(dir, "notes.txt"), new byte[] { 0 });
		X509ToolsStart start = Robolectric.buildActivity(X509ToolsStart.class).setup().get();
		shadowOf(start).clickMenuItem(R.id.menu_open_p7m);
		Intent selector = shadowOf(start).peekNextStartedActivity();
		assertEquals("p7m", selector.getStringExtra("extFilter"));
		FileSelector files = Robolectric.buildActivity(FileSelector.class, selector).setup().get();
		// Tapping the "mail" row enters that folder, whose listing then holds only the parent
		// entry and the p7m file.
		tapRow((ListView) files.findViewById(R.id.listOpenFile), "mail");
		assertEquals(Arrays.asList("..", "enveloped.p7m"), rows((ListView) files.findViewById(R.id.listOpenFile)));
		// Once the file is picked, the start activity is expected to start the viewer with
		// ACTION_VIEW on the file URI.
		pickFile(start, p7m);
		Intent view = nextStarted(start);
		assertEquals(SMimeViewer.class.getName(), view.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(p7m), view.getData());
	}
}
