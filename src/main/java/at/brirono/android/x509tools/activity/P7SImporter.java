/*
 * Reads a CMS signed-data file from the intent's URI, picks from its embedded certificates one
 * that is not a CA, and opens CertificateViewer with it as a PEM string. The activity has no
 * screen of its own and finishes once the file is handled or fails.
 */
package at.brirono.android.x509tools.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import at.brirono.android.util.Base64;
import at.brirono.android.x509tools.Constants;
import at.brirono.android.x509tools.FileLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.x509.BasicConstraints;
import org2.bouncycastle.asn1.x509.X509Extension;
import org2.bouncycastle.cert.X509CertificateHolder;
import org2.bouncycastle.cms.CMSException;
import org2.bouncycastle.cms.CMSSignedData;
import org2.bouncycastle.x509.extension.X509ExtensionUtil;

public class P7SImporter extends Activity implements Constants {

	private final FileLogger log = new FileLogger();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		final Uri uri = intent.getData();
		// Without a URI nothing happens, and finish is not called.
		if(uri != null) {
			final ContentResolver cr = getContentResolver();

			try {
				final InputStream is = cr.openInputStream(uri);

				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				// Copies the whole stream into memory; a read that returns 0 or -1 ends the loop.
				while(true) {
					final int bytesRead = is.read(buffer);
					if(bytesRead > 0) {
						baos.write(buffer, 0, bytesRead);
					}
					else {
						break;
					}
				}
				final byte[] fileContent = baos.toByteArray();
				is.close();

				final CMSSignedData cmsData = new CMSSignedData(fileContent);
				X509Certificate certToImport = null;
				String certToImportPem = null;
				final Collection<X509CertificateHolder> certs = (Collection<X509CertificateHolder>) cmsData
						.getCertificates().getMatches(null);
				String signerCert = null;
				for (final X509CertificateHolder cer : certs) {
					// The same PEM string is parsed here and, if chosen, forwarded to the viewer,
					// so what the viewer gets has been parsed once already.
					signerCert = "-----BEGIN CERTIFICATE-----\n" + Base64.encodeBase64String(cer.getEncoded()) + "-----END CERTIFICATE-----\n";
					final CertificateFactory cf = CertificateFactory.getInstance("X.509");
					final X509Certificate cert = (X509Certificate) cf
							.generateCertificate(new ByteArrayInputStream(signerCert.getBytes()));
					
					// The real signer certificate has BasicConstraints with cA=false, or none at all.
					final byte[] basicConstraints = cert.getExtensionValue(X509Extension.basicConstraints.getId());
					// When several are no CA, the last one wins.
					if (basicConstraints == null || !new BasicConstraints((ASN1Sequence) X509ExtensionUtil.fromExtensionValue(basicConstraints)).isCA()) {
						certToImport = cert;
						certToImportPem = signerCert;
					}
				}
				
				
				
				final Intent certView = new Intent(getBaseContext(), CertificateViewer.class);
				// When every embedded certificate is a CA, the viewer starts with no extra and no
				// URI and shows its "no certificate" dialog.
				if(certToImport != null)
					certView.putExtra(INTENT_KEY_CERTIFICATE, certToImportPem);
				startActivity(certView);

			} catch (final FileNotFoundException e) {
				log.e("Error viewing certificate from p7s: " + e.getStackTrace());
				e.printStackTrace();
			} catch (final IOException e) {
				log.e("Error viewing certificate from p7s: " + e.getStackTrace());
				e.printStackTrace();
			} catch (final CMSException e) {
				log.e("Error viewing certificate from p7s: " + e.getStackTrace());
				e.printStackTrace();
			} catch (final CertificateException e) {
				log.e("Error viewing certificate from p7s: " + e.getStackTrace());
				e.printStackTrace();
			} catch (final Exception e) {
				log.e("Error viewing certificate from p7s: " + e.getStackTrace());
				e.printStackTrace();
			} finally {
				// Runs on success and on every caught error, so this activity always closes and
				// only the viewer, if it was started, stays on screen.
				finish();
			}
		} // of if uri != NULL
	}
}
