/*
 * Runs at startup to bring the private keystore and stored settings up to the installed app
 * version, or to offer to create a private keystore when none is registered. upgrade() first makes
 * sure a random store password exists in preferences, then looks for the private store in
 * X509Tools.keyStores, so that list must already be filled. When the stored version is older, it
 * re-encrypts old stores and starts a worker thread that imports certificates into X509Database;
 * progressDialog stays up until the static handler receives the worker's message. All state is
 * static, so the dialogs, the handler and the listeners share one context, newStore and
 * privateStore.
 */
package at.brirono.android.x509tools;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import at.brirono.android.x509tools.provider.X509Database;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;

public class Upgrade implements Constants {
	static Context context;
	private static String privateStore = null;
	/**
	 * Set only in the version branch, but the catch blocks log it; a failure before it is set logs
	 * its earlier value, which is 0 on first use.
	 */
	private static int oldVersion;
	/** The store that Create makes: "private.bks" (internal, preselected) or PRIVATE_STORE_PATH. */
	static String newStore;
	private static ProgressDialog progressDialog;
	
	public static void upgrade(Context ctx) {
		FileLogger log = new FileLogger();
		context = ctx;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		//generate a random password for the private keystore
		if(!settings.contains(PREFS_KEY_STOREPASSWORD)) {
			SecureRandom random = new SecureRandom();
			// Takes the IEEE bit pattern of a random double in [0,1) as hex and drops the first
			// two hex digits, which hold the sign bit (0 in this range) and the upper exponent
			// bits.
			String randomPass = Long.toHexString(Double.doubleToLongBits(random.nextDouble())).substring(2);
			log.d("RandomPass generated!");
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(PREFS_KEY_STOREPASSWORD, randomPass);
			// Committed at once so the password is already in preferences when the re-encryption
			// below reads it.
			editor.commit();
		}
		// The external path is checked first, so it wins if both identifiers were registered.
		if (X509Tools.keyStores.contains(Constants.PRIVATE_STORE_PATH)) {
			privateStore = Constants.PRIVATE_STORE_PATH;
		} else if (X509Tools.keyStores.contains(PRIVATE_STORE_FILENAME)) {
			privateStore = PRIVATE_STORE_FILENAME;
		}
		try {
			if(privateStore != null) {
				final int currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionCode;
				
				log.i("Current Version: " + currentVersion);
				// -1 means no version was ever stored; it is below every version and so takes the
				// oldest branch (< 9), which does the full migration.
				oldVersion = settings.getInt(PREFS_KEY_OLDVERSION, -1);
				// A stored 27 reruns this block even when it equals the current version; since 27
				// is not below 23, that only shows the release notes again and rewrites the
				// version.
				if(oldVersion < currentVersion || oldVersion == 27) {
					SharedPreferences.Editor editor = settings.edit();

					if(oldVersion < 9) {
						log.i("upgrading from version <= 9");
						log.i("changing keystore pass to random");
						KeyStore keystore = KeyStore.getInstance("BKS", new BouncyCastleProvider());	
						// The old store is read completely and its input closed before the output
						// stream is opened, because opening an output stream on the same file
						// truncates it.
						FileInputStream in = Utils.getStoreInStream(context, privateStore);
						// Old stores are opened with an empty password and rewritten in place
						// under the random password saved above.
						keystore.load(in, "".toCharArray());
						in.close();
						FileOutputStream out = Utils.getStoreOutStream(context, privateStore);
						keystore.store(out, settings.getString(PREFS_KEY_STOREPASSWORD, "KEYSTORE_PASSWORD_PLACEHOLDER").toCharArray());
						out.close();
						log.i("storepass successfully changed");
						// The dialog is indeterminate and cannot be cancelled, so it stays until
						// handler gets the worker's message.
						progressDialog = ProgressDialog.show(context, "", "Importing keystores to internal database...", true, false);
						new Thread(new Runnable() {
							public void run() {
								log.i("importing personal store to db ...");
								X509Database db = new X509Database(context);
								// The message is obtained from handler, so sendToTarget runs
								// handleMessage on the handler's thread, not on this worker.
								Message msg = handler.obtainMessage();
								Bundle data = new Bundle();
								try {
									// Both loads share one try block, so if the private store
									// fails, the system root store is not imported.
									db.loadFromKeyStore(privateStore, "BKS", null, null);
									db.loadFromKeyStore(SYSTEM_ROOT_STORE_PATH, "BKS", null, null);
								} catch(Exception e) {
									log.e("Error syncing keystore: " + e, e.getStackTrace());
									data.putString("error", "Error syncing keystore:\n" + e.getMessage());
									e.printStackTrace();
								} finally {
									db.close();
									msg.setData(data);
									msg.sendToTarget();
								}
								log.i("... importing certificates to db complete");
							}
						}).start();
					} else if (oldVersion < 23) {
						// Versions 9 to 22 already use the random password, so only the system
						// root store is imported.
						progressDialog = ProgressDialog.show(context, "", "Importing system root store to internal database...", true, false);
						new Thread(new Runnable() {
							public void run() {
								log.i("importing system store to db ...");
								X509Database db = new X509Database(context);
								Message msg = handler.obtainMessage();
								Bundle data = new Bundle();
								try {
									db.loadFromKeyStore(SYSTEM_ROOT_STORE_PATH, "BKS", null, null);
								} catch(Exception e) {
									log.e("Error syncing keystore: " + e, e.getStackTrace());
									data.putString("error", "Error syncing keystore:\n" + e.getMessage());
									e.printStackTrace();
								} finally {
									db.close();
									msg.setData(data);
									msg.sendToTarget();
								}
								log.i("... importing certificates to db complete");
							}
						}).start();
					}
					new CustomDialog(context, RELEASENOTES, new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=at.brirono.android.r2mail2"));
							context.startActivity(myIntent);
						}
					}, null);
					// The version is saved without waiting for the import thread, so this block
					// does not run again on the next start even if the import fails.
					editor.putInt(PREFS_KEY_OLDVERSION, currentVersion);
					editor.commit();
				}	
			} else {
				//creating store	
				OnClickListener okListener = new OnClickListener() {
					// Runs on Create. It builds an empty BKS store under the saved password at
					// newStore and registers it, then calls upgrade again, which now finds the
					// store and runs the version check.
					public void onClick(DialogInterface arg0, int arg1) {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
						String password = settings.getString(PREFS_KEY_STOREPASSWORD, null);
						if(password != null) {
							try {
								KeyStore newKeyStore = KeyStore.getInstance("BKS", new BouncyCastleProvider());
								// load with a null stream initializes a new empty keystore instead
								// of reading one.
								newKeyStore.load(null, password.toCharArray());
								FileOutputStream out = Utils.getStoreOutStream(context, newStore);
								// The output stream is closed even when store throws.
								try {
									newKeyStore.store(out, password.toCharArray());
								} finally {
									out.close();
								}
								X509Tools.keyStores.add(newStore);
								new CustomDialog(context, "Successfully created new personal keystore: " + newStore);
								Upgrade.upgrade(context);
							} catch (KeyStoreException e) {
								log.e(LOG_TAG, "Error getting instance of BKS KeyStore: " 
										+ e, e.getStackTrace());
								new CustomDialog(context, "Error generating KeyStore:\n" + e.getMessage());
							} catch (NoSuchAlgorithmException e) {
								log.e(LOG_TAG, "Error loading Keystore: " 
										+ e, e.getStackTrace());
								new CustomDialog(context, "Error generating KeyStore:\n" + e.getMessage());
							} catch (CertificateException e) {
								log.e(LOG_TAG, "Error loading Keystore: "
										+ e, e.getStackTrace());
								new CustomDialog(context, "Error generating KeyStore:\n" + e.getMessage());
							} catch (FileNotFoundException e) {
								log.e(LOG_TAG, "Error loading Keystore: " + e, e.getStackTrace());
								new CustomDialog(context, "Error generating KeyStore:\n" + e.getMessage());
							} catch (IOException e) {
								log.e(LOG_TAG, "Error loading Keystore: " + e, e.getStackTrace());
								new CustomDialog(context, "Error generating KeyStore:\n" + e.getMessage());
							}
						} else {
							log.e("Error generating new private keystore random password null");
							new CustomDialog(context, "Error generating new private keystore random password null");
						}
					}
				};
				OnClickListener internalORsdListener = new OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						final CharSequence[] items;
						// SD Card is offered only when external storage is mounted, so item index
						// 1 exists only then.
						if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							items = new CharSequence[] {"Internal Storage" , "SD Card"};
						} else {
							items = new CharSequence[] {"Internal Storage"};
						}

