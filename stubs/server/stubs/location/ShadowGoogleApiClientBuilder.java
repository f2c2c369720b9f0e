// Stands in for the Google Play services app's side of GoogleApiClient.Builder: build() gives a client connected by this stand-in host.
package stubs.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

/** Keeps what the app adds (APIs, callbacks, listeners) and builds a StandInApiClient from it. */
@Implements(value = GoogleApiClient.Builder.class, isInAndroidSdk = false)
public class ShadowGoogleApiClientBuilder {
    @RealObject GoogleApiClient.Builder realBuilder;

    private Context context;
    private final List<Api<?>> apis = new ArrayList<>();
    private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();
    private final List<GoogleApiClient.OnConnectionFailedListener> failedListeners = new ArrayList<>();

    @Implementation
    protected void __constructor__(Context context) {
        this.context = context;
    }

    @Implementation
    protected void __constructor__(Context context, GoogleApiClient.ConnectionCallbacks connected, GoogleApiClient.OnConnectionFailedListener failed) {
        this.context = context;
        // Null callbacks and listeners are stored as given. The real Builder rejects a null
        // connected or failed listener with a NullPointerException.
        callbacks.add(connected);
        failedListeners.add(failed);
    }

    @Implementation
    protected GoogleApiClient.Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
        apis.add(api);
        return realBuilder;
    }

    @Implementation
    protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks listener) {
        callbacks.add(listener);
        return realBuilder;
    }

    @Implementation
    protected GoogleApiClient.Builder addOnConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener) {
        failedListeners.add(listener);
        return realBuilder;
    }

    @Implementation
    protected GoogleApiClient build() {
        if (apis.isEmpty()) {
            throw new IllegalArgumentException("must call addApi() to add at least one API");
        }
        return new StandInApiClient(context, apis, callbacks, failedListeners);
    }
}
