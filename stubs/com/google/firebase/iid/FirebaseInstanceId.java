// Stand-in for Firebase Instance ID (push token); see README.
package com.google.firebase.iid;

/**
 * Stands in for Firebase Instance ID (push token). No push service runs here, so there is never
 * a token: getToken() answers null, as the real one does before a token has been issued.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public String getToken() {
        return null;
    }
}