						AlertDialog.Builder  builder = new AlertDialog.Builder(context);
						builder.setTitle("Where to create the keystore?");
						// A tap only chooses the store (internal is preselected); Create makes it.
						newStore = PRIVATE_STORE_FILENAME;
						builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								// Index 0 is app-private internal storage; index 1 is the external
								// PRIVATE_STORE_PATH.
								if(item == 0) {
									newStore = PRIVATE_STORE_FILENAME;
								} else {
									newStore = PRIVATE_STORE_PATH;
								}
							}
						});
						builder.setPositiveButton("Create", okListener);
						builder.setNegativeButton("Cancel", null);
						builder.setCancelable(true);
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
				};
				// The location chooser opens only through internalORsdListener, which is handed to
				// this dialog.
				new CustomDialog(context, "No private Keystore found!\nWould you like to create a new keystore?", internalORsdListener, null);
				
			}
		} catch (PackageManager.NameNotFoundException e) {
			// This failure is only logged: no dialog is shown and no version is stored.
			log.e("Error getting current program version - wrong package name");
		} catch(KeyStoreException e) {
			log.e("Upgrade failed from Version " + oldVersion + ": " + e, e.getStackTrace());
			new CustomDialog(context, "Upgrade of internal data failed please reinstall the new version: " + e.getMessage());
		} catch(NoSuchAlgorithmException e) {
			log.e("Upgrade failed from Version " + oldVersion + ": " + e, e.getStackTrace());
			new CustomDialog(context, "Upgrade of internal data failed please reinstall the new version: " + e.getMessage());
		} catch(CertificateException e) {
			log.e("Upgrade failed from Version " + oldVersion + ": " + e, e.getStackTrace());
			new CustomDialog(context, "Upgrade of internal data failed please reinstall the new version: " + e.getMessage());
		} catch(FileNotFoundException e) {
			log.e("Upgrade failed from Version " + oldVersion + ": " + e, e.getStackTrace());
			new CustomDialog(context, "Upgrade of internal data failed please reinstall the new version: " + e.getMessage());
		} catch(IOException e) {
			// KeyStore.load reports a wrong password as an IOException, which is why this message
			// tells the user how to set a new password.
			log.e("Upgrade failed from Version " + oldVersion + ": " + e, e.getStackTrace());
			new CustomDialog(context, "Error Loading Certificate Store:\n" + e.getMessage() 
					+ "\n\nIf you replaced the keystore file or manually changed the password please use the menu function to set a new password for your private keystore!");
		}
	}
	
	/**
	 * Created during static initialization, so it is bound to the Looper of the thread that first
	 * uses Upgrade.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage (Message msg){
			// A null "error" means the import succeeded, and only failures get a dialog.
			String result = msg.getData().getString("error");
			// Closes the progress dialog that was shown by whichever import branch ran.
			progressDialog.dismiss();
			if(result != null) {
				new CustomDialog(context, result);
			}
		}
	};
}
