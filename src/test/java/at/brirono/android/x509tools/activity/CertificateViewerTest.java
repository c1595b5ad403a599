/*
 * Robolectric tests that drive CertificateViewer and read back what its list view shows. A
 * certificate reaches the viewer either as a VIEW intent on a file in external storage or as a
 * Base64 string under "EXTRA_CERTIFICATE". setUp builds a root, an intermediate CA and a leaf for
 * Alice, and each test stores the issuers it wants in X509Database. details() turns the list rows
 * into an attribute-to-value map, and chain() first clicks the chain button, so after chain() the
 * list shows the chain until a row click switches it back to one certificate's details.
 * P7SImporter's hand-off to the viewer, error dialogs and FileLogger output are covered as well.
 */
package at.brirono.android.x509tools.activity;

import static at.brirono.android.x509tools.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import at.brirono.android.x509tools.Constants;
import at.brirono.android.x509tools.FileLogger;
import at.brirono.android.x509tools.FullX509Certificate;
import at.brirono.android.x509tools.ListAdapterIcon;
import at.brirono.android.x509tools.R;
import at.brirono.android.x509tools.TestPki;
import at.brirono.android.x509tools.TestPki.Entity;
import at.brirono.android.x509tools.Utils;
import at.brirono.android.x509tools.provider.X509Database;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import org2.bouncycastle.asn1.ASN1Encodable;
import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.asn1.x509.GeneralName;
import org2.bouncycastle.asn1.x509.GeneralNames;
import org2.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

@RunWith(RobolectricTestRunner.class)
public class CertificateViewerTest {

	private Application app;
	private Entity root, ca, alice;

	@Before
	public void setUp() throws Exception {
		app = freshApp(true);
		root = TestPki.root("Root");
		ca = TestPki.ca("Mail CA", root);
		// Alice is issued by the intermediate CA with one email alternative name, CA-issuer and
		// OCSP access URLs and a CRL distribution point, all of which the first test reads back as
		// text.
		alice = TestPki.issue("CN=Alice,O=People", ca, false, "alice@example.org", "http://127.0.0.1:1/ca.cer",
				"http://127.0.0.1:1/ocsp", "http://127.0.0.1:1/ca.crl", 0);
	}

	/**
	 * setup() runs the activity through create, start and resume so its views exist before the
	 * test looks them up.
	 */
	private static CertificateViewer viewer(Intent intent) {
		return Robolectric.buildActivity(CertificateViewer.class, intent).setup().get();
	}

	/**
	 * Feeds the viewer through its second input path, the extra string, instead of a file URI.
	 */
	private static Intent extra(java.security.cert.X509Certificate cert) throws Exception {
		return new Intent().putExtra("EXTRA_CERTIFICATE", new FullX509Certificate(cert).toBase64String());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> details(CertificateViewer viewer) {
		ListView list = (ListView) viewer.findViewById(R.id.listCertView);
		Map<String, String> details = new HashMap<String, String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Map<String, String> row = (Map<String, String>) list.getAdapter().getItem(i);
			details.put(row.get("attribute"), row.get("value"));
		}
		return details;
	}

