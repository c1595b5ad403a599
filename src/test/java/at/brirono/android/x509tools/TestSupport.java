package at.brirono.android.x509tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;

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
		ReflectionHelpers.setStaticField(Upgrade.class, "storeOutputStream", null);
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
		return shadowOf(latestDialog()).getMessage().toString();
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

	/** The activity started last by the given one, as Android would hand it over. */
	public static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
