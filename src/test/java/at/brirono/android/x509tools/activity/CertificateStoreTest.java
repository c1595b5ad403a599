/*
 * Drives the CertificateStore screen as a user would: menu import through FileSelector,
 * PasswordDialog answers, section buttons, context menus and the filter spinner. It then checks
 * both the rows shown and the BKS private store file itself. Each test starts from a fresh app
 * with an internal private store and a chain Root → Mail CA → Alice and Bob. Files for import are
 * written into a certs folder on external storage. Imported p12 keys are re-protected with
 * keypass1 and are expected under the alias "key" plus their serial.
 */
package at.brirono.android.x509tools.activity;

import static at.brirono.android.x509tools.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;

import at.brirono.android.util.Base64;
import at.brirono.android.x509tools.FullX509Certificate;
import at.brirono.android.x509tools.R;
import at.brirono.android.x509tools.TestPki;
import at.brirono.android.x509tools.TestPki.Entity;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class CertificateStoreTest {

	private Application app;
	private Entity root, ca, alice, bob;
	private File dir;

	@Before
	public void setUp() throws Exception {
		// createPrivateStore must come first: it makes private.bks and the integrity password
		// preference that openPrivateStore and privateStore() rely on.
		app = freshApp(true);
		createPrivateStore(0);
		root = TestPki.root("Root");
		ca = TestPki.ca("Mail CA", root);
		alice = TestPki.person("Alice", "alice@example.org", ca);
		bob = TestPki.person("Bob", "bob@example.org", ca);
		// Import files live under external storage so pickFile can walk to them from the storage
		// root.
		dir = new File(Environment.getExternalStorageDirectory(), "certs");
	}

	private void importFile(CertificateStore store, File file) {
		// The extension filter is only peeked, which leaves the started intent in place for
		// pickFile to take.
		shadowOf(store).clickMenuItem(R.id.menu_import);
		assertEquals("p12,pfx,cer,crt,pem,p7s", shadowOf(store).peekNextStartedActivity().getStringExtra("extFilter"));
		pickFile(store, file);
	}

	private static String row(X509Certificate cert) {
		// The expected row text is the subject with each comma turned into a line break.
		return new FullX509Certificate(cert).getSubject().replace(",", "\n");
	}

	private List<String> section(CertificateStore store, int button) {
		// The section button switches the shared list, which is then read row by row.
		store.findViewById(button).performClick();
		return rows((ListView) store.findViewById(R.id.listCertStore));
	}

	private KeyStore privateStore() throws Exception {
		KeyStore ks = KeyStore.getInstance("BKS", "BC2");
		try (InputStream in = app.openFileInput("private.bks")) {
			// Reads the store directly with the preference password, without the screen, so
			// entries can be checked as stored.
			ks.load(in, PreferenceManager.getDefaultSharedPreferences(app).getString("keyStoreIntegrityPass", null).toCharArray());
		}
		return ks;
	}

	private static String pem(X509Certificate... certs) throws Exception {
		StringBuilder pem = new StringBuilder();
		for (X509Certificate cert : certs) {
			// Concatenates the Base64 text of each certificate, so one file can carry several.
			pem.append(new FullX509Certificate(cert).toBase64String());
		}
		return pem.toString();
	}

	private File importP12(CertificateStore store, Entity entity, Entity issuer) throws Exception {
		// The file is named by serial so repeated calls don't clash; it holds the key with issuer
		// and root as chain, opened with filepass and re-protected with keypass1 entered twice.
		File p12 = TestPki.p12(new File(dir, entity.cert.getSerialNumber() + ".p12"), "filepass", entity, issuer.cert, root.cert);
		importFile(store, p12);
		enterPasswords(store, "filepass", "keypass1", "keypass1");
		return p12;
	}

	@Test
	public void importsEachFileKindIntoItsSection() throws Exception {
		TestPki.write(new File(dir, "alice.cer"), alice.cert.getEncoded());
		TestPki.write(new File(dir, "bob.crt"), pem(bob.cert).getBytes());
		TestPki.write(new File(dir, "cas.pem"), pem(root.cert, ca.cert).getBytes());
		// .txt is not among the offered extensions, so this file is never imported.
		TestPki.write(new File(dir, "notes.txt"), "not offered".getBytes());
		Entity carol = TestPki.person("Carol", "carol@example.org", ca);
		byte[] signed = TestPki.signedData(carol, "hi".getBytes(), true, carol.cert, ca.cert);
		// The p7s holds encapsulated CMS signed data as Base64 text, carrying Carol's and Mail
		// CA's certificates.
		TestPki.write(new File(dir, "carol.p7s"), Base64.encodeBase64String(signed).getBytes());
		// Other CA reaches the app only as part of Dave's p12 chain.
		Entity otherCa = TestPki.ca("Other CA", root);
		Entity dave = TestPki.person("Dave", "dave@example.org", otherCa);

		CertificateStore store = openPrivateStore();
		for (String name : new String[] { "alice.cer", "bob.crt", "cas.pem", "carol.p7s" }) {
			importFile(store, new File(dir, name));
		}
		importP12(store, dave, otherCa);

		// Each section starts with a heading row, "Test CA" or "Test Root", which is the O of the
		// issuers of the certificates listed below it.
		assertEquals(Arrays.asList("Test CA", row(dave.cert)), section(store, R.id.storeViewBtnKeys));
		assertEquals(Arrays.asList("Test CA", row(alice.cert), row(bob.cert), row(carol.cert)),
				section(store, R.id.storeViewBtnOther));
		assertEquals(Arrays.asList("Test Root", row(ca.cert), row(otherCa.cert), row(root.cert)), section(store, R.id.storeViewBtnCas));
		// a row opens the viewer on its certificate
		tapRow((ListView) store.findViewById(R.id.listCertStore), row(root.cert));
		Intent view = nextStarted(store);
		assertEquals(CertificateViewer.class.getName(), view.getComponent().getClassName());
		assertEquals(new FullX509Certificate(root.cert), new FullX509Certificate(view.getStringExtra("EXTRA_CERTIFICATE")));
		KeyStore ks = privateStore();
		// Six entries: Alice, Bob, Carol, Mail CA and Root as certificate entries plus Dave's key
		// entry; Other CA came only in the p12 chain and has no entry of its own.
		assertEquals(6, ks.size());
		assertTrue(ks.isKeyEntry("key" + dave.cert.getSerialNumber()));
		assertNotNull(ks.getKey("key" + dave.cert.getSerialNumber(), "keypass1".toCharArray()));

		// the filter (its stores are read when the list opens) narrows the rows to one store: the
		// chain of the p12 came from no store
		store = openPrivateStore();
		Spinner filter = (Spinner) store.findViewById(R.id.spnFilterStoreView);
		assertEquals("Private Store (Internal)", filter.getItemAtPosition(1));
		filter.setSelection(1);
		idle();
		// With the filter set, Other CA is gone from the CA rows, since only the p12 chain held
		// it.
		assertEquals(Arrays.asList("Test Root", row(ca.cert), row(root.cert)), section(store, R.id.storeViewBtnCas));

		importFile(store, new File(dir, "alice.cer"));
		assertEquals("Certificate already in store!", dialogMessage());

		// A shift of -400 days puts notAfter 35 days in the past.
		TestPki.write(new File(dir, "old.cer"), TestPki.issue("CN=Old,O=People", ca, false, null, null, null, null, -400).cert.getEncoded());
		importFile(store, new File(dir, "old.cer"));
		assertEquals("Certificate is outdated and not imported!", dialogMessage());
	}

	@Test
	public void passwordDialogRefusesShortAndUnequalKeyPasswords() throws Exception {
		CertificateStore store = openPrivateStore();
		File p12 = TestPki.p12(new File(dir, "alice.p12"), "filepass", alice, ca.cert);
		importFile(store, p12);
		Intent request = shadowOf(store).peekNextStartedActivity();
		assertEquals("Please enter the password for\n" + p12.getAbsolutePath() + ":", request.getStringExtra("pwdText"));
		// abcd has four chars, one short of the more-than-four rule, so the dialog stays open.
		PasswordDialog dialog = enterPasswords(store, "filepass", "abcd", "abcd");
		assertEquals("Please enter a password to protect the key with more then 4 chars.", dialogMessage());
		// The first retry has unequal new passwords; the second has equal ones but an empty import
		// password.
		String[][] attempts = { { "filepass", "abcde", "abcdf" }, { "", "abcde", "abcde" } };
		String[] messages = { "New passwords are not ident!", "Please enter the import Password" };
		int[] fields = { R.id.passwordActivityPassword, R.id.passwordActivityNewPassword1, R.id.passwordActivityNewPassword2 };
		for (int a = 0; a < attempts.length; a++) {
			for (int f = 0; f < fields.length; f++) {
				((android.widget.EditText) dialog.findViewById(fields[f])).setText(attempts[a][f]);
			}
			dialog.findViewById(R.id.passwordActivityButton).performClick();
			assertEquals(messages[a], dialogMessage());
		}
		// Every refusal keeps the dialog open, and nothing is written to the store.
		assertFalse(dialog.isFinishing());
		assertEquals(0, privateStore().size());
	}

	@Test
	public void deletesCertificateAndKeyFromTheContextMenu() throws Exception {
		TestPki.write(new File(dir, "bob.cer"), bob.cert.getEncoded());
		CertificateStore store = openPrivateStore();
		importFile(store, new File(dir, "bob.cer"));
		importP12(store, alice, ca);
		ListView list = (ListView) store.findViewById(R.id.listCertStore);

		section(store, R.id.storeViewBtnKeys);
		contextMenu(list, row(alice.cert), "Delete");
		assertEquals(Arrays.asList(), section(store, R.id.storeViewBtnKeys));
		section(store, R.id.storeViewBtnOther);
		contextMenu(list, row(bob.cert), "Delete");
		assertEquals(Arrays.asList(), section(store, R.id.storeViewBtnOther));
		// Deleting Alice's key row and Bob's certificate row empties the store, so the chain that
		// came with her p12 was never stored as separate entries.
		assertEquals(0, privateStore().size());
	}

	@Test
	public void changesAKeyPasswordFromTheContextMenu() throws Exception {
		CertificateStore store = openPrivateStore();
		importP12(store, alice, ca);
		ListView list = (ListView) store.findViewById(R.id.listCertStore);
		String alias = "key" + alice.cert.getSerialNumber();

		contextMenu(list, row(alice.cert), "Change Pass");
		// A wrong old password is refused only after the dialog returns, with an error shown on
		// the store screen.
		enterPasswords(store, "wrongpass", "newpass1", "newpass1");
		assertEquals("Wrong Password! Cannot change pass! Please try again!", dialogMessage());
		// Back after a refused entry cancels
		contextMenu(list, row(alice.cert), "Change Pass");
		PasswordDialog dialog = enterPasswords(store, "keypass1", "newpass1", "newpass2");
		assertEquals("New passwords are not ident!", dialogMessage());
		// Back closes the dialog; its result is delivered by hand because enterPasswords only does
		// so when the button closed it.
		dialog.onBackPressed();
		shadowOf(store).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		assertEquals("Password not changed!", dialogMessage());
		contextMenu(list, row(alice.cert), "Change Pass");
		enterPasswords(store, "keypass1", "newpass1", "newpass1");
		assertEquals("Password changed!", dialogMessage());
		KeyStore ks = privateStore();
		assertNotNull(ks.getKey(alias, "newpass1".toCharArray()));
		// The re-stored key must reject the old password, proving it was re-encrypted rather than
		// copied.
		try {
			ks.getKey(alias, "keypass1".toCharArray());
			fail("the old key password still opens the key");
		} catch (UnrecoverableKeyException expected) {
		}
	}

	@Test
	public void changesTheStorePasswordWithAGeneratedOne() throws Exception {
		CertificateStore store = openPrivateStore();
		TestPki.write(new File(dir, "bob.cer"), bob.cert.getEncoded());
		importFile(store, new File(dir, "bob.cer"));
		shadowOf(store).clickMenuItem(R.id.menu_changePass);
		Intent request = shadowOf(store).getNextStartedActivity();
		PasswordDialog dialog = Robolectric.buildActivity(PasswordDialog.class, request).setup().get();
		// Generate fills the password in, so the button succeeds without typing.
		dialog.findViewById(R.id.passwordActivityGenerate).performClick();
		dialog.findViewById(R.id.passwordActivityButton).performClick();
		shadowOf(store).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		assertEquals("Keystore password changed!", dialogMessage());

		// The generated password comes back in the result; privateStore() opening with the
		// preference proves the file was re-stored under it.
		String generated = shadowOf(dialog).getResultIntent().getStringExtra("wortpassneu");
		assertEquals(generated, PreferenceManager.getDefaultSharedPreferences(app).getString("keyStoreIntegrityPass", null));
		KeyStore ks = privateStore();
		// A certificate entry's alias is its decimal serial.
		assertTrue(ks.isCertificateEntry(bob.cert.getSerialNumber().toString()));
	}

	@Test
	public void movesThePrivateStoreToTheSdCardAndBack() throws Exception {
		CertificateStore store = openPrivateStore();
		importP12(store, alice, ca);
		File sdStore = new File(at.brirono.android.x509tools.Constants.PRIVATE_STORE_PATH);

		shadowOf(store).clickMenuItem(R.id.menu_movePrivateStore);
		assertEquals("Would you like to move your private store to sd card?", dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The move runs off the main thread; the looper is idled until the result dialog appears.
		idleUntil(() -> dialogMessage().startsWith("Sucessfully moved"));
		assertTrue(sdStore.exists());
		assertFalse(new File(app.getFilesDir(), "private.bks").exists());
		assertEquals(Arrays.asList("Test CA", row(alice.cert)), section(store, R.id.storeViewBtnKeys));
		// After the move, the database row for Alice's certificate points at the SD card path;
		// certId gets the row's id from the screen.
		assertEquals(sdStore.getAbsolutePath(), new at.brirono.android.x509tools.provider.X509Database(app)
				.getKeyStorePath(certId(store, alice)));

		shadowOf(store).clickMenuItem(R.id.menu_movePrivateStore);
		assertEquals("Would you like to move your private store to internal storage?", dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		idleUntil(() -> dialogMessage().equals("Sucessfully moved private store to private.bks"));
		assertFalse(sdStore.exists());
		assertNotNull(privateStore().getKey("key" + alice.cert.getSerialNumber(), "keypass1".toCharArray()));
		assertEquals("private.bks", new at.brirono.android.x509tools.provider.X509Database(app).getKeyStorePath(certId(store, alice)));
	}

	@Test
	public void keepsARenewedCertificateApartAndNamesAnIssuerWithNeitherOrganisationNorName() throws Exception {
		// the CA's renewed certificate: the same name and key
		Entity renewed = TestPki.issue(ca.keys, "CN=Mail CA,O=Test CA", root, true, null, null, null, null, 0);
		Entity carol = TestPki.person("Carol", "carol@example.org", renewed);
		CertificateStore store = openPrivateStore();
		importP12(store, alice, ca);
		importP12(store, carol, renewed);
		importP12(store, bob, ca);
		List<String> cas = section(store, R.id.storeViewBtnCas);
		// Both Mail CA certificates share a subject, so the renewed one is told apart by a line
		// with its serial.
		assertEquals(Arrays.asList("Test Root", row(ca.cert), row(ca.cert) + "\nSerial: " + renewed.cert.getSerialNumber(),
				row(root.cert)), cas);
		// The row with the serial opens the renewed certificate, not the original.
		tapRow((ListView) store.findViewById(R.id.listCertStore), cas.get(2));
		assertEquals(new FullX509Certificate(renewed.cert), new FullX509Certificate(nextStarted(store).getStringExtra("EXTRA_CERTIFICATE")));

		// Self-signed, with neither O nor CN in its DN; it must still get a row under Other.
		Entity plain = TestPki.issue("OU=Mail,C=AT", null, false, null, null, null, null, 0);
		importFile(store, TestPki.write(new File(dir, "plain.cer"), plain.cert.getEncoded()));
		assertTrue(section(store, R.id.storeViewBtnOther).contains(row(plain.cert)));
	}

	private static int certId(CertificateStore store, Entity entity) {
		// Reads the screen's private row-to-id map; a row text not in it gives null, and unboxing
		// that to int throws NullPointerException.
		java.util.HashMap<String, Integer> certMap = org.robolectric.util.ReflectionHelpers.getField(store, "certMap");
		return certMap.get(row(entity.cert));
	}

	@Test
	public void syncRebuildsTheDatabaseFromTheStores() throws Exception {
		CertificateStore store = openPrivateStore();
		importP12(store, alice, ca);
		at.brirono.android.x509tools.provider.X509Database db = new at.brirono.android.x509tools.provider.X509Database(app);
		// Dropping the table empties the screen on the next open while private.bks keeps the key.
		db.dropCertificateTable();
		db.close();
		store = openPrivateStore();
		assertEquals(Arrays.asList(), section(store, R.id.storeViewBtnKeys));

		shadowOf(store).clickMenuItem(R.id.menu_syncKeyStore);
		// Sync shows a progress dialog while it runs; waiting for it to close means the rebuild is
		// done.
		android.app.Dialog progress = latestDialog();
		idleUntil(() -> !progress.isShowing());
		assertEquals(Arrays.asList("Test CA", row(alice.cert)), section(store, R.id.storeViewBtnKeys));
		// The chain that came with Alice's key is back in the CA section, rebuilt from the store
		// alone.
		assertEquals(Arrays.asList("Test Root", row(ca.cert), row(root.cert)), section(store, R.id.storeViewBtnCas));
	}
}
