/*
 * Shows a Street View panorama, or a web page in its place, above a small map that follows the
 * panorama. setupView reads the spot's coordinates, title, panorama ID and web URL from the
 * Intent, then requests the panorama and the map asynchronously. The panorama's listeners move the
 * map to each new panorama position and turn it with the panorama camera. mCurLatLng and
 * mPrevLatLng keep the last two positions, which dispatchTouchEvent uses to step onward when a
 * touch dispatch throws. getBearing turns the first panorama view toward the spot.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.streetview;

import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.webviewer.WebViewerFragment;

/*
 * StreetViewPanoramaFragmentを表示するクラス
 */
public class StreetViewActivity extends BaseActivity
        implements OnStreetViewPanoramaReadyCallback, OnMapReadyCallback {

    private StreetViewPanoramaFragment mStreetViewFragment;
    private StreetViewPanorama mStreetViewPanorama = null;
    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;

    /**
     * Spot position from the Intent, becoming 0.0,0.0 when the extras are missing; it is the map's
     * first target, the marker position and the fallback panorama position.
     */
    private LatLng mInitialLatLng;
    /**
     * Latest and previous panorama positions; both stay null until the first location change
     * arrives.
     */
    private LatLng mCurLatLng = null, mPrevLatLng = null;
    private String mSpotTitle = null;
    private String mPanoramaID = null;

    private String mWebURL = null;
    private WebViewerFragment mWebViewerFragment = null;

    @Override
    protected void setupView() {
        super.setupView();

        setContentView(R.layout.activity_streetview);

        Intent intent = getIntent();
        double latitude = intent.getDoubleExtra("extraStreetviewLatitude", 0.0);
        double longitude = intent.getDoubleExtra("extraStreetviewLongitude", 0.0);
        mInitialLatLng = new LatLng(latitude, longitude);
        mSpotTitle = intent.getStringExtra("extraStreetviewSpotTitle");
        mPanoramaID = intent.getStringExtra("extraStreetviewPanoramaID");
        mWebURL = intent.getStringExtra("extraStreetviewWebURL");

        mStreetViewFragment = (StreetViewPanoramaFragment) getFragmentManager()
                .findFragmentById(R.id.streetviewpanorama);

        // パノラマIDが無くWeb URLがある場合はWebページを表示
        if (mPanoramaID != null || mWebURL == null) {
            // The panorama is used when an ID exists or no URL was given; only a null ID with a
            // URL present puts a WebViewerFragment into the panorama's container.
            mStreetViewFragment.getStreetViewPanoramaAsync(this);
        } else {
            mWebViewerFragment = new WebViewerFragment();
            mWebViewerFragment.setWebPageURL(mWebURL);
            getSupportFragmentManager().beginTransaction().replace(R.id.streetviewpanorama, mWebViewerFragment).commit();
        }

        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.streetviewmap);
        mMapFragment.getMapAsync(this);

        Button closeButton = (Button) findViewById(R.id.street_view_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the base class back handling, then finish() closes this activity directly.
                StreetViewActivity.super.onBackPressed();
                StreetViewActivity.this.finish();
            }
        });
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {

        // リスナーセット
        panorama.setOnStreetViewPanoramaChangeListener(
                new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {
                    @Override
                    public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location) {
                        if (location != null && location.position != null) {
                            // 最初の位置に回転をかける
                            if (mCurLatLng == null) {
                                // Only for the first location, while mCurLatLng is still null: the
                                // camera turns over 1000 ms toward the spot from the panorama's
                                // position, keeping the current tilt and zoom.
                                StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera
                                        .Builder(mStreetViewPanorama.getPanoramaCamera())
                                        .bearing(getBearing(location.position, mInitialLatLng))
                                        .build();
                                mStreetViewPanorama.animateTo(camera, 1000);
                            }
                            // Shifted before the new value is stored, so mPrevLatLng holds the
                            // position before the current one.
                            mPrevLatLng = mCurLatLng;
                            mCurLatLng = location.position;

                            // Map再描画
                            if (mMap != null) {
                                // Only the map target changes here; its zoom, tilt and bearing are
                                // kept.
                                CameraPosition newPos = (new CameraPosition.Builder(mMap.getCameraPosition())
                                        .target(location.position)).build();
                                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(newPos));
                            }
                        }

                    }

                });

        panorama.setOnStreetViewPanoramaCameraChangeListener(
                new StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener() {
                    @Override
                    public void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera panoramaCamera) {
                        if (mMap == null) {
                            return;
                        }
                        // The map bearing follows the panorama heading; once a panorama position
                        // is known, the target is pinned to it, otherwise the target stays put.
                        CameraPosition.Builder builder = new CameraPosition.Builder(mMap.getCameraPosition())
                                .bearing(panoramaCamera.bearing);
                        if (mCurLatLng != null) {
                            builder.target(mCurLatLng);
                        }
                        CameraPosition newPos = builder.build();
                        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(newPos));
                    }
                });

        // 初回表示
        if (mPanoramaID != null) {
            // A panorama ID takes priority over the coordinates.
            panorama.setPosition(mPanoramaID);
        } else {
            panorama.setPosition(mInitialLatLng);
        }
        mStreetViewPanorama = panorama;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // A RuntimeException thrown during dispatch is logged and handled below rather than
            // propagated; that path returns false.
            return super.dispatchTouchEvent(ev);
        } catch (RuntimeException ex) {
            Log.e("StreetViewActivity", "RuntimeException in StreetViewPanorama", ex);

            // 過去の位置からの移動方向をもとに移動先を決める
            if (mStreetViewPanorama != null) {
                StreetViewPanoramaLocation location = mStreetViewPanorama.getLocation();
                if (location == null || location.position == null) {
                    // 位置が取れない場合は初期位置に戻す
                    mStreetViewPanorama.setPosition(mInitialLatLng);
                } else {
                    LatLng newPos;
                    // At the initial spot there is no direction to extend, so the same position is
                    // set again.
                    if (location.position.equals(mInitialLatLng)) {
                        newPos = location.position;
                    } else {
                        // 過去の位置と比較
                        LatLng prevLatLng = (mPrevLatLng != null) ? mPrevLatLng : mInitialLatLng;
                        // Extrapolates one step along the direction of travel as current +
                        // (current − previous); e.g. previous 26.2000,127.6800 and current
                        // 26.2001,127.6802 give 26.2002,127.6804. Without a previous position, the
                        // initial spot stands in for it.
                        double lat = location.position.latitude + (location.position.latitude - prevLatLng.latitude);
                        double lon = location.position.longitude + (location.position.longitude - prevLatLng.longitude);
                        newPos = new LatLng(lat, lon);
                    }
                    mStreetViewPanorama.setPosition(newPos);
                }
            }
        }
        return false;
    }


    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setCompassEnabled(false);

        // First view is centred on the spot at zoom 18 and tilt 65, facing north; the panorama
        // camera listener rotates it later.
        CameraPosition pos = new CameraPosition.Builder()
                .target(mInitialLatLng)
                .zoom(18.0f)
                .bearing(0.0f)
                .tilt(65f)
                .build();
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));

        // スポット名
        if (mSpotTitle != null) {
            Marker m = mMap.addMarker(new MarkerOptions().position(pos.target).title(mSpotTitle));
            m.showInfoWindow();

            // Returning true consumes the click, so the map skips its default marker handling and
            // only keeps the info window shown.
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    marker.showInfoWindow();
                    return true;
                }
            });
        }
    }


    /*
     *  角度計算　北が0度，東は90度
     */
    protected float getBearing(LatLng from, LatLng to) {
        double lat1 = from.latitude;
        double lat2 = to.latitude;
        double lng1 = from.longitude;
        double lng2 = to.longitude;
        // Worked case: when from equals to, fLat is 0 and fLng reduces to sin(lng2 − lng1) = 0,
        // atan2(0, 0) is 0, and the method returns 90.
        double fLat = Math.sin(((lat2 - lat1) * Math.PI / 180))
                * Math.cos((lng2 * Math.PI / 180));
        double fLng = Math.cos((lng1  * Math.PI / 180))
                * Math.sin((lng2  * Math.PI / 180))
                - Math.sin((lng1  * Math.PI / 180))
                * Math.cos((lng2  * Math.PI / 180))
                * Math.cos(((lat2 - lat1)  * Math.PI / 180));
        double degree = Math.atan2(fLat, fLng) * 180 / Math.PI;
        // Maps atan2's −180..180 range onto 0..360 before the +90 shift, so returned values lie
        // from 90 up to 450.
        if (degree < 0) {
            degree += 360;
        }
        degree += 90;   // 北基準なので東を90°で補正
        return (float)degree;
    }

    /**
     * Fixed identifiers reported through the base activity's overrides.
     */
    @Override
    public int getFunctionID() {
        return 121;
    }

    @Override
    public int getScreenID() {
        return 1204;
    }

    @Override
    public int getDataType() {
        return 121;
    }
}
