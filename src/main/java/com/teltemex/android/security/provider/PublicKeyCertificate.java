package com.teltemex.android.security.provider;

import at.brirono.android.x509tools.FullX509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.DERBitString;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DERNull;
import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org2.bouncycastle.asn1.x509.TBSCertificateStructure;
import org2.bouncycastle.asn1.x509.Time;
import org2.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org2.bouncycastle.asn1.x509.X509Name;

/**
 * A certificate for a card slot that holds a public key but no certificate: it carries the key,
 * names it "CN=Public Key" and has no signature, since the card signs nothing for it.
 */
public class PublicKeyCertificate extends FullX509Certificate {
	private static final long serialVersionUID = 1L;

	public PublicKeyCertificate(PublicKey publicKey) {
		// The constructor cannot throw checked exceptions, so wrap reports every failure as
		// IllegalArgumentException.
		super(wrap(publicKey));
	}

	private static X509Certificate wrap(PublicKey publicKey) {
		V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();
		// The same identifier goes into the TBS signature field and the outer certificate, so the
		// two fields agree.
		AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE);
		X509Name name = new X509Name("CN=Public Key");
		tbsGen.setSerialNumber(new DERInteger(BigInteger.ONE));
		tbsGen.setIssuer(name);
		tbsGen.setSubject(name);
		tbsGen.setStartDate(new Time(new Date()));
		// The L suffix keeps the arithmetic in long. 365*24*60*60*1000 is 31,536,000,000 ms, which
		// would overflow an int.
		tbsGen.setEndDate(new Time(new Date(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000)));
		tbsGen.setSignature(sigAlg);
		// The key's getEncoded must return a standard X.509 SubjectPublicKeyInfo DER.
		tbsGen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
		try {
			TBSCertificateStructure tbs = tbsGen.generateTBSCertificate();
			ASN1EncodableVector cert = new ASN1EncodableVector();
			cert.add(tbs);
			cert.add(sigAlg);
			// The outer SEQUENCE is tbsCertificate, signatureAlgorithm, signatureValue. The
			// signature value is a zero-length BIT STRING.
			cert.add(new DERBitString(new byte[0]));
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(new DERSequence(cert).getEncoded()));
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		} catch (CertificateException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
