// Stands in for the Google Play services app behind SupportMapFragment: its view is MapStandInView and getMapAsync answers with the map it hosts.
package stubs.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The fragment's own lifecycle code still runs (it finds no Play services app and stays idle); what the
 * host would give it, the map view and the GoogleMap, comes from here. As with the real fragment,
 * onMapReady is called on the main thread after getMapAsync returns, once per call.
 */
@Implements(value = SupportMapFragment.class, isInAndroidSdk = false)
public class ShadowSupportMapFragment {
    private GoogleMap map;

    /** The map this fragment's host keeps (the one getMapAsync answers with). */
    public static GoogleMap mapOf(SupportMapFragment fragment) {
        return ((ShadowSupportMapFragment) Shadow.extract(fragment)).map();
    }

    GoogleMap map() {
        if (map == null) {
            map = ShadowGoogleMap.create();
        }
        return map;
    }

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapStandInView view = new MapStandInView(inflater.getContext());
        view.attach(ShadowGoogleMap.of(map()));
        return view;
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        MapsHost.checkMainThread();
        if (callback == null) {
            throw new NullPointerException("callback must not be null.");
        }
        GoogleMap ready = map();
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
    }
}
