/*
 * An Application subclass whose onCreate registers the BouncyCastle provider and fills the static
 * keyStores list that Upgrade reads to find the private store. Entries are added in this order:
 * the system root store if its file exists; the external private store if storage is mounted and
 * the file exists; the internal private store only when no external one was found; and the smart
 * card keystore when the SmartCard service can be reached.
 */
package at.brirono.android.x509tools;

import android.app.Application;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;

import com.teltemex.android.SmartCard;
import com.teltemex.android.SmartCardServiceNotAvailableException;

public class X509Tools extends Application implements Constants {
	/**
	 * Static and appended to elsewhere, for example by Upgrade after it creates a store.
	 */
	public static List<String> keyStores = new ArrayList<String>();
	
	private FileLogger log = new FileLogger();
	
	/**
	 * Called when the application is starting, before any other application
	 * objects have been created. Overriders should call super.onCreate().
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		log.i("===============================\nStarting ... x509tools ...");
		log.i("Phoneinfo:");
		log.i("Model: "+ Build.MODEL + "; Firmeware: " + Build.VERSION.RELEASE + " ; Manufacturer: " 
				+ Build.MANUFACTURER + "; Product: " + Build.PRODUCT);
		
        //add BouncyCastle Provider
        Security.addProvider(new BouncyCastleProvider());
		//check stores
		File file = new File(SYSTEM_ROOT_STORE_PATH);
		if(file.exists()) {
			keyStores.add(SYSTEM_ROOT_STORE_PATH);
		}
		// The temp dir is cleared only when external storage is mounted.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if(new File(Constants.PRIVATE_STORE_PATH).exists()) {
				keyStores.add(Constants.PRIVATE_STORE_PATH);
			}
			//delete tmp dir
			log.i("Deleting temp dir: " + TEMP_DIR);
			File tmpDir = new File(TEMP_DIR);
			if(tmpDir.exists()) {
				Utils.deleteDir(tmpDir);
			}
		}
		if(!keyStores.contains(Constants.PRIVATE_STORE_PATH)) {
			try {
				// Opening and closing the file only checks that it exists; a missing file throws
				// FileNotFoundException, an IOException, and the list stays unchanged.
				openFileInput(PRIVATE_STORE_FILENAME).close();
				keyStores.add(PRIVATE_STORE_FILENAME);
			} catch(IOException e) {
				//do nothing
			}
		}
		try {
			// Construction succeeds only when the smart card service is available; the instance
			// itself is not kept.
			new SmartCard(this);
			keyStores.add(TELTEMEX_KEYSTORE);
		} catch(SmartCardServiceNotAvailableException e) {
			log.i("No smart card service found");
		}
	}
}
