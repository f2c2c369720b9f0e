/*
 * Downloads one image over HTTP on a background thread and decodes it into a Bitmap using the
 * options given to the constructor. doInBackground stores the result in the image field and
 * returns it, and onPostExecute() returns that stored field.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

public class GetWebImageAsyncTask  extends AsyncTask<String, Void, Bitmap>{
	/**
	 * 取得したImageビットマップ情報
	 */
	private Bitmap image;
	/**
	 * The constructor replaces this default, so the caller's options control decoding.
	 */
	BitmapFactory.Options options = new BitmapFactory.Options();
	/**
	 * コンストラクタ
	 */
	public GetWebImageAsyncTask(BitmapFactory.Options options){
		this.options = options;
	}

	/**
	 * バックグランド処理でWebから画像を取得
	 */
	@Override
	protected Bitmap doInBackground(String... pUrl) {
    	Bitmap bitmap = null;
    	HttpURLConnection httpCon = null;
   		try {
	    	URL urlSrc = new URL(pUrl[0]);
	    	httpCon = (HttpURLConnection)urlSrc.openConnection();

	    	httpCon.setRequestMethod("GET");
	    	httpCon.setInstanceFollowRedirects(false);
	    	httpCon.setDoOutput(false);
	    	httpCon.setDoInput(true);
	    	httpCon.setUseCaches(true);
	    	httpCon.connect();

	    	InputStream in = httpCon.getInputStream();
	    	try {
	    		// decodeStream returns null for data it cannot decode, so bitmap may be null
	    		// without an exception.
	    		bitmap = BitmapFactory.decodeStream(in, null, options);
	    	} finally {
	    		try {
	    			in.close();
	    		} catch (IOException ignored) {
	    		}
	    	}
			image = bitmap;
		} catch (Exception e) {
			// Any failure, such as a malformed URL or an empty pUrl, yields null.
			bitmap = null;
		} finally {
			if (httpCon != null) {
				httpCon.disconnect();
			}
		}

		return bitmap;
	}

	/**
	 * 取得した画像を返す
	 */
	protected Bitmap onPostExecute() {
		try {
			return image;
		} catch (Exception e) {
			OGLogUtility.OGLog(e.toString());
			return null;
		}
		
	}

	

}
