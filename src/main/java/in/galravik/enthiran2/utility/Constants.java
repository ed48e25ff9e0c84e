package in.galravik.enthiran2.utility;

public class Constants {

    // The test device that AdRequest asks test ads for
    public static final String TEST_DEVICE_ID = "E2FB42ECE5AD3FDEF28C4D4AD07DCBC1";

    // Preference and server parameter names
    public static final String KEY_GCM_TOKEN = "gcm_token";
    /**
     * One name serves as both the preference key and the server parameter, so renaming it changes
     * both.
     */
    public static final String KEY_DEVICE_ID = "device_id";
}
