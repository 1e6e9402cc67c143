// Stand-in for Fabric (io.fabric.sdk.android): a small working replacement written from this
// project's callers. It only logs which kits it was given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * The builder collects kits and a debug flag, and with() only logs them and returns the same
 * object.
 */
public class Fabric {

    private final Kit[] kits;
    private final boolean debuggable;

    Fabric(Kit[] kits, boolean debuggable) {
        this.kits = kits;
        this.debuggable = debuggable;
    }

    public static Fabric with(Fabric fabric) {
        Log.i("Fabric", "Started with " + Arrays.toString(fabric.kits)
                + ", debuggable " + fabric.debuggable);
        return fabric;
    }

    public static class Builder {
        private Kit[] kits = new Kit[0];
        private boolean debuggable;

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(kits, debuggable);
        }
    }
}
