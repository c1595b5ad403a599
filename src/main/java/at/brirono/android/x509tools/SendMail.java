/*
 * Maps an account's security and authentication settings to JavaMail session properties, then
 * connects, sends and closes in one call. The transport is "smtps" for implicit TLS and "smtp"
 * otherwise. Failures come back as text instead of exceptions. setMailCap adds S/MIME handlers to
 * the shared default command map.
 */
package at.brirono.android.x509tools;

import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * Sends messages through an account's SMTP server and registers the S/MIME content handlers.
 * The account's security and authentication are entries of R.array.accountSecurity and
 * R.array.accountAuthMethods.
 */
public class SendMail {

	/**
	 * These strings are compared exactly with the account's stored values, so they must match the
	 * array entries word for word.
	 */
	private static final String SECURITY_SSL = "SSL/TLS";
	private static final String SECURITY_STARTTLS = "STARTTLS";
	private static final String AUTH_NONE = "None";

	/** Registers the Bouncy Castle handlers for the pkcs7 types and multipart/signed. */
	public static void setMailCap() {
		// Adds to the process-wide default map and sets it back, so DataHandler lookups for these
		// MIME types find the handlers from then on.
		MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
		mc.addMailcap("application/pkcs7-signature;; x-java-content-handler=org2.bouncycastle.mail.smime.handlers.pkcs7_signature");
		mc.addMailcap("application/pkcs7-mime;; x-java-content-handler=org2.bouncycastle.mail.smime.handlers.pkcs7_mime");
		mc.addMailcap("application/x-pkcs7-signature;; x-java-content-handler=org2.bouncycastle.mail.smime.handlers.x_pkcs7_signature");
		mc.addMailcap("application/x-pkcs7-mime;; x-java-content-handler=org2.bouncycastle.mail.smime.handlers.x_pkcs7_mime");
		mc.addMailcap("multipart/signed;; x-java-content-handler=org2.bouncycastle.mail.smime.handlers.multipart_signed");
		CommandMap.setDefaultCommandMap(mc);
	}

	/**
	 * Sends the message to all its recipients.
	 *
	 * @return null when sent, else the error's text
	 */
	public static String sendMail(MimeMessage msg, Account account) {
		// Property keys are built from the protocol name, so implicit TLS sets, for example,
		// "mail.smtps.timeout".
		String protocol = SECURITY_SSL.equals(account.getSecurity()) ? "smtps" : "smtp";
		Properties props = new Properties();
		// Both timeouts are 20000 ms, that is 20 seconds.
		props.put("mail." + protocol + ".connectiontimeout", "20000");
		props.put("mail." + protocol + ".timeout", "20000");
		// With "required" set, sending fails when the server offers no STARTTLS, rather than going
		// on in plain text.
		if (SECURITY_STARTTLS.equals(account.getSecurity())) {
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.starttls.required", "true");
		}
		// An empty, null or "None" value means no login. Any other value is passed as the list of
		// SASL mechanisms.
		boolean auth = account.getAuthentication() != null && account.getAuthentication().length() > 0
				&& !AUTH_NONE.equals(account.getAuthentication());
		if (auth) {
			props.put("mail." + protocol + ".auth", "true");
			props.put("mail." + protocol + ".auth.mechanisms", account.getAuthentication());
		}
		try {
			Transport transport = Session.getInstance(props).getTransport(protocol);
			// The port is trimmed before parsing, so " 587" becomes 587. A non-number throws, and
			// the catch below turns that into returned text.
			transport.connect(account.getHost(), Integer.parseInt(account.getPort().trim()),
					auth ? account.getUser() : null, auth ? account.getPassword() : null);
			try {
				transport.sendMessage(msg, msg.getAllRecipients());
			} finally {
				transport.close();
			}
			return null;
		} catch (Exception e) {
			// Some exceptions have no message, so toString supplies at least the class name.
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
	}
}
