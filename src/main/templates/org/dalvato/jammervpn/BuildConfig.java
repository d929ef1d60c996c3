package org.dalvato.jammervpn;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "org.dalvato.jammervpn";
    public static final String VERSION_NAME = "1.0.0";
    public static final int VERSION_CODE = 10000;

    public static final String ACCOUNT_BASE_URL = "${account.base.url}";
    public static final String ACCOUNT_HOST = "${account.host}";
    public static final String ACCOUNT_SPKI_PIN_B64 = "${account.spki.pin}";
    public static final boolean PROBE_OVERRIDE_ALLOWED = false;
}
