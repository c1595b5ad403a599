package at.brirono.android.x509tools.activity;

import static at.brirono.android.x509tools.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;

import at.brirono.android.util.Base64;
import at.brirono.android.x509tools.FullX509Certificate;
import at.brirono.android.x509tools.R;
import at.brirono.android.x509tools.TestPki;
import at.brirono.android.x509tools.TestPki.Entity;

import java.io.File;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org2.bouncycastle.cms.CMSProcessableByteArray;
import org2.bouncycastle.cms.CMSSignedDataGenerator;
import org2.bouncycastle.cert.jcajce.JcaCertStore;
import org2.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;

@RunWith(RobolectricTestRunner.class)
public class CertificateStoreTest {

	private Application app;
	private Entity root, ca, alice, bob;
	private File dir;

	@Before
	public void setUp() throws Exception {
		app = freshApp(true);
		createPrivateStore(0);
		root = TestPki.root("Root");
		ca = TestPki.ca("Mail CA", root);
		alice = TestPki.person("Alice", "alice@example.org", ca);
		bob = TestPki.person("Bob", "bob@example.org", ca);
		dir = new File(Environment.getExternalStorageDirectory(), "certs");
	}

	private CertificateStore openStore() {
		Intent intent = new Intent().putExtra("storePath", "private.bks").putExtra("storeName", "Personal Certificate Store");
		return Robolectric.buildActivity(CertificateStore.class, intent).setup().get();
	}

	private void importFile(CertificateStore store, File file) {
		shadowOf(store).clickMenuItem(R.id.menu_import);
		assertEquals("p12,pfx,cer,crt,pem,p7s", shadowOf(store).peekNextStartedActivity().getStringExtra("extFilter"));
		pickFile(store, file);
	}

	private static String row(X509Certificate cert) {
		return new FullX509Certificate(cert).getSubject().replace(",", "\n");
	}

	private List<String> section(CertificateStore store, int button) {
		store.findViewById(button).performClick();
		return rows((ListView) store.findViewById(R.id.listCertStore));
	}

	private KeyStore privateStore() throws Exception {
		KeyStore ks = KeyStore.getInstance("BKS", "BC2");
		try (InputStream in = app.openFileInput("private.bks")) {
			ks.load(in, PreferenceManager.getDefaultSharedPreferences(app).getString("keyStoreIntegrityPass", null).toCharArray());
		}
		return ks;
	}

	private static String pem(X509Certificate... certs) throws Exception {
		StringBuilder pem = new StringBuilder();
		for (X509Certificate cert : certs) {
			pem.append(new FullX509Certificate(cert).toBase64String());
		}
		return pem.toString();
	}

	private File importP12(CertificateStore store, Entity entity, Entity issuer) throws Exception {
		File p12 = TestPki.p12(new File(dir, entity.cert.getSerialNumber() + ".p12"), "filepass", entity, issuer.cert, root.cert);
		importFile(store, p12);
		enterPasswords(store, "filepass", "keypass1", "keypass1");
		return p12;
	}

	@Test
	public void importsEachFileKindIntoItsSection() throws Exception {
		TestPki.write(new File(dir, "alice.cer"), alice.cert.getEncoded());
		TestPki.write(new File(dir, "bob.crt"), pem(bob.cert).getBytes());
		TestPki.write(new File(dir, "cas.pem"), pem(root.cert, ca.cert).getBytes());
		TestPki.write(new File(dir, "notes.txt"), "not offered".getBytes());
		Entity carol = TestPki.person("Carol", "carol@example.org", ca);
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC2")
				.build("SHA256withRSA", carol.keys.getPrivate(), carol.cert));
		gen.addCertificates(new JcaCertStore(Arrays.asList(carol.cert, ca.cert)));
		byte[] signed = gen.generate(new CMSProcessableByteArray("hi".getBytes()), true).getEncoded();
		TestPki.write(new File(dir, "carol.p7s"), Base64.encodeBase64String(signed).getBytes());
		Entity otherCa = TestPki.ca("Other CA", root);
		Entity dave = TestPki.person("Dave", "dave@example.org", otherCa);

		CertificateStore store = openStore();
		for (String name : new String[] { "alice.cer", "bob.crt", "cas.pem", "carol.p7s" }) {
			importFile(store, new File(dir, name));
		}
		importP12(store, dave, otherCa);

		assertEquals(Arrays.asList("Test CA", row(dave.cert)), section(store, R.id.storeViewBtnKeys));
		assertEquals(Arrays.asList("Test CA", row(alice.cert), row(bob.cert), row(carol.cert)),
				section(store, R.id.storeViewBtnOther));
		assertEquals(Arrays.asList("Test Root", row(ca.cert), row(otherCa.cert), row(root.cert)), section(store, R.id.storeViewBtnCas));
		KeyStore ks = privateStore();
		assertEquals(6, ks.size());
		assertTrue(ks.isKeyEntry("key" + dave.cert.getSerialNumber()));
		assertNotNull(ks.getKey("key" + dave.cert.getSerialNumber(), "keypass1".toCharArray()));

		// the filter (its stores are read when the list opens) narrows the rows to one store: the
		// chain of the p12 came from no store
		store = openStore();
		Spinner filter = (Spinner) store.findViewById(R.id.spnFilterStoreView);
		assertEquals("Private Store (Internal)", filter.getItemAtPosition(1));
		filter.setSelection(1);
		idle();
		assertEquals(Arrays.asList("Test Root", row(ca.cert), row(root.cert)), section(store, R.id.storeViewBtnCas));

		importFile(store, new File(dir, "alice.cer"));
		assertEquals("Certificate already in store!", dialogMessage());

		TestPki.write(new File(dir, "old.cer"), TestPki.issue("CN=Old,O=People", ca, false, null, null, null, null, -400).cert.getEncoded());
		importFile(store, new File(dir, "old.cer"));
		assertEquals("Certificate is outdated and not imported!", dialogMessage());
	}
}
