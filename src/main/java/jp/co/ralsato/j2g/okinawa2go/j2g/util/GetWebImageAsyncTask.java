package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

public class GetWebImageAsyncTask  extends AsyncTask<String, Void, Bitmap>{
	/**
	 * 取得したImageビットマップ情報
	 */
	private Bitmap image;
	BitmapFactory.Options options = new BitmapFactory.Options();
	/**
	 * コンストラクタ
	 */
	public GetWebImageAsyncTask(BitmapFactory.Options options){
	}

	/**
	 * バックグランド処理でWebから画像を取得
	 */
	@Override
	protected Bitmap doInBackground(String... pUrl) {
    	Bitmap map = null;
   		// Only the first URL argument is used. Redirects are not followed, so a moved image yields
   		// no bitmap.
   		try {
	    	URL urlSrc = new URL(pUrl[0].toString());
	    	HttpURLConnection httpCon = (HttpURLConnection)urlSrc.openConnection();

	    	httpCon.setRequestMethod("GET");
	    	httpCon.setInstanceFollowRedirects(false);
	    	httpCon.setDoOutput(false);
	    	httpCon.setDoInput(true);
	    	httpCon.setUseCaches(true);
	    	httpCon.connect();

	    	map = BitmapFactory.decodeStream(httpCon.getInputStream(), null, options);
			image = map;
		} catch (Exception e) {
			// Any failure, including an undecodable body, ends with a null bitmap.
			map = null;
		}

		return map;
	}

	/**
	 * 取得した画像を返す
	 */
	protected Bitmap onPostExecute() {
		// This takes no argument, so it does not override AsyncTask's callback. It returns the
		// bitmap kept by doInBackground, which is null until that finishes.
		try {
			return image;
		} catch (Exception e) {
			OGLogUtility.OGLog(e.toString());
			return null;
		}
		
	}

	

}
