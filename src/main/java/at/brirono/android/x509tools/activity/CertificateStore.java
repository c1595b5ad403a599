/*
 * Lists the certificates and keys recorded in an SQLite "certificates" table that mirrors one or
 * more key stores, and edits those stores. draw() rebuilds the list from a query chosen by the
 * active tab button (keys, CAs, other) and by the spinner's store filter. certMap links each
 * displayed subject text to its row id, so clicks and context menus can find the row. Imports
 * write the database row first and touch the BKS file or smart-card store only when the insert
 * worked, while deletes change the store first and then the row. Password and file choices come
 * back through onActivityResult, and long moves and resyncs run on worker threads that report to
 * handler, which redraws.
 */
package at.brirono.android.x509tools.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import at.brirono.android.util.Base64;
import at.brirono.android.x509tools.Constants;
import at.brirono.android.x509tools.CustomDialog;
import at.brirono.android.x509tools.FileLogger;
import at.brirono.android.x509tools.FullX509Certificate;
import at.brirono.android.x509tools.R;
import at.brirono.android.x509tools.SectionListAdapter;
import at.brirono.android.x509tools.Utils;
import at.brirono.android.x509tools.X509Tools;
import at.brirono.android.x509tools.provider.X509Database;

import com.teltemex.android.security.SmartCardProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;

import org2.bouncycastle.cert.X509CertificateHolder;
import org2.bouncycastle.cms.CMSException;
import org2.bouncycastle.cms.CMSSignedData;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.openssl.PEMReader;

/**
 * Displays the certificates and keys of the known key stores (private store,
 * system root store and others) and allows importing, deleting, moving and
 * re-syncing them.
 *
 */
public class CertificateStore extends Activity implements Constants 
{
	/**
	 * The logger object is used to dump all kinds of X509Toools-output to
	 * a logfile
	 */
	private final FileLogger log = new FileLogger();
	
	/**
	 * Path to the private credential store containing key/cert pairs
	 */
	private String 					privateStore 		= null;
	
	/**
	 * Adapter for the displayed certificate list
	 */
	private SectionListAdapter 		adapter;
	
	/**
	 * HashMap used to store pairs (displayedPrincipal, dbId) of current 
	 * certView displayed in certStoreView
	 */
	private HashMap<String, Integer> certMap 			= new HashMap<String, Integer>();
	
	/**
	 * Used for temporary storing of inputStream during import
	 */
	private InputStream 			keyStoreInputStream = null;
	
	/**
	 * Currently selected button (keys/cas/other)
	 */
	private Button					activeBtn;
	
	/**
	 * The used progress Dialog
	 */
	private ProgressDialog 	progressDialog;
	
