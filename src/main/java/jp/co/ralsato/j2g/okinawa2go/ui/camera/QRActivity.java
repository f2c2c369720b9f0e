/*
 * Shows the back camera's preview in a SurfaceView, decodes preview frames as barcodes with ZXing,
 * and opens a screen chosen by the decoded text. onResume registers this activity as the surface
 * callback, surfaceCreated opens the camera, and surfaceChanged sizes the preview, installs the
 * frame callback and starts the preview one second later. Each frame goes through onPreviewFrame
 * and readQRCode; a failed decode starts an autofocus, and a successful focus requests one more
 * frame. The shared flag mIsCameraStopped lets frames through only while the preview runs. onPause
 * removes the callbacks and releases the camera; if opening fails without the camera permission,
 * RequestPermissionFragment asks for it, and a grant re-runs initCamera.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.camera;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.RequestPermissionFragment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.stamprally.StampRally;
import jp.co.ralsato.j2g.okinawa2go.ui.tool.ToolWebViewActivity;

/**
 * Implements the surface, autofocus and preview callbacks itself, so the camera and holder get
 * `this`; RequestPermissionFragment calls the listener methods below.
 */
public class QRActivity extends BaseActivity implements
        SurfaceHolder.Callback, Camera.AutoFocusCallback, Camera.PreviewCallback,
        RequestPermissionFragment.RequestPermissionListener {

    private static final String LOGTAG = "QRActivity: ";
    private SurfaceView mSurfaceView;
    /**
     * Null whenever no camera is held; every release path sets it back to null, and callbacks
     * check it before use.
     */
    private Camera mCamera;

    // 閉じる
    private Button mCloseButton;
    // カメラ映像の停止制御フラグ
    private boolean mIsCameraStopped = true;

    public QrShadeView mQrShadeView;
    private TextView mInfoTextView;

    /**
     * Created on the main thread in onCreate, so the delayed preview start in surfaceChanged also
     * runs on the main thread.
     */
    private Handler mMyHandler;
    private RequestPermissionFragment mFragment;

    boolean chatteringSuppression;

    // オートフォーカス実行中フラグ
    private boolean mIsFocusing;

    // 読み取りパーミッション要求コード
    public static final int PERMISSION_REQUEST_CAMERA = 0x01;

    // 監視パーミッション
    String[] USE_PERMISSIONS = {Manifest.permission.CAMERA};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        mMyHandler = new Handler();

        // 閉じる
        mCloseButton = findViewById(R.id.btn_close);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 閉じるボタンタップ時にActivityを終了させる
                finish();
            }
        });

        mQrShadeView = findViewById(R.id.qr_shade_view);

        mInfoTextView = findViewById(R.id.info_textview);
        // Bottom padding equals the shade view's bottom line coordinate; requireNonNull throws if
        // that coordinate is null, which would end onCreate.
        mInfoTextView.setPadding(0,0,0, Objects.requireNonNull(mQrShadeView.getBottomLineCoordinate()).intValue());

        // パーミッション確認用フラグメントの初期化
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Reuses a fragment already attached under this tag, for example after recreation, so a
        // second copy is not added; commitNow attaches a new one at once so openCamera can use it.
        mFragment = (RequestPermissionFragment) getSupportFragmentManager().findFragmentByTag("permissionFragment");
        if(mFragment == null){
            mFragment = new RequestPermissionFragment();
            transaction.add(mFragment, "permissionFragment");
            transaction.commitNow();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // カメラの再取得
        initCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // カメラの解放
        destroyCamera();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * カメラのプレビューからQR番号を取り出すメソッド
     *
     * @param data   カメラのプレビュー画像
     * @param camera カメラ
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        //カメラ未取得または停止中の場合は何もしない
        if (mCamera == null || mIsCameraStopped) {
            return;
        }

        // Reads the preview size that surfaceChanged set, so frame dimensions match the buffer
        // layout.
        final int width = mCamera.getParameters().getPreviewSize().width;
        final int height = mCamera.getParameters().getPreviewSize().height;
        // The crop covers the whole frame, unmirrored; with the default NV21 preview format the
        // luminance plane is the first width*height bytes of data.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        readQRCode(bitmap);
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Cleared before anything else so the next failed decode may start a new autofocus.
        mIsFocusing = false;
        if (success) {
            if(mCamera != null) {
                // After a successful focus, one more frame is requested so decoding is retried on
                // the focused image.
                mCamera.setOneShotPreviewCallback(this); // プレビュー画像をもらうコールバック設定
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (mCamera == null) {
            return;
        }

        // プレビュールーチンの調整（プレビューの設定を行う）
        Camera.Parameters parameters = mCamera.getParameters();

        // コンテナのサイズに合わせてプレビューの種類決定
        List<Camera.Size> suuports = parameters.getSupportedPreviewSizes();
        Camera.Size picSize = null;
        List<Camera.Size> picSizes = parameters.getSupportedPictureSizes();
        int sizeWidth = 0;
        int sizeHeight = 0;
        int selectedWidth = 0;
        int selectedHeight = 0;
        Camera.Size selectedPreviewSize = null;
        // Preview sizes are landscape while the surface is portrait, so a size fits when height >=
        // w and width >= h. The first size is always taken as a start; a later fitting size
        // replaces it only if either side is smaller. Example with w=1080, h=1920 and sizes
        // 1920x1080, 1280x720, 2560x1440: 1920x1080 is taken, 1280x720 is too small, 2560x1440 is
        // not smaller, so 1920x1080 stays.
        for (Camera.Size size : suuports) {
            sizeHeight = size.height;
            sizeWidth = size.width;
            if(selectedPreviewSize == null){
                selectedPreviewSize = size;
                selectedWidth = sizeWidth;
                selectedHeight = sizeHeight;
                continue;
            }

            if(sizeHeight < w || sizeWidth < h){
                continue;
            }

            //幅か高さが小さい方を選択する
            if (size.width < selectedPreviewSize.width || size.height < selectedPreviewSize.height) {
                selectedPreviewSize = size;
                selectedWidth = sizeWidth;
                selectedHeight = sizeHeight;
            }
        }
        parameters.setPreviewSize(selectedPreviewSize.width, selectedPreviewSize.height);
        LogEx.d(LOGTAG + "surfaceChanged: selectedPreviewSize.width: " + selectedPreviewSize.width + " 、" + "selectedPreviewSize.height: " + selectedPreviewSize.height);

        // 画像の最大サイズ
        for (Camera.Size size : picSizes) {
            // Keeps picture sizes whose aspect ratio matches the preview within 0.001 and takes
            // the one larger in both sides; for 1920x1080 (1.7778), 4000x2250 matches. If none
            // match, the picture size is left unchanged.
            double diff = Math.abs((double) size.width / size.height - (double) selectedPreviewSize.width / selectedPreviewSize.height);
            if (diff < 0.001) {
                if (picSize == null) {
                    picSize = size;
                } else if (size.width > picSize.width && size.height > picSize.height) {
                    picSize = size;
                }
            }
        }
        if (picSize != null) {
            parameters.setPictureSize(picSize.width, picSize.height);
        }

        // フォーカスモードの設定
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            LogEx.d(LOGTAG + "surfaceChanged: FocusMode=FOCUS_MODE_CONTINUOUS_PICTURE");
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            LogEx.d(LOGTAG + "surfaceChanged: FocusMode=FOCUS_MODE_AUTO");
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // パラメーター等の設定
        mCamera.setParameters(parameters);
        // Sets a fixed 90 degrees, replacing the rotation that setCameraDisplayOrientation applied
        // in openCamera.
        mCamera.setDisplayOrientation(90);


        //Viewの向きに応じてプレビュー画像を拡大（わずかに拡大される）
        double screenRatio = (double) w / (double) h;
        // Height over width because the 90 degree rotation maps the camera's height onto the
        // view's width.
        double selectedRatio = (double) selectedHeight / (double) selectedWidth;

        int finalWidth;
        int finalHeight;
        // Example: w=1080, h=1800 gives 0.6 > 0.5625 for 1920x1080; finalHeight stays 1080, the
        // view height becomes 1080*1920/1080=1920, and topMargin is -(1920-1800)/2=-60, so the
        // overflow is cropped evenly top and bottom.
        if(screenRatio > selectedRatio){
            //縦に合わせる
            if(selectedHeight<w){
                finalHeight = w;
                finalWidth = selectedWidth * finalHeight / selectedHeight;
            } else {
                finalHeight = selectedHeight;
                finalWidth = selectedWidth;
            }

            mSurfaceView.getLayoutParams().height = w * finalWidth / finalHeight;
            int topMargin = -(finalWidth - h) / 2;
            ((LinearLayout.LayoutParams) mSurfaceView.getLayoutParams()).topMargin = topMargin;
            LogEx.d(LOGTAG + "surfaceChanged: topMargin=" + topMargin);
        } else {
            //横にあわせる
            if(selectedWidth<h){
                finalHeight = selectedHeight * h / selectedWidth;
                finalWidth = h;
            } else {
                finalHeight = selectedHeight;
                finalWidth = selectedWidth;
            }
            mSurfaceView.getLayoutParams().width = h * finalHeight / finalWidth;
            int leftMargin = -(finalHeight - w) / 2;
            ((LinearLayout.LayoutParams) mSurfaceView.getLayoutParams()).leftMargin = leftMargin;
            LogEx.d(LOGTAG + "surfaceChanged: leftMargin=" + leftMargin);
        }
        // Requests every frame; onPreviewFrame discards frames while mIsCameraStopped is true.
        mCamera.setPreviewCallback(this);

        mMyHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the start if the camera was released during the delay or the preview is
                // already running; clearing the flag opens the gate in onPreviewFrame.
                if (mCamera != null && mIsCameraStopped) {
                    mCamera.startPreview();
                    mIsCameraStopped = false;

                }
            }
        }, 1000);
    }

    private void doAutoFocus() {
        if (mCamera != null) {
            try {
                // Cancels any focus in progress before starting a new one. mIsFocusing is set only
                // after autoFocus returns, so on an exception it keeps its old value.
                mCamera.cancelAutoFocus();
                mCamera.autoFocus(this);
                mIsFocusing = true;
            } catch (Exception e) {
                // オートフォーカスに失敗した場合はなにもしない
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // カメラのオープン
        openCamera(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // カメラの解放
        if (mCamera != null) {
            // Clearing the callback before stopPreview and release stops further frames reaching
            // this activity.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches not consumed by a child view reach the activity; each press starts a new
        // focus.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                doAutoFocus();
                break;
        }
        return super.onTouchEvent(event);
    }

    private void initCamera() {
        // カメラのSurfaceViewへのコールバックを設定
        mSurfaceView = findViewById(R.id.preview);
        // Making the view visible again lets a new surface be created, which triggers
        // surfaceCreated and reopens the camera.
        mSurfaceView.getHolder().addCallback(this);
        mSurfaceView.setVisibility(SurfaceView.VISIBLE);
    }

    private void destroyCamera() {
        // カメラのSurfaceViewへのコールバックの設定を解除
        mSurfaceView = findViewById(R.id.preview);
        // The callback is removed before the view is hidden, so surfaceDestroyed does not run for
        // this teardown; the release below does the work and also marks the preview stopped.
        mSurfaceView.getHolder().removeCallback(this);
        mSurfaceView.setVisibility(SurfaceView.GONE);

        // カメラのリリース
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mIsCameraStopped = true;
        }
    }

    private void openCamera(SurfaceHolder holder) {
        // Releases a camera still held from an earlier surface before opening again.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }

        // 背面カメラをオープン
        try {
            mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            mIsFocusing = false;
            setCameraDisplayOrientation(Camera.CameraInfo.CAMERA_FACING_BACK);

        } catch (Exception e) {
            // カメラを開けなかった
            destroyCamera();

            // Asks only when the permission is missing; other open failures leave the preview
            // hidden.
            if (!mFragment.isAllowedAllPermissions(USE_PERMISSIONS)) {
                LogEx.d(LOGTAG + "パーミッションが許可されていない");
                mFragment.requestPermissions(PERMISSION_REQUEST_CAMERA, USE_PERMISSIONS);
            }
        }
        try {
            if (mCamera != null) {
                // Skipped when opening failed, so the surface callbacks that follow find mCamera
                // null and return.
                mCamera.setPreviewDisplay(holder);
            }
        } catch (Exception e) {
            // カメラの設定に失敗
            OGLogUtility.OGLog(e.toString());
        }
    }

    private void setCameraDisplayOrientation(int cameraId) {
        Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int rotation = this.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        // Turns the display rotation into degrees; unknown values count as 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;

            default:
                break;
        }
        int result;
        // Example: a back camera mounted at 90 on an unrotated display gives (90-0+360)%360=90. A
        // front camera at 270 with a 90 degree display gives 0, and the mirror step keeps 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            // 鏡の時は補正
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(result);
    }

    /**
     * QRコード読み取り
     */
    private void readQRCode(BinaryBitmap bitmap) {
        // decode throws when the frame has no readable code, which is the usual case, so the catch
        // covers ordinary misses.
        Reader reader = new MultiFormatReader();
        try {
            Result result = reader.decode(bitmap);
            actionByQRCode(result.getText());
        } catch (Exception e) {
            // QRコードが認識できなかった場合は、AutoFocusを開始する
            if (!mIsFocusing) {
                doAutoFocus();
            }
        }
    }

    /**
     * QRコードに応じたアクションを決める
     */
    private void actionByQRCode(String qrCode) {
        // The lowercase prefix check also matches https and upper-case schemes.
        if (qrCode.toLowerCase(Locale.ROOT).startsWith("http")) {
            // Stopping the preview and setting the flag before leaving the screen keeps later
            // frames from starting a second action.
            mCamera.stopPreview();
            mIsCameraStopped = true;
            HashMap<String, String> logparams = new HashMap<>();
            logparams.put(AppLogger.REMARKS_URL, qrCode);
            AppLogger.getInstance(this)
                    .log(getFunctionID(), getScreenID(), 530, 1, getDataType(), getScreenID(), null, logparams);

            //外部スタンプラリーQR処理
            Intent intent;
            // Tries three external stamp rally entries by index; an entry with an empty domain is
            // skipped. The first entry that returns a rewritten URL opens it in an external viewer
            // and ends the method.
            for(int i = 0; i < 3; i++){
                Map<String, String> stampRallyInfo = StampRally.Companion.getMapForExternalStampRallyWithIndex(i);

                if(stampRallyInfo.get("domain").isEmpty()) continue;

                try {
                    URL url = new URL(qrCode);
                    Uri targetUrl = StampRally.Companion.getModifiedURLForExternalStampRally(this, url, stampRallyInfo);
                    if(targetUrl == null) continue;

                    intent = new Intent(Intent.ACTION_VIEW, targetUrl);
                    startActivity(intent);
                    return;
                } catch (MalformedURLException e) {
                    OGLogUtility.OGLog(e.toString());
                } catch (UnsupportedEncodingException e) {
                    OGLogUtility.OGLog(e.toString());
                }
            }

            Uri uri = Uri.parse(qrCode);
            String host = uri.getHost();
            String screen = uri.getQueryParameter("screen");
            String kbn = uri.getQueryParameter("kbn");
            final String HOST_NAME = getString(R.string.qr_str_host);

            // When no stamp rally entry matches, the URL opens in the in-app web view.
            intent = new Intent(this, ToolWebViewActivity.class);
            intent.setData(uri);
            startActivity(intent);
        } else {
            mCamera.stopPreview();
            mIsCameraStopped = true;
            HashMap<String, String> logparams = new HashMap<>();
            logparams.put(AppLogger.REMARKS_INFO, qrCode);
            AppLogger.getInstance(this)
                    .log(getFunctionID(), getScreenID(), 1405, 1, getDataType(), getScreenID(), null, logparams);
            // URL以外の場合は情報画面を表示する
            Intent intent = new Intent(this, QRResultActivity.class);
            // The raw decoded text goes to the result screen under this extra key.
            intent.putExtra("extraQrResultContents", qrCode);
            startActivity(intent);
        }
    }

    @Override
    public void onClickPositive() {
        LogEx.d(LOGTAG + "ポジティブボタン押下");
        // The "package:" URI opens this app's details page in system settings, where the camera
        // permission can be granted.
        String packageName = "package:" + getPackageName();
        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(packageName));
        startActivity(settingsIntent);

    }

    @Override
    public void onClickNegative() {
        LogEx.d(LOGTAG + "ネガティブボタン押下");
        // Ends the activity when the user declines to go to settings.
        super.onBackPressed(); // Activity終了
    }

    @Override
    public String createRationaleMessage(int requestCode) {
        return getResources().getString(R.string.camera_permission_off_dialog_message);
    }

    @Override
    public String createRationaleTitle() {
        return null;
    }

    @Override
    public void onAllowPermission() {
        LogEx.d(LOGTAG + "パーミッション許可");
    }

    @Override
    public void onDenyPermission() {
        LogEx.d(LOGTAG + "パーミッション拒否");
    }

    @Override
    public void onAllowPermissions(int requestCode) {
        // Re-registers the surface callback and shows the view, so the surface cycle opens the
        // camera again now that it is allowed.
        chatteringSuppression = false;
        initCamera();
    }

    @Override
    public void onPermissionRequestIsRejected(int requestCode) {
        LogEx.d(LOGTAG + "パーミッションが許可されていない");
    }

    @Override
    public int getFunctionID() {
        // These IDs, with the screen ID below, are passed to AppLogger in actionByQRCode.
        return 108;
    }

    @Override
    public int getDataType() {
        return 108;
    }

    @Override
    public int getScreenID() {
        return 1601;
    }
}
