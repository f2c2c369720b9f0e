// Stands in for the Google Play services app behind StreetViewPanoramaFragment: its view shows the panorama's place and heading, and getStreetViewPanoramaAsync answers with the panorama it hosts.
package stubs.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The platform fragment's own lifecycle code still runs (it finds no Play services app and stays idle);
 * the panorama view and the StreetViewPanorama come from here. onStreetViewPanoramaReady is called on the
 * main thread after getStreetViewPanoramaAsync returns, once per call.
 */
@Implements(value = StreetViewPanoramaFragment.class, isInAndroidSdk = false)
public class ShadowStreetViewPanoramaFragment {
    private StreetViewPanorama panorama;

    /** The panorama this fragment's host keeps. */
    public static StreetViewPanorama panoramaOf(StreetViewPanoramaFragment fragment) {
        return ((ShadowStreetViewPanoramaFragment) Shadow.extract(fragment)).panorama();
    }

    StreetViewPanorama panorama() {
        if (panorama == null) {
            panorama = MapsHost.wrapper(StreetViewPanorama.class);
        }
        return panorama;
    }

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.rgb(0x87, 0xae, 0xd8));
        view.setTextColor(Color.BLACK);
        ShadowStreetViewPanorama.of(panorama()).attach(view);
        return view;
    }

    @Implementation
    protected void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        MapsHost.checkMainThread();
        if (callback == null) {
            throw new NullPointerException("callback must not be null.");
        }
        StreetViewPanorama ready = panorama();
        new Handler(Looper.getMainLooper()).post(() -> callback.onStreetViewPanoramaReady(ready));
    }
}
