/*
 * Shows the app's start screen, where four layout areas open the certificate store, preferences,
 * the S/MIME composer and account setup, and a footer image opens a web page. The options menu can
 * quit, show the license notice, or open a file picker filtered to p7m files. When the picker
 * returns a path, onActivityResult opens that file in SMimeViewer. Clicks and menu selections are
 * handled by the same activity.
 */
package at.brirono.android.x509tools.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import at.brirono.android.x509tools.Constants;
import at.brirono.android.x509tools.CustomDialog;
import at.brirono.android.x509tools.FileLogger;
import at.brirono.android.x509tools.R;
import at.brirono.android.x509tools.Upgrade;

import java.io.File;

public class X509ToolsStart extends Activity implements Constants {
    
    /**
     * Logger used only when the personal store area is clicked.
     */
    private FileLogger log = new FileLogger();
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before the findViewById calls below, which look up views inside
        // it.
        setContentView(R.layout.x509tools);
        
        // perform needed upgrades
        Upgrade.upgrade(this);
        
        // load widgets
        RelativeLayout layoutStore = (RelativeLayout) findViewById(R.id.mainLayoutStore);
        RelativeLayout layoutPrefs = (RelativeLayout) findViewById(R.id.mainLayoutPrefs);
        RelativeLayout layoutSend = (RelativeLayout) findViewById(R.id.mainLayoutSendMail);
        RelativeLayout layoutAccount = (RelativeLayout) findViewById(R.id.mainLayoutAccounts);
        
        // The footer click sends a plain ACTION_VIEW intent for a web address, so the system picks
        // the app that opens it.
        ImageView footer = (ImageView) findViewById(R.id.footer);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://vendor.example/certtools"));
                startActivity(myIntent);
            }
        });
        
        // create button listener to launch activity
        View.OnClickListener btnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single listener serves all four layout areas; the clicked view's id picks the
                // target class and extras for one shared intent.
                int id = v.getId();
                Intent intent = new Intent();
                
                // make action dependent on pressed widget
                switch (id) {
                case R.id.mainLayoutStore:
                    log.i(LOG_TAG, "open personal store");
                    // CertificateStore receives the private store path and a display name for the
                    // personal store.
                    intent.putExtra(INTENT_KEY_STORE_PATH, PRIVATE_STORE_PATH);
                    intent.putExtra(INTENT_KEY_STORE_NAME, "Personal Certificate Store");
                    intent.setClass(getApplicationContext(),
                        CertificateStore.class);
                    break;

                case R.id.mainLayoutPrefs:
                    intent.setClass(getApplicationContext(),
                            Preferences.class);
                    break;

                case R.id.mainLayoutSendMail:
                    intent.setClass(getApplicationContext(),
                        SMimeComposer.class);
                    break;

                case R.id.mainLayoutAccounts:
                    intent.setClass(getApplicationContext(),
                        AccountSetup.class);
                    break;

                default:
                    break;
                }

                // start activity
                startActivity(intent);
            }
        };
 
        // Each area gets the same listener instance, so adding an area means adding both a
        // registration here and a case in the switch.
        layoutStore.setOnClickListener(btnListener);
        layoutPrefs.setOnClickListener(btnListener);
        layoutSend.setOnClickListener(btnListener);
        layoutAccount.setOnClickListener(btnListener);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Returning true lets the inflated menu be shown.
        inflater.inflate(R.menu.x509tools_menu, menu);
        return true;
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items report true; unknown ids take the superclass result instead.
        boolean ret = true;
        Intent intent;
        
        switch (item.getItemId()) {    
        case R.id.menu_quit: {
            finish();
            break;
        }

        case R.id.menu_license: {
            // The dialog is built with the license text and not kept in a field.
            new CustomDialog(this, LIC_NOTICE);
            break;
        }
        case R.id.menu_open_p7m: {
            intent = new Intent(this, FileSelector.class);
            // The extension filter is passed without a leading dot.
            intent.putExtra(INTENT_KEY_FILE_EXTENSION_FILTER, "p7m");
            // The REQ_CODE_FILE_SELECTOR branch in onActivityResult turns the picked file into a
            // viewer intent.
            startActivityForResult(intent, REQ_CODE_FILE_SELECTOR);
            break;
        }

        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The result intent can be null, for example when the picker is cancelled, so extras stays
        // null and nothing opens.
        Bundle extras = intent != null ? intent.getExtras() : null;

        switch (requestCode) {
        case REQ_CODE_FILE_SELECTOR:
            // p7m file view requested
            if (extras != null && resultCode == RESULT_OK) {
                String filename = extras.getString(RETURN_KEY_FILE_SELECTOR_FILEPATH);
                if (filename != null) {
                    // The returned path becomes a file URI, so SMimeViewer reads it as the
                    // intent's data under ACTION_VIEW.
                    Uri uri = Uri.fromFile(new File(filename));
                    Intent smimeintent = new Intent(this, SMimeViewer.class);
                    smimeintent.setAction(Intent.ACTION_VIEW);
                    smimeintent.setData(uri);
                    startActivity(smimeintent);
                }
            }
            break;
        }
    }    
}
