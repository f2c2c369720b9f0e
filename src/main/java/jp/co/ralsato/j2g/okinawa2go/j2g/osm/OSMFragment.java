/*
 * Shows an OSMMapView with the OpenStreetMap contributors credit, and lets callers configure it
 * before or after the view exists. Each setter stores its value in a field and applies it at once
 * if the map view is already there. onCreateView then replays the stored values onto each newly
 * inflated map, which is why the fields outlive the view. After view creation the fragment
 * notifies the host activity if it implements OSMFragmentListener. onDestroyView clears the
 * first-layout flag so the stored listener is added again to the next map.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.osm;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import jp.co.ralsato.j2g.okinawa2go.R;

import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapListener;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * 地点選択、目的地の経路表示の地図を表示するためのFragment
 *
 */
public class OSMFragment extends Fragment {
    //--------------------------------------------------------------------------------
    // parameter define
    //--------------------------------------------------------------------------------
    private OSMMapView mMapView = null;
    /**
     * Used only together with mInitialPoint. With no point set, neither the zoom nor the center is
     * applied.
     */
    private int mInitialZoom = 9;
    private GeoPoint mInitialPoint = null;
    private MapListener mMapListener = null;
    /**
     * Kept so that a touch block set before the view exists, or before it is recreated, is
     * reapplied in onCreateView.
     */
    private boolean mOnTouchDisabled = false;
    private MapView.OnFirstLayoutListener mOnFirstLayoutListener = null;
    private boolean mIsOnFirstLayoutListenerAdded = false;
    /**
     * The lower zoom bound is applied to every new map view, and can be changed through
     * setMapMinZoomLevel.
     */
    private int mMinZoomLevel = 2;


    //--------------------------------------------------------------------------------
    // system event
    //--------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_osm, container, false);
        TextView tv = (TextView) view.findViewById(R.id.copyright_textview);
        tv.setText(Html.fromHtml("\u00a9\ufe0e<a href=\"https://www.openstreetmap.org/copyright/\">OpenStreetMap</a> contributors"));
        // Without LinkMovementMethod the anchor in the credit text would show as a link but could
        // not be tapped.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        mMapView = (OSMMapView)view.findViewById(R.id.mapview_osm_fragment);
        mMapView.setMinZoomLevel(mMinZoomLevel);
        mMapView.setMaxZoomLevel(null);
        mMapView.setTilesScaledToDpi(true);
        mMapView.setBuiltInZoomControls(true);
        mMapView.setMultiTouchControls(true);
        // Center and zoom are applied only when a point was supplied, for example point (26.2,
        // 127.7) with the default zoom 9.
        if (mInitialPoint != null) {
            IMapController controller = mMapView.getController();
            controller.setZoom(mInitialZoom);
            controller.setCenter(mInitialPoint);
        }
        if (mMapListener != null) {
            mMapView.setMapListener(mMapListener);
        }
        if (mOnTouchDisabled) {
            // Returning true consumes every touch, so the map ignores panning, pinching and the
            // zoom buttons' gestures on the map itself.
            mMapView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        }
        // The flag keeps the stored listener from being added twice to the same map view.
        // addOnFirstLayoutListener sets it too when the map already exists.
        if (mOnFirstLayoutListener != null && !mIsOnFirstLayoutListenerAdded) {
            mMapView.addOnFirstLayoutListener(mOnFirstLayoutListener);
            mIsOnFirstLayoutListenerAdded = true;
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener call comes after onCreateView, so a host can safely call getMapView inside
        // onViewCreated.
        OSMFragmentListener listener = getListener();
        if(listener == null) {
            // インターフェースが実装されていないが、エラーとしない
            return;
        }
        listener.onViewCreated();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view is a new map, so the stored listener must be added to it again.
        mIsOnFirstLayoutListenerAdded = false;
    }

    //--------------------------------------------------------------------------------
    // own definition method
    //--------------------------------------------------------------------------------
    /**
     * アタッチされているアクティビティをリスナーのインスタンスとして取得する
     *
     * @return {@code OSMFragmentLister}のインスタンス
     */
    public OSMFragmentListener getListener() {
        // Returns null when the fragment is not attached, because getActivity is then null, or
        // when the activity does not implement OSMFragmentListener.
        FragmentActivity activity = getActivity();
        Object instance;
        if (activity instanceof OSMFragmentListener) {
            instance = activity;
        } else {
            // インターフェースが実装されていないが、エラーとしない
            instance = null;
        }
        return (OSMFragmentListener) instance;
    }

