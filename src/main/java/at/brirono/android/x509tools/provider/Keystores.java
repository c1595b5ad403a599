/*
 * Names the columns of the keystore table and gives a SQL type clause for each, paired by the
 * _type suffix. Name, provider, type and path are required, while the password and the three flag
 * columns may be null.
 */
package at.brirono.android.x509tools.provider;

import android.provider.BaseColumns;

public class Keystores implements BaseColumns {
    public static final String TABLE_NAME = "keystores";
    public static final String _ID_type = "INTEGER PRIMARY KEY";
    public static final String NAME = "ks_name";
    public static final String NAME_type = "TEXT NOT NULL";
    public static final String PROVIDER = "ks_provider";
    public static final String PROVIDER_type = "TEXT NOT NULL";
    public static final String TYPE = "ks_type";
    public static final String TYPE_type = "TEXT NOT NULL";
    /**
     * The constant is PATH but the column name is ks_file.
     */
    public static final String PATH = "ks_file";
    public static final String PATH_type = "TEXT NOT NULL";
    public static final String PASSWORD = "ks_password";
    public static final String PASSWORD_type = "TEXT";
    /**
     * These three flags are nullable, so a row may leave them unset.
     */
    public static final String STORECERTS = "ks_storecerts";
    public static final String STORECERTS_type = "BOOLEAN";
    public static final String STORECAS = "ks_storecas";
    public static final String STORECAS_type = "BOOLEAN";
    public static final String STOREKEYS = "ks_storekeys";
    public static final String STOREKEYS_type = "BOOLEAN";
}
