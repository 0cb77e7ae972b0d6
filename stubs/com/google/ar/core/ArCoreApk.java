// Stand-in for ARCore's com.google.ar.core.ArCoreApk: the simulated device has ARCore installed.
package com.google.ar.core;

import android.content.Context;

public class ArCoreApk {
    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public enum Availability {
        SUPPORTED_INSTALLED(false, true);

        private final boolean transientState;
        private final boolean supported;

        Availability(boolean transientState, boolean supported) {
            this.transientState = transientState;
            this.supported = supported;
        }

        public boolean isTransient() {
            return transientState;
        }

        public boolean isSupported() {
            return supported;
        }
    }

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public Availability checkAvailability(Context context) {
        // Always installed, whatever the context; ARCore can also answer values such as
        // UNKNOWN_CHECKING or UNSUPPORTED_DEVICE_NOT_CAPABLE.
        return Availability.SUPPORTED_INSTALLED;
    }
}
