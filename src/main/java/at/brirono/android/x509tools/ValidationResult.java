package at.brirono.android.x509tools;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * Holders for certificate and signature check outcomes. The inner classes are not static, so
 * creating one needs a ValidationResult instance.
 */
public class ValidationResult {
	public class CertificateValidationResult {
		/* True if chain has been validated */
		public boolean chainValid = false;

		/* True if revocation check has been performed. False if unabled */
		public boolean revocationCheckDone = false;

		/* True if all verifications passed */
		public boolean certValid = false;

		/* Error strings */
		public ArrayList<String> errors = new ArrayList<String>();
	}

	public class SignatureValidationResult {
		/* True if signature can successfully verify */
		public boolean signatureValid = false;

		/* Error strings */
		public ArrayList<String> errors = new ArrayList<String>();

		/* Signer certificate */
		public X509Certificate signerCertificate;

		/**
		 * A set, so an intermediate added twice (by equals) is kept only once.
		 */
		public Collection<X509Certificate> signerIntermediates = new HashSet<X509Certificate>();
	}
}
