// Stand-in for the Fabric SDK entry point; see README.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stands in for the Fabric SDK entry point, which is served on no registry here. with() only
 * logs the kits it is given to android.util.Log.
 */
public class Fabric {

    private static final String TAG = "Fabric";

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.d(TAG, "with " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
    }
}