	/**
	 * Row texts are returned in list order, and each row's left icon resource id is appended to
	 * the caller's list. The ids are read through the drawable's shadow after inflating each row
	 * with getView and no convertView.
	 */
	private static List<String> chain(CertificateViewer viewer, List<Integer> icons) {
		viewer.findViewById(R.id.certViewBtnChain).performClick();
		ListView list = (ListView) viewer.findViewById(R.id.listCertView);
		ListAdapterIcon adapter = (ListAdapterIcon) list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(adapter.getItem(i).text);
			ImageView icon = (ImageView) adapter.getView(i, null, list).findViewById(R.id.iconListView_icon_left);
			icons.add(shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		return rows;
	}

	/**
	 * Gives the viewer the issuer certificates it needs to build a chain, then closes the
	 * database.
	 */
	private void store(Entity... entities) throws Exception {
		X509Database db = new X509Database(app);
		for (Entity e : entities) {
			db.storeCertificate(e.cert);
		}
		db.close();
	}

	@Test
	public void showsTheDetailsOfACertificateFileAndItsChain() throws Exception {
		// Root and CA are stored, but Alice is only in the file, so the chain can reach the root
		// while Alice still counts as not imported.
		store(root, ca);
		File file = TestPki.write(new File(Environment.getExternalStorageDirectory(), "alice.cer"), alice.cert.getEncoded());
		CertificateViewer viewer = viewer(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));

		Map<String, String> details = details(viewer);
		// BigInteger.toString(16) yields lowercase hex without padding, so the viewer must format
		// the serial the same way.
		assertEquals(alice.cert.getSerialNumber().toString(16), details.get("Serial (hex)"));
		assertEquals(new FullX509Certificate(alice.cert).getSubject(), details.get("Subject"));
		assertEquals(new FullX509Certificate(ca.cert).getSubject(), details.get("Issuer"));
		assertEquals("rfc822Name=alice@example.org", details.get("SubjectAltName"));
		// Both key identifiers are computed from public keys: Alice's subject key id from her key,
		// and her authority key id from the CA's key.
		assertEquals(Utils.getHex(new SubjectKeyIdentifierStructure(alice.keys.getPublic()).getKeyIdentifier()),
				details.get("SubjectKeyIdentifier"));
		assertEquals(Utils.getHex(new SubjectKeyIdentifierStructure(ca.keys.getPublic()).getKeyIdentifier()),
				details.get("AuthorityKeyIdentifier"));
		// The access entries appear as caIssuer then OCSP, joined by a newline.
		assertEquals("caIssuer=http://127.0.0.1:1/ca.cer\nOCSP=http://127.0.0.1:1/ocsp", details.get("AuthorityInformationAccess"));
		assertEquals("http://127.0.0.1:1/ca.crl", details.get("CRLDistPoints"));
		// The import button shows because Alice's certificate is not in the store (compare the
		// last line of the import test).
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.certViewerBtnImport).getVisibility());

		List<Integer> icons = new ArrayList<Integer>();
		// The chain runs from the root at the top down to the leaf at the bottom.
		assertEquals(Arrays.asList(new FullX509Certificate(root.cert).getSubject(), new FullX509Certificate(ca.cert).getSubject(),
				new FullX509Certificate(alice.cert).getSubject()), chain(viewer, icons));
		// The icons mark position: top line for the first row, a plain arrow in the middle, bottom
		// line for the last row.
		assertEquals(Arrays.asList(R.drawable.arrow_down_topline, R.drawable.arrow_down, R.drawable.arrow_down_bottomline), icons);

		// tapping the root's row shows the root
		((ListView) viewer.findViewById(R.id.listCertView)).performItemClick(null, 0, 0);
		assertEquals(new FullX509Certificate(root.cert).getSubject(), details(viewer).get("Subject"));
	}

	@Test
	public void showsDnsAndIpAddressAlternativeNames() throws Exception {
		GeneralNames altNames = new GeneralNames(new DERSequence(new ASN1Encodable[] {
				new GeneralName(GeneralName.dNSName, "host.lab.test"), new GeneralName(GeneralName.iPAddress, "192.0.2.7") }));
		// The host certificate carries only a DNS name and an IP address as alternative names.
		Entity host = TestPki.issue(TestPki.keys(), "CN=host.lab.test", null, null, altNames, null, null, null, 0);
		File file = TestPki.write(new File(Environment.getExternalStorageDirectory(), "host.crt"), host.cert.getEncoded());

		Map<String, String> details = details(viewer(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))));
		// No dialog means the file was parsed without an error.
		assertNull(latestDialog());
		// The names come out in the order of the GeneralNames sequence, DNS first.
		assertEquals("DNSName=host.lab.test\nIP=192.0.2.7", details.get("SubjectAltName"));
	}

	@Test
	public void warnsWhenTheChainHasNoRootAndImportsTheCertificate() throws Exception {
		createPrivateStore(0);
		// Only the CA is stored, so the chain for Alice stops below a missing root.
		store(ca);
		CertificateViewer viewer = viewer(extra(alice.cert));
		viewer.findViewById(R.id.certViewerBtnImport).performClick();
		// The import button starts CertificateStore, and only building that activity from the
		// intent actually stores Alice.
		Intent importIntent = nextStarted(viewer);
		assertEquals(CertificateStore.class.getName(), importIntent.getComponent().getClassName());
		Robolectric.buildActivity(CertificateStore.class, importIntent).setup();
		X509Database db = new X509Database(app);
		assertTrue(db.isCertInStore(alice.cert));
		db.close();
		List<Integer> icons = new ArrayList<Integer>();
		List<String> rows = chain(viewer, icons);
		// The warning text takes the root's place as the first of three rows: warning, CA, Alice.
		assertEquals("No trusted root certificate found!", rows.get(0));
		assertEquals(3, rows.size());
		// A crossed top-line icon marks the missing root.
		assertEquals(R.drawable.arrow_down_topline_crossed, (int) icons.get(0));
		// the warning row shows nothing; the row below it shows the intermediate
		((ListView) viewer.findViewById(R.id.listCertView)).performItemClick(null, 0, 0);
		// chain() clicks the chain button again, so this checks that the click on the warning row
		// left the chain intact with three rows.
		assertEquals(3, chain(viewer, new ArrayList<Integer>()).size());
		((ListView) viewer.findViewById(R.id.listCertView)).performItemClick(null, 1, 1);
		// Position 1 is the intermediate CA, because row 0 is the warning.
		assertEquals(new FullX509Certificate(ca.cert).getSubject(), details(viewer).get("Subject"));

		// A new viewer for the now stored certificate hides the import button.
		assertEquals(View.GONE, viewer(extra(alice.cert)).findViewById(R.id.certViewerBtnImport).getVisibility());
	}

	@Test
	public void p7sImporterOpensTheViewerOnTheSigner() throws Exception {
		// The signed data carries both the CA's and Alice's certificates, so the importer must
		// choose the signer's one.
		File p7s = TestPki.write(new File(Environment.getExternalStorageDirectory(), "mail.p7s"),
				TestPki.signedData(alice, "hi".getBytes(), false, ca.cert, alice.cert));

		P7SImporter importer = Robolectric.buildActivity(P7SImporter.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(p7s))).setup().get();
		// The importer finishes itself right away and starts the viewer for the signer.
		assertTrue(importer.isFinishing());
		Intent started = nextStarted(importer);
		assertEquals(CertificateViewer.class.getName(), started.getComponent().getClassName());
		assertEquals(new FullX509Certificate(alice.cert).getSubject(), details(viewer(started)).get("Subject"));

		// a signer certificate without basicConstraints is no CA either
		Entity bob = TestPki.issue(TestPki.keys(), "CN=Bob,O=People", ca, null,
				new GeneralNames(new GeneralName(GeneralName.rfc822Name, "bob@example.org")), null, null, null, 0);
		// The same file is overwritten with Bob's signature, and the viewer again shows the
		// signer, not the CA.
		TestPki.write(p7s, TestPki.signedData(bob, "hi".getBytes(), false, ca.cert, bob.cert));
		importer = Robolectric.buildActivity(P7SImporter.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(p7s))).setup().get();
		assertEquals(new FullX509Certificate(bob.cert).getSubject(), details(viewer(nextStarted(importer))).get("Subject"));
	}

	@Test
	public void saysSoWhenThereIsNoCertificateToShow() throws Exception {
		// An undecodable extra raises an error dialog, yet the options menu can still be created.
		CertificateViewer viewer = viewer(new Intent().putExtra("EXTRA_CERTIFICATE", "not a certificate"));
		assertTrue(dialogMessage().startsWith("Error parsing certificate:"));
		assertTrue(viewer.onCreateOptionsMenu(new RoboMenu(viewer)));
		// An intent with neither extra nor data gets its own message.
		viewer = viewer(new Intent());
		assertEquals("No certificate availiable!", dialogMessage());
		assertTrue(viewer.onCreateOptionsMenu(new RoboMenu(viewer)));
	}

	@Test
	public void fileLoggerWritesToTheAppFolder() throws Exception {
		new FileLogger().i("logged for the test");
		// The log goes to x509tools.log under LOG_FILE_DIR, with an "INFO: " prefix on info lines.
		String log = new String(Files.readAllBytes(new File(Constants.LOG_FILE_DIR, "x509tools.log").toPath()));
		assertTrue(log.contains("INFO: logged for the test"));
	}
}
