/*
 * Fetches certificates and CRLs over HTTP and asks OCSP responders whether a certificate is
 * revoked. All methods are static and share no state. The two download methods read the whole
 * response body into memory. checkOCSP builds a request with Bouncy Castle, posts it, and checks
 * the response's transport details, signer and signature. It then maps the entry for the requested
 * certificate to one of the OCSP_* codes.
 */
package at.brirono.android.x509tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

import org2.bouncycastle.asn1.x509.KeyPurposeId;
import org2.bouncycastle.cert.CertException;
import org2.bouncycastle.cert.X509CertificateHolder;
import org2.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org2.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org2.bouncycastle.cert.ocsp.BasicOCSPResp;
import org2.bouncycastle.cert.ocsp.CertificateID;
import org2.bouncycastle.cert.ocsp.OCSPException;
import org2.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org2.bouncycastle.cert.ocsp.OCSPResp;
import org2.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org2.bouncycastle.cert.ocsp.RevokedStatus;
import org2.bouncycastle.cert.ocsp.SingleResp;
import org2.bouncycastle.cert.ocsp.UnknownStatus;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.operator.DigestCalculatorProvider;
import org2.bouncycastle.operator.OperatorCreationException;
import org2.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org2.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class CertCrlOcspDownloader {

	/**
	 * Results of checkOCSP; ERROR covers transport, format, signer, signature and missing-entry
	 * failures alike.
	 */
	public static final int OCSP_ERROR = -1;
	public static final int OCSP_UNKNOWN = 0;
	public static final int OCSP_VALID = 1;
	public static final int OCSP_REVOKED = 2;

	public CertCrlOcspDownloader() {

	}

	/**
	 * Accepts any URL with an "http" prefix, so https as well, and returns null for other schemes.
	 * The body is read whole in 1 KB chunks and passed as raw bytes to FullX509Certificate. Only
	 * connecting has a 10-second limit; reading has none.
	 */
	public static FullX509Certificate downloadCert(String url) throws IOException, CertificateException {
		if (url.startsWith("http")) {
			URL target = new URL(url);

			HttpURLConnection connection = (HttpURLConnection) target
					.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			connection.setConnectTimeout(10000);
			connection.connect();
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			while ((bytesRead = is.read(buffer)) != -1) {
				bos.write(buffer, 0, bytesRead);
			}
			is.close();
			return new FullX509Certificate(bos.toByteArray());
		}
		return null;
	}

	/**
	 * Same fetch as downloadCert, then parses the bytes with the platform X.509
	 * CertificateFactory; non-http URLs return null.
	 */
	public static X509CRL downloadCRL(String url) throws CRLException,
			CertificateException, IOException {
		if (url.startsWith("http")) {
			URL target = new URL(url);

			HttpURLConnection connection = (HttpURLConnection) target
					.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			connection.setConnectTimeout(10000);
			connection.connect();
			InputStream is = connection.getInputStream();

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			while ((bytesRead = is.read(buffer)) != -1) {
				bos.write(buffer, 0, bytesRead);
			}
			is.close();

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream bis = new ByteArrayInputStream(
					bos.toByteArray());
			return (X509CRL) cf.generateCRL(bis);
		}
		return null;
	}

	public static int checkOCSP(BigInteger certSerial, String url,
			X509Certificate issuerCert) throws IOException,
			OperatorCreationException, OCSPException, CertificateException, CertException {
		// The request names the certificate by SHA-1 hashes of the issuer's name and key plus the
		// serial. The same CertificateID is matched against the response entries below.
		DigestCalculatorProvider digCalcProv = new JcaDigestCalculatorProviderBuilder()
				.setProvider(new BouncyCastleProvider()).build();
		OCSPReqBuilder gen = new OCSPReqBuilder();
		CertificateID reqCertID = new CertificateID(
				digCalcProv.get(CertificateID.HASH_SHA1),
				new JcaX509CertificateHolder(issuerCert), certSerial);
		gen.addRequest(reqCertID);
		byte[] reqBytes = gen.build().getEncoded();


		HttpURLConnection con = (HttpURLConnection) (new URL(url))
				.openConnection();
		
		con.setConnectTimeout(10000);
		con.setReadTimeout(10000);
		con.setAllowUserInteraction(false);
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setUseCaches(false);
		// This setter is static and turns off redirect following for every HttpURLConnection
		// created afterwards in the process, not just this one.
		HttpURLConnection.setFollowRedirects(false);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/ocsp-request");
		con.setRequestProperty("Content-Length", String.valueOf(reqBytes.length));

		OutputStream out = con.getOutputStream();
		out.write(reqBytes);
		out.flush();
		con.connect();
		out.close();
		// A non-200 code, or a content type not equal to "application/ocsp-response" (one with
		// added parameters fails too), ends the check with OCSP_ERROR.
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return OCSP_ERROR;
		} else if (con.getContentType() == null
				|| !con.getContentType().equals("application/ocsp-response")) {

			return OCSP_ERROR;

		}

		int len = con.getContentLength();

		// A response without a declared length (getContentLength gives -1) is rejected, and the
		// body read below must then be exactly that many bytes.
		if (len < 1) {
			return OCSP_ERROR;
		}

		InputStream is = con.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int bytesRead = 0;
		while ((bytesRead = is.read(buffer)) != -1) {
			bos.write(buffer, 0, bytesRead);
		}
		is.close();
		con.disconnect();

		if (bos.size() != len)
			return OCSP_ERROR;

		OCSPResp response = new OCSPResp(bos.toByteArray());

		// Only a successful OCSP status carries a basic response; any other status, such as a
		// responder error, ends here.
		if (response.getStatus() != OCSPRespBuilder.SUCCESSFUL)
			return OCSP_ERROR;

		BasicOCSPResp basicResponse = (BasicOCSPResp) response
				.getResponseObject();
		X509CertificateHolder[] serverCerts = basicResponse.getCerts();
		// the issuer signs the response itself, or a responder that it certified for OCSP signing
		X509CertificateHolder responder = new JcaX509CertificateHolder(issuerCert);
		// If the first attached certificate is not the issuer itself, it becomes the responder
		// only when its extended key usage lists OCSP signing and the issuer's key verifies its
		// signature. Otherwise the issuer's own key must verify the response.
		if (serverCerts.length > 0 && !serverCerts[0].equals(responder)) {
			List<String> usage = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getCertificate(serverCerts[0]).getExtendedKeyUsage();
			if (usage == null || !usage.contains(KeyPurposeId.id_kp_OCSPSigning.getId())
					|| !serverCerts[0].isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(issuerCert)))
				return OCSP_ERROR;
			responder = serverCerts[0];
		}
		if (!basicResponse.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(responder)))
			return OCSP_ERROR;

		SingleResp[] responses = basicResponse.getResponses();
		// Only the entry whose CertificateID equals the request counts, and Bouncy Castle reports
		// a good status as null. Entries for other certificates are skipped, and no match gives
		// OCSP_ERROR.
		for (SingleResp r : responses) {
			if (reqCertID.equals(r.getCertID())) {
				if (r.getCertStatus() == null) {
					return OCSP_VALID;
				} else if (r.getCertStatus() instanceof UnknownStatus)
					return OCSP_UNKNOWN;
				else if (r.getCertStatus() instanceof RevokedStatus)
					return OCSP_REVOKED;
			}
		}
		return OCSP_ERROR;
	}
}
