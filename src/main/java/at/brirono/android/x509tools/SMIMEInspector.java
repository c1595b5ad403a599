package at.brirono.android.x509tools;

import java.io.IOException;
import java.io.InputStream;

import org2.bouncycastle.asn1.ASN1InputStream;
import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERObject;
import org2.bouncycastle.asn1.cms.ContentInfo;
import org2.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Tells which kind of CMS (PKCS#7) content a file holds, from the content type of its ContentInfo.
 */
public class SMIMEInspector {

	public enum CMSContentType {
		DATA, SIGNEDDATA, ENVELOPEDDATA, SIGNEDANDENVELOPEDDATA, DIGESTEDDATA, ENCRYPTEDDATA, UNKNOWN
	}

	/**
	 * @return the content type named by the stream's ContentInfo, UNKNOWN when the stream holds no
	 *         ContentInfo or one of another type
	 */
	public static CMSContentType getContentType(InputStream is) throws IOException {
		DERObject obj;
		try {
			obj = new ASN1InputStream(is).readObject();
		} catch (IOException e) {
			return CMSContentType.UNKNOWN;
		}
		if (!(obj instanceof ASN1Sequence)) {
			return CMSContentType.UNKNOWN;
		}
		String type;
		try {
			type = ContentInfo.getInstance(obj).getContentType().getId();
		} catch (RuntimeException e) {
			return CMSContentType.UNKNOWN;
		}
		if (type.equals(PKCSObjectIdentifiers.data.getId())) {
			return CMSContentType.DATA;
		} else if (type.equals(PKCSObjectIdentifiers.signedData.getId())) {
			return CMSContentType.SIGNEDDATA;
		} else if (type.equals(PKCSObjectIdentifiers.envelopedData.getId())) {
			return CMSContentType.ENVELOPEDDATA;
		} else if (type.equals(PKCSObjectIdentifiers.signedAndEnvelopedData.getId())) {
			return CMSContentType.SIGNEDANDENVELOPEDDATA;
		} else if (type.equals(PKCSObjectIdentifiers.digestedData.getId())) {
			return CMSContentType.DIGESTEDDATA;
		} else if (type.equals(PKCSObjectIdentifiers.encryptedData.getId())) {
			return CMSContentType.ENCRYPTEDDATA;
		}
		return CMSContentType.UNKNOWN;
	}
}
