/*
 * SurfaceView that ties a legacy android.hardware.Camera to its surface lifecycle and delivers
 * captured bitmaps to a listener. surfaceCreated opens the front or back camera, chosen by the
 * constructor flag, and attaches the preview. surfaceChanged then picks the sizes whose shape best
 * matches the view and sets orientation and NV21 format before starting the preview.
 * surfaceDestroyed releases the camera. getCapture needs an open camera: it autofocuses, takes a
 * picture, decodes a downsampled copy, then scales, rotates and for the front camera flips it. It
 * passes the result to the listener and restarts the preview. isCameraPermissionOn records whether
 * opening the camera threw.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.CameraUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

/**
 * カメラ表示利用クラス
 */
public class ARCameraPreView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * カメラインスタンス
	 */
	private Camera mCamera;

	/**
	 * カメラID
	 */
	private int mSelectedCameeraId;

	/**
	 * プレビューの横幅
	 */
	private int mPreviewWidth;
	/**
	 * プレビューの縦幅
	 */
	private int mPreviewHeight;

    /**
     * キャプチャのコールバックリスナー
     */
	private ARCameraPreViewCaptureListener mCaptureListener;

	//カメラを開けたかどうか（権限）。
	private boolean isCameraPermissionOn = true;
	
	/**
	 * フロントカメラを利用するか
	 */
	private boolean mIsFrontCamera;

    /**
     * Receiver for the final bitmap. The capture paths call it on the camera callback thread.
     */
    public interface ARCameraPreViewCaptureListener {
        void ARCameraPreViewCaptureCallback(Bitmap bitmap);
    }

	/**
	 * Cameraのコールバック：プレビューフレーム取得時呼び出し
	 */
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Acts only when a listener is set. It unregisters the preview callback first, so at
			// most one frame is converted per registration.
			if (mCaptureListener != null) {
				mCamera.setPreviewCallback(null);
				// The NV21 frame is converted to a bitmap and then rotated 90 degrees into a new
				// bitmap. The unrotated source is recycled after the listener returns.
				Bitmap bitmap = getBitmapImageFromYUV(data, camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height);
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				mCaptureListener.ARCameraPreViewCaptureCallback(Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true));
				bitmap.recycle();
			}
    	}
    	public Bitmap getBitmapImageFromYUV(byte[] data, int width, int height) {
    		YuvImage yuvimage = new YuvImage(
    				data, 
    				ImageFormat.NV21, 
    				width, 
    				height, 
    				null); 
    		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
    		// The whole frame is re-encoded as JPEG at quality 80 and decoded back as RGB_565,
    		// which uses 2 bytes per pixel.
    		yuvimage.compressToJpeg(new Rect(0, 0, width, height), 80, baos); 
    		byte[] jdata = baos.toByteArray(); 
    		BitmapFactory.Options bitmapFatoryOptions = new BitmapFactory.Options();
    		bitmapFatoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    		return BitmapFactory.decodeByteArray(jdata, 0, jdata.length, bitmapFatoryOptions); 
    	} 
    };
	
    /**
     * イニシャライズ
     * @param context アクティビティ
     */
	public ARCameraPreView(Context context) {
		super(context);

		SurfaceHolder holder = getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Registering this view as the holder callback makes the surface lifecycle open, configure
		// and release the camera.
		holder.addCallback(this);
	}
	
	/**
	 * イニシャライズ（フロントカメラの設定を渡す）
	 * @param context
	 * @param isFrontCamera 表のカメラの場合はtrue、　裏のカメラの場合はfalse
	 */
	public ARCameraPreView(Context context, boolean isFrontCamera){
		this(context);
		mIsFrontCamera = isFrontCamera;
		
	}
    
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The camera is opened only while none is held, so a repeated surfaceCreated reuses
			// the open instance.
			if (mCamera == null) {
				
				//	利用するカメラのインデックスを取得
				if(mIsFrontCamera){
					mSelectedCameeraId = CameraUtil.getFrontCameraIndex();
				}
				else {
					mSelectedCameeraId = CameraUtil.getBackCameraIndex();
				}
	
				// A negative index means the requested camera was not found. The code then falls
				// back to Camera.open() and clears mIsFrontCamera, so orientation and flipping
				// follow back-camera rules.
				if (mSelectedCameeraId >= 0) {
					mCamera = Camera.open(mSelectedCameeraId);
				}
				else{
					//指定のカメラが無い端末の場合、デフォルトのカメラを利用
					mIsFrontCamera = false;
					mCamera = Camera.open();
				}
			}
		}
		catch (Exception e){
			// Any failure to open is recorded here; getCameraPermission reports it, and mCamera
			// stays null.
			isCameraPermissionOn = false;
		}

		if (mCamera != null){
			try {
				mCamera.setPreviewDisplay(holder);
			} 
			catch (IOException ioe) {
				OGLogUtility.OGLog(ioe.toString());
			}
		}
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		try {
			// Preview must stop before parameters change. If mCamera is null or any step throws,
			// the catch releases any held camera and logs the error.
			mCamera.stopPreview();
			Camera.Parameters cameraParam = mCamera.getParameters();
			// Picks the supported size whose height/width ratio is closest to the view's
			// width/height. For example, for a 1080x1920 view (0.5625), 1920x1080 scores 0 and
			// 640x480 scores 0.1875, so 1920x1080 wins.
			Camera.Size previewSize = getCameraPictuerSize(cameraParam.getSupportedPreviewSizes(),
                    width, height);
			mPreviewWidth = previewSize.width;
			mPreviewHeight = previewSize.height;

			cameraParam.setPreviewSize(mPreviewWidth, mPreviewHeight);
			// 正しい方向を設定
			mCamera.setDisplayOrientation(getAppropriateCameraOrientation());

			cameraParam.setPreviewFormat(ImageFormat.NV21);

			Camera.Size pictureSize = getCameraPictuerSize(cameraParam.getSupportedPictureSizes(),
                    width, height);
			cameraParam.setPictureSize(pictureSize.width, pictureSize.height);

			mCamera.setParameters(cameraParam);

			mCamera.startPreview();
		} catch (Exception e) {
			// カメラのリリース
			if(mCamera != null){
				mCamera.stopPreview();
		        mCamera.setPreviewCallback(null);
		        mCamera.release();
		        mCamera = null;
			}
			OGLogUtility.OGLog(e.toString());
		}

	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(mCamera != null){
			mCamera.stopPreview();
	        mCamera.setPreviewCallback(null);
	        mCamera.release();
	        mCamera = null;
		}
	}
	
    /**
     * 画面に合ったサイズの取得します
     * @param sizes カメラの対応サイズ一覧
     * @param w view領域の幅
     * @param h view領域の高さ
     * @return 設定すべきカメラのサイズ
     */
    public Camera.Size getCameraPictuerSize(List<Camera.Size> sizes, int w, int h) {
        // Ties keep the earlier size because the comparison is strict, and an empty list returns
        // null.
        double aspectRatio = (double) w / h;
        
        double lastRatio = Double.MAX_VALUE;
        Camera.Size size = null;
        for (Camera.Size s : sizes) {
            if( Math.abs( (double)s.height/s.width - aspectRatio ) < lastRatio ) {
                lastRatio = Math.abs( (double)s.height/s.width - aspectRatio );
                size = s;
            }
        }
        
        return size;
    }
    
    private int getAppropriateCameraOrientation() {
		// The camera index is looked up again from the facing flag rather than read from
		// mSelectedCameeraId.
		int selectedCameraId = mIsFrontCamera ? CameraUtil.getFrontCameraIndex() : CameraUtil.getBackCameraIndex();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(selectedCameraId, info);
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int degrees = 0;
        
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
        }
        
        // The camera's mounting angle is combined with the display rotation. For example, a back
        // camera at 90 with ROTATION_0 gives (90-0+360)%360 = 90. A front camera at 270 gives
        // (270+0)%360 = 270, and then (360-270)%360 = 90 to undo the mirror.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
            return result;
        } else {
            return (info.orientation - degrees + 360) % 360;
        }
    }
    
    /**
     * ピントが合ってから撮影し、画面サイズに合わせた画像をリスナーに返す
     */
    public void getCapture() {
    	// The picture is taken whether or not focus succeeded. Calling this before the camera is
    	// open throws from autoFocus.
    	mCamera.autoFocus(new Camera.AutoFocusCallback() {

    		/**
    		 * フォーカスが合わせた後、Jpegを切り取る。
    		 * @param success
    		 * @param camera
    		 */
			@Override
			public void onAutoFocus(boolean success, final Camera camera) {
				
	    		try {
	            	camera.setPreviewCallback(null);
	            	camera.takePicture(new Camera.ShutterCallback() {
	            		
	            		@Override
	            		public void onShutter() {
	            		}
	            	}, null, new Camera.PictureCallback() {
	            		@Override
	            		public void onPictureTaken(byte[] data, Camera camera) {
	                        // 画像のサイズだけを取得する
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(data, 0, data.length, options);

                            // 画面の縦、横サイズに十分なサイズの取得
                            int height = getHeight();
                            int width = getWidth();
                            // The camera image is landscape while the view is portrait, so
                            // outWidth is divided by the view height. For example, a 4000x3000
                            // image on a 1080x1920 view gives 4000/1920+1 = 3 and 3000/1080+1 = 3,
                            // so inSampleSize is 3.
                            int heightdata = options.outWidth / height + 1;
                            int widthdata = options.outHeight / width + 1;

                            // 取得の際の省略サイズを計算し設定
                            options.inJustDecodeBounds = false;
                            options.inSampleSize = Math.max(heightdata, widthdata);

                            // 設定にしたがって画像を取得
                            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                            // 画面の横幅と画像の縦幅の比を基準スケールとする
                            int bitmapWidth = bitmap.getWidth();
                            int bitmapHeight = bitmap.getHeight();
                            // The bitmap height becomes the on-screen width after rotation. With
                            // the example above, about 1000 pixels of height gives a scale of
                            // 1080/1000 = 1.08.
                            float baseScale = (float) width / bitmapHeight;

                            Matrix mat = new Matrix();
                            mat.postScale(baseScale, baseScale); // 拡大縮小
                            mat.postRotate(getAppropriateCameraOrientation()); // 得られた左右回転角度を正す
                            if (mIsFrontCamera) { // 前面カメラの場合
                                // The flip is applied after rotation, mirroring the rotated
                                // front-camera image.
                                mat.postScale(1.0f, -1.0f); // 上下反転
                            }

                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, mat, true);
                            mCaptureListener.ARCameraPreViewCaptureCallback(bitmap);

                            // The preview stops when a picture is taken, so it is restarted here
                            // after delivery.
                            camera.startPreview();
	            		}
	            	});
	            } 
	    		catch (Exception e) {
	        		// Only errors raised while starting the capture land here; the picture
	        		// callback runs later, outside this try.
	        		LogEx.d("Error: " + e.getMessage());
	            }
			}
    	});

    
    }
    
    /**
     * キャプチャ画像を受け取るリスナーを設定する。
     * @param listener キャプチャのリスナー
     */
    public void setOnCaptureListener( ARCameraPreViewCaptureListener listener) {

    	mCaptureListener = listener;

    }
    
	/**
	 * カメラの権限を持っているか。
	 * @return
	 */
	public boolean getCameraPermission(){
		
		// Stays true until an attempt to open the camera throws.
		return isCameraPermissionOn;
		
	}   
}
