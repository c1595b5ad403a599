/*
 * Collects shared constants for the app: storage paths, preference keys, intent action and extra
 * names, request codes, user-facing texts and a color. Because this is an interface, every field
 * is implicitly public static final. Classes read them by name or by implementing the interface.
 */
package at.brirono.android.x509tools;

import android.graphics.Color;
import android.os.Environment;

public interface Constants {
	public static final String LOG_FILE_NAME = "x509tools";
	/**
	 * The log, app and private store directories all resolve to the same folder on external
	 * storage, fixed when the interface is first initialized.
	 */
	public static final String LOG_FILE_DIR = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/X509Tools";
	public static final String LOG_TAG = "X509Tools";
	public static final String APP_DIR = Environment
	.getExternalStorageDirectory().getAbsolutePath() + "/X509Tools";
	/**
	 * Scratch folder nested under APP_DIR.
	 */
	public static final String TEMP_DIR = APP_DIR + "/tmp";
	public static final String ADWHIRL_SDK_ID = "YOUR_ADWHIRL_SDK_ID";
	public static final String ADMOB_ID = "YOUR_ADMOB_ID";
	/**
	 * Release notes shown to users, kept as one string with embedded line breaks.
	 */
	public static final String RELEASENOTES = "Version 2.7:\n" +
			"This is the last Update of X509Tools because we developed R2Mail2, " +
			"a full mailclient with S/MIME Support. " +
			"Since R2Mail2 has all functionalities of X509Tools the support of X509Tools will end now!\n\n" +
			"Please install 'R2Mail2' from Google Play (Market)!";
	/**
	 * License text shown to users; its embedded "\n" breaks set the layout of the displayed text.
	 */
	public static final String LIC_NOTICE = "The Bouncy Castle License:\n"
			+ "Copyright (c) 2000-2008 The Legion Of The Bouncy Castle (http://www.bouncycastle.org) \n\n"
			+ "Permission is hereby granted, free of charge, to any person obtaining a copy of this "
			+ "software and associated documentation files (the 'Software'), to deal in the Software "
			+ "without restriction, including without limitation the rights to use, copy, modify, "
			+ "merge, publish, distribute, sublicense, and/or sell copies of the Software, and to "
			+ "permit persons to whom the Software is furnished to do so, subject to the following "
			+ "conditions:\n"
			+ "The above copyright notice and this permission notice shall be included in all "
			+ "copies or substantial portions of the Software.\n\n"
			+ "JavaMail 1.4:\n"
			+ "Copyright 2006 SUN MICROSYSTEMS, INC.\n\n"
			+ "Other used packages or ideas from:\n"
			+ "http://code.google.com/p/javamail-android/ (GPLv2)\n"
			+ "http://code.google.com/p/kolab-android/ (GPLv3)\n";
	/**
	 * Fixed path of the system root certificate store, in BKS format.
	 */
	public static final String SYSTEM_ROOT_STORE_PATH = "/system/etc/security/cacerts.bks";
	public static final String PRIVATE_STORE_DIR = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/X509Tools";
	public static final String PRIVATE_STORE_FILENAME = "private.bks";
	/**
	 * Resolves to private.bks inside PRIVATE_STORE_DIR.
	 */
	public static final String PRIVATE_STORE_PATH = PRIVATE_STORE_DIR + "/"
			+ PRIVATE_STORE_FILENAME;
	public static final String PREFS_KEY_OLDVERSION = "oldVersion";
	public static final String PREFS_KEY_PRIVATE_KEYSTORE = "privKeyStore";
	public static final String PREFS_KEY_STOREPASSWORD = "keyStoreIntegrityPass";
	public static final String PREFS_KEY_KEYSTORES = "allKeyStores";
	public static final String SMARTCARD_ACTION_DELETE = "delete";
	public static final String SMARTCARD_ACTION_IMPORTKEY = "import";
	/**
	 * These two repeat Account's key constants with the same values, so both refer to the same
	 * stored entries.
	 */
	public static final String PREFS_KEY_DEFAULT_ACCOUNT = "defaultAccount";
	public static final String PREFS_KEY_ALLACCOUNTS = "accounts";
	
