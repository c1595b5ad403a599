/*
 * Shows one X.509 certificate, read from the intent's data URI or from a string extra, in two
 * views that share one ListView: a table of its fields and extensions, and the issuer chain
 * returned by the database. onCreate parses the certificate, loads the chain and then calls draw.
 * draw reads activeBtn, cert and certChain to decide what to render, and the Details and Chain
 * buttons only change activeBtn and redraw. Tapping a chain row replaces cert with that chain
 * member and switches back to details. The options menu runs a validator on the shown certificate,
 * and the import button hands it to the store activity.
 */
package at.brirono.android.x509tools.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import at.brirono.android.x509tools.CertificateValidator;
import at.brirono.android.x509tools.Constants;
import at.brirono.android.x509tools.CustomDialog;
import at.brirono.android.x509tools.FileLogger;
import at.brirono.android.x509tools.FullX509Certificate;
import at.brirono.android.x509tools.IconTextSet;
import at.brirono.android.x509tools.ListAdapterIcon;
import at.brirono.android.x509tools.R;
import at.brirono.android.x509tools.Utils;
import at.brirono.android.x509tools.provider.X509Database;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org2.bouncycastle.asn1.ASN1InputStream;
import org2.bouncycastle.asn1.ASN1OctetString;
import org2.bouncycastle.asn1.DERIA5String;
import org2.bouncycastle.asn1.DERObject;
import org2.bouncycastle.asn1.x509.AccessDescription;
import org2.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org2.bouncycastle.asn1.x509.CRLDistPoint;
import org2.bouncycastle.asn1.x509.DistributionPoint;
import org2.bouncycastle.asn1.x509.DistributionPointName;
import org2.bouncycastle.asn1.x509.GeneralName;
import org2.bouncycastle.asn1.x509.GeneralNames;
import org2.bouncycastle.asn1.x509.X509Extension;
import org2.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org2.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;
import org2.bouncycastle.x509.extension.X509ExtensionUtil;

