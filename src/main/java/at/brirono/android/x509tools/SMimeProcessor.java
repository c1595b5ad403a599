package at.brirono.android.x509tools;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org2.bouncycastle.cert.X509CertificateHolder;
import org2.bouncycastle.cert.jcajce.JcaCertStore;
import org2.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org2.bouncycastle.cms.CMSAlgorithm;
import org2.bouncycastle.cms.CMSException;
import org2.bouncycastle.cms.CMSSignerDigestMismatchException;
import org2.bouncycastle.cms.RecipientInformation;
import org2.bouncycastle.cms.SignerInfoGenerator;
import org2.bouncycastle.cms.SignerInformation;
import org2.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org2.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org2.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org2.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org2.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org2.bouncycastle.mail.smime.SMIMEException;
import org2.bouncycastle.mail.smime.SMIMESigned;
import org2.bouncycastle.mail.smime.SMIMESignedGenerator;
import org2.bouncycastle.mail.smime.SMIMEUtil;
import org2.bouncycastle.operator.OperatorCreationException;
import org2.bouncycastle.operator.OutputEncryptor;
import org2.bouncycastle.util.StoreException;
import org2.bouncycastle.util.Strings;

public class SMimeProcessor implements Constants {

	/**
	 * Uses BouncyCastle to sign a mail message with the given private key
	 * and certificate
	 * @param msg	The message that should be signed
	 * @param key	The private key to sign with, make sure this is a RSA key object
	 * @param cert	The certificate to be added as signer certificate
	 * @return		The signed message
	 * @throws CertificateEncodingException
	 * @throws IOException
	 * @throws MessagingException
	 * @throws SMIMEException
	 * @throws OperatorCreationException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public static MimeMessage sign (MimeMessage msg,
			PrivateKey key,
			X509Certificate cert) throws
	CertificateEncodingException, IOException, MessagingException, SMIMEException, OperatorCreationException, NoSuchAlgorithmException, NoSuchProviderException {

		MimeBodyPart msgtosign = new MimeBodyPart();
		if (msg.getContentType() != null && msg.getContent() != null){
			msgtosign.setContent (msg.getContent(), msg.getContentType());
		}
		else {
			Log.e(LOG_TAG, "Either the content type or the content is null");
			return null;
		}

		SMIMESignedGenerator gen = new SMIMESignedGenerator();
		JcaSimpleSignerInfoGeneratorBuilder signInfo = new JcaSimpleSignerInfoGeneratorBuilder(); 
		signInfo.setProvider(new BouncyCastleProvider());
		SignerInfoGenerator signBuild = signInfo.build("SHA256WithRSA", key , cert);
		gen.addSignerInfoGenerator(signBuild);
		List<X509Certificate> certList = new ArrayList<X509Certificate>();
		certList.add(cert);
		gen.addCertificates( new JcaCertStore (certList));
		MimeMultipart signedContent = gen.generate(msgtosign, new BouncyCastleProvider());
		MimeMessage signedMessage = new MimeMessage(Session.getInstance(new Properties()));
		signedMessage.setContent(signedContent, signedContent.getContentType());

		@SuppressWarnings("unchecked")
		Enumeration<String> headers = msg.getAllHeaderLines();
		while (headers.hasMoreElements()) {
			String headerLine = headers.nextElement();
			if (!Strings.toLowerCase(headerLine).startsWith("content-")) {
				signedMessage.addHeaderLine(headerLine);
			}
		}

		signedMessage.saveChanges();

		return signedMessage;
	}

	/**
	 * Uses BouncyCastle to encrypt a mail message to the given certificate(s)
	 * @param msg		The message to be encrypted
	 * @param certs		A list of Certificates to encrypt to
	 * @return		A new message in S/MIME application/pkcs7-mime format
	 * @throws MessagingException
	 * @throws CMSException
	 * @throws CertificateEncodingException
	 * @throws SMIMEException
	 * @throws IOException
	 */
	public static MimeMessage encrypt (MimeMessage msg, ArrayList<X509Certificate> certs) throws
	MessagingException, CMSException, CertificateEncodingException, SMIMEException, IOException{
		MimeBodyPart msgtoenc = new MimeBodyPart();
		if (msg.getContentType() != null && msg.getContent() != null){
			msgtoenc.setContent (msg.getContent(), msg.getContentType());
		}
		else {
			Log.e(LOG_TAG, "Either the content type or the content is null");
			return null;
		}

		SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
		for (X509Certificate cert : certs){
			JceKeyTransRecipientInfoGenerator rcptInfo = new JceKeyTransRecipientInfoGenerator(cert);
			gen.addRecipientInfoGenerator(rcptInfo);
		}

		//liefert die Verschlüsselung
		OutputEncryptor encryptor = new JceCMSContentEncryptorBuilder(
				CMSAlgorithm.AES256_CBC, 256).setProvider(new BouncyCastleProvider()) .build();

		//Zusammenbauen der verschlüsselten Daten
		MimeBodyPart encryptedContent = gen.generate(msgtoenc, encryptor);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encryptedContent.writeTo(out);
		MimeMessage encryptedMessage = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(out.toByteArray()));
		out.close();