	/**
	 * Intent action names, each prefixed with the package name.
	 */
	public static final String ENCRYPT = "at.brirono.android.x509tools.ENCRYPT";
	public static final String DECRYPT = "at.brirono.android.x509tools.DECRYPT";
	public static final String SIGN = "at.brirono.android.x509tools.SIGN";
	public static final String VERIFY = "at.brirono.android.x509tools.VERIFY";
	public static final String VIEW = "at.brirono.android.x509tools.VIEW";
	public static final String SIGNANDENCRYPT = "at.brirono.android.x509tools.SIGNANDENCRYPT";

	/**
	 * Intent extra keys. Several share a string with a RETURN_KEY constant ("action", "keyalias",
	 * "storePath"), so a request and its reply use the same extra name.
	 */
	public static final String INTENT_KEY_STORE_PATH = "storePath";
	public static final String INTENT_KEY_STORE_NAME = "storeName";
	public static final String INTENT_KEY_REQ_CODE = "reqCode";
	public static final String INTENT_KEY_MAIL_ATTACHMENTS = "mailAttachments";
	public static final String INTENT_KEY_MAIL_SUBJECT = "mailSubject";
	public static final String INTENT_KEY_MAIL_TEXT = "mailText";
	public static final String INTENT_KEY_MAIL_TO = "mailTo";
	public static final String INTENT_KEY_FINISH_AFTER_SUCESS = "finishAfterSucess";
	public static final String INTENT_KEY_FILE_EXTENSION_FILTER = "extFilter";
	public static final String INTENT_KEY_PASSWORD_DIALOG_ACTION = "action";
	public static final String INTENT_KEY_PASSWORD_DIALOG_KEYALIAS = "keyalias";
	public static final String INTENT_KEY_PASSWORD_DIALOG_TEXT = "pwdText";
	public static final String RETURN_KEY_PASSWORD_DIALOG_ACTION = "action";
	public static final String RETURN_KEY_PASSWORD_DIALOG_KEYALIAS = "keyalias";
	public static final String RETURN_KEY_PASSWORD_DIALOG_KEYSTORE = "storePath";
	public static final String RETURN_KEY_FILE_SELECTOR_FILEPATH = "filepath";
	
	/**
	 * Result extra keys for the entered password and the new password.
	 */
	public static final String RETURN_KEY_PASSWORD_DIALOG_PASS = "wortpass";
	public static final String RETURN_KEY_PASSWORD_DIALOG_NEWPASS = "wortpassneu";
	
	public static final String INTENT_KEY_CERTIFICATE = "EXTRA_CERTIFICATE";
	public static final String EXTRA_ERROR = "EXTRA_ERROR";

	/**
	 * Distinct request codes 0 to 7; any result handler that switches on them relies on no two
	 * being equal.
	 */
	public static final int REQ_CODE_FILE_SELECTOR = 0;
	public static final int REQ_CODE_PASSWORD_KEY = 1;
	public static final int REQ_CODE_PASSWORD_CREATESTORE = 2;
	public static final int REQ_CODE_PASSWORD_IMPORTP12 = 3;
	public static final int REQ_CODE_DECRYPT_P7M = 4;
	public static final int REQ_CODE_PASSWORD_CHANGESTOREPASS = 5;
	public static final int REQ_CODE_PASSWORD_CHANGEKEYPASS = 6;
	public static final int REQ_CODE_PASSWORD_SMARTCARD = 7;
	
	public static final String TELTEMEX_KEYSTORE = "teltemex";
	
	/**
	 * Color packed as an int by Color.rgb from red 241, green 147 and blue 0, fully opaque.
	 */
	public static final int R2_COLOR = Color.rgb(241, 147, 0);

}
