/*
 * Parses a certificate once from PEM text, DER bytes, a stream or another Certificate, and keeps
 * the result in one field that every method reads. The standard X509Certificate calls forward to
 * that field unchanged. The helper methods answer higher-level questions: self-signature, CA
 * status, validity, e-mail addresses, access and CRL URLs, and key identifiers. The extension
 * readers fetch the raw extension bytes and unwrap them with Bouncy Castle ASN.1 classes,
 * returning an empty list or null when an extension is absent or unreadable.
 */
package at.brirono.android.x509tools;

import at.brirono.android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org2.bouncycastle.asn1.DERIA5String;
import org2.bouncycastle.asn1.DERObjectIdentifier;
import org2.bouncycastle.asn1.x509.AccessDescription;
import org2.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org2.bouncycastle.asn1.x509.CRLDistPoint;
import org2.bouncycastle.asn1.x509.DistributionPoint;
import org2.bouncycastle.asn1.x509.DistributionPointName;
import org2.bouncycastle.asn1.x509.GeneralName;
import org2.bouncycastle.asn1.x509.GeneralNames;
import org2.bouncycastle.asn1.x509.X509Extension;
import org2.bouncycastle.jce.X509Principal;
import org2.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org2.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;
import org2.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * An X.509 certificate parsed from its encoding, with the values the database and the viewers
 * read from it. Every answer comes from the DER encoding, so a wrapped certificate (for example a
 * smart card certificate) gives the same answers as the parsed original.
 */
public class FullX509Certificate extends X509Certificate {

	/**
	 * Set once by a constructor. The helpers call it directly, so an override of a forwarding
	 * method in a subclass never changes their answers.
	 */
	private final X509Certificate certificate;

	/**
	 * The X.509 CertificateFactory accepts both PEM armour with its BEGIN and END lines and raw
	 * DER, so text and bytes share the stream path.
	 */
	public FullX509Certificate(String pem) throws CertificateException, UnsupportedEncodingException {
		this(new ByteArrayInputStream(pem.getBytes("UTF-8")));
	}

	/**
	 * Reads one certificate from the stream. Input that holds no X.509 certificate makes the
	 * factory throw CertificateException.
	 */
	public FullX509Certificate(InputStream is) throws CertificateException {
		certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
	}

	public FullX509Certificate(byte[] der) throws CertificateException, UnsupportedEncodingException {
		this(new ByteArrayInputStream(der));
	}

	/**
	 * Re-parses the argument's encoding, so the held object is a factory-made certificate even
	 * when the argument is a subclass. CertificateEncodingException is itself a
	 * CertificateException, so encoding and parsing failures both become IllegalArgumentException.
	 */
	public FullX509Certificate(Certificate cert) {
		try {
			certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
		} catch (CertificateException e) {
			throw new IllegalArgumentException("Not an X.509 certificate: " + e.getMessage(), e);
		}
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * Needs equal issuer and subject names and also a signature that verifies with the
	 * certificate's own key. isSignedBy takes the key of the parsed certificate rather than
	 * calling getPublicKey, so SmartCardCertificate's override does not affect this check.
	 */
	public boolean isSelfSigned() {
		return certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal())
				&& isSignedBy(this);
	}

	/**
	 * getBasicConstraints returns -1 when the extension is absent or its cA flag is false, and
	 * otherwise returns the path length limit, so a CA with path length 0 still counts.
	 */
	public boolean isCA() {
		return certificate.getBasicConstraints() != -1;
	}

	/**
	 * Checks against the current time. The expired and not-yet-valid exceptions are both
	 * CertificateExceptions, so either one gives false.
	 */
	public boolean isValid() {
		try {
			certificate.checkValidity();
			return true;
		} catch (CertificateException e) {
			return false;
		}
	}

