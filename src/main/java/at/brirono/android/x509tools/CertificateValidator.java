/*
 * Validates one certificate on a background thread and shows the outcome in a dialog. A progress
 * dialog appears before the work starts. validateCert then checks the validity period and the
 * chain from the database, followed by OCSP and CRL lookups as configured. onPostExecute closes
 * the database, so each instance serves only one run.
 */
package at.brirono.android.x509tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import at.brirono.android.x509tools.ValidationResult.CertificateValidationResult;
import at.brirono.android.x509tools.provider.X509Database;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.ArrayList;
import java.util.Calendar;

public class CertificateValidator extends
		AsyncTask<FullX509Certificate, String, CertificateValidationResult> {

	private X509Database db;
	private boolean chkOCSP, chkCRL, downloadIssuer;
	private FileLogger log = new FileLogger();
	private ProgressDialog progressDialog;
	private Context context;

	public CertificateValidator(Context context, boolean checkOCSP, boolean checkCRL,
			boolean downloadIssuer) {
		db = new X509Database(context);
		this.context = context;
		chkOCSP = checkOCSP;
		chkCRL = checkCRL;
		this.downloadIssuer = downloadIssuer;
		progressDialog = new ProgressDialog(context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.setMessage("Validating certificate ...");
		progressDialog.show();
	}

	/**
	 * Runs the checks in order: validity period, chain ending in a self-signed root, OCSP if
	 * enabled, then CRL if enabled. The first definite OCSP or CRL answer returns at once.
	 */
	public CertificateValidationResult validateCert(FullX509Certificate cert) throws CertificateException {
		CertificateValidationResult result = (new ValidationResult()).new CertificateValidationResult();
		if (!cert.isValid()) {
			result.certValid = false;
			result.errors.add("Certificate is oudated!");
			return result;
		}
		ArrayList<FullX509Certificate> certChain = db.getChain(cert,
				downloadIssuer);
		// Index 1 of the chain is used below as the issuer of cert, both for the OCSP request and
		// for the CRL signature.
		if (certChain.get(certChain.size() - 1).isSelfSigned()) {
			result.chainValid = true;
			if (chkOCSP) {
				for (String ocspurl : cert.getOCSP()) {
					try {
						// OCSP_UNKNOWN matches no case, so the next URL is tried without recording
						// anything.
						switch (CertCrlOcspDownloader.checkOCSP(
								cert.getSerialNumber(), ocspurl,
								certChain.get(1))) {
						case CertCrlOcspDownloader.OCSP_ERROR:
							result.errors.add("Error during OCSP Request!");
							result.revocationCheckDone = true;
							result.certValid = false;
							//do not return if CRL check is enabled, try to check CRL
							if(!chkCRL)
								return result;
							// break leaves only the switch, so the loop goes on to the next OCSP
							// URL before reaching the CRL checks.
							break;
						case CertCrlOcspDownloader.OCSP_VALID:
							result.revocationCheckDone = true;
							result.certValid = true;
							return result;
						case CertCrlOcspDownloader.OCSP_REVOKED:
							result.revocationCheckDone = true;
							result.certValid = false;
							result.errors.add("OCSP Status of certificate is revoked!");
							return result;
						}
					} catch (Exception e) {
						result.errors.add("Error during OCSP Request - " + e.getMessage());
						log.e("Error during OCSP Request: " + e.getMessage());
					}
				}
			}
			if (chkCRL) {
				for (String crldp : cert.getCRLDistributionPoints()) {
					try {
						// CRLs are cached in the database by distribution point URL; a freshly
						// downloaded one is stored before use.
						X509CRL crl = db.getCrl(crldp);
						if (crl == null) {
							crl = CertCrlOcspDownloader.downloadCRL(crldp);
							db.storeCRL(crl, crldp);
						}
						if (crl != null) {
							result.revocationCheckDone = true;
							try {
								crl.verify(certChain.get(1).getPublicKey());
								// A CRL outside its thisUpdate to nextUpdate window is ignored and
								// the next distribution point is tried, though revocationCheckDone
								// stays set.
								if (crl.getThisUpdate().before(
										Calendar.getInstance().getTime())
										&& crl.getNextUpdate().after(
												Calendar.getInstance()
														.getTime())) {
									X509CRLEntry entry = crl
											.getRevokedCertificate(cert
													.getCertificate());
									if (entry != null) {
										result.certValid = false;
										result.errors.add("Certificate " + entry.getSerialNumber() + " is revoked!");
										return result;
									} else {
										result.certValid = true;
										return result;
									}
								}
							} catch (Exception e) {
								// Signature failures and any other error in this block are only
								// logged, not added to the result's errors.
								log.e("Error verifying CRL - Signature invalid!");
							}
						}
					} catch (CRLException e) {
						result.errors.add("Error downloading CRL from " + crldp);
						log.e("Error downloading CRL: " + e.getMessage());
					} catch (IOException e) {
						result.errors.add("Error downloading CRL from " + crldp);
						log.e("Error downloading CRL: " + e.getMessage());
					}
				}
			}
		} else {
			result.chainValid = false;
			result.errors.add("Certificate chain not valid - cannot find trusted root!");
		}
		return result;
	}

	@Override
	protected CertificateValidationResult doInBackground(FullX509Certificate... certs) {
		CertificateValidationResult result = null;
		try {
			result = validateCert(certs[0]);
		} catch (CertificateException e) {
			// A fresh result carries only this error; its other fields keep their defaults.
			result = (new ValidationResult()).new CertificateValidationResult();
			result.errors.add("Error during validation - " + e.getMessage());
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(CertificateValidationResult validResult) {
		db.close();
		progressDialog.dismiss();
		if(!validResult.certValid) {
			// Shows one error per line prefixed with "* "; trim drops the final newline.
			StringBuffer validationText = new StringBuffer();
			for(String s: validResult.errors)
				validationText.append("* " + s + "\n");
			new CustomDialog(context, "Certificate NOT valid:\n" + validationText.toString().trim());
		} else {
			new CustomDialog(context, "Certificate is valid!");
		}
	}
	
}
