package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * Downloads one URL into mSaveFile on the shared thread pool. Success means
 * HttpRequestUtil.getServerFile returned 200. The result goes to an optional CallBackTask on the
 * UI thread.
 */
public class AsyncDownloadItem extends AsyncTask<String, Void,Boolean > {
	/**
	 * ダウンロード後のコールバック
	 *
	 */
    public static class CallBackTask {
    	/**
    	 * コンストラクタ
    	 */
        public CallBackTask() {
        }

        /**
         * 再定義必須の完了通知メソッド
         * @param isResult	処理結果  true:成功 false:失敗
         */
        public void downloaded(boolean isResult) {
        }
        /**
    	 *  再定義用の完了通知メソッド
         * @param isResult 処理結果  true:成功 false:失敗
         * @param callObject 任意のオブジェクト
         */
        public void downloaded(boolean isResult, Object callObject) {
        }
        /**
    	 *  再定義用の完了通知メソッド
         * @param isResult 処理結果  true:成功 false:失敗
         * @param callPosition 任意のポジション
         */
        public void downloaded(boolean isResult, int callPosition) {
        }
    }
    Context mContext;
    File mSaveFile;
    CallBackTask mCallBackTask = null;
    /**
     * -1 means no position was given. onPostExecute uses the position overload only when this is 0
     * or more.
     */
    int mPosition = -1;
    Object mObject = null;

    /**
     * コンストラクタ
     * @param context	コンテキスト
     * @param saveFile	保存先ファイル
     */
    public AsyncDownloadItem(Context context, File saveFile) {
        this.mSaveFile = saveFile;
        this.mContext = context;
        mCallBackTask = null;
        mPosition = -1;
        mObject = null;
    }

    /**
     * コンストラクタ
     * @param context	コンテキスト
     * @param saveFile	保存先ファイル
     * @param callPosition 任意のポジション
     */
    public AsyncDownloadItem(Context context, File saveFile,int callPosition) {
        this(context, saveFile);
        mPosition = callPosition;
    }

    /**
     * コンストラクタ
     * @param context	コンテキスト
     * @param saveFile	保存先ファイル
     * @param callObject 任意のオブジェクト
     */
    public AsyncDownloadItem(Context context, File saveFile,Object callObject) {
        this(context, saveFile);
        mObject = callObject;
    }

    /**
     * コールバック先の設定
     * @param callBackTask CallBackTask
     */
    public void setOnCallBack(CallBackTask callBackTask) {
        mCallBackTask = callBackTask;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        boolean flag = false;
        // Only the first URL is used. Any status other than 200 counts as failure.
        if(HttpURLConnection.HTTP_OK == HttpRequestUtil.getServerFile(mContext, urls[0], mSaveFile)){
            flag = true;
        }
        return Boolean.valueOf(flag);
    }

    /**
     * タスク実行
     * @param url 取得先URL
     */
    public void executeEx(String url){
        // 並列処理実行
    	super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);
    }
    @Override
    protected void onPostExecute(Boolean result) {
        // Exactly one downloaded overload is called. A non-null object wins over a position, so
        // setting both reports only the object. With no callback set, the result is dropped.
        if(null != mCallBackTask){
            if(null != mObject){
                mCallBackTask.downloaded(result.booleanValue(), mObject);
            }else if(-1 < mPosition){
                mCallBackTask.downloaded(result.booleanValue(),mPosition);
            }else{
                mCallBackTask.downloaded(result.booleanValue());
            }
        }
    }
}
