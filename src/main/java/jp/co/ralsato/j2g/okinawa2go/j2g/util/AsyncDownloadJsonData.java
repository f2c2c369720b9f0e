/*
 * Fetches a JSON object over HTTP GET off the UI thread and hands it to a callback. A caller
 * builds the task, optionally with a pass-through object, registers a CallBackTask with
 * setOnCallBack and then calls executeEx. executeEx runs doInBackground on the shared thread pool,
 * so several downloads can overlap. doInBackground yields null when the device is offline, when
 * the status is not 200 or when any exception occurs. onPostExecute delivers that result, null
 * included, on the UI thread.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.ralsato.j2g.okinawa2go.R;

import org.json.JSONObject;

public class AsyncDownloadJsonData extends AsyncTask<String, Void,JSONObject > {
	Context mContext;
    /**
     * Stays null until setOnCallBack is called, and a result that arrives while it is null is
     * dropped.
     */
    CallBackTask mCallBackTask;
    /**
     * Handed back untouched with the result, and when it is non-null it selects the two-argument
     * downloaded overload.
     */
    Object mObject;

    /**
     * コンストラクタ
     * @param context	コンテキスト
     */
    public AsyncDownloadJsonData(Context context) {
        mContext = context;
        mObject = null;
    }

    /**
     * コンストラクタ
     * @param context	コンテキスト
     * @param callObject 任意のオブジェクト
     */
    public AsyncDownloadJsonData(Context context,Object callObject) {
        mContext = context;
        mObject = callObject;
    }

    @Override
    protected JSONObject doInBackground(String... urls) {
    	JSONObject jsonResult = null;
    	HttpURLConnection urlConnection = null;
    	BufferedInputStream bufferStream = null;
    	try{
	    	if (!Connectivity.isOnline(mContext)) {
	            return null;
	    	}
	
	        // Only the first URL argument is used, and any further arguments are ignored.
	        String strUrl = urls[0];
	        URL url = new URL(strUrl);
	        boolean bSSL = false;
	        if (url.getProtocol().indexOf("https") == 0){
	        	bSSL = true;
	        }
	        urlConnection = (HttpURLConnection)url.openConnection();
	        urlConnection.setRequestMethod("GET");
	        // The same resource integer is used as both the read timeout and the connect timeout,
	        // in milliseconds.
	        urlConnection.setReadTimeout(mContext.getResources().getInteger(R.integer.contents_connection_timeout));
	        urlConnection.setConnectTimeout(mContext.getResources().getInteger(R.integer.contents_connection_timeout));
	        urlConnection.connect();
	        
	        int response;
	        if (bSSL){
	        	response = urlConnection.getResponseCode();
	        }else{
	        	response = urlConnection.getResponseCode();
	        }
	        
	        // Any status other than 200, such as 204 or 404, returns null without reading the
	        // body, and the finally block still disconnects.
	        if (response != HttpURLConnection.HTTP_OK) {
	        	return null;
	        }
	        
	        bufferStream = new BufferedInputStream(urlConnection.getInputStream());
	        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	        byte[] data = new byte[1024];
	        while(true){
	            int readLen = bufferStream.read(data);
	            if(readLen == -1){
	                break;
	            }
	            if(readLen > 0){
	                outputStream.write(data, 0, readLen);
	            }
	        }
	        // The bytes are decoded with the platform default charset.
	        String contents = new String(outputStream.toByteArray());
	        // A body that is not a JSON object, for example an array or HTML, throws
	        // JSONException, and the catch below turns it into a null result.
	        jsonResult = new JSONObject(contents);
	
	    }
	    catch(Exception e){
	        LogEx.d("Exception：" + e);
	    }
	    finally{
	        if (bufferStream != null) {
	            try {
	                bufferStream.close();
	            } catch (IOException e) {
	                LogEx.d("Exception：" + e);
	            }
	        }
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }
    	
    	return jsonResult;
    }
    @Override
    protected void onPostExecute(JSONObject result) {
        // result may be null here, so callbacks have to handle a failed download.
        if(null != mCallBackTask){
            if(null != mObject){
                mCallBackTask.downloaded(result, mObject);
            }else{
                mCallBackTask.downloaded(result);
            }
        }
    }

    /**
     * タスク実行
     * @param url 取得先URL
     */
    public void executeEx(String url){
        // 並列処理実行
    	super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);
    }

    /**
     * コールバック先の設定
     * @param callBackTask CallBackTask
     */
    public void setOnCallBack(CallBackTask callBackTask) {
        mCallBackTask = callBackTask;

    }
    /**
	 * 完了通知コールバック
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
         * @param result jsonObject
         */
        public void downloaded(JSONObject result) {
        }
        /**
    	 * 再定義用の完了通知メソッド
         * @param result jsonObject
         * @param object 任意のオブジェクト
         */
        public void downloaded(JSONObject result, Object object) {
        }
    }
}
