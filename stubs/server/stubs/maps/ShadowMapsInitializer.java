// Stands in for the maps host's start-up (Google Play services maps): the host is there, so initialising succeeds.
package stubs.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = MapsInitializer.class, isInAndroidSdk = false)
public class ShadowMapsInitializer {

    @Implementation
    protected static int initialize(Context context) {
        return initialize(context, null, null);
    }

    @Implementation
    protected static int initialize(Context context, MapsInitializer.Renderer renderer, OnMapsSdkInitializedCallback callback) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        if (callback != null) {
            // The renderer argument is ignored and the callback always hears LEGACY, while the
            // real SDK reports the renderer it actually chose.
            callback.onMapsSdkInitialized(MapsInitializer.Renderer.LEGACY);
        }
        return ConnectionResult.SUCCESS;
    }
}
