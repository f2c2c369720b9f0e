/*
 * Loads profile icons into list cells and keeps downloaded bitmaps in a static map keyed by URL.
 * All instances share that map until clearCache empties it. A cached bitmap is set immediately;
 * otherwise the image is fetched on a background thread and applied only if the cell still belongs
 * to the same URL.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.twitter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import jp.co.ralsato.j2g.okinawa2go.R;

public class TwitterIconDownloader {
	/**
	 * Grows with every distinct icon URL fetched successfully and is emptied only by clearCache.
	 */
	public static HashMap<String, Bitmap> bitmapHash = new HashMap<String, Bitmap>();
	public void downloadTwitterIcon(final View convertView, final String url) {
		final ImageView imageViewIcon = (ImageView)convertView.findViewById(R.id.imageViewIcon);
		// Clearing first keeps a recycled cell from showing the previous user's icon while the new
		// one downloads.
		imageViewIcon.setImageBitmap(null);
		if (bitmapHash.keySet().contains(url) == true) {
			imageViewIcon.setImageBitmap(bitmapHash.get(url));
		} else {
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					return getBitmap(url);
				}
				@Override
				protected void onPostExecute(Bitmap bitmap) {
					super.onPostExecute(bitmap);
					if (bitmap != null) {
						bitmapHash.put(url, bitmap);
						// セルが再利用されていなければアイコンを反映する
						TextView hiddenUrlView = (TextView)convertView.findViewById(R.id.textViewHiddenImageURL);
						// The adapter writes each row's icon URL into this hidden view, so a
						// mismatch means the cell was rebound to another tweet. The bitmap is
						// still cached for that URL.
						if (hiddenUrlView.getText().toString().equals(url)) {
							imageViewIcon.setImageBitmap(bitmap);
						}
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
		}
	}
	
	/**
	 * Returns null on any exception or undecodable data. Failed URLs are never cached, so the next
	 * bind tries again.
	 */
	protected Bitmap getBitmap(String url) {
		Bitmap bitmap = null;
		try {
			final BufferedInputStream bufferedInputStream = new BufferedInputStream((InputStream)new URL(url).getContent());
			bitmap = BitmapFactory.decodeStream(bufferedInputStream);
			bufferedInputStream.close();
		} catch (Exception e) {
		}
		return bitmap;
	}
	
	public static void clearCache() {
		bitmapHash.clear();
	}
	
}