	/**
	 * Compared with the c_certstore column in draw(); null means no store restriction. Only the
	 * spinner listener sets it, mapping the shown label back to a store path.
	 */
	private String storeFilter;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storeview);
        
        ImageView footer = (ImageView) findViewById(R.id.footer);
		footer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/x509tools"));
				startActivity(myIntent);
			}
		});
		
		// The keys tab is the first selection; draw() reads activeBtn, so it must be set before
		// the first draw.
		activeBtn = (Button)findViewById(R.id.storeViewBtnKeys);
		
		// The SD-card path wins when X509Tools.keyStores holds both paths; privateStore stays null
		// if it holds neither, and importCert then refuses every import.
		if (X509Tools.keyStores.contains(PRIVATE_STORE_PATH)) 
			this.privateStore = PRIVATE_STORE_PATH;
		else if (X509Tools.keyStores.contains(PRIVATE_STORE_FILENAME))
			this.privateStore = PRIVATE_STORE_FILENAME;
		if (this.privateStore == null) {
			// The dialog only finishes the activity once it is dismissed; onCreate keeps running,
			// so the list is still drawn in the meantime.
			new CustomDialog(this, "Error could not find private store! Maybe you removed your SD Card where the store is located?", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
					
				}
			});
		}
		
		// If activity invoked by another application with (new) cert in intent-extra
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Another app can hand over certificate text in this extra; it is parsed and imported
			// into the private store straight away.
			String certificateToImport = extras.getString(INTENT_KEY_CERTIFICATE);
			
			if (certificateToImport != null) {
				try {
					FullX509Certificate cert = new FullX509Certificate(certificateToImport);
					// Self-signed certificates from the extra are skipped with no message, so a
					// root certificate passed this way is never added.
					if (! cert.isSelfSigned()) {
						importCert(cert);
					}
				} catch (Exception e) {
					// Parse or store failures are logged and shown in a dialog; the activity keeps
					// running and still draws the list.
					log.e("Error importing certificate from intent extra. cert: " + certificateToImport);
					new CustomDialog(this, "Error importing certificate:\n" + e.getMessage());
				}
			}
		}
        
        Spinner spnFilter = (Spinner)findViewById(R.id.spnFilterStoreView);
        X509Database db = new X509Database(this);
        // The database supplies every known store path; the three well-known ones are shown under
        // readable labels, and onItemSelected below maps each label back, so the label strings in
        // both places must match.
        ArrayList<String> keystores = db.getKeyStoreList();
        db.close();
        int privIndex = keystores.indexOf(PRIVATE_STORE_PATH);
        int privIndex2 = keystores.indexOf(PRIVATE_STORE_FILENAME);
        int rootIndex = keystores.indexOf(SYSTEM_ROOT_STORE_PATH);
        if (privIndex != -1) {
        	// Remove then add at the same index keeps the label where the path was, e.g.
        	// [rootPath, sdPath] becomes ["System Root Store", "Private Store (SDCard)"].
        	keystores.remove(privIndex);
        	keystores.add(privIndex, "Private Store (SDCard)");        	
        }
        if (privIndex2 != -1) {
        	keystores.remove(privIndex2);
        	keystores.add(privIndex2, "Private Store (Internal)");
        }
        if (rootIndex != -1) {
        	keystores.remove(rootIndex);
        	keystores.add(rootIndex, "System Root Store");        	
        }
        ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(this,
        		android.R.layout.simple_spinner_item, keystores);
        // "All Stores" is inserted first, so position 0 clears the filter.
        filterAdapter.insert("All Stores", 0);
        filterAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnFilter.setAdapter(filterAdapter);
        spnFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String item = (String) parent.getItemAtPosition(position);
				// A store path without a label is shown as the raw path and used unchanged as the
				// filter by the final else branch.
				if (item.equals("Private Store (SDCard)"))
					storeFilter = PRIVATE_STORE_PATH;
				else if (item.equals("Private Store (Internal)"))
					storeFilter = PRIVATE_STORE_FILENAME;
				else if (item.equals("System Root Store"))
					storeFilter = SYSTEM_ROOT_STORE_PATH;
				else if (item.equals("All Stores"))
					storeFilter = null;
				else
					storeFilter = item;
				// Each spinner change rebuilds the list with the new filter.
				draw();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {				
			}
        });
        
        draw();
    }
    
    /**
     * Fills the certView with data from DB for the selected button and
     * store filter
     */
    public void draw() 
    {	
		// Every call builds a fresh adapter and query and clears certMap, so the list, certMap and
		// the adapter used by the click and menu handlers always belong to the same query.
		ListView listView = (ListView) findViewById(R.id.listCertStore);
		
		Button btnKeys = (Button) findViewById(R.id.storeViewBtnKeys);
		Button btnOther = (Button) findViewById(R.id.storeViewBtnOther);
		Button btnCas = (Button) findViewById(R.id.storeViewBtnCas);

	    // The three tab buttons share one listener that makes the pressed button active and
	    // redraws; attaching it again on each draw replaces the earlier listener.
	    View.OnClickListener btnListener = new View.OnClickListener()
	    {
			public void onClick(View v) 
			{
				int id = v.getId();
				activeBtn = (Button) findViewById(id);
				draw();
			}
		};
	    
		btnKeys.setOnClickListener(btnListener);
		btnOther.setOnClickListener(btnListener);
		btnCas.setOnClickListener(btnListener);
		
		btnKeys.setClickable(true);
		btnOther.setClickable(true);
		btnCas.setClickable(true);
		
		btnKeys.setBackgroundColor(Color.GRAY);
		btnOther.setBackgroundColor(Color.GRAY);
		btnCas.setBackgroundColor(Color.GRAY);
		
		// The active tab is disabled and highlighted so a second tap does nothing; the other two
		// are re-enabled and grey.
		activeBtn.setClickable(false);
		activeBtn.setBackgroundColor(R2_COLOR);

		StringBuffer searchString = new StringBuffer();
		
		// Each tab maps to a WHERE clause: Keys are rows with a key alias, CAs have c_isca = 1,
		// and Other has neither. A row with both a key alias and c_isca = 1 appears under Keys and
		// under CAs.
		switch (activeBtn.getId()) // activeButton
		{
		  case R.id.storeViewBtnKeys:
			  searchString.append("c_keyalias NOT NULL");
			  break;
		  case R.id.storeViewBtnOther:
			  searchString.append("c_keyalias IS NULL AND c_isca = 0");
			  break;
		  case R.id.storeViewBtnCas:
			  searchString.append("c_isca = 1");
		}
		String[] selectionArgs = null;
		if (storeFilter != null) {
			// The store path is bound as a parameter, not pasted into the SQL text.
			searchString.append(" AND c_certstore = ?");
			selectionArgs = new String[] {storeFilter};
		}
		
		adapter = new SectionListAdapter(this);
		X509Database db = new X509Database(this);
		
		SQLiteDatabase sqldb = db.getReadableDatabase();
		
		// Column order matters: the loop reads 0 as the row id, 1 as the subject, 2 as the section
		// and 3 as the serial by index.
		Cursor c = sqldb.query("certificates", 
				new String[] {"_id", "c_subject", "c_section", "c_serial"}, 
				searchString.toString(), 
				selectionArgs, null, null, null);
		
		certMap.clear();
		while (c.moveToNext())
		{
			// Commas become line breaks for display, e.g. "CN=A,O=B" becomes "CN=A\nO=B". The
			// trimmed text is both the list item and the certMap key. A later row with the same
			// text becomes "CN=A\nO=B\nSerial: 5" when its serial is 5.
			String subject = c.getString(1).replace(",", "\n");
			// a second certificate with the same subject (e.g. a renewed one) is told apart by its serial
			if (certMap.containsKey(subject.trim()))
				subject += "\nSerial: " + c.getString(3);
			// The section value is passed to addItem together with the display text.
			adapter.addItem(c.getString(2), subject.trim());
			certMap.put(subject.trim(), c.getInt(0));
		}
		
		if (c != null)
			c.close();
		
		db.close();
		
		listView.setAdapter(adapter);
		// Long presses on the list now reach onCreateContextMenu.
		registerForContextMenu(listView);	
		
		// Set up listener for clicks on list items
		listView.setOnItemClickListener(
			new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
				{
					// A tap resolves the row id from the tapped text through certMap, loads that
					// certificate, wraps its Base64 in PEM armour lines and hands it to
					// CertificateViewer.
					Intent certView = new Intent(getBaseContext(), CertificateViewer.class);
				
					X509Database db = new X509Database(CertificateStore.this);
					try {
					
						byte[] certbyte = db.getCert( certMap.get(adapter.getItem(position)) ).getEncoded();
						String b64cert = "-----BEGIN CERTIFICATE-----\n" + Base64.encodeBase64String(certbyte) + "-----END CERTIFICATE-----\n";
				        certView.putExtra(INTENT_KEY_CERTIFICATE, b64cert);
					} catch (CertificateEncodingException e) {
						// On an encoding failure the viewer is still started, only without the
						// certificate extra.
						e.printStackTrace();
					} finally {
						db.close(); 
					}
			        
					startActivity(certView);
				}
			}
		);	
    }

	/**
	 * Dynamically create the context menu used to display the long click menu
	 * in certificate viewer
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
    	// Only the certificate list has a context menu.
    	if (v.getId() == R.id.listCertStore)
		{	 
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;		
			
			// certMap turns the long-pressed item's text back into its row id, whose store path
			// decides the menu.
			int id = certMap.get(adapter.getItem(info.position)).intValue(); 
			X509Database db = new X509Database(this);
			String storePath = db.getKeyStorePath(id);
			db.close();
			
			String[] menuItems;
			// "Change Pass" appears only on the Keys tab and only for entries in the current
			// private store; paths are compared case-insensitively.
			if (activeBtn.equals(findViewById(R.id.storeViewBtnKeys)) && storePath.equalsIgnoreCase(privateStore))
			{
				menuItems = new String[] {"Change Pass", "Delete"};
			} else {
				menuItems = new String[] {"Delete"};
			}
			
			// Entries of the system root store get no menu items, so they cannot be deleted or
			// changed here.
			if (!storePath.equalsIgnoreCase(SYSTEM_ROOT_STORE_PATH)) {
				for (int i = 0; i < menuItems.length; i++)
				{
					// Item ids are array indexes, so "Delete" has id 0 or 1 depending on the menu;
					// the handler matches on the title instead.
					menu.add(Menu.NONE, i, i, menuItems[i]);
				}
			}
    	}
	}
	
	/**
	 * Called when a context menu item is selected.
	 * Compares the item with possible menu items and calls selected 
	 * actions
	 */
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
    	// As in onCreateContextMenu, the position gives the text, certMap gives the row id, and
    	// the row gives the alias and store path that drive the action.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	X509Database db = new X509Database(this);
    	try {
			int id = certMap.get(adapter.getItem(info.position)).intValue();
			String alias = db.getCertAlias(id);
			String storePath = db.getKeyStorePath(id);
	    	
			// Both actions need a row with an alias; a row without one leads to no action.
			if(item.getTitle() == "Change Pass" && alias != null) 
			{	
    
		        // The alias travels with the dialog; the answer comes back to the
		        // REQ_CODE_PASSWORD_CHANGEKEYPASS branch of onActivityResult, which reads the
		        // alias from the returned extras.
		        Intent intent = new Intent(getApplicationContext(), PasswordDialog.class);
		        intent.putExtra(INTENT_KEY_PASSWORD_DIALOG_TEXT, "To change the key pass please enter old and new one!");
		        intent.putExtra(INTENT_KEY_PASSWORD_DIALOG_KEYALIAS,alias);
		        intent.putExtra(INTENT_KEY_REQ_CODE, REQ_CODE_PASSWORD_CHANGEKEYPASS);
		        // Requires a result
		        startActivityForResult(intent, REQ_CODE_PASSWORD_CHANGEKEYPASS);
			}
			else if(item.getTitle() == "Delete" && alias != null) 
			{	
				// For the smart-card store deleteCert only opens a PIN dialog, so this draw shows
				// the entry still present; deleteRow redraws again once the deletion is done.
				deleteCert(alias, storePath);
				draw();
			}
		} catch (KeyStoreException e) {
			// Each failure is logged and shown in a dialog; the finally block closes the database
			// whatever happens.
			log.e(LOG_TAG, "Error deleting entry from Keystore: " + e, e.getStackTrace());
			new CustomDialog(this, "Error deleting entry from KeyStore:\n" + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			log.e(LOG_TAG, "Error deleting entry from Keystore: " + e, e.getStackTrace());
			new CustomDialog(this, "Error deleting entry from KeyStore:\n" + e.getMessage());
		} catch (CertificateException e) {
			log.e(LOG_TAG, "Error deleting entry from Keystore: " + e, e.getStackTrace());
			new CustomDialog(this, "Error deleting entry from KeyStore:\n" + e.getMessage());
		} catch (FileNotFoundException e) {
			log.e(LOG_TAG, "Error deleting entry from Keystore: " + e, e.getStackTrace());
			new CustomDialog(this, "Error deleting entry from KeyStore:\n" + e.getMessage());
		} catch (IOException e) {
			log.e(LOG_TAG, "Error deleting entry from Keystore: " + e, e.getStackTrace());
			new CustomDialog(this, "Error deleting entry from KeyStore:\n" + e.getMessage());
		} finally {
			db.close();
		}

		// Returning true marks the menu selection as handled.
		return (true);
	}
    
    /**
     * Starts a dialog to ask user for the password for selected store
     * 
     * @param requestCode REQ_CODE_PASSWORD_IMPORTP12 for import, REQ_CODE_PASSWORD_CHANGESTOREPASS for changing store password
     */
    private void askForPassword(int requestCode, String passwordText, String keystore)
    {
        // Shared launcher for the password dialog: the request code goes into the extras and also
        // selects the onActivityResult branch that handles the answer. The IMPORTP12 and
        // CHANGESTOREPASS branches read the target store path from the returned extras.
        Intent intent = new Intent(getApplicationContext(), PasswordDialog.class);
        // Only set the text if the parameter is not null
        if (passwordText != null) 
        	intent.putExtra(INTENT_KEY_PASSWORD_DIALOG_TEXT, passwordText);
        intent.putExtra(INTENT_KEY_REQ_CODE, requestCode);
        // Include the name of the store to be used in the dialog
        intent.putExtra(INTENT_KEY_STORE_PATH, keystore);
        // Requires a result
        startActivityForResult(intent, requestCode);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled activity may return no intent, hence the null check; each branch below also
		// needs RESULT_OK before acting.
		Bundle extras = intent != null ? intent.getExtras() : null;
		
		switch (requestCode) 
		{
		    case REQ_CODE_FILE_SELECTOR: // Call to import a file (P12/PFX, CER/CRT, PEM or P7S)
		    	  if ((extras != null) && (resultCode == Activity.RESULT_OK)) 
				  {
		    		// The file type is decided by a case-sensitive extension test only; a name
		    		// ending in ".P12" matches no branch, and the file is just opened, closed and
		    		// the list redrawn.
		    		final String filename = extras.getString(RETURN_KEY_FILE_SELECTOR_FILEPATH);
					try {
						// The stream is opened before branching; for PKCS#12 it stays open in
						// keyStoreInputStream until the password result arrives and the IMPORTP12
						// branch loads from it, so that branch depends on this one running first.
						keyStoreInputStream = new FileInputStream(filename);
						if (filename.endsWith(".p12") || filename.endsWith(".pfx")) 
						{
							// if both private stores are available, ask user where to import
							if (X509Tools.keyStores.contains(TELTEMEX_KEYSTORE)) {
								
								// With the smart-card store present the user picks the target; the
								// chosen path goes to the password dialog and returns with its
								// result.
								final CharSequence[] items = {privateStore, TELTEMEX_KEYSTORE};

								new CustomDialog(this, "Please select a keystore", items, new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int item) {
								    	askForPassword(REQ_CODE_PASSWORD_IMPORTP12, "Please enter the password for\n"+filename+":", items[item].toString());
								    	dialog.dismiss();
								    }
								});
							} else {
								askForPassword(REQ_CODE_PASSWORD_IMPORTP12, "Please enter the password for\n"+filename+":", privateStore);								
							}
						} else {
							if (filename.endsWith(".cer") || filename.endsWith(".crt")) {
								// .cer and .crt files are parsed straight from the stream opened
								// above.
								FullX509Certificate cert = new FullX509Certificate(keyStoreInputStream);
								importCert(cert);
							} else if (filename.endsWith(".pem")) {
								// PEM files are read through their own FileReader; each
								// certificate object is imported and other objects such as keys
								// are ignored. importCert redraws after every import.
								PEMReader pemReader = new PEMReader(new FileReader(filename));
								Object pemObject;
								while ((pemObject = pemReader.readObject()) != null) {
									if (pemObject instanceof Certificate) {
										X509Certificate cert = (X509Certificate) pemObject;
										importCert(new FullX509Certificate(cert));
									} else if (pemObject instanceof X509Certificate) {
										X509Certificate cert = (X509Certificate) pemObject;
										importCert(new FullX509Certificate(cert));
									}
								};
								pemReader.close();
							} else if (filename.endsWith(".p7s")) {
								// The whole file is read into a buffer sized by its length and
								// Base64-decoded before CMS parsing, so the file content is
								// treated as Base64 text.
								File file = new File(filename);
								byte[] fileContent = new byte[(int)file.length()];
								keyStoreInputStream.read(fileContent);
								CMSSignedData signedData = new CMSSignedData(Base64.decodeBase64(fileContent));
								// A null selector matches every certificate carried in the signed
								// data.
								Collection<X509CertificateHolder> col = signedData.getCertificates().getMatches(null);
								FullX509Certificate certToImport = null;
								// CA certificates are skipped and the last non-CA one in iteration
								// order wins, e.g. a set of root CA, intermediate CA and signer
								// imports only the signer.
								for (X509CertificateHolder cer : col) {
									FullX509Certificate cert = new FullX509Certificate(cer.getEncoded());
									if (! cert.isCA())
										certToImport = cert;
								}
								if (certToImport != null)
									importCert(certToImport);
								else
									new CustomDialog(this, "No end-entity certificate found to import!");
							}
						    // Only the non-PKCS#12 types close the stream here; PKCS#12 keeps it
						    // for the password step.
						    keyStoreInputStream.close();
						    draw();
						}
					} catch (KeyStoreException e) {
						log.e(LOG_TAG, "Error Importing File: " + e, e.getStackTrace());
						new CustomDialog(this, "Error importing File "+ filename + ":\n" + e.getMessage());
					} catch (FileNotFoundException e) {
						log.e(LOG_TAG, "Error Importing File: " + e, e.getStackTrace());
						new CustomDialog(this, "Error importing File "+ filename + ":\n" + e.getMessage());
					} catch (CertificateException e) {
						log.e(LOG_TAG, "Error Importing File: " + e, e.getStackTrace());
						new CustomDialog(this, "Error importing File "+ filename + ":\n" + e.getMessage());
					} catch (NoSuchAlgorithmException e) {
						log.e(LOG_TAG, "Error Importing File: " + e, e.getStackTrace());
						new CustomDialog(this, "Error importing File "+ filename + ":\n" + e.getMessage());
					} catch (IOException e) {
						log.e(LOG_TAG, "Error Importing File: " + e, e.getStackTrace());
						new CustomDialog(this, "Error importing File "+ filename + ":\n" + e.getMessage());
					} catch (NoSuchProviderException e) {
						log.e(LOG_TAG, "Error Importing File: " + e, e.getStackTrace());
						new CustomDialog(this, "Error importing File "+ filename + ":\n" + e.getMessage());
					} catch (CMSException e) {
						log.e(LOG_TAG, "Error Importing File: " + e, e.getStackTrace());
						new CustomDialog(this, "Error importing Certificates from p7s "+ filename + ":\n" + e.getMessage());
					}
				}
		    	  break;
		    case REQ_CODE_PASSWORD_IMPORTP12: // Call to import Keystore
		    	  // After password for keystore is retrieved 
		    	  //	from user we actually import the data
		    	  if ((extras != null) && (resultCode == Activity.RESULT_OK)) 
		    	  {
		    		  // PASS opens the PKCS#12 file and each key in it; NEWPASS becomes the
		    		  // password of each key in the target store; KEYSTORE is the target chosen
		    		  // when the file was picked.
		    		  String p12Password = extras.getString(RETURN_KEY_PASSWORD_DIALOG_PASS);
		    		  String keyPassword = extras.getString(RETURN_KEY_PASSWORD_DIALOG_NEWPASS);
		    		  String keystorePath = extras.getString(RETURN_KEY_PASSWORD_DIALOG_KEYSTORE);
		    		  try
		    		  {
		    			  // BouncyCastle parses the PKCS#12 data from the stream left open by the
		    			  // file branch.
		    			  KeyStore ks = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
		    			  ks.load(keyStoreInputStream, p12Password.toCharArray());
	
		    			  Enumeration<String> aliases = ks.aliases();
		    			  
		    			  while (aliases.hasMoreElements())
		    			  {
		    				  String alias = aliases.nextElement();
		    				  // Key entries are imported with their chains through importKey,
		    				  // trusted certificate entries through importCert; an alias is one or
		    				  // the other.
		    				  if (ks.isKeyEntry(alias))
		    				  {
		    					  Key key = ks.getKey(alias, p12Password.toCharArray());
		    					  Certificate[] certificates = ks.getCertificateChain(alias);
		    					  importKey(key, certificates, keyPassword, keystorePath);
		    				  }
		    				  if (ks.isCertificateEntry(alias)) {
		    					  Certificate cert = ks.getCertificate(alias);
		    					  importCert(new FullX509Certificate(cert));
		    				  }
		    			  }
		    		  } catch (KeyStoreException e) {
							log.e(LOG_TAG, "Error Importing P12: " + e, e.getStackTrace());
							new CustomDialog(this, "Error importing P12:\n" + e.getMessage());
					  } catch (NoSuchProviderException e) {
							log.e(LOG_TAG, "Error Importing P12: " + e, e.getStackTrace());
							new CustomDialog(this, "Error importing P12:\n" + e.getMessage());
					  } catch (NoSuchAlgorithmException e) {
							log.e(LOG_TAG, "Error Importing P12: " + e, e.getStackTrace());
							new CustomDialog(this, "Error importing P12:\n" + e.getMessage());
					  } catch (CertificateException e) {
							log.e(LOG_TAG, "Error Importing P12: " + e, e.getStackTrace());
							new CustomDialog(this, "Error importing P12:\n" + e.getMessage());
					  } catch (IOException e) {
							log.e(LOG_TAG, "Error Importing P12: " + e, e.getStackTrace());
		    				new CustomDialog(this, "Error importing P12:\n" + e.getMessage());
		    		  } catch (UnrecoverableKeyException e) {
		    			  	log.e(LOG_TAG, "Error Importing P12: " + e, e.getStackTrace());
		    			  	new CustomDialog(this, "Error importing P12, wrong password:\n" + e.getMessage());
		    		  } catch (Exception e) {
		    			  	log.e(LOG_TAG, "Error Importing P12: " + e, e.getStackTrace());
		    			  	new CustomDialog(this, "Error importing P12:\n" + e.getMessage());
		    		  }
		    	  }
		    	  
				  // The list is redrawn here even when the password dialog was cancelled.
				  draw();
	
		    	  break;
		    	  
		    case REQ_CODE_PASSWORD_CHANGESTOREPASS: // Call to change storepassword
		    	  if ((extras != null) && (resultCode == Activity.RESULT_OK)) 
		    	  {
		    		  String password = extras.getString(RETURN_KEY_PASSWORD_DIALOG_PASS);
		    		  String new_password = extras.getString(RETURN_KEY_PASSWORD_DIALOG_NEWPASS);
		    		  String keystorePath = extras.getString(RETURN_KEY_PASSWORD_DIALOG_KEYSTORE);
		    		  try
		    		  { 
		    			  // For the smart-card store the old password serves as PIN for both the
		    			  // provider and load(), and the new password is passed to store() with no
		    			  // output stream.
		    			  if (keystorePath != null && keystorePath.equalsIgnoreCase(TELTEMEX_KEYSTORE)) {
		    				  KeyStore keystore = KeyStore.getInstance("RSA", new SmartCardProvider(this, password));		    
		    				  keystore.load(null, password.toCharArray());
		    				  keystore.store(null, new_password.toCharArray());
		    			  } else if (keystorePath != null) {
		    				  // For a BKS store the file is loaded with an empty password and
		    				  // written back under the new one. The new password is then saved to
		    				  // preferences, because the other methods here that open a BKS store
		    				  // read it from PREFS_KEY_STOREPASSWORD.
		    				  KeyStore keystore = KeyStore.getInstance("BKS", new BouncyCastleProvider());
		    				  keystore.load(Utils.getStoreInStream(this, keystorePath), "".toCharArray());
		    				  keystore.store(Utils.getStoreOutStream(this, keystorePath), new_password.toCharArray());
		    				  SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		    				  editor.putString(PREFS_KEY_STOREPASSWORD, new_password);
		    				  editor.commit();
		    			  }
		    			  new CustomDialog(this, "Keystore password changed!");
		    		  } catch (KeyStoreException e) {
		    			  log.e(LOG_TAG, "Error changing password: " + e, e.getStackTrace());
		    			  new CustomDialog(this, "Error changing password:\n" + e.getMessage());
		    		  } catch (NoSuchAlgorithmException e) {
		    			  log.e(LOG_TAG, "Error changing password: " + e, e.getStackTrace());
		    			  new CustomDialog(this, "Error changing password:\n" + e.getMessage());
		    		  } catch (CertificateException e) {
		    			  log.e(LOG_TAG, "Error changing password: " + e, e.getStackTrace());
		    			  new CustomDialog(this, "Error changing password:\n" + e.getMessage());
		    		  } catch (FileNotFoundException e) {
		    			  log.e(LOG_TAG, "Error changing password: " + e, e.getStackTrace());
		    			  new CustomDialog(this, "Error changing password:\n" + e.getMessage());
		    		  } catch (IOException e) {
		    			  log.e(LOG_TAG, "Error changing password: " + e, e.getStackTrace());
		    			  new CustomDialog(this, "Error changing password:\n" + e.getMessage());
		    		  }
		    	  } else
		    		  new CustomDialog(this, "Password not changed!");
		    	  
		    	  break;
		    	  
		    case REQ_CODE_PASSWORD_CHANGEKEYPASS: // Call to change a key alias password in keystore
		    	 if ((extras != null) && (resultCode == Activity.RESULT_OK)) 
		    	 {
		    		 
		    		 // The old password unlocks the key itself; the store file is opened with the
		    		 // password saved in preferences.
		    		 String oldPass = extras.getString(RETURN_KEY_PASSWORD_DIALOG_PASS);
		    		 String newpassword = extras.getString(RETURN_KEY_PASSWORD_DIALOG_NEWPASS);
		    		 String alias = extras.getString(RETURN_KEY_PASSWORD_DIALOG_KEYALIAS);
		    		 
		    		 try {
						KeyStore keyStore = KeyStore.getInstance("BKS", new BouncyCastleProvider());
						// Only this one key is re-protected, with its chain unchanged, and the
						// private store is saved again under the same store password.
						String storepass = PreferenceManager.getDefaultSharedPreferences(this).getString(PREFS_KEY_STOREPASSWORD, null);
						keyStore.load(Utils.getStoreInStream(this, privateStore), storepass.toCharArray());
												
						Key key = keyStore.getKey(alias, oldPass.toCharArray());
						Certificate[] certificates = keyStore.getCertificateChain(alias);
						
						// getKey returns null when the alias holds no key, e.g. when the database
						// row no longer matches the store file.
						if (key != null) {
							keyStore.setKeyEntry(alias, key, newpassword.toCharArray(), certificates);
							keyStore.store(Utils.getStoreOutStream(this, privateStore), storepass.toCharArray());
							new CustomDialog(this, "Password changed!");
						} else {
							new CustomDialog(this, "No key found for alias - please restart X509Tools");
						}
					} catch (KeyStoreException e) {
						log.e(LOG_TAG, "Error changing password: " + e, e.getStackTrace());
						new CustomDialog(this, "Error changing password:\n" + e.getMessage());
					} catch (NoSuchAlgorithmException e) {
						log.e(LOG_TAG, "Error changing password: " + e, e.getStackTrace());
						new CustomDialog(this, "Error changing password:\n" + e.getMessage());
					} catch (CertificateException e) {
						log.e(LOG_TAG, "Error changing password: " + e, e.getStackTrace());
						new CustomDialog(this, "Error changing password:\n" + e.getMessage());
					} catch (FileNotFoundException e) {
						log.e(LOG_TAG, "Error changing password: " + e, e.getStackTrace());
						new CustomDialog(this, "Error changing password:\n" + e.getMessage());
					} catch (IOException e) {
						log.e(LOG_TAG, "Error changing password: " + e, e.getStackTrace());
						new CustomDialog(this, "Error changing password:\n" + e.getMessage());
					} catch (UnrecoverableKeyException e) {
						// This exception indicates a wrong old password
						log.e(LOG_TAG, "Error changing password: " + e, e.getStackTrace());
						// UnrecoverableKeyException from getKey is reported as a wrong old
						// password.
						new CustomDialog(this, "Wrong Password! Cannot change pass! Please try again!");
					}
		    	 } else {
		    		 new CustomDialog(this, "Password not changed!");
		    	 }
		    	 break;
		}
	}

	/**
	 * Stores given certificate if it is not yet in our keystore.
	 * 
	 * @param cert certificate to import
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws NoSuchProviderException
	 */
	private void importCert(FullX509Certificate cert) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, NoSuchProviderException
	{
		// Three conditions must hold: the certificate exists, cert.isValid() is true, and a
		// private store was found. Otherwise the else branch below picks a message.
		if (cert != null && cert.isValid() && privateStore != null) {
			// The alias starts as the decimal serial number.
			String alias = cert.getSerialNumber().toString();
			// Suffixes are appended cumulatively: serial 1234, with "1234" and "1234_1" held by
			// other certificates, tries "1234_1" and ends at "1234_1_2".
			int i = 1;
			KeyStore keyStore = KeyStore.getInstance("BKS", new BouncyCastleProvider());
			String storepass = PreferenceManager.getDefaultSharedPreferences(this).getString(PREFS_KEY_STOREPASSWORD, null);
			keyStore.load(Utils.getStoreInStream(this, privateStore), storepass.toCharArray());
	
			// Iterate until we found a free cert alias in our store
			while (keyStore.containsAlias(alias) || keyStore.containsAlias("key"+alias))
			{
				   // Check, if it is exactly this cert in store
				  X509Certificate c = (X509Certificate) keyStore.getCertificate(alias);
				  // Both the plain alias and the "key"-prefixed alias used by importKey are
				  // checked, so a certificate already stored with its key also counts as present.
				  if (c == null)
					  c = (X509Certificate) keyStore.getCertificate("key"+alias);
				  // An equal certificate stops the import before the database or the store file is
				  // touched.
				  if (c != null && c.equals(cert)) {
					  log.i(LOG_TAG, "Certificate already in Store");
					  new CustomDialog(this, "Certificate already in store!");
					  return;
				  }
				  alias += "_" + i;
				  i++;
			}
			
			String password = PreferenceManager.getDefaultSharedPreferences(this).getString(PREFS_KEY_STOREPASSWORD, null);
	
			X509Database db = new X509Database(this);
	
			// The database row comes first; the store entry is added and the file saved only when
			// the insert returns a row id other than -1.
			int rowId = db.storeCertificate(cert, null, this.privateStore, "BKS", alias);
			db.close();
	
			if(rowId != -1) 
			{
				keyStore.setCertificateEntry(alias, cert);
				keyStore.store(Utils.getStoreOutStream(this, this.privateStore), password.toCharArray());								
			} else { 								
			    new CustomDialog(this, "Error importing certificate to DB!");
		   	}
			// The list is redrawn after each import, so a multi-certificate PEM redraws once per
			// certificate.
			draw();
		} else {
			// Message order: a missing store is reported first, then a certificate that is not
			// null but failed isValid(), then a null certificate.
			if (privateStore == null)
				new CustomDialog(this, "Private Certificate Store not accessible!");
			else if (cert != null) 
				new CustomDialog(this, "Certificate is outdated and not imported!");
			else
				new CustomDialog(this, "Error: Certificate to import is NULL!");
		}
	}

	/**
	 * Stores given key and associated certificates in our keystore.
	 * 
	 * @param key
	 * @param certificates
	 * @throws KeyStoreException 
	 * @throws NoSuchAlgorithmException 
	 * @throws CertificateException 
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 * @throws UnrecoverableKeyException 
	 * @throws NoSuchProviderException 
	 */
	private void importKey(Key key, Certificate[] certificates, String keypassword, String keyStorePath) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException, NoSuchProviderException
	{
		// i numbers the alias suffixes for the loop further down.
		int i = 1;
		KeyStore keyStore = null; 
		String storepass = PreferenceManager.getDefaultSharedPreferences(this).getString(PREFS_KEY_STOREPASSWORD, null);
		// The smart-card store is opened through SmartCardProvider with the key password as PIN.
		// Any other path opens the BKS file at privateStore with the saved store password;
		// keyStorePath is what goes into the database row.
		if (keyStorePath.equalsIgnoreCase(TELTEMEX_KEYSTORE)) {
			keyStore = KeyStore.getInstance("RSA", new SmartCardProvider(this, keypassword));
			keyStore.load(null, keypassword.toCharArray());
		}	else {
			keyStore = KeyStore.getInstance("BKS", new BouncyCastleProvider());	
			keyStore.load(Utils.getStoreInStream(this, privateStore), storepass.toCharArray());
		}
		
		if (certificates != null) {
			// The first chain element is taken as the key's own certificate; its serial gives the
			// alias, e.g. serial 42 gives "key42".
			FullX509Certificate keyCert = new FullX509Certificate(certificates[0]);
			
			String alias = "key"+keyCert.getSerialNumber().toString();
	
			X509Database db = new X509Database(this);
			
			// Store the cert chain into our database
			for(int s = 1;s < certificates.length;s++) {
				// Chain members after the first go into the database only, through the
				// one-argument storeCertificate; no store entries are made for them here.
				db.storeCertificate((X509Certificate)certificates[s]);
			}
			
			// Only aliases holding a key entry are checked. An equal first certificate means the
			// key is already stored; otherwise the alias grows, e.g. "key42", then "key42_1", then
			// "key42_1_2".
			while (keyStore.containsAlias(alias) && keyStore.isKeyEntry(alias))
			{
				Certificate[] certs = keyStore.getCertificateChain(alias);
	
				if(certs != null) {
					if(keyCert.equals(certs[0])) {
						new CustomDialog(this, "Key already in store!");
						db.close();
						// key already in store
						return;
					}
					// Use different alias, if alias already taken
					alias += "_" + i;
					i++;
				}
			}
			
			if (keyStorePath.equalsIgnoreCase(TELTEMEX_KEYSTORE)) {
				// The smart-card row is recorded with type "RSA", and the key entry is set with a
				// null password; no store() call follows for this store.
				long rowId = db.storeCertificate(keyCert, alias, keyStorePath, "RSA", alias);					
				if (rowId != -1) {	
					keyStore.setKeyEntry(alias, key, null, certificates);
				} else { 
				    new CustomDialog(this, "Error importing Key to DB!");
			   	}
			} else {
	
				// BKS path: row first, then the key entry protected by the chosen key password,
				// then a save under the saved store password.
				long rowId = db.storeCertificate(keyCert, alias, keyStorePath, "BKS", alias);
				
				if(rowId != -1) 
				{
					keyStore.setKeyEntry(alias, key, keypassword.toCharArray(), certificates);						
					keyStore.store(Utils.getStoreOutStream(this, privateStore), storepass.toCharArray());								
				} else { 					
				    new CustomDialog(this, "Error importing Key to DB!");
			   	}
			}
			// Both branches close the database before the redraw.
			db.close();
			
			draw();
		} else {
			// A key without a certificate chain is rejected with a message.
			new CustomDialog(this, "Importing of key without certificate is not supported - no certificate found!");
		}
	}

	/**
	 * Deletes certificate and key from our keystore
	 * 
	 * @param alias
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void deleteCert(String alias, String storePath) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException
	{
		// For the smart-card store this only shows a PIN dialog and returns at once; the deletion
		// runs later in the OK callback, which shows its own failures instead of throwing them to
		// the caller.
		if (storePath.equalsIgnoreCase(TELTEMEX_KEYSTORE)) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("Teltemex SmartCard");
			alert.setMessage("Please enter your USER PIN");

			// Set an EditText view to get user input 
			final EditText input = new EditText(this);
			input.setTransformationMethod(PasswordTransformationMethod.getInstance());
			alert.setView(input);

			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String userpin = input.getText().toString();
				try {
					KeyStore keystore = KeyStore.getInstance("RSA", new SmartCardProvider(CertificateStore.this, userpin));
					keystore.load(null, userpin.toCharArray());
					// delete key entry from smartcard
					keystore.deleteEntry(alias);
					// The database row is removed only after the smart-card deletion succeeded.
					deleteRow(alias);
				} catch (Exception e) {
					log.e("Error deleting key from smartcard", e.getStackTrace());
					new CustomDialog(CertificateStore.this, "Error deleting key from smartcard!");
					e.printStackTrace();
				}
		  }
		});

		alert.setNegativeButton("Cancel", null);
		alert.show();			
		} else {
				// The BKS store named by the row's path is opened with the saved store password,
				// the alias removed, the file saved, and only then the row deleted.
				KeyStore keyStore = KeyStore.getInstance("BKS", new BouncyCastleProvider());
				String storepass = PreferenceManager.getDefaultSharedPreferences(this).getString(PREFS_KEY_STOREPASSWORD, null);
				keyStore.load(Utils.getStoreInStream(this, storePath), storepass.toCharArray());
				
				// delete key entry from cert store
				keyStore.deleteEntry(alias);
				keyStore.store(Utils.getStoreOutStream(this, storePath), storepass.toCharArray());
				deleteRow(alias);
		}
	}

	/**
	 * Deletes the entry's row from the database and redraws the list
	 * @param alias
	 */
	private void deleteRow(String alias) {
				// Rows are found by c_certalias; only the first matching row is deleted, then the
				// list is redrawn.
				X509Database db = new X509Database(this);
				
				SQLiteDatabase sqldb = db.getReadableDatabase();
				
				Cursor c = sqldb.query("certificates", 
						new String[] {"_id"}, 
						"c_certalias = ?", 
						new String[] {alias}, null, null, null);
				
				if (c != null && c.moveToFirst()) {
					db.deleteCertificate(c.getInt(0));
				}
				c.close();
				db.close();
				draw();
	}

	/**
	 * Creates the option meno in certificate store
	 */
	@Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
         MenuInflater inflater = getMenuInflater();
         // The items inflated here are dispatched by id in onOptionsItemSelected.
         inflater.inflate(R.menu.store_viewer_menu, menu);

         return true;
    }

	/**
	 * Handles the options menu: importing files, changing the keystore
	 * password, moving the private store and re-syncing the DB with the
	 * keystores
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		
		switch (item.getItemId()) 
		{
		    case R.id.menu_import:
			    	// The picker is limited to the extensions handled in onActivityResult; its
			    	// answer arrives under REQ_CODE_FILE_SELECTOR.
			    	Intent storeActivity = new Intent(getApplicationContext(), FileSelector.class);
			        storeActivity.putExtra(INTENT_KEY_FILE_EXTENSION_FILTER, "p12,pfx,cer,crt,pem,p7s");
			        startActivityForResult(storeActivity, REQ_CODE_FILE_SELECTOR);
			    break;
			    
		    case R.id.menu_changePass:
			    	//New Keystore Password!
		    		
					// if both private stores are available, ask user which one to change
					if (X509Tools.keyStores.contains(TELTEMEX_KEYSTORE)) {
						
						// With the smart-card store present the user picks which store's password
						// to change; the choice becomes the dialog text and the store path.
						final CharSequence[] items = {privateStore, TELTEMEX_KEYSTORE};

						new CustomDialog(this, "Please select a keystore", items, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int item) {
						    	askForPassword(REQ_CODE_PASSWORD_CHANGESTOREPASS, "Please enter your old and new password for the keystore:\n"+items[item]+":", items[item].toString());
						    	dialog.dismiss();
						    }
						});
					} else {
						// Otherwise only the private store can be changed.
						askForPassword(REQ_CODE_PASSWORD_CHANGESTOREPASS, "To change the current KEYSTORE password please enter a new one!\n", privateStore);
					}
					break;
    	 
		    case R.id.menu_movePrivateStore:
		    		
		    		// One side of the move is always the SD card, so a mounted card is required in
		    		// both directions.
		    		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		    			new CustomDialog(this,"Error SD Card not accessible!");
    					break;
		    		}
		    		String where;
		    		// The move toggles between PRIVATE_STORE_PATH (SD card) and
		    		// PRIVATE_STORE_FILENAME (internal storage).
		    		if (privateStore.equalsIgnoreCase(PRIVATE_STORE_PATH))
		    			where = "internal storage";
		    		else
		    			where = "sd card";
		    		
		    		// An empty password is used when none has been saved.
		    		final String storepass = PreferenceManager.getDefaultSharedPreferences(this).getString(PREFS_KEY_STOREPASSWORD, "");
    		  		new CustomDialog(this, "Would you like to move your private store to "+where+"?", new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							 // The progress dialog cannot be cancelled; handler dismisses it when
							 // the worker reports back.
							 progressDialog = ProgressDialog.show(CertificateStore.this, "", "Moving private store ...", true, false);
							// Do long running action in separate Thread
							new Thread(new Runnable() {
								
								String result = null;
								

								public void run() {
									Message osMsg = new Message();
									Bundle data = new Bundle();
									try {
										// Steps in order: copy by loading and storing under the
										// same password, repoint the database, update
										// X509Tools.keyStores, delete the old file, and only then
										// switch privateStore, so the field changes only after
										// every earlier step succeeded.
										FileInputStream in = Utils.getStoreInStream(CertificateStore.this, privateStore);
										// Copy to other store
										String newStore;
										if (privateStore.equalsIgnoreCase(PRIVATE_STORE_PATH))
											newStore = PRIVATE_STORE_FILENAME;
										else
											newStore = PRIVATE_STORE_PATH;
										KeyStore ks = KeyStore.getInstance("BKS", new BouncyCastleProvider());
										ks.load(in, storepass.toCharArray());
										ks.store(Utils.getStoreOutStream(CertificateStore.this, newStore), storepass.toCharArray());
										in.close();
										// Change db location
										X509Database db = new X509Database(CertificateStore.this);
										db.changeKeystoreLocation(privateStore, newStore);
										db.close();
										// Update X509Tools local var
										X509Tools.keyStores.remove(privateStore);
										X509Tools.keyStores.add(newStore);
										// Delete old store
										Utils.deleteStore(CertificateStore.this, privateStore);
										// Update local var
										privateStore = newStore;
										// The success text is also sent under "error", so handler
										// shows it as a dialog.
										result = "Sucessfully moved private store to "+privateStore;
									} catch (Exception e) {											
										log.e("Error moving keystore: "+e);
										result = "Error moving keystore:\n" + e.getMessage();
										e.printStackTrace();
									} finally {
										// The finally block always sends a message, so the
										// progress dialog is dismissed even after a failure.
										data.putString("error", result);				
										osMsg.setData(data);
										handler.sendMessage(osMsg);
									}
								}
							}).start();								
						}
					}, null);
		    	 break;
		    	 
		    case R.id.menu_syncKeyStore:
		    		// Delete DB and re-import Keystore
		    	    
		    	
		    	    if (X509Tools.keyStores.contains(TELTEMEX_KEYSTORE)) {

		    	    	// With the smart-card store present the PIN is asked first; the provider
		    	    	// is built on the UI thread and handed to the worker.
		    	    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

		    	    	alert.setTitle("Teltemex SmartCard");
		    	    	alert.setMessage("Please enter your USER PIN");

		    	    	// Set an EditText view to get user input 
		    	    	final EditText input = new EditText(this);
		    	    	input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		    	    	alert.setView(input);

		    	    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    	    	public void onClick(DialogInterface dialog, int whichButton) {
		    	    		final String userpin = input.getText().toString();
		    	    		final SmartCardProvider provider = new SmartCardProvider(CertificateStore.this, userpin);

		    	    		progressDialog = ProgressDialog.show(CertificateStore.this, "", "Delete DB and re-importing keystores ...", true, false);
		    	    		// Do long running action in separate Thread
		    	    		new Thread(new Runnable() {
		    	    			String result = null;

		    	    			public void run() {
		    	    				Message osMsg = new Message();
		    	    				Bundle data = new Bundle();
		    	    				X509Database db = new X509Database(CertificateStore.this);
		    	    				try {
		    	    					// The table is dropped and then refilled from the private,
		    	    					// system root and smart-card stores in that order; an
		    	    					// exception stops the loads still to come.
		    	    					db.dropCertificateTable();
		    	    					db.loadFromKeyStore(privateStore, "BKS", null, null);
		    	    					db.loadFromKeyStore(SYSTEM_ROOT_STORE_PATH, "BKS", null, null);
		    	    					db.loadFromKeyStore(TELTEMEX_KEYSTORE, "RSA", userpin, provider);

		    	    				} catch (Exception e) {											
		    	    					log.e("Error syncing keystore: "+e);
		    	    					result = "Error syncing keystore:\n" + e.getMessage();
		    	    					e.printStackTrace();
		    	    				} finally {
		    	    					db.close();
		    	    					// result stays null on success, so handler only redraws
		    	    					// without a dialog.
		    	    					data.putString("error", result);	
		    	    					osMsg.setData(data);
		    	    					handler.sendMessage(osMsg);
		    	    				}
		    	    			}
		    	    		}).start();				
		    	    	}
		    	    	});	    	    	
		    	    	alert.setNegativeButton("Cancel", null);
		    	    	alert.show();	   	
		    	    } else {
		    	    	
		    	    	// Without the smart-card store the same resync runs with only the private
		    	    	// and system root stores.
		    	    	progressDialog = ProgressDialog.show(CertificateStore.this, "", "Delete DB and re-importing keystores ...", true, false);
		    	    	// Do long running action in separate Thread
		    	    	new Thread(new Runnable() {
		    	    		String result = null;

		    	    		public void run() {
		    	    			Message osMsg = new Message();
		    	    			Bundle data = new Bundle();
		    	    			X509Database db = new X509Database(CertificateStore.this);
		    	    			try {
		    	    				db.dropCertificateTable();
		    	    				db.loadFromKeyStore(privateStore, "BKS", null, null);
		    	    				db.loadFromKeyStore(SYSTEM_ROOT_STORE_PATH, "BKS", null, null);


		    	    			} catch (Exception e) {											
		    	    				log.e("Error syncing keystore: "+e);
		    	    				result = "Error syncing keystore:\n" + e.getMessage();
		    	    				e.printStackTrace();
		    	    			} finally {
		    	    				db.close();
		    	    				data.putString("error", result);
		    	    				osMsg.setData(data);
		    	    				handler.sendMessage(osMsg);
		    	    			}
		    	    		}
		    	    	}).start();						    	    	
		    	    }
		    	    
		    	    
		    	 break;

		    default:
		    	// Unknown items go to the default handling.
		    	return super.onOptionsItemSelected(item);
		}

		return true;		
	}
	
	/**
	 * The handler that receives the results of the background tasks
	 */
	private Handler handler = new Handler()
	{
		// The handler is created along with the activity on the UI thread, so messages from the
		// worker threads are handled there, where dialogs and the list may be touched.
		@Override
		public void handleMessage(Message msg)
		{
			// Reads error from passed message
			String result = msg.getData().getString("error");

			// Every background task sets progressDialog before starting its thread, so it is set
			// when a message arrives.
			progressDialog.dismiss();
			if (result != null)
				new CustomDialog(CertificateStore.this, result);
			// The list is redrawn after every task, whether it succeeded or failed.
			draw();
		}
	};

}
