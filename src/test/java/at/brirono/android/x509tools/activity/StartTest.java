/*
 * Robolectric tests of the start activity. On a first start it offers to create the private
 * keystore and imports the new store into the database on a background thread. Its four tiles and
 * its menu items start activities or finish the start screen. A store left by an older install is
 * taken into the database and protected with a generated password. Both tests start from
 * freshApp(false) and call awaitUpgrade to wait for the import before checking the database or the
 * stored password.
 */
package at.brirono.android.x509tools.activity;

import static at.brirono.android.x509tools.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import at.brirono.android.x509tools.R;
import at.brirono.android.x509tools.TestPki;
import at.brirono.android.x509tools.provider.X509Database;
import at.brirono.android.x509tools.X509Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Application app;

	@Before
	public void setUp() {
		app = freshApp(false);
	}

	@Test
	public void firstStartCreatesInternalStoreAndTilesStartTheirActivities() throws Exception {
		X509ToolsStart start = Robolectric.buildActivity(X509ToolsStart.class).setup().get();
		// With no private store present, the start screen asks whether to create one.
		assertEquals("No private Keystore found!\nWould you like to create a new keystore?", dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);

		assertEquals("Where to create the keystore?", shadowOf(latestDialog()).getTitle().toString());
		// a tap only chooses: Cancel leaves no store behind
		shadowOf(latestDialog()).clickOnItem(0);
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		// Nothing is written to the files folder after Cancel, so a new start asks again.
		assertFalse(new File(app.getFilesDir(), "private.bks").exists());
		start = Robolectric.buildActivity(X509ToolsStart.class).setup().get();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Create without a tap makes the preselected internal store
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// the new store is imported into the database by a thread
		awaitUpgrade();

		assertTrue(X509Tools.keyStores.contains("private.bks"));
		// The generated store password is kept in the default preferences under
		// keyStoreIntegrityPass and is 14 characters long.
		String password = PreferenceManager.getDefaultSharedPreferences(app).getString("keyStoreIntegrityPass", null);
		assertEquals(14, password.length());
		// BC2 is the name under which the app's Bouncy Castle provider is registered; loading with
		// the saved password must succeed.
		KeyStore store = KeyStore.getInstance("BKS", "BC2");
		try (FileInputStream in = app.openFileInput("private.bks")) {
			store.load(in, password.toCharArray());
		}
		// A wrong password must make load fail with an IOException, which shows the store is bound
		// to the saved password.
		try (FileInputStream in = app.openFileInput("private.bks")) {
			store.load(in, "wrong".toCharArray());
			fail("the store opened with a wrong password");
		} catch (IOException expected) {
		}

		// tiles and targets are parallel arrays: each tile click must start the class at the same
		// index.
		int[] tiles = { R.id.mainLayoutStore, R.id.mainLayoutPrefs, R.id.mainLayoutSendMail, R.id.mainLayoutAccounts };
		Class<?>[] targets = { CertificateStore.class, Preferences.class, SMimeComposer.class, AccountSetup.class };
		for (int i = 0; i < tiles.length; i++) {
			start.findViewById(tiles[i]).performClick();
			Intent started = nextStarted(start);
			assertEquals(targets[i].getName(), started.getComponent().getClassName());
		}

		shadowOf(start).clickMenuItem(R.id.menu_license);
		assertTrue(dialogMessage().startsWith("The Bouncy Castle License:"));
		shadowOf(start).clickMenuItem(R.id.menu_quit);
		assertTrue(start.isFinishing());
	}

	@Test
	public void startOfANewVersionImportsAnOldStoreIntoTheDatabase() throws Exception {
		// a store of a version before 9: no password, no database rows
		TestPki.Entity root = TestPki.root("Root");
		TestPki.Entity alice = TestPki.person("Alice", "alice@example.org", root);
		KeyStore old = KeyStore.getInstance("BKS", "BC2");
		old.load(null, null);
		// The key entry uses key password "keypass" and the chain Alice then root; the file itself
		// is stored with an empty password.
		old.setKeyEntry("alice", alice.keys.getPrivate(), "keypass".toCharArray(), new Certificate[] { alice.cert, root.cert });
		try (OutputStream out = app.openFileOutput("private.bks", 0)) {
			old.store(out, "".toCharArray());
		}
		app = freshApp(false);

		Robolectric.buildActivity(X509ToolsStart.class).setup();
		awaitUpgrade();
		X509Database db = new X509Database(app);
		// The upgrade maps Alice's email to the stored alias.
		assertEquals("alice", db.getKeyAliasFromEmail("alice@example.org").get(0));
		assertEquals(27, PreferenceManager.getDefaultSharedPreferences(app).getInt("oldVersion", 0));
		db.close();
		// The upgraded file now opens with the password saved during the upgrade, so the upgrade
		// stored it again under that password.
		String password = PreferenceManager.getDefaultSharedPreferences(app).getString("keyStoreIntegrityPass", null);
		try (FileInputStream in = app.openFileInput("private.bks")) {
			old.load(in, password.toCharArray());
		}
	}
}
