/*
 * Caches X.509 certificates and CRLs in a local SQLite database and answers lookups over them.
 * Certificates arrive through storeCertificate, called directly, by keystore import in
 * loadFromKeyStore, or for AIA downloads during chain building. Each certificate is split into
 * searchable columns plus its DER bytes, and insertCert compares those bytes so identical copies
 * are not inserted again. Readers find rows by SKI, by issuer and serial, by e-mail, by row id or
 * by key alias, then rebuild certificates or keystores from the stored bytes and store paths.
 * getChain walks issuer links through the CA rows recursively, while storeCRL and getCrl keep one
 * CRL per distribution point, all through the single writable handle opened in the constructor.
 */
package at.brirono.android.x509tools.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import at.brirono.android.util.Base64;
import at.brirono.android.x509tools.CertCrlOcspDownloader;
import at.brirono.android.x509tools.Constants;
import at.brirono.android.x509tools.FileLogger;
import at.brirono.android.x509tools.FullX509Certificate;
import at.brirono.android.x509tools.Utils;

import com.teltemex.android.security.SmartCardProvider;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

import org2.bouncycastle.asn1.ASN1InputStream;
import org2.bouncycastle.asn1.ASN1OctetString;
import org2.bouncycastle.asn1.DERObject;
import org2.bouncycastle.asn1.x500.RDN;
import org2.bouncycastle.asn1.x500.X500Name;
import org2.bouncycastle.asn1.x500.style.BCStyle;
import org2.bouncycastle.asn1.x500.style.IETFUtils;
import org2.bouncycastle.asn1.x509.CRLNumber;
import org2.bouncycastle.asn1.x509.X509Extension;
import org2.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;

/**
 * Implements Constants so that store names and preference keys such as TELTEMEX_KEYSTORE and
 * PRIVATE_STORE_PATH can be used unqualified.
 */
public class X509Database extends SQLiteOpenHelper implements Constants {

    private static final String DATABASE_NAME = "x509tools";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases; the switch
     * there handles old versions 1 and 2.
     */
    private static final int DATABASE_VERSION = 3;

    private FileLogger log = new FileLogger();
    /**
     * Writable handle opened once in the constructor and used by every query and write below.
     */
    private SQLiteDatabase mDb = null;
    private Context context;
    /**
     * Read only once, at construction; when false, getChain ignores issuer rows that were imported
     * from the system CA store file.
     */
    private boolean includeSystemRoots;

    public X509Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // Opening the database here creates or upgrades the schema at once, so onCreate or
        // onUpgrade has run before any other method touches the tables.
        mDb = this.getWritableDatabase();