	/** True when issuer's public key verifies this certificate's signature. */
	public boolean isSignedBy(FullX509Certificate issuer) {
		// Any failure gives false instead of an exception, whether it is a wrong key, a broken
		// signature or an unsupported algorithm.
		try {
			certificate.verify(issuer.getCertificate().getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public String getIssuer() {
		return certificate.getIssuerX500Principal().getName();
	}

	public String getSubject() {
		return certificate.getSubjectX500Principal().getName();
	}

	/** The rfc822Names of the SubjectAltName and the subject's e-mail attributes. */
	public List<String> getAllEmail() {
		List<String> emails = new ArrayList<String>();
		try {
			Collection<?> altNames = X509ExtensionUtil.getSubjectAlternativeNames(certificate);
			for (Object o : altNames) {
				// Each entry is a two-element list: the GeneralName tag as an Integer, then its
				// value.
				List<?> altName = (List<?>) o;
				if (((Integer) altName.get(0)) == GeneralName.rfc822Name) {
					emails.add((String) altName.get(1));
				}
			}
		} catch (CertificateParsingException e) {
			// no readable SubjectAltName
		}
		try {
			X509Principal subject = new X509Principal(certificate.getSubjectX500Principal().getEncoded());
			for (Object email : subject.getValues(X509Principal.EmailAddress)) {
				if (!emails.contains(email)) {
					emails.add((String) email);
				}
			}
		} catch (IOException e) {
			// no readable subject
		}
		return emails;
	}

	/** The OCSP responder URLs of the AuthorityInformationAccess extension. */
	public List<String> getOCSP() {
		return getAccessLocations(AccessDescription.id_ad_ocsp);
	}

	/** The caIssuers URLs of the AuthorityInformationAccess extension. */
	public List<String> getAuthorityInformationAccess() {
		return getAccessLocations(AccessDescription.id_ad_caIssuers);
	}

	/**
	 * Keeps only URI locations whose access method equals the given OID, in extension order. Other
	 * location types are skipped.
	 */
	private List<String> getAccessLocations(DERObjectIdentifier method) {
		List<String> urls = new ArrayList<String>();
		// getExtensionValue returns the value still wrapped in a DER OCTET STRING, or null when
		// the extension is absent. fromExtensionValue strips that wrapper.
		byte[] aiaDerValue = certificate.getExtensionValue(X509Extension.authorityInfoAccess.getId());
		if (aiaDerValue != null) {
			try {
				AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(
						X509ExtensionUtil.fromExtensionValue(aiaDerValue));
				for (AccessDescription ad : aia.getAccessDescriptions()) {
					GeneralName name = ad.getAccessLocation();
					if (ad.getAccessMethod().equals(method) && name.getTagNo() == GeneralName.uniformResourceIdentifier) {
						urls.add(((DERIA5String) name.getName()).getString());
					}
				}
			} catch (IOException e) {
				// unreadable extension: no locations
			}
		}
		return urls;
	}

	/** The URLs in the full names of the CRLDistributionPoints extension. */
	public List<String> getCRLDistributionPoints() {
		// Points that name only a CRL issuer, or a name relative to the issuer, add nothing. One
		// full name can hold several URIs, so a single point may add several URLs.
		List<String> urls = new ArrayList<String>();
		byte[] crlDerValue = certificate.getExtensionValue(X509Extension.cRLDistributionPoints.getId());
		if (crlDerValue != null) {
			try {
				CRLDistPoint crlDistPoint = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(crlDerValue));
				for (DistributionPoint dp : crlDistPoint.getDistributionPoints()) {
					DistributionPointName dpName = dp.getDistributionPoint();
					if (dpName != null && dpName.getType() == DistributionPointName.FULL_NAME) {
						for (GeneralName name : GeneralNames.getInstance(dpName.getName()).getNames()) {
							if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
								urls.add(((DERIA5String) name.getName()).getString());
							}
						}
					}
				}
			} catch (IOException e) {
				// unreadable extension: no distribution points
			}
		}
		return urls;
	}

	/** Hex of the SubjectKeyIdentifier, or null when the certificate has none. */
	public String getSubjectKeyIdentifier() {
		byte[] skiDerValue = certificate.getExtensionValue(X509Extension.subjectKeyIdentifier.getId());
		try {
			// The structure class takes the still-wrapped value. A parse failure gives null, the
			// same as an absent extension.
			return skiDerValue == null ? null : Utils.getHex(new SubjectKeyIdentifierStructure(skiDerValue).getKeyIdentifier());
		} catch (IOException e) {
			return null;
		}
	}

	/** Hex of the key identifier of the AuthorityKeyIdentifier, or null when there is none. */
	public String getAuthorityKeyIdentifier() {
		byte[] akiDerValue = certificate.getExtensionValue(X509Extension.authorityKeyIdentifier.getId());
		try {
			return akiDerValue == null ? null : Utils.getHex(new AuthorityKeyIdentifierStructure(akiDerValue).getKeyIdentifier());
		} catch (IOException e) {
			return null;
		}
	}

	/** The certificate as PEM text. */
	public String toBase64String() throws CertificateEncodingException {
		// encodeBase64String already ends its last line with a line break, so the END line starts
		// on its own line. For example, a 1000-byte encoding becomes 1336 characters: 17 lines of
		// 76 and one of 44.
		return "-----BEGIN CERTIFICATE-----\n" + Base64.encodeBase64String(getEncoded()) + "-----END CERTIFICATE-----\n";
	}

	/**
	 * Every override below forwards unchanged to the parsed certificate, so a subclass can replace
	 * a single one of them.
	 */
	@Override
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		certificate.checkValidity();
	}