		//Header übernehmen
		@SuppressWarnings("unchecked")
		Enumeration<String> headers = msg.getAllHeaderLines();
		while (headers.hasMoreElements()) {
			String headerLine = headers.nextElement();
			if (!Strings.toLowerCase(headerLine).startsWith("content-")) {
				encryptedMessage.addHeaderLine(headerLine);
			}
		}

		encryptedMessage.saveChanges();

		return encryptedMessage;

	}

	/**
	 * Decrypts a message of type application/pkcs7-mime with the given key and recipient information 
	 * @param msg		The encrypted message
	 * @param key		The private key
	 * @param recipient	The recipient information object for the requested key
	 * @return		The decrypted mail message
	 * @throws CMSException
	 * @throws SMIMEException
	 * @throws MessagingException
	 * @throws IOException
	 */
	public static MimeMessage decrypt (MimeMessage msg, PrivateKey key, RecipientInformation recipient) throws
	CMSException, SMIMEException, MessagingException, IOException{
		byte[] decryptedContent = null;

		if (recipient != null && key != null) {

			decryptedContent = recipient.getContent(new JceKeyTransEnvelopedRecipient(key));
		}

		if (decryptedContent != null){
			MimeBodyPart plainContent = SMIMEUtil.toMimeBodyPart(decryptedContent);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			plainContent.writeTo(out);
			MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(out.toByteArray()));
			out.close();

			@SuppressWarnings("unchecked")
			Enumeration<String> headers = msg.getAllHeaderLines();
			while (headers.hasMoreElements()) {
				String headerLine = headers.nextElement();
				if (!Strings.toLowerCase(headerLine).startsWith("content-")) {
					message.addHeaderLine(headerLine);
				}
			}

			message.saveChanges();

			return message;
		}
		else {
			return null;
		}

	}

	/**
	 * Verifies the signature of a signed mail (S/MIME)
	 * @param msg	The signed message to be verified
	 * @return	A ValidationResult object with the results
	 * @throws CertificateParsingException
	 * @throws CertificateEncodingException
	 * @throws StoreException
	 * @throws OperatorCreationException
	 * @throws CertificateException
	 * @throws MessagingException
	 * @throws IOException
	 * @throws CMSException
	 * @throws SMIMEException
	 */
	public static ValidationResult.SignatureValidationResult verifySignature (MimeMessage msg) throws
	CertificateParsingException, CertificateEncodingException, StoreException,
	OperatorCreationException, CertificateException, MessagingException, IOException, CMSException, SMIMEException{
		ValidationResult.SignatureValidationResult result = new ValidationResult().new SignatureValidationResult();

		BouncyCastleProvider bcprovider = new BouncyCastleProvider();

		if (issigned(msg)){
			SMIMESigned s;
			if (msg.isMimeType("multipart/signed")){
				MimeMultipart mimemp = (MimeMultipart) msg.getContent();
				s = new SMIMESigned(mimemp);
			}
			else{
				s = new SMIMESigned(msg);
			}

			@SuppressWarnings("unchecked")
			Iterator<SignerInformation> signersIt = s.getSignerInfos().getSigners().iterator();

			Address[] from = msg.getFrom();
			String signerEmail;

			if (msg.getSender() == null) {
				signerEmail = new InternetAddress(from[0].toString()).getAddress();

			}
			else {
				signerEmail = new InternetAddress(msg.getSender().toString()).getAddress();
			}

			while (signersIt.hasNext()) {
				SignerInformation signer = signersIt.next();
				@SuppressWarnings("unchecked")
				Collection<X509CertificateHolder> signerCert = s.getCertificates().getMatches(signer.getSID());
				Iterator<X509CertificateHolder> signerCertIt = signerCert.iterator() ;
				if (!signerCert.isEmpty()) {
					try {
						//verify the signature with the first matching certificate
						X509CertificateHolder certHolder = signerCertIt.next();
						// the signer is known even when the signature turns out to be broken
						FullX509Certificate cert = new FullX509Certificate(certHolder.getEncoded());
						result.signerCertificate = cert;

						result.signatureValid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(bcprovider).build(certHolder));

						// any certificate that the message carries may be an intermediate
						signerCertIt = s.getCertificates().getMatches(null).iterator();
						while (signerCertIt.hasNext()) {
							// intermediate certs are optional
							X509Certificate intermCert = new JcaX509CertificateConverter().setProvider(bcprovider).getCertificate(signerCertIt.next());
							result.signerIntermediates.add(intermCert);
						}

						if (!cert.getAllEmail().isEmpty() && !cert.getAllEmail().contains(signerEmail)) {
							result.signatureValid = false;
							result.errors.add("Sender email Address is not in signing certificate!");
						}
					} catch (CMSSignerDigestMismatchException e) {
						result.signatureValid = false;
						result.errors.add("Signature not valid! The message was modified after signing!");
					}
					// every signer must hold: a later one may not make an invalid signature valid
					if (!result.signatureValid) {
						break;
					}
				}
			}
		}else{
			result.errors.add("Message not signed!");
		}
		return result;
	}

	/**
	 * Validates a Certificate against the keystore. As validation time you can set a date, if the given date is null, the 
	 * current system time is used.
	 * @param cert				The certificate object to validate
	 * @param keystore			The keystore to validate against
	 * @param additionalCerts	A list of all intermediate certificates needed to validate. 
	 * @param dateToCheck		The validation time, or null for the current time
	 * @return			A {@link ValidationResult} object with both chain validation and certificate validation results 
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws NoSuchProviderException
	 * @throws IOException
	 * @throws InvalidAlgorithmParameterException
	 * @throws KeyStoreException
	 */
	public static ValidationResult.CertificateValidationResult validateCert (X509Certificate cert, 
			KeyStore keystore, 
			Collection<X509Certificate> additionalCerts,
			Date dateToCheck) 
					throws NoSuchAlgorithmException, CertificateException, NoSuchProviderException, IOException, InvalidAlgorithmParameterException, KeyStoreException {

		ValidationResult.CertificateValidationResult result = new ValidationResult().new CertificateValidationResult();
		BouncyCastleProvider bcprovider = new BouncyCastleProvider();

		//check validity (dates)			
		try {
			//check against provided date if possible
			if (dateToCheck == null){
				cert.checkValidity();
			}
			else {
				cert.checkValidity(dateToCheck);
			}
			result.certValid = true;
		} catch (CertificateExpiredException cee) {
			result.certValid = false;
			result.errors.add("Certificate is outdated!");
		} catch (CertificateNotYetValidException cnyve) {
			result.certValid = false;
			result.errors.add("Certificate is not yet valid!");
		}

		//check chain against keystore
		Set<X509Certificate> intermediateCerts = new HashSet<X509Certificate>();

		//add intermediate certs

		for (X509Certificate addcert : additionalCerts) {
			FullX509Certificate c = new FullX509Certificate(addcert);
			if (!c.isSelfSigned() && c.isCA()) {
				intermediateCerts.add(addcert);
			}
		}

		// the path builder looks up the target certificate in the stores as well
		intermediateCerts.add(cert);

		//build cert chain
		X509CertSelector selector = new X509CertSelector();
		selector.setCertificate(cert);

		PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(keystore,selector);
		pkixParams.setRevocationEnabled(false);
		//we checked the validity dates above.. if the date to check is not "now", then use this date here as well
		pkixParams.setDate(dateToCheck);

		CertStore intermediateCertStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(intermediateCerts), bcprovider);
		pkixParams.addCertStore(intermediateCertStore);

		CertPathBuilder builder =  CertPathBuilder.getInstance("PKIX", bcprovider);	

		try {
			builder.build(pkixParams);
			result.chainValid = true;
		} catch (CertPathBuilderException e) {
			result.chainValid = false;
			result.errors.add("Certificate chain not valid!");
		}

		return result;	
	}

	/**
	 * Checks if an S/MIME message contains a signature
	 * @param msg	The message to be checked
	 * @return		True if the message is signed
	 * @throws MessagingException
	 */
	public static Boolean issigned(MimeMessage msg) throws MessagingException {
		//Transparent signed
		if (msg.isMimeType("multipart/signed") 
				&& (	msg.getContentType().contains("application/x-pkcs7-signature") 
						|| msg.getContentType().contains("application/pkcs7-signature") )) {
			return true;
		}
		//opaque signed
		else if ((msg.isMimeType("application/pkcs7-mime") || msg.isMimeType("application/x-pkcs7-mime")) 
				&& msg.getContentType().contains("signed-data")) {
			return true;
		} 
		//opaque signed 2
		else if (msg.isMimeType("application/octet-stream") 
				&& msg.getContentType().matches("(?s).*(p7m|p7s|p7c|p7z).*")) {
			return true;
		}
					else {
			return false;
		}

	}

	/**
	 * checks if an S/MIME message is encrypted
	 * @param msg	The message to be checked
	 * @return		True if the message is encrypted
	 * @throws MessagingException
	 */
	public static Boolean isencrypted(MimeMessage msg) throws MessagingException {
		//opaque encrypted
		if ((msg.isMimeType("application/pkcs7-mime") || msg.isMimeType("application/x-pkcs7-mime")) 
				&& msg.getContentType().contains("enveloped-data")) {
			return true;
		}

		else {
			return false;
		}

	}

}