    /**
     * 初期表示の中心地点と、ズームレベルを指定する
     * {@code getMapView} メソッドによるインスタンス取得後に、指定しても同様に動作する
     * （この場合、同じ動作。インスタンス取得タイミング以降に指定可能とする）
     *
     * @param point 初期表示の中心地点
     * @param zoom 初期表示のズームレベル
     */
    public void setInitialPointAndZoom(GeoPoint point, int zoom) {
        // When called before the view exists, the values are only stored and are applied later in
        // onCreateView.
        mInitialZoom = zoom;
        mInitialPoint = point;
        if (mMapView != null) {
            IMapController controller = mMapView.getController();
            controller.setZoom(mInitialZoom);
            controller.setCenter(mInitialPoint);
        }
    }

    /**
     * ユーザの地図操作を監視するリスナーを設定する
     * {@code getMapView} メソッドによるインスタンス取得後に、指定しても同様に動作する
     * （この場合、同じ動作。インスタンス取得タイミング以降に指定可能とする）
     *
     * @param listener MapListenerのインスタンス
     */
    public void setMapListener(MapListener listener) {
        mMapListener = listener;
        if (mMapView != null) {
            mMapView.setMapListener(listener);
        }
    }

    /**
     * インスタンスを取得する
     *
     * @return {@code OSMMapView}のインスタンス
     */
    public OSMMapView getMapView() {
        // Returns null before onCreateView has run.
        return mMapView;
    }

    /**
     * OnTouchイベントを無効化する
     */
    public void setOnTouchDisabled() {
        // The flag makes the block survive view recreation, and setOnTouchEnabled clears it.
        mOnTouchDisabled = true;
        if (mMapView != null) {
            mMapView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        }

    }

    /**
     * OnTouchイベントの抑止を解除する
     */
    public void setOnTouchEnabled() {
        mOnTouchDisabled = false;
        if (mMapView != null) {
            // Removing the listener returns touch handling to the map's own gestures.
            mMapView.setOnTouchListener(null);
        }
    }

    /**
     * MapViewのレイアウト時に実行されるリスナーを登録する
     *
     * @param listener OnFirstLayoutListnerのインスタンス
     */
    public void addOnFirstLayoutListener(MapView.OnFirstLayoutListener listener) {
        // Only one listener is stored. A second call replaces the stored reference, but a listener
        // already added to the current map view stays on it.
        mOnFirstLayoutListener = listener;
        if (mMapView != null) {
            mMapView.addOnFirstLayoutListener(listener);
            mIsOnFirstLayoutListenerAdded = true;
        }
    }

    /**
     * 登録済みの{@code OnFirstLayoutListener} のリスナーを削除する。
     * 引数が <code>null</code> の場合には、<code>addOnFirstLayoutListener</code>メソッドで登録した
     * リスナーの登録を解除する
     *
     * @param listener 登録を解除するOnFirstLayoutListnerのインスタンス
     */
    public void removeOnFirstLayoutListener(MapView.OnFirstLayoutListener listener) {
        // A null argument removes the stored listener and forgets it, so it is not added to later
        // views. A non-null argument is removed only from the current map view, and the stored
        // listener is still added to the next view.
        if (listener == null) {
            listener = mOnFirstLayoutListener;
            mOnFirstLayoutListener = null;
            mIsOnFirstLayoutListenerAdded = false;
        }
        if (listener != null && mMapView != null) {
            mMapView.removeOnFirstLayoutListener(listener);
        }
    }

    /**
     * 地図のズームの下限を設定する
     *
     * @param minZoomLevel 最小のズーム値
     */
    public void setMapMinZoomLevel(int minZoomLevel) {
        // Stored so that a new map view created after this call also gets this lower bound.
        mMinZoomLevel = minZoomLevel;
        if (mMapView != null) {
            mMapView.setMinZoomLevel(minZoomLevel);
        }
    }

    /**
     * The host activity implements this to learn when the map view has been created and can be
     * used.
     */
    public interface OSMFragmentListener {
        void onViewCreated();
    }
}
