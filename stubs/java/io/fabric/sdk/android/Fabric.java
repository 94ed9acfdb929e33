/*
 * Stand-in for the outside crash/usage reporting library (Fabric), which no package registry
 * here serves. It only writes to android.util.Log and does nothing else.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d("Fabric", "with(" + kit.getClass().getSimpleName() + ")");
        }
    }
}
