package at.brirono.android.x509tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import at.brirono.android.x509tools.activity.CertificateStore;
import at.brirono.android.x509tools.activity.FileSelector;
import at.brirono.android.x509tools.activity.PasswordDialog;
import at.brirono.android.x509tools.activity.X509ToolsStart;

import at.brirono.android.x509tools.provider.X509Database;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests share: a freshly started app (its static state as in a new process), the host's
 * contacts provider, dialogs and waiting for the app's background threads.
 */
public class TestSupport {

	/** The host's contacts provider: the e-mail addresses of the phone's contacts. */
	public static class Contacts extends ContentProvider {
		public static final List<String> EMAILS = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Email.DATA });
			for (String email : EMAILS) {
				cursor.addRow(new Object[] { email });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Starts the app as a new process would: external storage mounted, no static state left from
	 * an earlier test, the application's onCreate run, and the contacts provider there.
	 */
	public static Application freshApp(boolean externalStorage) {
		ShadowEnvironment.setExternalStorageState(externalStorage ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		X509Tools.keyStores.clear();
		ReflectionHelpers.setStaticField(Upgrade.class, "privateStore", null);
		ReflectionHelpers.setStaticField(Upgrade.class, "newStore", null);
		Application app = RuntimeEnvironment.getApplication();
		app.onCreate();
		Contacts.EMAILS.clear();
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		return app;
	}

	public static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String dialogMessage() {
		CharSequence message = latestDialog() == null ? null : shadowOf(latestDialog()).getMessage();
		return String.valueOf(message);
	}

	public static void clickDialogButton(int which) {
		latestDialog().getButton(which).performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (the app's threads report through it). */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
			idle();
		}
	}

	/**
	 * Creates the private key store as a person does on the first start: OK, then internal
	 * storage (0) or the SD card (1), then Create.
	 */
	public static void createPrivateStore(int where) throws Exception {
		Robolectric.buildActivity(X509ToolsStart.class).setup();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		shadowOf(latestDialog()).clickOnItem(where);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		awaitUpgrade();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	/** Opens the internal private store as the start screen's tile does. */
	public static CertificateStore openPrivateStore() {
		Intent intent = new Intent().putExtra("storePath", "private.bks").putExtra("storeName", "Personal Certificate Store");
		return Robolectric.buildActivity(CertificateStore.class, intent).setup().get();
	}

	/** Waits for Upgrade's notice and for its import thread to post its result. */
	public static void awaitUpgrade() throws Exception {
		idleUntil(() -> dialogMessage().startsWith("Version 2.7:"));
		AlertDialog progress = ReflectionHelpers.getStaticField(Upgrade.class, "progressDialog");
		idleUntil(() -> progress == null || !progress.isShowing());
	}

	/**
	 * Answers the FileSelector that the caller started last: walks from external storage into
	 * the file's folder, taps the file and hands the result back to the caller.
	 */
	public static void pickFile(Activity caller, File file) {
		Intent request = nextStarted(caller);
		assertEquals(FileSelector.class.getName(), request.getComponent().getClassName());
		FileSelector selector = Robolectric.buildActivity(FileSelector.class, request).setup().get();
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		String[] path = file.getAbsolutePath().substring(root.length() + 1).split("/");
		for (String name : path) {
			tapRow((ListView) selector.findViewById(R.id.listOpenFile), name);
		}
		assertTrue(selector.isFinishing());
		shadowOf(caller).receiveResult(request, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		idle();
	}

	/** The texts of a list's rows. */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return rows;
	}

	public static void tapRow(ListView list, String text) {
		int position = rows(list).indexOf(text);
		assertTrue(text + " not in " + rows(list), position >= 0);
		list.performItemClick(null, position, position);
		idle();
	}

	/**
	 * Answers the PasswordDialog that the caller started last: types the password and the new
	 * password twice (null leaves a field as it is), taps the button and, when the dialog closed,
	 * hands its result back to the caller.
	 */
	public static PasswordDialog enterPasswords(Activity caller, String password, String new1, String new2) {
		Intent request = nextStarted(caller);
		assertEquals(PasswordDialog.class.getName(), request.getComponent().getClassName());
		PasswordDialog dialog = Robolectric.buildActivity(PasswordDialog.class, request).setup().get();
		int[] fields = { R.id.passwordActivityPassword, R.id.passwordActivityNewPassword1, R.id.passwordActivityNewPassword2 };
		String[] texts = { password, new1, new2 };
		for (int i = 0; i < fields.length; i++) {
			if (texts[i] != null) {
				((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
			}
		}
		dialog.findViewById(R.id.passwordActivityButton).performClick();
		idle();
		if (dialog.isFinishing()) {
			shadowOf(caller).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
			idle();
		}
		return dialog;
	}

	/** Long-presses the list row with the text and picks the context menu entry. */
	public static void contextMenu(ListView list, String row, String entry) {
		int position = rows(list).indexOf(row);
		assertTrue(row + " not in " + rows(list), position >= 0);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		idle();
		AlertDialog menu = latestDialog();
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			entries.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
		}
		assertTrue(entry + " not in " + entries, entries.contains(entry));
		shadowOf(menu).clickOnItem(entries.indexOf(entry));
		idle();
	}

	/**
	 * Puts a key with its chain into the private store (made by createPrivateStore(0)) and syncs
	 * the database from the store, as the store's Sync does.
	 */
	public static void addKey(Application app, TestPki.Entity entity, String keyPassword, X509Certificate... chain)
			throws Exception {
		char[] storePass = PreferenceManager.getDefaultSharedPreferences(app).getString("keyStoreIntegrityPass", null).toCharArray();
		KeyStore ks = KeyStore.getInstance("BKS", "BC2");
		try (InputStream in = app.openFileInput("private.bks")) {
			ks.load(in, storePass);
		}
		Certificate[] certs = new Certificate[chain.length + 1];
		certs[0] = entity.cert;
		System.arraycopy(chain, 0, certs, 1, chain.length);
		ks.setKeyEntry("key" + entity.cert.getSerialNumber(), entity.keys.getPrivate(), keyPassword.toCharArray(), certs);
		try (OutputStream out = app.openFileOutput("private.bks", 0)) {
			ks.store(out, storePass);
		}
		X509Database db = new X509Database(app);
		db.loadFromKeyStore("private.bks", "BKS", null, null);
		db.close();
	}

	/** The activity started last by the given one, as Android would hand it over. */
	public static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