public class CertificateViewer extends Activity implements Constants, View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Map keys shared by createItem and the column mapping in draw; both places must use the same
	 * keys.
	 */
	static final String ITEM_TITLE = "attribute";
	static final String ITEM_VALUE = "value";

	private final FileLogger log = new FileLogger();
	/**
	 * The certificate the details view shows; onItemClick can replace it with a chain member, and
	 * the import and validate actions act on whatever it holds then.
	 */
	private FullX509Certificate cert = null;
	/**
	 * draw lists this chain from its last element to its first, and onItemClick relies on that
	 * same reversed order.
	 */
	private ArrayList<FullX509Certificate> certChain = null;

	private ListView listView;
	private Button btnDetails;
	private Button btnChain;
	/**
	 * Decides which view draw renders, and is the one button draw highlights and makes
	 * unclickable.
	 */
	private Button activeBtn;
	/**
	 * Read once in onCreate and reused when the validator is built, so a preference change takes
	 * effect only on the next start.
	 */
	private boolean downloadIssuer;

	// Builds one list row from an attribute name and its value
	public Map<String, ?> createItem(final String attribute, final String value) {
		final Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_TITLE, attribute);
		item.put(ITEM_VALUE, value);
		return item;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.certview);

		// Get calling activity objects
		listView = (ListView) findViewById(R.id.listCertView);

		final Button btnImport = (Button) findViewById(R.id.certViewerBtnImport);
		btnImport.setOnClickListener(this);
		btnDetails = (Button) findViewById(R.id.certViewBtnDetails);
		btnChain = (Button) findViewById(R.id.certViewBtnChain);
		btnDetails.setOnClickListener(this);
		btnChain.setOnClickListener(this);
		// The details view is the initial view.
		activeBtn = btnDetails;

		// Set footer logo clickable
		final ImageView footer = (ImageView) findViewById(R.id.footer);
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/x509tools"));
				startActivity(myIntent);
			}
		});

		final Intent intent = getIntent();
		final Uri uri = intent.getData();
		final Bundle extras = intent.getExtras();
		// With neither a URI nor extras there is nothing to parse; onCreate returns here without
		// calling draw, so the list stays empty.
		if(extras == null && uri == null) {
			btnImport.setVisibility(View.GONE);
			log.e(LOG_TAG, "no certificate in bundle extras or uri!");
			new CustomDialog(this, "No certificate availiable!");
			return;
		}

		final X509Database db = new X509Database(this); // XXX: Dont forget to close!
		try {
			// Get certificate data
			// XXX: maybe async?
			InputStream is;
			// When the intent carries both, the URI wins and the extras are ignored.
			if(uri != null) {
				log.d("Trying to open cert from uri: " + uri.toString());
				final ContentResolver cr = getContentResolver();
				is = cr.openInputStream(uri);
			}
			else {
				log.d("Trying to get certificate from bundle extras");
				// The extra is a text encoding of the certificate, handed to the parser as its
				// UTF-8 bytes.
				final String certB64 = extras.getString(INTENT_KEY_CERTIFICATE);
				is = new ByteArrayInputStream(certB64.getBytes("UTF-8"));
			}
			cert = new FullX509Certificate(is);
			is.close();

			// A certificate that is already stored cannot be imported again.
			if (db.isCertInStore(cert.getCertificate()))
				btnImport.setVisibility(View.GONE);

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			downloadIssuer = prefs.getBoolean("prefDownloadIssuerCert", false);
			// The boolean preference lets getChain fetch missing issuer certificates.
			certChain = db.getChain(cert, downloadIssuer);

			// The view toggle is made visible only for certificates that are not self-signed.
			if (!cert.isSelfSigned()) {
				btnDetails.setVisibility(View.VISIBLE);
				btnChain.setVisibility(View.VISIBLE);
			}
		} catch (final CertificateException e) {
			log.e(LOG_TAG, "Error parsing certificate: " + e, e.getStackTrace());
			new CustomDialog(this, "Error parsing certificate:\n" + e.getMessage());
			e.printStackTrace();
		} catch (final UnsupportedEncodingException e) {
			log.e(LOG_TAG, "Error parsing certificate: " + e, e.getStackTrace());
			new CustomDialog(this, "Error parsing certificate:\n" + e.getMessage());
			e.printStackTrace();
		} catch (final IOException e) {
			log.e(LOG_TAG, "Error parsing certificate: " + e, e.getStackTrace());
			new CustomDialog(this, "Error parsing certificate:\n" + e.getMessage());
			e.printStackTrace();
		} // of try
		finally {
			// The finally block runs after a parse failure too; cert and certChain then stay null,
			// so draw only resets the buttons and renders no list.
			db.close();
			draw();
		}
	} // of onCreate()

	private void draw() {
		// Both buttons are reset first, so only activeBtn ends up highlighted and unclickable.
		btnDetails.setBackgroundColor(Color.GRAY);
		btnChain.setBackgroundColor(Color.GRAY);
		btnDetails.setClickable(true);
		btnChain.setClickable(true);

		// get clicked element and change button background to it
		activeBtn.setClickable(false);
		activeBtn.setBackgroundColor(R2_COLOR);

		// If the details button is active but cert is null, control falls to the chain branch,
		// which renders nothing when certChain is also null.
		if (activeBtn.equals(btnDetails) && cert != null) {
			// Draw the certviewlist
			final List<Map<String, ?>> certDetails = new LinkedList<Map<String, ?>>();
			try {
				certDetails.add(createItem("Version", String.valueOf(cert.getVersion())));
				certDetails.add(createItem("Serial (dec)", String.valueOf(cert.getSerialNumber())));
				certDetails.add(createItem("Serial (hex)", cert.getSerialNumber().toString(16)));
				certDetails.add(createItem("SignatureAlg", cert.getSigAlgName()));
				certDetails.add(createItem("Issuer", cert.getIssuer()));
				certDetails.add(createItem("Valid From", cert.getNotBefore().toLocaleString()));
				certDetails.add(createItem("Valid To", cert.getNotAfter().toLocaleString()));
				certDetails.add(createItem("Subject", cert.getSubject()));
				String rfc822name = "";

				// Extensions are read only for version 3 certificates; older ones show just the
				// basic fields.
				if (cert.getVersion() == 3) {
					// Add SubjectAlternativesNames	
					if (cert.getNonCriticalExtensionOIDs().contains(X509Extension.subjectAlternativeName.getId())) {
						// Each entry is a list of [Integer GeneralName tag, value]. Tags 1, 2 and 6
						// carry a String value, tag 7 the address's octets as byte[]; the other tags
						// only get a placeholder.
						final Iterator<List<?>> it = X509ExtensionUtil.getSubjectAlternativeNames(cert).iterator();
						while (it.hasNext()) {
							final List<?> list = it.next();
							Integer id = (Integer) list.get(0);
							switch (id) {
								case GeneralName.otherName:
									rfc822name += "\n" + "otherName=TBD";
									break;
								case GeneralName.rfc822Name:
									rfc822name += "\n" + "rfc822Name=" + list.get(1);
									break;
								case GeneralName.dNSName:
									rfc822name += "\n" + "DNSName=" + list.get(1);
									break;
								case GeneralName.x400Address:
									rfc822name += "\n" + "x400Address=TBD";
									break;
								case GeneralName.directoryName:
									rfc822name += "\n" + "directoryName=TBD";
									break;
								case GeneralName.ediPartyName:
									rfc822name += "\n" + "ediPartyName=TBD";
									break;
								case GeneralName.uniformResourceIdentifier:
									rfc822name += "\n" + "URI=" + list.get(1);
									break;
								case GeneralName.iPAddress:
									// getByAddress accepts 4 or 16 bytes and prints IPv4 or IPv6
									// text; any other length throws an IOException, which ends the
									// row building below.
									rfc822name += "\n" + "IP=" + InetAddress.getByAddress((byte[]) list.get(1)).getHostAddress();
									break;
								case GeneralName.registeredID:
									rfc822name += "\n" + "registeredID=TBD";
									break;
							}
						}
						certDetails.add(createItem("SubjectAltName", rfc822name.trim()));
					}

					// Get subjectKeyIdentifier if it exist
					String ski;
					// getExtensionValue returns the extension still wrapped in an OCTET STRING;
					// the key identifier structure classes unwrap it themselves.
					final byte[] skiDerValue = cert.getExtensionValue(X509Extension.subjectKeyIdentifier.getId());
					if (skiDerValue == null || skiDerValue.length == 0)
						ski = "NA";
					else {
						final SubjectKeyIdentifierStructure s = new SubjectKeyIdentifierStructure(skiDerValue);
						final byte[] skiBytes = s.getKeyIdentifier();
						ski = Utils.getHex(skiBytes);
					}
					certDetails.add(createItem("SubjectKeyIdentifier", ski));

					// Get authorityKeyIdentifier if it exist
					String aki;
					final byte[] akiDerValue = cert.getExtensionValue(X509Extension.authorityKeyIdentifier.getId());
					if (akiDerValue == null || akiDerValue.length == 0)
						aki = "NA";
					else {
						final AuthorityKeyIdentifierStructure a = new AuthorityKeyIdentifierStructure(akiDerValue);
						final byte[] akiBytes = a.getKeyIdentifier();
						aki = Utils.getHex(akiBytes);
					}
					certDetails.add(createItem("AuthorityKeyIdentifier", aki));

					// Get the full AuthorityInformationAccess if it exist 
					String aiaText = "";
					final byte[] aiaDerValue = cert.getExtensionValue(X509Extension.authorityInfoAccess.getId());
					if (aiaDerValue != null && aiaDerValue.length != 0) {
						// Two reads are needed: the first takes off the OCTET STRING wrapper from
						// getExtensionValue, the second parses the extension's own ASN.1.
						ASN1InputStream aIn = new ASN1InputStream(aiaDerValue);
						final ASN1OctetString octs = (ASN1OctetString) aIn.readObject();
						aIn = new ASN1InputStream(octs.getOctets());
						final DERObject asn1 = aIn.readObject();
						final AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(asn1);
						for (final AccessDescription ad : aia.getAccessDescriptions()) {
							final GeneralName name = ad.getAccessLocation();
							// Only append a uniformResourceIdentifier (IA5String, URL)
							if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
								if (ad.getAccessMethod().equals(
										AccessDescription.id_ad_caIssuers)) {
									aiaText += "\ncaIssuer=" + ((DERIA5String) name.getName()).getString();
								}
								else if (ad.getAccessMethod().equals(
										AccessDescription.id_ad_ocsp)) {
									aiaText += "\nOCSP=" + ((DERIA5String) name.getName()).getString();
								}
							}
						}
						// The row is added only when at least one caIssuers or OCSP URI was found.
						if (aiaText.length() > 0)
							certDetails.add(createItem("AuthorityInformationAccess", aiaText.trim()));
					}

					// Get the full CRLDistributionPoints if it exist 
					String crlText = "";
					final byte[] crlDerValue = cert.getExtensionValue(X509Extension.cRLDistributionPoints.getId());
					if (crlDerValue != null && crlDerValue.length != 0) {
						ASN1InputStream aIn = new ASN1InputStream(crlDerValue);
						final ASN1OctetString octs = (ASN1OctetString) aIn.readObject();
						aIn = new ASN1InputStream(octs.getOctets());
						final DERObject asn1 = aIn.readObject();
						final CRLDistPoint crl = CRLDistPoint.getInstance(asn1);
						for (final DistributionPoint dp : crl.getDistributionPoints()) {

							final DistributionPointName dp_name = dp.getDistributionPoint();
							// Look for URIs in fullName
							if (dp_name.getType() == DistributionPointName.FULL_NAME) {
								final GeneralName[] generalNames = GeneralNames.getInstance(dp_name.getName()).getNames();
								for (int j = 0; j < generalNames.length; j++) {
									if (generalNames[j].getTagNo() == GeneralName.uniformResourceIdentifier)
										crlText += "\n" + ((DERIA5String) generalNames[j].getName()).getString();
								}
							}
						}
						if (crlText.length() > 0)
							certDetails.add(createItem("CRLDistPoints", crlText.trim()));
					}
				} // of version 3 stuff
			} catch (final CertificateException e) {
				log.e(LOG_TAG, "Error parsing certificate: " + e, e.getStackTrace());
				new CustomDialog(this, "Error parsing certificate:\n" + e.getMessage());
				e.printStackTrace();
			} catch (final UnsupportedEncodingException e) {
				log.e(LOG_TAG, "Error parsing certificate: " + e, e.getStackTrace());
				new CustomDialog(this, "Error parsing certificate:\n" + e.getMessage());
				e.printStackTrace();
			} catch (final IOException e) {
				log.e(LOG_TAG, "Error parsing certificate: " + e, e.getStackTrace());
				new CustomDialog(this, "Error parsing certificate:\n" + e.getMessage());
				e.printStackTrace();
			} catch (final Exception e) {
				log.e(LOG_TAG, "Error parsing certificate: " + e, e.getStackTrace());
				new CustomDialog(this, "Error parsing certificate:\n" + e.getMessage());
				e.printStackTrace();
			}
			final String[] listViewMap = { ITEM_TITLE, ITEM_VALUE };
			// Binds the two map keys to the two TextViews of each row.
			final SimpleAdapter adapter = new SimpleAdapter(this, certDetails, R.layout.listview_2_columns, listViewMap, new int[] { R.id.listViewAttribute, R.id.listViewValue });
			listView.setAdapter(adapter);
		} else if (certChain != null) {
			// Stays true unless some chain member is self-signed; then a warning row is put on
			// top.
			boolean noroot = true;
			// Draw the chain
			final ArrayList<IconTextSet> subjects = new ArrayList<IconTextSet>();
			// Reverse walk, so the last chain element becomes the first row.
			for (int i = certChain.size() - 1; 0 <= i; i--) {
				Drawable icon;
				// The icon marks the position in the chain: self-signed at the top, CA in the
				// middle, anything else at the bottom.
				if (certChain.get(i).isSelfSigned()) {
					icon = getResources().getDrawable(R.drawable.arrow_down_topline);
					noroot = false;
				}
				else if (certChain.get(i).isCA()) {
					icon = getResources().getDrawable(R.drawable.arrow_down);
				}
				else {
					icon = getResources().getDrawable(R.drawable.arrow_down_bottomline);
				}
				final IconTextSet iconTxt = new IconTextSet(certChain.get(i).getSubject(), icon);
				subjects.add(iconTxt);
			}
			// Inserting at index 0 shifts every chain row down by one; onItemClick undoes that
			// shift.
			if (noroot)	subjects.add(0, new IconTextSet("No trusted root certificate found!",
					getResources().getDrawable(R.drawable.arrow_down_topline_crossed)));

			final ListAdapterIcon adapter = new ListAdapterIcon(this, subjects, true);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}
	} // of draw

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.certViewerBtnImport:
				// Only a non-null certificate for which isValid holds is imported; a non-null one
				// that fails it gets the outdated message.
				if (cert != null && cert.isValid())
					try {
						final Intent intent = new Intent(this, CertificateStore.class);
						intent.putExtra(INTENT_KEY_CERTIFICATE, cert.toBase64String());
						// Tells the store activity to finish after a successful import.
						intent.putExtra(INTENT_KEY_FINISH_AFTER_SUCESS, true);
						startActivity(intent);
					} catch (final CertificateEncodingException e) {
						log.e("Error encoding certificate to base64 string for import!");
						new CustomDialog(this, "Error importing certificate!");
					}
				else if (cert != null)
					new CustomDialog(this, "Certificate is outdated and not imported!");
				else
					new CustomDialog(this, "Error: Certificate to import is NULL!");
				break;
			case R.id.certViewBtnDetails:
				activeBtn = btnDetails;
				draw();
				break;
			case R.id.certViewBtnChain:
				activeBtn = btnChain;
				draw();
				break;
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> adapterView, final View view, int position, final long id) {
		// More rows than chain entries means the warning row sits on top. Example: two chain
		// entries plus warning gives three rows; tapping row 1 gives position 0 and index 2-1-0 =
		// 1, the element drawn there; tapping the warning gives -1, which is ignored.
		if (adapterView.getAdapter().getCount() > certChain.size())
			position--;
		if (position > -1 && certChain.size() > position) {
			// The chosen member is wrapped in a new FullX509Certificate and shown in the details
			// view; certChain itself is left as it was.
			cert = new FullX509Certificate(certChain.get(certChain.size() - 1 - position));
			activeBtn = btnDetails;
			draw();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The menu, which holds the validate action, is only inflated for certificates that are
		// not self-signed, and not without a certificate.
		if (cert != null && !cert.isSelfSigned()) {
			// creates menu from custom menu XML resource
			final MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.cert_viewer_menu, menu);
		}
		// true lets the menu show, even when nothing was inflated into it.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
			case R.id.cert_view_menu_validate:
				// Both revocation checks are on by default; the second value in the order array
				// turns off OCSP, the third turns off CRL, and any other setting, the empty
				// default included, keeps both.
				boolean crl = true, ocsp = true;
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				final String revokCheck = prefs.getString("prefRevokationCheckOrder", "");
				final String[] revocationOrder = getResources().getStringArray(R.array.revocationOrder);
				if (revokCheck.equalsIgnoreCase(revocationOrder[1]))
					ocsp = false;
				else if (revokCheck.equalsIgnoreCase(revocationOrder[2]))
					crl = false;
				final CertificateValidator certValidator = new CertificateValidator(this, ocsp, crl, downloadIssuer);
				// Validates whatever cert holds now, which may be a chain member picked in the
				// chain view.
				certValidator.execute(cert);
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

} // of class CertificateViewer
