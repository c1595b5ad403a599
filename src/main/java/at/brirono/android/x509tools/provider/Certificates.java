/*
 * Names the columns of the certificate table and gives a SQL type clause for each, paired by the
 * _type suffix. Besides the certificate's own fields, the table records which store a certificate
 * came from, its store type and the aliases it is stored under. Issuer, subject, serial, version,
 * validity dates, signature algorithm and the encoded certificate are NOT NULL, so every insert
 * has to supply them.
 */
package at.brirono.android.x509tools.provider;

import android.provider.BaseColumns;

public class Certificates implements BaseColumns {
    public static final String TABLE_NAME = "certificates";
    /**
     * Type clause for the _ID column inherited from BaseColumns.
     */
    public static final String _ID_type = "INTEGER PRIMARY KEY";
    public static final String ISSUER = "c_issuer";
    public static final String ISSUER_type = "TEXT NOT NULL";
    public static final String SUBJECT = "c_subject";
    public static final String SUBJECT_type = "TEXT NOT NULL";
    public static final String SERIAL = "c_serial";
    /**
     * The serial number is kept as text, not as an integer.
     */
    public static final String SERIAL_type = "TEXT NOT NULL";
    public static final String VERSION = "c_version";
    public static final String VERSION_type = "TINYINT NOT NULL";
    public static final String VALIDFROM = "c_valid_from";
    public static final String VALIDFROM_type = "LONG NOT NULL";
    public static final String VALIDTO = "c_valid_to";
    public static final String VALIDTO_type = "LONG NOT NULL";
    public static final String SKI = "c_ski";
    public static final String SKI_type = "TEXT";
    public static final String AKI = "c_aki";
    public static final String AKI_type = "TEXT";
    public static final String KEYUSAGE = "c_keyusage";
    public static final String KEYUSAGE_type = "TEXT";
    public static final String EMAIL = "c_email";
    public static final String EMAIL_type = "TEXT";
    public static final String ISCA = "c_isca";
    public static final String ISCA_type = "BOOLEAN";
    public static final String SIGALG = "c_sigalg";
    public static final String SIGALG_type = "TEXT NOT NULL";
    public static final String ISSELFSIGNED = "c_isselfsigned";
    public static final String ISSELFSIGNED_type = "BOOLEAN";
    /**
     * The constant is ISSUERSECTION but the column name is c_section.
     */
    public static final String ISSUERSECTION = "c_section";
    public static final String ISSUERSECTION_type = "TEXT";
    public static final String CERTSTORE = "c_certstore";
    /**
     * Store path, store type and the two alias columns are nullable, so a certificate row can
     * exist without being tied to a store entry.
     */
    public static final String CERTSTORE_type = "TEXT";
    public static final String CERTSTORETYPE = "c_certstoretype";
    public static final String CERTSTORETYPE_type = "TEXT";
    public static final String CERTALIAS = "c_certalias";
    public static final String CERTALIAS_type = "TEXT";
    public static final String KEYALIAS = "c_keyalias";
    public static final String KEYALIAS_type = "TEXT";
    
    // extracted/read attributes
    public static final String AIA = "c_aia";
    public static final String AIA_type = "TEXT";
    public static final String CRLDP = "c_crldp";
    public static final String CRLDP_type = "TEXT";
    public static final String OCSP = "c_ocsp";
    public static final String OCSP_type = "TEXT";
    public static final String EXTKEYUSAGE = "c_extkeyusage";
    public static final String EXTKEYUSAGE_type = "TEXT";


    // the big data item
    public static final String CERT = "c_cert";
    /**
     * The full encoded certificate; the columns above can be queried without parsing it.
     */
    public static final String CERT_type = "BLOB NOT NULL";
}
