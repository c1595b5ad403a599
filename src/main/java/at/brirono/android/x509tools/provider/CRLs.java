/*
 * Names the columns of the CRL table and gives a matching SQL type clause for each, with one
 * TYPE_NAME_type constant per column name. Columns marked NOT NULL must be filled on every insert.
 */
package at.brirono.android.x509tools.provider;

import android.provider.BaseColumns;

public class CRLs implements BaseColumns {
    public static final String TABLE_NAME = "crls";
    /**
     * Type clause for the _ID column inherited from BaseColumns.
     */
    public static final String _ID_type = "INTEGER PRIMARY KEY";

    // Column name and type
    public static final String ISSUER = "crl_issuer";
    public static final String ISSUER_type = "TEXT NOT NULL";
    public static final String NUMBER = "crl_number";
    public static final String NUMBER_type = "INTEGER";
    public static final String AKI = "crl_aki";
    public static final String AKI_type = "TEXT";
    public static final String VERSION = "crl_version";
    public static final String VERSION_type = "TINYINT NOT NULL";
    public static final String SIGALG = "crl_sigalg";
    public static final String SIGALG_type = "TEXT NOT NULL";
    /**
     * The column name and this constant's name differ: the column is crl_isdelta_crl.
     */
    public static final String ISDELTA = "crl_isdelta_crl";
    public static final String ISDELTA_type = "BOOLEAN";
    public static final String THISUPDATE = "crl_thisupdate";
    public static final String THISUPDATE_type = "LONG NOT NULL";
    public static final String NEXTUPDATE = "crl_nextupdate";
    public static final String NEXTUPDATE_type = "LONG NOT NULL";
    public static final String DP = "crl_distpoint";
    public static final String DP_type = "TEXT";

    // the big data item
    public static final String CRL = "crl_crl";
    /**
     * Holds the whole encoded CRL; the other columns are fields that can also be queried on their
     * own.
     */
    public static final String CRL_type = "BLOB NOT NULL";
}