        this.includeSystemRoots = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefUseSystemRootStore", false);
    }

    @Override
    protected void finalize() {
        // Closes the shared handle when the garbage collector finalizes this helper, then defers
        // to the inherited finalizer.
        mDb.close();
        try {
            super.finalize();
        } catch (Throwable e) {
            log.e("Error closing Database: " + e.getStackTrace());
        }
    }

    /**
     * Exposes the shared handle to callers that query the tables directly; closing it would affect
     * every method here.
     */
    public SQLiteDatabase db() {
        return mDb;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        log.i("creating sqlite db version " + DATABASE_VERSION);
        // Builds the full version-3 schema in one step, including c_section and the CRL table, so
        // a new database needs none of the upgrade steps. Fields with several values, such as
        // e-mail, AIA and CRL distribution points, are stored as comma-joined text.
        db.execSQL("CREATE TABLE certificates (_id INTEGER PRIMARY KEY," +
                "c_serial TEXT NOT NULL," +
                "c_version TINYINT NOT NULL," +
                "c_sigalg TEXT NOT NULL," +
                "c_issuer TEXT NOT NULL," +
                "c_subject TEXT NOT NULL," +
                "c_valid_from LONG NOT NULL," +
                "c_valid_to LONG NOT NULL," +
                "c_aia TEXT," +
                "c_aki TEXT," +
                "c_ski TEXT," +
                "c_keyusage TEXT," +
                "c_extkeyusage TEXT," +
                "c_crldp TEXT," +
                "c_ocsp TEXT," +
                "c_email TEXT," +
                "c_isca BOOLEAN," +
                "c_isselfsigned BOOLEAN," +
                "c_cert BLOB NOT NULL," +
                "c_certstore TEXT," +
                "c_certstoretype TEXT," +
                "c_certalias TEXT," +
                "c_keyalias TEXT," +
                "c_section TEXT" +
                ");");
        createCRLTable(db);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log.i("upgrading from " + oldVersion + " to version " + newVersion + " ...");

        // The cases run cumulatively: case 1 has no break, so a version-1 database gets the CRL
        // table and then the section column, while a version-2 database gets only the column.
        switch (oldVersion) {

            case 1:
                log.i("creating crl table");
                // createCRLTable is also called from getCrl when a query on the crls table fails.
                createCRLTable(db);

            case 2:
                log.i("adding section column to certificate table");
                db.execSQL("ALTER TABLE certificates ADD c_section TEXT;");
                // Backfills c_section for existing rows by parsing each stored certificate again;
                // a row that fails is logged and keeps a null section.
                Cursor c = db.query("certificates", new String[]{"_id", "c_cert"}, "c_issuer NOT NULL", null, null, null, null);
                while (c.moveToNext()) {
                    try {
                        db.execSQL("UPDATE certificates SET c_section=? WHERE _id=?;", new Object[]{getSection(new FullX509Certificate(c.getBlob(1))), c.getInt(0)});
                    } catch (Exception e) {
                        log.e("error settion section in row " + c.getInt(0));
                    }
                }
                c.close();
                break;

            default:
                break;
        }

        log.i("... upgrade finished!");


    }

    private void createCRLTable(SQLiteDatabase db) {
        // In practice rows are found by crl_distpoint, because storeCRL and getCrl both look CRLs
        // up by that column.
        db.execSQL("CREATE TABLE crls (_id INTEGER PRIMARY KEY," +
                "crl_version TINYINT NOT NULL," +
                "crl_sigalg TEXT NOT NULL," +
                "crl_issuer TEXT NOT NULL," +
                "crl_thisupdate LONG NOT NULL," +
                "crl_nextupdate LONG NOT NULL," +
                "crl_aki TEXT," +
                "crl_number INTEGER," +
                "crl_crl BLOB NOT NULL," +
                "crl_isdelta_crl BOOLEAN," +
                "crl_distpoint TEXT" +
                ");");

    }

    /**
     * Adds a certificate to the cache database.
     */
    public int storeCertificate(X509Certificate cert) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException, IOException {
        // Passes null for every alias and store argument, so the row has no keystore link and
        // count() does not include it.
        return storeCertificate(new FullX509Certificate(cert), null, null, null, null);
    }

    /**
     * Adds a certificate to the cache database.
     */
    public int storeCertificate(X509Certificate certificate, String keyAlias, String certStore, String certStoreType, String certAlias) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException, IOException {
        return storeCertificate(new FullX509Certificate(certificate), keyAlias, certStore, certStoreType, certAlias);
    }

    /**
     * Flattens the certificate into column values and hands them to insertCert, which chooses
     * between insert, update and no write; its result is returned unchanged.
     */
    public int storeCertificate(FullX509Certificate cert, String keyAlias, String certStore, String certStoreType, String certAlias) throws IOException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
        ContentValues values = new ContentValues();
        log.i("storing certificate with serial " + cert.getSerialNumber().toString() + " to db ...");
        values.put("c_serial", cert.getSerialNumber().toString());
        values.put("c_version", cert.getVersion());
        values.put("c_sigalg", cert.getSigAlgName());
        values.put("c_issuer", cert.getIssuer());
        values.put("c_subject", cert.getSubject());
        values.put("c_valid_from", cert.getNotBefore().getTime());
        values.put("c_valid_to", cert.getNotAfter().getTime());
        // Comma-joins the addresses and then cuts off the leading comma, so [a@x, b@y] becomes
        // ",a@x,b@y" and then "a@x,b@y". With no addresses the column stays null, and the c_email
        // NOT NULL filters below leave such rows out.
        String email = "";
        for (String s : cert.getAllEmail()) {
            email += "," + s;
        }
        if (email.length() > 0) {
            values.put("c_email", email.substring(1));
        }


        //c_aia
        String aiaText = "";
        // AIA and OCSP locations use the same join-and-trim scheme, and each column is set only
        // when its list is non-empty.
        String ocspText = "";
        for (String s : cert.getAuthorityInformationAccess()) {
            aiaText += "," + s;
        }
        for (String s : cert.getOCSP()) {
            ocspText += "," + s;
        }
        if (aiaText.length() > 0) {
            values.put("c_aia", aiaText.substring(1));
        }
        if (ocspText.length() > 0) {
            values.put("c_ocsp", ocspText.substring(1));
        }
        //c_ski
        if (cert.getSubjectKeyIdentifier() != null) {
            // The SKI text is the first duplicate key tried by findCerts, and getChain matches it
            // against the AKI of certificates this one issued.
            values.put("c_ski", cert.getSubjectKeyIdentifier());
        }
        //c_aki
        if (cert.getAuthorityKeyIdentifier() != null) {
            values.put("c_aki", cert.getAuthorityKeyIdentifier());
        }
        //c_crl
        String crlText = "";
        for (String s : cert.getCRLDistributionPoints()) {
            crlText += "," + s;
        }
        if (crlText.length() > 0) {
            values.put("c_crldp", crlText.substring(1));
        }
        //c_keyusage
        boolean[] keyUsage = cert.getKeyUsage();
        // Records the indices of the set key-usage bits as digits written one after another with
        // no separator, so {true, false, true} gives "02". An array with no set bits stores an
        // empty string, while an absent extension leaves the column null.
        String keyUsageString = "";
        if (keyUsage != null) {
            for (int i = 0; i < keyUsage.length; i++) {
                if (keyUsage[i]) {
                    keyUsageString += (i);
                }
            }
            values.put("c_keyusage", keyUsageString);
        }
        //c_extkeyusage
        List<String> extKeyUsage = cert.getCertificate().getExtendedKeyUsage();
        // The extended key usage OIDs are comma-joined; getEmailAddresses(true) searches this text
        // with LIKE.
        String extKeyUsageString = "";
        if (extKeyUsage != null) {
            for (String eku : extKeyUsage) {
                extKeyUsageString += "," + eku;
            }
            values.put("c_extkeyusage", extKeyUsageString.substring(1));
        }
        //c_isca
        values.put("c_isca", cert.isCA());
        // insertCert compares these DER bytes to detect duplicates, and every reader parses them
        // back into a certificate.
        values.put("c_cert", cert.getEncoded());
        values.put("c_isselfsigned", cert.isSelfSigned());
        if (keyAlias != null) {
            values.put("c_keyalias", keyAlias);
        }

        // Store, type and alias are written together or not at all, so a row never carries only
        // part of a keystore link.
        if (certStore != null && certStoreType != null && certAlias != null) {
            values.put("c_certstore", certStore);
            values.put("c_certstoretype", certStoreType);
            values.put("c_certalias", certAlias);
        }
        // Grouping label taken from the issuer name, see getSection.
        values.put("c_section", getSection(cert));
        return insertCert(values);

    }

    /**
     * Duplicate check. The certificate is inserted once when no row found by the same key (SKI, or
     * issuer and serial) holds its bytes. Identical bytes cause an update only when the stored row
     * lacks a key alias or cert alias that the new values carry. Otherwise nothing is written. The
     * result is a row id after an insert, the affected-row count after an update, and -1 when
     * nothing was written or no lookup key existed.
     */
    private int insertCert(ContentValues values) {
        //check if certificate is already in db
        Cursor c = findCerts(values.getAsString("c_ski"), values.getAsString("c_serial"), values.getAsString("c_issuer"), new String[]{"_id", "c_cert", "c_keyalias", "c_certalias"});
        long rowId = -1;
        boolean inDb = false;
        // Every candidate row is checked, so when more than one row holds the same bytes, each of
        // them can be updated.
        while (c != null && c.moveToNext()) {
            byte[] certInDB = c.getBlob(1);
            byte[] certToImport = values.getAsByteArray("c_cert");
            if (Arrays.equals(certInDB, certToImport)) {
                inDb = true;
                //updated keyalias in DB, if it is not set in DB but ist in values
                if (c.isNull(2) && values.getAsString("c_keyalias") != null) {
                    // The update writes the complete new value set, so every column of that row is
                    // replaced by the new certificate's data, not only the alias.
                    rowId = mDb.update("certificates", values, "_id = ?", new String[]{"" + c.getInt(0)});
                } else if (c.isNull(3) && values.getAsString("c_certalias") != null) {
                    rowId = mDb.update("certificates", values, "_id = ?", new String[]{"" + c.getInt(0)});
                }
            }
        }
        // No row with these bytes means this certificate is not cached yet, even when others share
        // its key. A null cursor (no usable key) skips the insert.
        if ((c != null) && !inDb) {
            //insert cert, because it is not in cache
            rowId = mDb.insert("certificates", "c_cert", values);
        }
        if (c != null) {
            c.close();
        }
        log.i("... certificate stored successfully!");
        return (int) rowId;
    }

    /**
     * Deletes by primary key; an id with no row deletes nothing but is still logged.
     */
    public void deleteCertificate(int rowID) {
        mDb.delete("certificates", "_id = ?", new String[]{"" + rowID});
        log.i(".. deleted entry from row " + rowID + " from DB!");
    }

    public void deleteCertificate(X509Certificate certificate) {
        log.i("deleting certificate with serial " + certificate.getSerialNumber().toString() + " from db ...");
        FullX509Certificate cert = new FullX509Certificate(certificate);
        // Finds candidates with the same key as insertCert, then deletes only the rows whose bytes
        // equal this certificate, so a different certificate that shares the SKI stays.
        Cursor c = findCerts(cert.getSubjectKeyIdentifier(), cert.getSerialNumber().toString(), cert.getIssuer(), new String[]{"_id", "c_cert"});
        long rowId;
        while (c.moveToNext()) {
            rowId = c.getLong(0);
            try {
                if (Arrays.equals(cert.getEncoded(), c.getBlob(1))) {
                    deleteCertificate((int) rowId);
                }
            } catch (CertificateEncodingException e) {
                log.e("Error deleting certitifcate with serial: " + cert.getSerialNumber().toString() + "\n" + e.getMessage());
            }
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Empties the certificates table but keeps its schema; cached CRLs are not touched.
     */
    public void dropCertificateTable() {
        //delete all entries from the certificate table
        log.i("Delete DB ...");
        mDb.delete("certificates", null, null);
        log.i("... DB deleted!");
    }

    /**
     * Imports the key and certificate entries of one keystore into the cache. Key entries record
     * the alias as both key alias and cert alias, while certificate entries record only the cert
     * alias.
     */
    public void loadFromKeyStore(String keyStorePath, String keyStoreType, String keyStorePass, SmartCardProvider provider) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, NoSuchProviderException {
        //Read Certificates from user keyStore
        FileInputStream instream = null;
        try {
            log.i("Beginning import of certificates from " + keyStorePath);
            KeyStore keystore;
            // "teltemex" selects the smart-card provider. It loads from no stream with
            // keyStorePass, while file stores are loaded with an empty password and keyStorePass
            // is not used.
            if (keyStorePath.equalsIgnoreCase(TELTEMEX_KEYSTORE)) {
                keystore = KeyStore.getInstance("RSA", provider);
                keystore.load(null, keyStorePass.toCharArray());
            } else {
                instream = Utils.getStoreInStream(context, keyStorePath);
                keystore = KeyStore.getInstance(keyStoreType, new BouncyCastleProvider());
                keystore.load(instream, "".toCharArray());
            }
            Enumeration<String> aliases = keystore.aliases();
            // Counts every alias, including entries that are neither key nor certificate entries
            // and are therefore skipped.
            int count = 0;
            while (aliases.hasMoreElements()) {
                count++;
                String alias = aliases.nextElement();
                if (keystore.isKeyEntry(alias)) {
                    //Import certificate chains from private key entries
                    java.security.cert.Certificate[] chain;
                    // The smart-card store yields only the single certificate for the alias rather
                    // than a chain.
                    if (keyStorePath.equalsIgnoreCase(TELTEMEX_KEYSTORE)) {
                        chain = new java.security.cert.Certificate[]{keystore.getCertificate(alias)};
                    } else {
                        chain = keystore.getCertificateChain(alias);
                    }
                    if (chain.length > 0) {
                        //import user certificate to db
                        FullX509Certificate cert = new FullX509Certificate(chain[0]);
                        // The end-entity certificate keeps its link to the keystore, so
                        // getKeyStore can reopen the store later by key alias.
                        storeCertificate(cert, alias, keyStorePath, keyStoreType, alias);
                        //import intermediate and root certificates in chain
                        for (int i = 1; i < chain.length; i++) {
                            FullX509Certificate cert1 = new FullX509Certificate(chain[i]);
                            // Chain certificates after the first are cached without aliases or
                            // store information.
                            storeCertificate(cert1);
                        }
                    }
                } else if (keystore.isCertificateEntry(alias)) {
                    //import certificate entries
                    FullX509Certificate cert = new FullX509Certificate(keystore.getCertificate(alias));
                    storeCertificate(cert, null, keyStorePath, keyStoreType, alias);
                }
            }
            log.i("Imported " + count + " entrys to DB. DB contains " + count() + " entries.");
        } catch (FileNotFoundException e) {
            log.e("Error: Cannot read keystore " + keyStorePath + " - no import!");
        } finally {
            if (instream != null) {
                instream.close();
            }
        }
    }

    /**
     * Repoints every row whose store path equals oldStore to newStore; rows that belong to other
     * stores are untouched.
     */
    public void changeKeystoreLocation(String oldStore, String newStore) {
        Cursor c = mDb.query("certificates", new String[]{"_id", "c_certstore"}, "c_certstore=?", new String[]{oldStore}, null, null, null);
        while (c.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("c_certstore", newStore);
            mDb.update("certificates", values, "_id = ?", new String[]{"" + c.getInt(0)});
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * The section is the first O value of the issuer name, or the first CN value when there is no
     * O, or the whole issuer name when it has neither. Escape backslashes from the RFC string form
     * are removed, so "Foo\, Inc" becomes "Foo, Inc".
     */
    private String getSection(FullX509Certificate c) throws CertificateEncodingException {
        String section;
        // The issuer is read through a Bouncy Castle holder so that its RDNs can be selected by
        // attribute type.
        JcaX509CertificateHolder x509CertificateHolder = new JcaX509CertificateHolder(c);
        X500Name x500name = x509CertificateHolder.getIssuer();
        RDN O[] = x500name.getRDNs(BCStyle.O);
        RDN CN[] = x500name.getRDNs(BCStyle.CN);
        if (O.length == 0 && CN.length == 0) {
            section = x500name.toString();
        } else if (O.length == 0) {
            section = IETFUtils.valueToString(CN[0].getFirst().getValue());
        } else {
            section = IETFUtils.valueToString(O[0].getFirst().getValue());
        }
        return section.replace("\\", "");
    }

    /**
     * count cached entries
     *
     * @return number of cached certificate entries
     */
    public int count() {
        // Only rows with a cert alias are counted, that is rows imported from a keystore;
        // cache-only rows from storeCertificate(X509Certificate) or AIA downloads are left out.
        Cursor c = mDb.query("certificates", new String[]{"_id", "c_cert"}, "c_certalias NOT NULL", null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * check if certificate is in cache and is equal to the certificate in cache (serial and issuer are equal again, but could be different certs)
     */
    public boolean isCertInStore(X509Certificate certificate) {
        boolean certInDb = false;
        try {
            FullX509Certificate cert = new FullX509Certificate(certificate);
            // Uses the same SKI-or-issuer-and-serial lookup as insertCert, and the answer is true
            // only when a candidate holds identical bytes. When findCerts returns null, the answer
            // is false.
            Cursor c = findCerts(cert.getSubjectKeyIdentifier(), cert.getSerialNumber().toString(), cert.getIssuer(), new String[]{"_id", "c_cert"});
            while ((c != null) && c.moveToNext()) {
                byte[] certFromDB = c.getBlob(1);
                if (Arrays.equals(certFromDB, cert.getEncoded())) {
                    certInDb = true;
                }
            }
            if (c != null) {
                c.close();
            }

        } catch (CertificateEncodingException e) {
            log.e("Error encoding certificate passed to isCertInStore: " + e.getStackTrace());
        }
        return certInDb;
    }

    /**
     * Collects distinct addresses from non-CA rows in the order first seen, splitting each
     * comma-joined c_email value.
     */
    public List<String> getEmailAddresses(boolean strict) {
        List<String> emailList = new ArrayList<String>();
        Calendar cal = Calendar.getInstance();
        Cursor c;

        // Strict mode also requires the current time to lie inside the validity window, and an
        // extended key usage that contains the e-mail protection OID or is absent. The LIKE is a
        // plain substring test on the comma-joined OIDs.
        if (strict)
            c = mDb.query("certificates", new String[]{"c_email"}, "c_email NOT NULL AND c_isca = 0 AND c_valid_from < " + cal.getTimeInMillis() + " AND c_valid_to > " + cal.getTimeInMillis() + " AND (c_extkeyusage LIKE '%1.3.6.1.5.5.7.3.4%' OR c_extkeyusage IS NULL)", null, null, null, null);
        else
            c = mDb.query("certificates", new String[]{"c_email"}, "c_email NOT NULL AND c_isca = 0", null, null, null, null);

        while ((c != null) && c.moveToNext()) {
            String[] emails = c.getString(0).split(",");
            for (String e : emails) {
                if (!emailList.contains(e)) {
                    emailList.add(e);
                }
            }
        }
        if (c != null) {
            c.close();
        }
        return emailList;
    }

    /**
     * Non-strict listing: every non-CA row that has an address, whether expired or not.
     */
    public List<String> getEmailAddresses() {
        return getEmailAddresses(false);
    }

    /**
     * Returns currently valid non-CA certificates that list this exact address. For example, b@y
     * matches the stored "a@x,b@y", because ",a@x,b@y," contains ",b@y,", but it does not match
     * "ab@y".
     */
    public List<X509Certificate> getCertFromEmail(String email) {
        List<X509Certificate> certList = new ArrayList<X509Certificate>();
        Calendar cal = Calendar.getInstance();
        // The whole address must stand in the comma-joined list, compared as LIKE did, without case.
        Cursor c = mDb.query("certificates", new String[]{"c_cert"}, "instr(lower(',' || c_email || ','), lower(?)) > 0 AND c_valid_from < " + cal.getTimeInMillis() + " AND c_valid_to > " + cal.getTimeInMillis() + " AND c_isca = 0", new String[]{"," + email + ","}, null, null, null);
        while ((c != null) && c.moveToNext()) {
            byte[] certFromDB = c.getBlob(0);
            // Wraps the stored DER in PEM text before parsing it with the platform X.509 factory;
            // a blob that fails to parse is logged and skipped.
            String certB64 = "-----BEGIN CERTIFICATE-----\n" + Base64.encodeBase64String(certFromDB) + "-----END CERTIFICATE-----\n";
            InputStream is = new ByteArrayInputStream(certB64.getBytes());
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                certList.add((X509Certificate) cf.generateCertificate(is));
            } catch (CertificateException e) {
                log.e("Error building certificate from DB blob in getCertFromEmail: " + e.getStackTrace());
            }
        }
        if (c != null) {
            c.close();
        }
        return certList;
    }

    /**
     * Returns null both when no row has this id and when the stored bytes cannot be parsed.
     */
    public FullX509Certificate getCert(int id) {
        Cursor c = mDb.query("certificates", new String[]{"c_cert"}, "_id = " + id, null, null, null, null);
        FullX509Certificate cert = null;
        if (c.moveToFirst()) {
            try {
                cert = new FullX509Certificate(c.getBlob(0));
            } catch (Exception e) {

            }
        }
        c.close();
        return cert;
    }

    /**
     * Uses the same exact-address and validity filter as getCertFromEmail, limited to rows that
     * carry a key alias; an alias can appear more than once when several rows share it.
     */
    public List<String> getKeyAliasFromEmail(String email) {
        List<String> aliasList = new ArrayList<String>();
        Calendar cal = Calendar.getInstance();
        Cursor c = mDb.query("certificates", new String[]{"c_keyalias"}, "instr(lower(',' || c_email || ','), lower(?)) > 0 AND c_valid_from < " + cal.getTimeInMillis() + " AND c_valid_to > " + cal.getTimeInMillis() + " AND c_keyalias NOT NULL AND c_isca = 0", new String[]{"," + email + ","}, null, null, null);
        while ((c != null) && c.moveToNext()) {
            aliasList.add(c.getString(0));
        }
        if (c != null) {
            c.close();
        }
        return aliasList;
    }

    /**
     * Null when the row is missing or has no key alias.
     */
    public String getKeyAlias(int id) {
        Cursor c = mDb.query("certificates", new String[]{"c_keyalias"}, "_id = " + id, null, null, null, null);
        String alias = null;
        if (c.moveToFirst()) {
            alias = c.getString(0);
        }
        c.close();
        return alias;
    }

    /**
     * Null when the row is missing or was cached without a cert alias.
     */
    public String getCertAlias(int id) {
        Cursor c = mDb.query("certificates", new String[]{"c_certalias"}, "_id = " + id, null, null, null, null);
        String alias = null;
        if (c.moveToFirst()) {
            alias = c.getString(0);
        }
        c.close();
        return alias;
    }

    /**
     * Chooses the lookup key: an SKI longer than one character is used first, otherwise issuer
     * plus serial. With neither available the result is null, which isCertInStore treats as no
     * match and insertCert as no write.
     */
    private Cursor findCerts(String ski, String serial, String issuer, String[] returnValues) {
        Cursor c = null;
        if ((ski != null) && (ski.length() > 1)) {
            c = mDb.query("certificates", returnValues, "c_ski = ?", new String[]{ski}, null, null, null);
        } else if ((serial != null) && (issuer != null)) {
            c = mDb.query("certificates", returnValues, "c_issuer = ? AND c_serial = ?", new String[]{issuer, serial}, null, null, null);
        }
        return c;
    }

    public KeyStore getKeyStore(Context context, String keyAlias, String password) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
        // Only the first row for the key alias is used. Stores other than the private store or
        // "teltemex" give null.
        Cursor c = mDb.query("certificates", new String[]{"c_certstore", "c_certstoretype"}, "c_keyalias = ?", new String[]{keyAlias}, null, null, null);
        KeyStore ks = null;
        if (c != null && c.moveToFirst()) {
            if (c.getString(0).equalsIgnoreCase(PRIVATE_STORE_PATH) || c.getString(0).equalsIgnoreCase(PRIVATE_STORE_FILENAME)) {
                // The private store is opened with the password kept in preferences, empty when
                // unset, and not with the password argument.
                String storePassword = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFS_KEY_STOREPASSWORD, "");
                ks = KeyStore.getInstance(c.getString(1), new BouncyCastleProvider());
                ks.load(Utils.getStoreInStream(context, c.getString(0)), storePassword.toCharArray());
            } else if (c.getString(0).equalsIgnoreCase(TELTEMEX_KEYSTORE)) {
                // For the smart card, the password argument is passed both to the provider and to
                // load.
                ks = KeyStore.getInstance(c.getString(1), new SmartCardProvider(context, password));
                ks.load(null, password.toCharArray());
            }
        }
        if (c != null) {
            c.close();
        }
        return ks;
    }

    /**
     * Returns an empty string when no row has this id, and null for a row without a store path.
     */
    public String getKeyStorePath(int id) {
        Cursor c = mDb.query("certificates", new String[]{"c_certstore"}, "_id = ?", new String[]{"" + id}, null, null, null);
        String storePath = "";
        if (c.moveToFirst()) {
            storePath = c.getString(0);
        }
        if (c != null) {
            c.close();
        }
        return storePath;
    }


    public ArrayList<String> getKeyStoreList() {
        ArrayList<String> keystoreList = new ArrayList<String>();
        // The leading true makes the query DISTINCT, so each store path appears once.
        Cursor c = mDb.query(true, "certificates", new String[]{"c_certstore"}, "c_certstore NOT NULL", null, null, null, null, null);
        while (c.moveToNext()) {
            keystoreList.add(c.getString(0));
        }
        if (c != null) {
            c.close();
        }
        return keystoreList;
    }

    /**
     * Starts the chain with the given certificate. The result lists it, then its issuer, and so on
     * toward the root, as far as issuers can be found.
     */
    public ArrayList<FullX509Certificate> getChain(FullX509Certificate cert, boolean downloadAIA) throws CertificateException {
        ArrayList<FullX509Certificate> certList = new ArrayList<FullX509Certificate>();
        certList.add(cert);
        return getChain(certList, downloadAIA);
    }

    private ArrayList<FullX509Certificate> getChain(ArrayList<FullX509Certificate> certificates, boolean downloadAIA) throws CertificateException {
        // takes a list of certificates and returns a list with all the certificates in the certificate chain
        FullX509Certificate cert = certificates.get(certificates.size() - 1);
        if (!cert.isSelfSigned()) {
            String searchString;
            String searchValue;
            // With an AKI, the issuer is looked up by a matching SKI; otherwise by a subject
            // string equal to this certificate's issuer string. Only CA rows qualify.
            if (cert.getAuthorityKeyIdentifier() != null) {
                searchString = "c_isca = 1 AND c_ski = ?";
                searchValue = cert.getAuthorityKeyIdentifier();
            } else {
                searchString = "c_isca = 1 AND c_subject = ?";
                searchValue = String.valueOf(cert.getIssuer());
            }
            if (!this.includeSystemRoots) {
                // IS NOT also matches rows whose store is null, so only rows imported from the
                // system store file are excluded.
                searchString += " AND c_certstore IS NOT '/system/etc/security/cacerts.bks'";
            }
            Cursor c = mDb.query("certificates", new String[]{"c_cert"}, searchString, new String[]{searchValue}, null, null, null);
            FullX509Certificate certFromDb;

            while (c.moveToNext()) {
                try {
                    certFromDb = new FullX509Certificate(c.getBlob(0));
                    // The first candidate that is currently valid and verifies as the signer is
                    // taken; the cursor is closed before recursing, so it is not held open during
                    // deeper lookups.
                    if (certFromDb.isValid() && cert.isSignedBy(certFromDb)) {
                        c.close();
                        certificates.add(certFromDb);
                        certificates = getChain(certificates, downloadAIA);
                        return certificates;
                    }
                } catch (UnsupportedEncodingException e) {
                    log.e("Error loading certificate from DB");
                }
            }
            if (c != null) {
                c.close();
            }


            // When no cached issuer matched and downloads are allowed, each AIA URL is tried in
            // turn.
            if (cert.getAuthorityInformationAccess() != null && downloadAIA) {
                log.d("Trying to download issuer cert from aia information...");
                FullX509Certificate aiaIssuer;
                for (String s : cert.getAuthorityInformationAccess()) {
                    try {
                        aiaIssuer = new FullX509Certificate(CertCrlOcspDownloader.downloadCert(s));
                        if (aiaIssuer.isValid() && cert.isSignedBy(aiaIssuer)) {
                            // A downloaded issuer is used only if it is not self-signed, so a root
                            // is never taken from the network; for such a URL the loop goes on to
                            // the next one.
                            if (!aiaIssuer.isSelfSigned()) {
                                certificates.add(aiaIssuer);
                                log.d("found issuer cert!");
                                try {
                                    // Caching the downloaded intermediate lets later chain builds
                                    // find it without a download; storage failures are logged and
                                    // chain building continues.
                                    storeCertificate(aiaIssuer, null, null, null, null);
                                } catch (NoSuchAlgorithmException e) {
                                    log.e("failed to store issuer cert to db: " + e.getMessage());
                                } catch (NoSuchProviderException e) {
                                    log.e("failed to store issuer cert to db: " + e.getMessage());
                                } catch (IOException e) {
                                    log.e("failed to store issuer cert to db: " + e.getMessage());
                                }
                                certificates = getChain(certificates, downloadAIA);
                                return certificates;
                            }
                        }
                    } catch (IOException e) {
                        log.e("Error while downloading the issuer certificate");
                    }

                }
            }
        }
        // return certificates when certificate is self signed or if no issuer was found
        return certificates;
    }

    /**
     * Caches one CRL per distribution point, replacing any CRL already stored for that point.
     * Returns -1 when either argument is null.
     */
    public int storeCRL(X509CRL crl, String crldp) {
        if (crl == null || crldp == null)
            return -1;
        ContentValues values = new ContentValues();
        log.i("storing crl " + crl.getIssuerDN().toString() + " to db ...");
        values.put("crl_version", crl.getVersion());
        values.put("crl_sigalg", crl.getSigAlgName());
        values.put("crl_issuer", crl.getIssuerDN().toString());
        values.put("crl_thisupdate", crl.getThisUpdate().getTime());
        values.put("crl_nextupdate", crl.getNextUpdate().getTime());
        // Extension values come wrapped in a DER OCTET STRING; the AKI is stored as hex of its key
        // identifier, and a parse failure leaves crl_aki null.
        byte[] akiDerValue = crl.getExtensionValue(X509Extension.authorityKeyIdentifier.getId());
        if (akiDerValue != null) {
            try {
                values.put("crl_aki", Utils.getHex(new AuthorityKeyIdentifierStructure(akiDerValue).getKeyIdentifier()));
            } catch (IOException e) {

            }
        }
        byte[] crlNumberDerValue = crl.getExtensionValue(X509Extension.cRLNumber.getId());
        if (crlNumberDerValue != null) {
            // The CRL number needs two reads: the first unwraps the OCTET STRING, and the second
            // parses the inner value, whose string form is stored.
            ASN1InputStream aIn = new ASN1InputStream(crlNumberDerValue);
            try {
                ASN1OctetString octs = (ASN1OctetString) aIn.readObject();
                aIn = new ASN1InputStream(octs.getOctets());
                DERObject asn1 = aIn.readObject();
                values.put("crl_number", CRLNumber.getInstance(asn1).toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            values.put("crl_crl", crl.getEncoded());
        } catch (CRLException e) {

        }
        values.put("crl_distpoint", crldp);
        //check if crl is already in db
        Cursor c = mDb.query("crls", new String[]{"_id"}, "crl_distpoint = ?", new String[]{crldp}, null, null, null);
        long rowId = -1;
        while (c != null && c.moveToNext()) {
            rowId = mDb.update("crls", values, "_id = ?", new String[]{"" + c.getInt(0)});
        }
        if (rowId == -1) {
            rowId = mDb.insert("crls", "crl_crl", values);
        }
        if (c != null) {
            c.close();
        }
        log.i("... crl stored");
        return (int) rowId;
    }

    /**
     * Returns the cached CRL for a distribution point only while the current time lies between its
     * thisUpdate and nextUpdate; otherwise it returns null.
     */
    public X509CRL getCrl(String crldp) {
        Cursor c = null;
        X509CRL crl = null;
        Calendar cal = Calendar.getInstance();
        try {
            c = mDb.query("crls", new String[]{"crl_crl"}, "crl_distpoint = ? AND crl_thisupdate < " + cal.getTimeInMillis() + " AND crl_nextupdate > " + cal.getTimeInMillis(), new String[]{String.valueOf(crldp)}, null, null, null);
            if (c.moveToFirst()) {
                try {
                    byte[] crlFromDB = c.getBlob(0);
                    ByteArrayInputStream bis = new ByteArrayInputStream(crlFromDB);
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    crl = (X509CRL) cf.generateCRL(bis);
                    bis.close();
                } catch (CRLException e) {
                    log.e("Error getting CRL from Database for CRLDP: " + crldp + " - " + e.getMessage(), e.getStackTrace());
                } catch (CertificateException e) {
                    log.e("Error getting CRL from Database for CRLDP: " + crldp + " - " + e.getMessage(), e.getStackTrace());
                } catch (IOException e) {
                    log.e("Error getting CRL from Database for CRLDP: " + crldp + " - " + e.getMessage(), e.getStackTrace());
                }
            }
        } catch (SQLiteException e) {
            log.e("Table CRLS does not exists ... try now to create it!");
            createCRLTable(mDb);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return crl;
    }
}
