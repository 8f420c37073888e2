/*
 * Holds shared string constants: the endpoint URL that the dialog tasks post to, a
 * user-registration endpoint, and a preference key name.
 */
package ru.seltelin.seltelin.classes;

public class mPreferences {

    public static final String URL_APP = "https://shop.example/app_v1_SECRET_PLACEHOLDER/";
    public static final String URL_ADD_USER="https://shop.example/modules/gcm/app/add_user_SECRET_PLACEHOLDER.php";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

}
