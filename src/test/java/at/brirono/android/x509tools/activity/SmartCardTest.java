/*
 * Robolectric tests of the smart card keystore. They cover importing a PKCS#12 key onto the card
 * through the certificate store, syncing the store with the card, deleting the key with a wrong
 * and then a right PIN, and changing the card PIN. They also use the SmartCardProvider's keystore,
 * signature, cipher and random services directly. setUp registers a service for
 * SmartCard.ACTION_SMARTCARD_SERVICE before freshApp runs, because the SmartCard constructor
 * throws SmartCardServiceNotAvailableException when no service answers that action. The card
 * starts with user PIN "1234", which the tests use as the right PIN, with "9999" as a wrong one.
 */
package at.brirono.android.x509tools.activity;

import static at.brirono.android.x509tools.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.brirono.android.x509tools.FullX509Certificate;
import at.brirono.android.x509tools.R;
import at.brirono.android.x509tools.TestPki;
import at.brirono.android.x509tools.TestPki.Entity;
import at.brirono.android.x509tools.X509Tools;
import at.brirono.android.x509tools.provider.X509Database;

import com.teltemex.android.SmartCard;
import com.teltemex.android.SmartCardLoginFailedException;
import com.teltemex.android.security.SmartCardProvider;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartCardTest {

	private Application app;
	private Entity root, ca, alice;

	@Before
	public void setUp() throws Exception {
		// Both the service and its intent filter are added to the host application's package
		// manager, so resolving the action finds it.
		ComponentName service = new ComponentName("com.teltemex.android", "com.teltemex.android.SmartCardService");
		Application host = RuntimeEnvironment.getApplication();
		shadowOf(host.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(host.getPackageManager()).addIntentFilterForService(service, new IntentFilter(SmartCard.ACTION_SMARTCARD_SERVICE));
		app = freshApp(true);
		createPrivateStore(0);
		root = TestPki.root("Root");
		ca = TestPki.ca("Mail CA", root);
		alice = TestPki.person("Alice", "alice@example.org", ca);
	}

	/**
	 * Types the PIN into the latest dialog, whose content view is the EditText itself, and
	 * confirms with the positive button.
	 */
	private static void enterPin(String pin) {
		((EditText) shadowOf(latestDialog()).getView()).setText(pin);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Opens the card as a KeyStore of type "RSA" through a provider carrying the PIN, loading with
	 * no stream and the same PIN, so tests can read the card's contents without going through any
	 * activity.
	 */
	private KeyStore card(String pin) throws Exception {
		KeyStore ks = KeyStore.getInstance("RSA", new SmartCardProvider(app, pin));
		ks.load(null, pin.toCharArray());
		return ks;
	}

	/**
	 * Imports alice.p12 (file password "filepass", Alice's key with the CA certificate) from the
	 * store's import menu. The target list offers the internal store and the card, item 1 picks
	 * the card, and "1234" is given as the card PIN, which the dialog labels as the SmartCard USER
	 * PIN.
	 */
	private void importOntoCard(CertificateStore store) throws Exception {
		File p12 = TestPki.p12(new File(Environment.getExternalStorageDirectory(), "alice.p12"), "filepass", alice, ca.cert);
		shadowOf(store).clickMenuItem(R.id.menu_import);
		pickFile(store, p12);
		assertEquals(Arrays.asList("private.bks", "teltemex"), rows(latestDialog().getListView()));
		shadowOf(latestDialog()).clickOnItem(1);
		PasswordDialog dialog = enterPasswords(store, "filepass", "1234", null);
		assertEquals("USER PIN of your SmartCard:", ((TextView) dialog.findViewById(R.id.passwordActivityTextNewPass)).getText());
	}

	@Test
	public void importsSyncsAndDeletesACardKeyFromTheStore() throws Exception {
		// The card keystore is listed because the service registered in setUp resolves.
		assertTrue(X509Tools.keyStores.contains("teltemex"));
		CertificateStore store = openPrivateStore();
		importOntoCard(store);
		KeyStore card = card("1234");
		// After the import, the card holds one key entry carrying Alice's certificate.
		String alias = Collections.list(card.aliases()).get(0);
		assertTrue(card.isKeyEntry(alias));
		assertEquals(new FullX509Certificate(alice.cert), card.getCertificate(alias));
		X509Database db = new X509Database(app);
		// At this point the database knows only the card as a keystore.
		assertEquals(Arrays.asList("teltemex"), db.getKeyStoreList());
		db.close();

		// Syncing asks for the PIN and runs behind a progress dialog; the test idles until that
		// dialog is gone before reading the list.
		shadowOf(store).clickMenuItem(R.id.menu_syncKeyStore);
		enterPin("1234");
		android.app.Dialog progress = latestDialog();
		idleUntil(() -> !progress.isShowing());
		// List rows show a subject with each comma turned into a line break.
		String row = new FullX509Certificate(alice.cert).getSubject().replace(",", "\n");
		ListView list = (ListView) store.findViewById(R.id.listCertStore);
		assertEquals(Arrays.asList("Test CA", row), rows(list));
		db = new X509Database(app);
		// certMap is a private field read by reflection. It maps row text to a database id, and
		// the alias stored for that id must equal the card alias.
		assertEquals(alias, db.getCertAlias(
				org.robolectric.util.ReflectionHelpers.<java.util.HashMap<String, Integer>>getField(store, "certMap").get(row)));
		db.close();

		contextMenu(list, row, "Delete");
		// A wrong PIN makes the delete fail with an error dialog, leaving the key on the card and
		// the row in the list. The stub card locks only after three wrong PINs in a row, and a
		// right PIN resets the count, so the next delete with "1234" still works.
		enterPin("9999");
		assertEquals("Error deleting key from smartcard!", dialogMessage());
		assertEquals(1, card("1234").size());
		assertEquals(Arrays.asList("Test CA", row), rows(list));
		contextMenu(list, row, "Delete");
		enterPin("1234");
		assertEquals(0, card("1234").size());
		assertFalse(rows(list).contains(row));
	}

	/**
	 * Changes the PIN from the store menu, then checks it on the card directly.
	 */
	@Test
	public void changesTheCardPinFromTheStoreMenu() throws Exception {
		CertificateStore store = openPrivateStore();
		shadowOf(store).clickMenuItem(R.id.menu_changePass);
		// Item 1 of the keystore choice is the card; the three passwords are the old PIN, the new
		// PIN and its confirmation.
		shadowOf(latestDialog()).clickOnItem(1);
		enterPasswords(store, "1234", "56789", "56789");
		assertEquals("Keystore password changed!", dialogMessage());

		// A new SmartCard handle shares this app's card state, so it sees the new PIN; open() is
		// needed before any PIN check.
		SmartCard smartCard = new SmartCard(app);
		smartCard.open();
		smartCard.authenticatePin("56789");
		try {
			// The old PIN must now fail; this wrong try comes after a successful one and costs one
			// of the card's tries.
			smartCard.authenticatePin("1234");
			fail("the old PIN still opens the card");
		} catch (SmartCardLoginFailedException expected) {
		}
		smartCard.close();
	}

	/**
	 * Uses the provider's services with a key written straight onto the card.
	 */
	@Test
	public void providerServicesWorkWithTheCardKeys() throws Exception {
		// setKeyEntry writes Alice's key and certificate onto the card with no key password.
		card("1234").setKeyEntry("alice", alice.keys.getPrivate(), null, new Certificate[] { alice.cert });
		// loaded without a password, the store keeps the provider's PIN
		KeyStore ks = KeyStore.getInstance("RSA", new SmartCardProvider(app, "1234"));
		ks.load(null, null);
		assertEquals(1, ks.size());
		// An unknown alias gives null rather than an exception.
		assertNull(ks.getCertificate("missing"));
		String alias = ks.aliases().nextElement();
		PrivateKey cardKey = (PrivateKey) ks.getKey(alias, null);
		PublicKey cardPublicKey = ks.getCertificate(alias).getPublicKey();
		// A separate provider instance with the same PIN is used for the engine classes.
		SmartCardProvider provider = new SmartCardProvider(app, "1234");
		byte[] data = "data to sign".getBytes();

		Signature signer = Signature.getInstance("SHA1withRSA", provider);
		signer.initSign(cardKey);
		signer.update(data);
		byte[] signature = signer.sign();
		// The JDK's own RSA provider checks the card's signature with Alice's original public key,
		// which shows the result is a standard SHA1withRSA signature.
		Signature jdk = Signature.getInstance("SHA1withRSA", "SunRsaSign");
		jdk.initVerify(alice.cert.getPublicKey());
		jdk.update(data);
		assertTrue(jdk.verify(signature));
		Signature verifier = Signature.getInstance("SHA1withRSA", provider);
		verifier.initVerify(cardPublicKey);
		verifier.update(data);
		assertTrue(verifier.verify(signature));

		// Encrypting with the card's public key and decrypting with the card key must give the
		// plaintext back.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
		cipher.init(Cipher.ENCRYPT_MODE, cardPublicKey);
		byte[] encrypted = cipher.doFinal("secret".getBytes());
		cipher.init(Cipher.DECRYPT_MODE, cardKey);
		assertEquals("secret", new String(cipher.doFinal(encrypted)));

		// With the wrong PIN, init succeeds and the failure surfaces only at doFinal, as a
		// ProviderException.
		Cipher wrongPinCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", new SmartCardProvider(app, "9999"));
		wrongPinCipher.init(Cipher.DECRYPT_MODE, cardKey);
		try {
			wrongPinCipher.doFinal(encrypted);
			fail("decrypted with a wrong PIN");
		} catch (ProviderException expected) {
		}

		byte[] random = new byte[32];
		SecureRandom.getInstance("SHA1PRNG", provider).nextBytes(random);
		// A filled buffer equal to 32 zero bytes is practically impossible, so a mismatch shows
		// the bytes were written.
		assertFalse(Arrays.equals(new byte[32], random));

		Signature wrongPin = Signature.getInstance("SHA1withRSA", new SmartCardProvider(app, "9999"));
		wrongPin.initSign(cardKey);
		wrongPin.update(data);
		try {
			wrongPin.sign();
			fail("signed with a wrong PIN");
		} catch (SignatureException expected) {
			// The card's login failure surfaces as a SignatureException whose message starts with
			// the card exception's class name.
			assertTrue(expected.getMessage().startsWith("SmartCardLoginFailedException"));
		}
	}
}
