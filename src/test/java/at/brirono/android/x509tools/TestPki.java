/*
 * Builds throwaway RSA keys and X.509 certificates for tests, plus PKCS#12 files, CMS signed data
 * and S/MIME checks around them. root, ca and person fill in a subject DN and pass it to the short
 * issue overload. That overload makes a fresh key pair and wraps any e-mail in a SubjectAltName
 * before calling the full overload. The full overload sets every field and extension and signs
 * with the issuer's private key, or with the subject's own key when there is no issuer.
 * Certificates must be made top-down, since each child reads its issuer's certificate for the
 * issuer DN and the authority key identifier.
 */
package at.brirono.android.x509tools;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.asn1.x509.AccessDescription;
import org2.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org2.bouncycastle.asn1.x509.BasicConstraints;
import org2.bouncycastle.asn1.x509.CRLDistPoint;
import org2.bouncycastle.asn1.x509.DistributionPoint;
import org2.bouncycastle.asn1.x509.DistributionPointName;
import org2.bouncycastle.asn1.x509.GeneralName;
import org2.bouncycastle.asn1.x509.GeneralNames;
import org2.bouncycastle.asn1.x509.X509Extension;
import org2.bouncycastle.cert.jcajce.JcaCertStore;
import org2.bouncycastle.cms.CMSProcessableByteArray;
import org2.bouncycastle.cms.CMSSignedDataGenerator;
import org2.bouncycastle.cms.SignerInformation;
import org2.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org2.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org2.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org2.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.mail.smime.SMIMEEnveloped;
import org2.bouncycastle.mail.smime.SMIMESigned;
import org2.bouncycastle.x509.X509V3CertificateGenerator;
import org2.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org2.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/**
 * Keys and certificates for the tests: a root CA, an intermediate CA and end-entity certificates
 * with e-mail SubjectAltName, SKI/AKI and, where given, AIA and CRL distribution points.
 */
public class TestPki {
	/**
	 * Milliseconds in one day, 24 × 60 × 60 × 1000 = 86,400,000; the L keeps this and every
	 * product with it, such as 365 * DAY, in long arithmetic.
	 */
	public static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * One counter for all certificates: incrementAndGet hands each a distinct serial, even across
	 * threads, starting just above the clock value at class load.
	 */
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

	/** A key and its certificate. */
	public static class Entity {
		/**
		 * The public half is in cert; the private half signs what this entity issues or signs.
		 */
		public final KeyPair keys;
		public final X509Certificate cert;

		Entity(KeyPair keys, X509Certificate cert) {
			this.keys = keys;
			this.cert = cert;
		}
	}