	@Override
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		certificate.checkValidity(date);
	}

	@Override
	public int getVersion() {
		return certificate.getVersion();
	}

	@Override
	public BigInteger getSerialNumber() {
		return certificate.getSerialNumber();
	}

	@Override
	public Principal getIssuerDN() {
		return certificate.getIssuerDN();
	}

	@Override
	public Principal getSubjectDN() {
		return certificate.getSubjectDN();
	}

	@Override
	public X500Principal getIssuerX500Principal() {
		return certificate.getIssuerX500Principal();
	}

	@Override
	public X500Principal getSubjectX500Principal() {
		return certificate.getSubjectX500Principal();
	}

	@Override
	public Date getNotBefore() {
		return certificate.getNotBefore();
	}

	@Override
	public Date getNotAfter() {
		return certificate.getNotAfter();
	}

	@Override
	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return certificate.getTBSCertificate();
	}

	@Override
	public byte[] getSignature() {
		return certificate.getSignature();
	}

	@Override
	public String getSigAlgName() {
		return certificate.getSigAlgName();
	}

	@Override
	public String getSigAlgOID() {
		return certificate.getSigAlgOID();
	}

	@Override
	public byte[] getSigAlgParams() {
		return certificate.getSigAlgParams();
	}

	@Override
	public boolean[] getIssuerUniqueID() {
		return certificate.getIssuerUniqueID();
	}

	@Override
	public boolean[] getSubjectUniqueID() {
		return certificate.getSubjectUniqueID();
	}

	@Override
	public boolean[] getKeyUsage() {
		return certificate.getKeyUsage();
	}

	@Override
	public List<String> getExtendedKeyUsage() throws CertificateParsingException {
		return certificate.getExtendedKeyUsage();
	}

	@Override
	public int getBasicConstraints() {
		return certificate.getBasicConstraints();
	}

	@Override
	public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
		return certificate.getSubjectAlternativeNames();
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		return certificate.getEncoded();
	}

	@Override
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		certificate.verify(key);
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		certificate.verify(key, sigProvider);
	}

	@Override
	public String toString() {
		return certificate.toString();
	}

	/**
	 * SmartCardCertificate overrides this to return the card slot's key.
	 */
	@Override
	public PublicKey getPublicKey() {
		return certificate.getPublicKey();
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return certificate.hasUnsupportedCriticalExtension();
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		return certificate.getCriticalExtensionOIDs();
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		return certificate.getNonCriticalExtensionOIDs();
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		return certificate.getExtensionValue(oid);
	}
}
