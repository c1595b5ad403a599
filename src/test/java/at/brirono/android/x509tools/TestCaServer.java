/*
 * Runs an HTTP server on a free loopback port and sends every path to handle(). The OCSP and CRL
 * answers are built at request time from the current revoked set, so a test can change revocation
 * between requests. All responses are signed with the ca entity's private key through the "BC2"
 * provider. Tests read hits afterwards to check which endpoints were contacted, and close the
 * server with try-with-resources.
 */
package at.brirono.android.x509tools;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org2.bouncycastle.asn1.x509.CRLNumber;
import org2.bouncycastle.asn1.x509.CRLReason;
import org2.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org2.bouncycastle.asn1.x509.X509Extension;
import org2.bouncycastle.cert.X509CertificateHolder;
import org2.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org2.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org2.bouncycastle.cert.ocsp.CertificateStatus;
import org2.bouncycastle.cert.ocsp.OCSPReq;
import org2.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org2.bouncycastle.cert.ocsp.Req;
import org2.bouncycastle.cert.ocsp.RevokedStatus;
import org2.bouncycastle.operator.ContentSigner;
import org2.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org2.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * A certificate authority on 127.0.0.1 for the tests: /ocsp answers OCSP requests (signed by the
 * CA, or HTTP 500 while ocspDown), /crl serves the CA's CRL, /ca.cer the CA's certificate. Serials
 * in revoked are revoked; hits counts the requests per path.
 */
public class TestCaServer implements AutoCloseable {
	/**
	 * Read by the server thread on each /ocsp and /crl request, so changes take effect on the next
	 * request.
	 */
	public final Set<BigInteger> revoked = new HashSet<BigInteger>();
	/**
	 * A concurrent map, because the server thread updates counts while the test thread reads them.
	 */
	public final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
	/**
	 * When true, /ocsp falls through to the HTTP 500 branch in handle().
	 */
	public volatile boolean ocspDown;
	/** Whether an OCSP answer carries the CA's certificate (a CA may leave it out). */
	public volatile boolean ocspCaCert = true;
	/**
	 * Must be set before any request to /ocsp, /crl or /ca.cer, since those paths read its
	 * certificate and keys.
	 */
	public TestPki.Entity ca;
	private final HttpServer server;

	public TestCaServer() throws Exception {
		// Port 0 lets the system pick a free port. url() reads the actual port back from the bound
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Returns 0 for a path that was never requested.
	 */
	public int hits(String path) {
		return hits.getOrDefault(path, 0);
	}

	private void handle(HttpExchange exchange) {
		String path = exchange.getRequestURI().getPath();
		// Counts every request before it is dispatched, including the ones answered with 500.
		hits.merge(path, 1, Integer::sum);
		try {
			byte[] body;
			String type;
			if (path.equals("/ocsp") && !ocspDown) {
				body = ocsp(readAll(exchange.getRequestBody()));
				type = "application/ocsp-response";
			} else if (path.equals("/crl")) {
				body = crl();
				type = "application/pkix-crl";
			} else if (path.equals("/ca.cer")) {
				body = ca.cert.getEncoded();
				type = "application/pkix-cert";
			} else {
				// Content length -1 sends the 500 status with no body.
				exchange.sendResponseHeaders(500, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			exchange.close();
		}
	}

	private ContentSigner signer() throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC2").build(ca.keys.getPrivate());
	}

	private byte[] ocsp(byte[] request) throws Exception {
		OCSPReq req = new OCSPReq(request);
		BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(
				SubjectPublicKeyInfo.getInstance(ca.keys.getPublic().getEncoded()),
				new JcaDigestCalculatorProviderBuilder().setProvider("BC2").build().get(
						org2.bouncycastle.cert.ocsp.CertificateID.HASH_SHA1));
		// Each requested CertID gets its own answer: revoked now for keyCompromise when its serial
		// is in the set, GOOD otherwise. For example, with serial 5 revoked, a request for serials
		// 5 and 6 gets one revoked answer and one GOOD answer.
		for (Req r : req.getRequestList()) {
			builder.addResponse(r.getCertID(), revoked.contains(r.getCertID().getSerialNumber())
					? new RevokedStatus(new Date(), CRLReason.keyCompromise) : CertificateStatus.GOOD);
		}
		// The CA certificate is attached only while ocspCaCert is true. Otherwise the client has
		// to find the signer's certificate elsewhere.
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(signer(),
				ocspCaCert ? new X509CertificateHolder[] { new X509CertificateHolder(ca.cert.getEncoded()) } : null, new Date())).getEncoded();
	}

	private byte[] crl() throws Exception {
		Date now = new Date();
		// thisUpdate is 60000 ms, one minute, before now, and nextUpdate is one TestPki.DAY after
		// now. The CRL number is always 1.
		JcaX509v2CRLBuilder builder = new JcaX509v2CRLBuilder(ca.cert.getSubjectX500Principal(), new Date(now.getTime() - 60000));
		builder.setNextUpdate(new Date(now.getTime() + TestPki.DAY));
		builder.addExtension(X509Extension.cRLNumber, false, new CRLNumber(BigInteger.ONE));
		for (BigInteger serial : revoked) {
			builder.addCRLEntry(serial, now, CRLReason.keyCompromise);
		}
		return builder.build(signer()).getEncoded();
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the request body, which ends the loop. The buffer is never
		// empty, so a read never returns 0.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	@Override
	public void close() {
		// A delay of 0 stops the server without waiting for open exchanges to finish.
		server.stop(0);
	}
}
