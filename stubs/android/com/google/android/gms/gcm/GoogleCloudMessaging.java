/*
 * Stand-in for Google Cloud Messaging's client class (not served by any registry). A plain
 * stand-in: only the token scope constant that RegistrationIntentService passes to InstanceID.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
