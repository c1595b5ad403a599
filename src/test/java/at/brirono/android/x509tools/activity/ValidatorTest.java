/*
 * Robolectric tests of certificate validation started from the certificate viewer's menu. A local
 * TestCaServer serves the CA certificate, OCSP answers and a CRL, and counts requests per path.
 * Each test stores the root and mail CA in the database and issues people whose certificates name
 * the server's /ca.cer, /ocsp and /crl addresses. Preferences set through the Preferences activity
 * switch on CRL-only checking, issuer download and system roots. tearDown closes the server after
 * each test.
 */
package at.brirono.android.x509tools.activity;

import static at.brirono.android.x509tools.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import at.brirono.android.x509tools.FullX509Certificate;
import at.brirono.android.x509tools.R;
import at.brirono.android.x509tools.TestCaServer;
import at.brirono.android.x509tools.TestPki;
import at.brirono.android.x509tools.TestPki.Entity;
import at.brirono.android.x509tools.provider.X509Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidatorTest {

	private Application app;
	private TestCaServer server;
	private Entity root, ca, alice;

	@Before
	public void setUp() throws Exception {
		app = freshApp(true);
		// The server exists before any person is issued because their certificates embed its URLs;
		// tests set server.ca to the CA of the certificate they validate.
		server = new TestCaServer();
		root = TestPki.root("Root");
		ca = TestPki.ca("Mail CA", root);
		server.ca = ca;
		alice = person("Alice");
		// The root and the CA go in as plain database rows, not as entries of any certificate
		// store.
		store(null, root, ca);
	}

	@After
	public void tearDown() {
		server.close();
	}

	private Entity person(String cn) throws Exception {
		return TestPki.issue("CN=" + cn + ",O=People", ca, false, cn.toLowerCase() + "@example.org",
				server.url("/ca.cer"), server.url("/ocsp"), server.url("/crl"), 0);
	}

	/**
	 * With certStore null, each certificate is stored with no store, type or alias; with a store
	 * path, it is stored as an entry of that store with type BKS and alias "alias".
	 */
	private void store(String certStore, Entity... entities) throws Exception {
		X509Database db = new X509Database(app);
		for (Entity e : entities) {
			db.storeCertificate(e.cert, null, certStore, certStore == null ? null : "BKS", certStore == null ? null : "alias");
		}
		db.close();
	}

	/**
	 * Passes the certificate to the certificate viewer as a Base64 extra and clicks its validate
	 * menu item. Validation ends asynchronously, so this idles until a dialog message beginning
	 * with "Certificate" shows, which both the valid and the not-valid results do.
	 */
	private String validate(java.security.cert.X509Certificate cert) throws Exception {
		Intent intent = new Intent().putExtra("EXTRA_CERTIFICATE", new FullX509Certificate(cert).toBase64String());
		CertificateViewer viewer = Robolectric.buildActivity(CertificateViewer.class, intent).setup().get();
		shadowOf(viewer).clickMenuItem(R.id.cert_view_menu_validate);
		idleUntil(() -> dialogMessage().startsWith("Certificate"));
		return dialogMessage();
	}

	private Preferences preferences() {
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	@Test
	public void ocspAnswersGoodRevokedAndFallsBackToTheCrlOnError() throws Exception {
		assertEquals("Certificate is valid!", validate(alice.cert));
		// One OCSP request is made per validation while the responder is up.
		assertEquals(1, server.hits("/ocsp"));

		server.revoked.add(alice.cert.getSerialNumber());
		assertEquals("Certificate NOT valid:\n* OCSP Status of certificate is revoked!", validate(alice.cert));
		// the CA signs its answer without putting its certificate in
		server.ocspCaCert = false;
		// Revocation is still reported when the OCSP answer comes without the CA certificate.
		assertEquals("Certificate NOT valid:\n* OCSP Status of certificate is revoked!", validate(alice.cert));

		Entity bob = person("Bob");
		// With the responder down, the validator falls back to the CRL; Bob is used because
		// Alice's serial is in the revoked set.
		server.ocspDown = true;
		assertEquals("Certificate is valid!", validate(bob.cert));
		assertEquals(1, server.hits("/crl"));
	}

	@Test
	public void crlOnlyChecksTheCachedCrlSetInThePreferences() throws Exception {
		Preferences prefs = preferences();
		ListPreference order = (ListPreference) prefs.findPreference("prefRevokationCheckOrder");
		assertEquals("CRL only", order.getEntries()[1]);
		// Entry 1 is "CRL only", and setting it through the preference stores that same text as
		// the value.
		order.setValue(order.getEntryValues()[1].toString());
		assertNotNull(prefs.findPreference("prefUseSystemRootStore"));
		assertNotNull(prefs.findPreference("prefDownloadIssuerCert"));
		assertEquals("CRL only", PreferenceManager.getDefaultSharedPreferences(app).getString("prefRevokationCheckOrder", null));

		server.revoked.add(alice.cert.getSerialNumber());
		String revoked = "Certificate NOT valid:\n* Certificate " + alice.cert.getSerialNumber() + " is revoked!";
		assertEquals(revoked, validate(alice.cert));
		// The second validation reuses the CRL fetched by the first, so the server sees one CRL
		// request and no OCSP request.
		assertEquals(revoked, validate(alice.cert));
		assertEquals(1, server.hits("/crl"));
		assertEquals(0, server.hits("/ocsp"));
		X509Database db = new X509Database(app);
		// The cached CRL row records its distribution point and its CRL number.
		Cursor c = db.db().query("crls", new String[] { "crl_distpoint", "crl_number" }, null, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(server.url("/crl"), c.getString(0));
		assertEquals("1", c.getString(1));
		c.close();
		db.close();
	}

	@Test
	public void refusesAChainWithoutTrustedRootAndAnOutdatedCertificate() throws Exception {
		Entity otherRoot = TestPki.root("Other Root");
		Entity stranger = TestPki.person("Stranger", "s@example.org", TestPki.ca("Other CA", otherRoot));
		// The other root is never stored, so no trusted root is found.
		assertEquals("Certificate NOT valid:\n* Certificate chain not valid - cannot find trusted root!", validate(stranger.cert));

		Entity old = TestPki.issue("CN=Old,O=People", ca, false, null, null, null, null, -400);
		assertEquals("Certificate NOT valid:\n* Certificate is oudated!", validate(old.cert));
	}

	@Test
	public void downloadsAMissingIssuerOnlyWhenTheSettingIsOn() throws Exception {
		// Sub CA is never stored, so the chain can only be completed by downloading it from
		// /ca.cer; Carol's certificate has no CRL address.
		Entity subCa = TestPki.ca("Sub CA", ca);
		server.ca = subCa;
		Entity carol = TestPki.issue("CN=Carol,O=People", subCa, false, "carol@example.org",
				server.url("/ca.cer"), server.url("/ocsp"), null, 0);
		assertEquals("Certificate NOT valid:\n* Certificate chain not valid - cannot find trusted root!", validate(carol.cert));
		// With the setting off, no download is tried.
		assertEquals(0, server.hits("/ca.cer"));

		((CheckBoxPreference) preferences().findPreference("prefDownloadIssuerCert")).setChecked(true);
		assertEquals("Certificate is valid!", validate(carol.cert));
		int downloads = server.hits("/ca.cer");
		assertTrue(downloads > 0);
		X509Database db = new X509Database(app);
		assertTrue(db.isCertInStore(subCa.cert));
		db.close();
		assertEquals("Certificate is valid!", validate(carol.cert));
		// The downloaded issuer is now in the database, so validating again fetches nothing more.
		assertEquals(downloads, server.hits("/ca.cer"));

		// an issuer address that serves no certificate
		Entity dan = TestPki.issue("CN=Dan,O=People", TestPki.ca("Sub CA 2", ca), false, null, server.url("/crl"), null, null, 0);
		// Dan's issuer address points at /crl, which serves no certificate, and the result is a
		// validation error.
		assertTrue(validate(dan.cert).startsWith("Certificate NOT valid:\n* Error during validation - "));
	}

	@Test
	public void usesSystemRootsOnlyWhenTheSettingIsOn() throws Exception {
		// System Root is stored only as an entry under the system CA store path and System CA as a
		// plain row; Dave's certificate names only the OCSP address.
		Entity systemRoot = TestPki.root("System Root");
		Entity systemCa = TestPki.ca("System CA", systemRoot);
		server.ca = systemCa;
		store("/system/etc/security/cacerts.bks", systemRoot);
		store(null, systemCa);
		Entity dave = TestPki.issue("CN=Dave,O=People", systemCa, false, null, null, server.url("/ocsp"), null, 0);
		// Without the system roots setting, that root is not used.
		assertEquals("Certificate NOT valid:\n* Certificate chain not valid - cannot find trusted root!", validate(dave.cert));

		((CheckBoxPreference) preferences().findPreference("prefUseSystemRootStore")).setChecked(true);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(settings.getBoolean("prefUseSystemRootStore", false));
		// With the setting on, the root from the system store completes the chain.
		assertEquals("Certificate is valid!", validate(dave.cert));
	}
}