	/**
	 * Each call runs a full 1024-bit RSA generation with the default provider, so every root, ca
	 * and person call gets its own new key.
	 */
	public static KeyPair keys() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		return gen.generateKeyPair();
	}

	/**
	 * A null issuer makes issue reuse the DN as issuer and self-sign, with cA=true and no e-mail
	 * or URLs.
	 */
	public static Entity root(String cn) throws Exception {
		return issue("CN=" + cn + ",O=Test Root", null, true, null, null, null, null, 0);
	}

	public static Entity ca(String cn, Entity issuer) throws Exception {
		return issue("CN=" + cn + ",O=Test CA", issuer, true, null, null, null, null, 0);
	}

	/**
	 * An end entity: cA=false and the e-mail as its only rfc822Name SubjectAltName.
	 */
	public static Entity person(String cn, String email, Entity issuer) throws Exception {
		return issue("CN=" + cn + ",O=People", issuer, false, email, null, null, null, 0);
	}

	/**
	 * @param issuer null for a self-signed certificate
	 * @param daysShift moves the validity (notBefore 1 day before now, notAfter 1 year after) by
	 *        that many days; -400 gives an expired certificate
	 */
	public static Entity issue(String dn, Entity issuer, boolean ca, String email, String caIssuersUrl,
			String ocspUrl, String crlUrl, int daysShift) throws Exception {
		// The boolean is boxed, so this path always writes basicConstraints; a null email leaves
		// SubjectAltName out rather than writing an empty one.
		return issue(keys(), dn, issuer, ca, email == null ? null : new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)),
				caIssuersUrl, ocspUrl, crlUrl, daysShift);
	}

	/** A certificate for the given keys, e.g. a renewed one; ca null leaves basicConstraints out. */
	public static Entity issue(KeyPair keys, String dn, Entity issuer, Boolean ca, GeneralNames altNames, String caIssuersUrl,
			String ocspUrl, String crlUrl, int daysShift) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(SERIAL.incrementAndGet()));
		gen.setSubjectDN(new org2.bouncycastle.asn1.x509.X509Name(dn));
		// The issuer DN is copied from the issuer certificate's encoded subject, so it matches
		// that certificate's subject exactly when chains are built.
		gen.setIssuerDN(issuer == null ? new org2.bouncycastle.asn1.x509.X509Name(dn)
				: new org2.bouncycastle.jce.X509Principal(issuer.cert.getSubjectX500Principal().getEncoded()));
		// Example: daysShift -400 puts notBefore 401 days ago and notAfter 35 days ago, which is
		// expired; 0 gives one day back to 365 days ahead.
		long now = System.currentTimeMillis() + daysShift * DAY;
		gen.setNotBefore(new Date(now - DAY));
		gen.setNotAfter(new Date(now + 365 * DAY));
		gen.setPublicKey(keys.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		// When present, basicConstraints is critical; null omits it, which differs from cA=false.
		if (ca != null) {
			gen.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(ca));
		}
		gen.addExtension(X509Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(keys.getPublic()));
		if (issuer != null) {
			// Self-signed certificates get an SKI but no AKI; a child's AKI is taken from its
			// issuer's certificate, linking the two by key.
			gen.addExtension(X509Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(issuer.cert));
		}
		if (altNames != null) {
			gen.addExtension(X509Extension.subjectAlternativeName, false, altNames);
		}
		// AIA is written only when at least one URL is given; when both are, caIssuers comes
		// before OCSP in the sequence.
		if (caIssuersUrl != null || ocspUrl != null) {
			org2.bouncycastle.asn1.ASN1EncodableVector v = new org2.bouncycastle.asn1.ASN1EncodableVector();
			if (caIssuersUrl != null) {
				v.add(new AccessDescription(AccessDescription.id_ad_caIssuers,
						new GeneralName(GeneralName.uniformResourceIdentifier, caIssuersUrl)));
			}
			if (ocspUrl != null) {
				v.add(new AccessDescription(AccessDescription.id_ad_ocsp,
						new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
			}
			gen.addExtension(X509Extension.authorityInfoAccess, false, AuthorityInformationAccess.getInstance(new DERSequence(v)));
		}
		if (crlUrl != null) {
			// A single distribution point that names only the URL, with no reasons and no CRL
			// issuer.
			DistributionPoint dp = new DistributionPoint(new DistributionPointName(
					new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null);
			gen.addExtension(X509Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { dp }));
		}
		PrivateKey signer = issuer == null ? keys.getPrivate() : issuer.keys.getPrivate();
		// The provider is looked up by the name BC2, so a provider under that name must be
		// registered before this call.
		return new Entity(keys, gen.generate(signer, "BC2"));
	}

	/** A PKCS#12 file with the entity's key and its chain. */
	public static File p12(File file, String password, Entity entity, X509Certificate... chain) throws Exception {
		// A fresh in-memory PKCS12 store; load with nulls makes it empty, and one password guards
		// both the key and the file.
		KeyStore p12 = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
		p12.load(null, null);
		// The entity's certificate goes first, then the chain in the order passed; the tests pass
		// the issuer before the root.
		Certificate[] certs = new Certificate[chain.length + 1];
		certs[0] = entity.cert;
		System.arraycopy(chain, 0, certs, 1, chain.length);
		p12.setKeyEntry("key", entity.keys.getPrivate(), password.toCharArray(), certs);
		// The file needs a parent folder; missing folders are created.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			p12.store(out, password.toCharArray());
		}
		return file;
	}

	/** CMS signed data by the signer over the content, which it holds when encapsulated. */
	public static byte[] signedData(Entity signer, byte[] content, boolean encapsulate, X509Certificate... certs) throws Exception {
		return signedData(new Entity[] { signer }, content, encapsulate, certs);
	}

	/** CMS signed data by each of the signers. */
	public static byte[] signedData(Entity[] signers, byte[] content, boolean encapsulate, X509Certificate... certs) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		for (Entity signer : signers) {
			// One SignerInfo per signer, SHA-256 with RSA, in the order of the array.
			gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC2")
					.build("SHA256withRSA", signer.keys.getPrivate(), signer.cert));
		}
		// Only the certs passed in are embedded; a signer's own certificate is included only if it
		// is among them.
		gen.addCertificates(new JcaCertStore(Arrays.asList(certs)));
		// With encapsulate false the result is a detached signature that leaves the content out.
		return gen.generate(new CMSProcessableByteArray(content), encapsulate).getEncoded();
	}

	/** The content that an S/MIME enveloped message holds for the recipient. */
	public static byte[] decrypt(MimeMessage msg, Entity recipient) throws Exception {
		// The recipient is matched by an id built from its certificate, and the content key is
		// unwrapped with its private key.
		return new SMIMEEnveloped(msg).getRecipientInfos().get(new JceKeyTransRecipientId(recipient.cert))
				.getContent(new JceKeyTransEnvelopedRecipient(recipient.keys.getPrivate()));
	}

	/** Asserts that the signer's certificate verifies the multipart/signed content, and returns the signed part. */
	public static MimeBodyPart verify(MimeMultipart signedContent, Entity signer) throws Exception {
		SMIMESigned signed = new SMIMESigned(signedContent);
		// Only the first signer is checked; any further SignerInfos are ignored.
		SignerInformation info = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(info.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC2").build(signer.cert)));
		return signed.getContent();
	}

	/**
	 * Overwrites any existing file and returns it, so the result can go straight into an import.
	 */
	public static File write(File file, byte[] content) throws Exception {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
		return file;
	}
}
