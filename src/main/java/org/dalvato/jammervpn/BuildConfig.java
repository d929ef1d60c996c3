package org.dalvato.jammervpn;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "org.dalvato.jammervpn";
    public static final String VERSION_NAME = "1.0.0";
    public static final int VERSION_CODE = 10000;

    public static final String ACCOUNT_BASE_URL = "https://203.0.113.10:51822";
    public static final String ACCOUNT_HOST = "203.0.113.10";
    public static final String ACCOUNT_SPKI_PIN_B64 = "2TupnD9zKTv4TSoo3UJq4xbor53fVZAs5g/TMiePFf8=";
    public static final boolean PROBE_OVERRIDE_ALLOWED = false;
}
