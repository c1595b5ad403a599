/*
 * Static helpers for files and for keystore streams. The stream and delete helpers map the
 * keystore identifiers kept in X509Tools.keyStores to storage: PRIVATE_STORE_PATH and
 * SYSTEM_ROOT_STORE_PATH are plain file paths, while PRIVATE_STORE_FILENAME names a file in the
 * app's private storage that is reached through the Context. Identifiers that none of the branches
 * handle give null or do nothing.
 */
package at.brirono.android.x509tools;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class Utils implements Constants {

	/**
	 * Delete a directory and its files and subdirectories
	 * @param dir The directory to delete
	 */
	public static void deleteDir(File dir) {
		// Works depth first, so children are removed before dir, because File.delete does not
		// remove a non-empty directory.
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			for (int i=0; i<children.length; i++) {
				File file = children[i];
				deleteDir(file);
			}
		}
		dir.delete();
	}

	public static String getHex(byte[] raw) {
		final String HEXES = "0123456789ABCDEF";
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			// Masking keeps negative bytes in range: byte -1 (0xFF) gives (0xF0 >> 4) = 15 and
			// 0x0F = 15, so the output is "FF".
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}
	
	/**
	 * Build FileInputStream for keystore path
	 * @param context
	 * @param storePath
	 * @return FileinputStream to read keystore
	 */
	public static FileInputStream getStoreInStream(Context context, String storePath) throws FileNotFoundException {
		if(storePath.equals(Constants.PRIVATE_STORE_PATH)) {
			return new FileInputStream(Constants.PRIVATE_STORE_PATH);
		} else if(storePath.equals(SYSTEM_ROOT_STORE_PATH)) {
			return new FileInputStream(SYSTEM_ROOT_STORE_PATH);
		} else if(storePath.equals(PRIVATE_STORE_FILENAME)) {
			// Opened through the Context because this store lives in app-private storage, not at a
			// path.
			return context.openFileInput(PRIVATE_STORE_FILENAME);
		}
		return null;
	}
	
	/**
	 * 
	 * @param context
	 * @param storePath
	 * @return FileOutputStream to write keystore
	 */
	public static FileOutputStream getStoreOutStream(Context context, String storePath) throws FileNotFoundException {
		FileOutputStream result = null; 
		// PRIVATE_STORE_DIR is created before writing to external storage. The system root store
		// has no branch here, so it is never opened for writing and gives null.
		if(storePath.equals(Constants.PRIVATE_STORE_PATH)) {
			File dir = new File(PRIVATE_STORE_DIR);
			if(!dir.exists()){
				dir.mkdirs();
			}
			result = new FileOutputStream(Constants.PRIVATE_STORE_PATH);
		} else if(storePath.equals(PRIVATE_STORE_FILENAME)) {
			result = context.openFileOutput(PRIVATE_STORE_FILENAME, Context.MODE_PRIVATE);
		}
		return result;
	}

	public static void deleteStore(Context context, String storePath)  throws FileNotFoundException {
		if(storePath.equals(Constants.PRIVATE_STORE_PATH)) {
			(new File(storePath)).delete();
		} else if(storePath.equals(PRIVATE_STORE_FILENAME)) {
			context.deleteFile(PRIVATE_STORE_FILENAME);
		}
	}
}
