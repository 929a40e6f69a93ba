// Stand-in for the Facebook Android SDK (can't be had here): routes activity results; this stand-in answers sign-ins itself, so none is its own.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Never handled here; the SDK's manager passes sign-in results on.
                    return false;
                }
            };
        }
    }
}
