/*
 * Reads geotagged photos from the device media store for the map. One query returns one framed
 * 66-pixel thumbnail per distinct rounded position inside optional bounds and day. Another returns
 * up to a given count of image URIs and orientations at one rounded position and optional day.
 * getMediaStoreImage then decodes a chosen URI, downscaled toward the screen size and rotated.
 * Filters are built as SQL text from numeric values, and every query sorts the newest photo first.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

public class MediaStoreUtil {

	/**
	 * マップイベント用
	 * @param cr
	 * @param searchCalendar
	 * @param latLngBounds
	 * @return
	 */
	public static List<DeviceImageMapData> getMapImageDataList(
		ContentResolver cr,
		Calendar searchCalendar,
		LatLngBounds latLngBounds
	) {
		List<DeviceImageMapData> imageList = new ArrayList<DeviceImageMapData>();

		// A null Calendar gives 0 and also drops the date filter below; otherwise the day window
		// starts at the exact instant the Calendar holds.
		long targetDateMS = (searchCalendar != null ? searchCalendar.getTimeInMillis() : 0);

		StringBuilder sbWhereCause = new StringBuilder();
		// Rows without a location are always excluded, so every result can be placed on the map.
		sbWhereCause.append(MediaStore.Images.Media.LATITUDE + " is not null AND " + MediaStore.Images.Media.LONGITUDE + " is not null");

		// 座標範囲指定
		if (latLngBounds != null) {
			// 緯度の幅の最小値
			double minLat = Math.min(latLngBounds.northeast.latitude, latLngBounds.southwest.latitude);
			// 経度の幅の最小値
			double minLng = Math.min(latLngBounds.northeast.longitude, latLngBounds.southwest.longitude);
			// 緯度の幅の最大値
			double maxLat = Math.max(latLngBounds.northeast.latitude, latLngBounds.southwest.latitude);
			// 経度の幅の最大値
			double maxLng = Math.max(latLngBounds.northeast.longitude, latLngBounds.southwest.longitude);

			// Strict comparisons, so a photo lying exactly on an edge of the bounds is left out.
			sbWhereCause.append(" AND " + MediaStore.Images.Media.LATITUDE + " > " + minLat);
			sbWhereCause.append(" AND " + MediaStore.Images.Media.LATITUDE + " < " + maxLat);
			sbWhereCause.append(" AND " + MediaStore.Images.Media.LONGITUDE + " > " + minLng);
			sbWhereCause.append(" AND " + MediaStore.Images.Media.LONGITUDE + " < " + maxLng);
		}

		if (searchCalendar != null) {
			sbWhereCause.append(" AND " + MediaStore.Images.Media.DATE_TAKEN + " >= " + targetDateMS);
			// The window is one day, 86,400,000 ms, from the start instant inclusive to the end
			// exclusive.
			sbWhereCause.append(" AND " + MediaStore.Images.Media.DATE_TAKEN + " < " + (targetDateMS + (24 * 60 * 60 * 1000)));
		}

		Cursor imageCursor = cr.query(
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			null,
			sbWhereCause.toString(),
			null,
			MediaStore.Images.ImageColumns.DATE_TAKEN + " desc");

		// Tracks positions already used; since rows come newest first, the newest photo at each
		// rounded position wins.
		HashSet<LatLng> setUsePosition = new HashSet<LatLng>();

		if (imageCursor != null) {
			
			boolean isRead = imageCursor.moveToFirst();
			while (isRead) {
		        // idを取得する
		        long deviceImageId = imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
		        // 緯度経度を取得する。
				double lat = imageCursor.getDouble(imageCursor.getColumnIndex(MediaStore.Images.Media.LATITUDE));
				double lng = imageCursor.getDouble(imageCursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
				// 端末の向きを取得する
				int deviceImageOrientation = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));

				// 座標の丸め
				lat = LatLngUtil.roundLatLng(lat);
				lng = LatLngUtil.roundLatLng(lng);
				LatLng latLng = new LatLng(lat, lng);

				// The position is marked used even when no thumbnail comes back, so older photos
				// at that spot are not tried.
				if (!setUsePosition.contains(latLng)) {
					// 緯度経度が未使用の場合
					setUsePosition.add(latLng);

					// サムネイルを取得する。
					Bitmap thumbNailBmp = MediaStore.Images.Thumbnails.getThumbnail(cr, deviceImageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);

					if (thumbNailBmp != null) {
						DeviceImageMapData data = new DeviceImageMapData();
						data.latitude = lat;
						data.longitude = lng;
						data.thumbnail = createMapThumbnail(thumbNailBmp, deviceImageOrientation);
						imageList.add(data);
					}
				}

				isRead = imageCursor.moveToNext();
			}
			imageCursor.close();
		}
		return imageList;
	}

	// サムネイル作成処理
	protected static Bitmap createMapThumbnail(Bitmap originalBitmap, int deviceImageOrientation) {
        // Fixed 66 by 66 square; the aspect ratio of the source is not kept.
        int thumbnailSize = 66;

        Matrix matrix = new Matrix();
		matrix.postRotate((float)deviceImageOrientation);	// 向きを設定する

        // サムネイル作成
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, thumbnailSize, thumbnailSize, false);

		Bitmap thumbnailBitmap;
		if (deviceImageOrientation != 0) {
			// For right-angle orientations the rotated square stays 66 by 66.
			thumbnailBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, thumbnailSize, thumbnailSize, matrix, false);
			// A mutable copy is needed because setPixel below fails on an immutable bitmap.
			thumbnailBitmap = thumbnailBitmap.copy(thumbnailBitmap.getConfig(), true);
		} else {
			thumbnailBitmap = scaledBitmap.copy(scaledBitmap.getConfig(), true);
		}

		// 枠を描画する
        for (int yCnt = 0; yCnt < thumbnailBitmap.getHeight(); yCnt++) {
	        for (int xCnt = 0; xCnt < thumbnailBitmap.getWidth(); xCnt++) {
				// On a 66-pixel square, rows and columns 0 to 3 and 62 to 65 become white, index 4
				// and 61 form a grey ring, and 5 to 60 keep the photo.
				if (yCnt >= 4 && yCnt < (thumbnailBitmap.getHeight() - 4) &&
						xCnt >= 4 && xCnt < (thumbnailBitmap.getWidth() - 4)) {
					if (yCnt >= 5 && yCnt < (thumbnailBitmap.getHeight() - 5) &&
							xCnt >= 5 && xCnt < (thumbnailBitmap.getWidth() - 5)) {
						continue;
					}
					// 内枠
					thumbnailBitmap.setPixel(xCnt, yCnt, 0xff989898);
					continue;
				}
				// 白枠
				thumbnailBitmap.setPixel(xCnt, yCnt, 0xffffffff);
			}
		}
		return thumbnailBitmap;
	}

	/**
	 * Matches images at one point: the window of plus or minus 0.0000005 is half the 1e-6 step of
	 * roundLatLng, so e.g. 26.212345 selects 26.2123445 up to but not including 26.2123455,
	 * roughly the photos whose rounded position equals it. yyyymmdd is parsed as yyyy-MM-dd in the
	 * default time zone; null or unparsable text gives 0 and no date filter.
	 */
	public static List<DeviceImageData> getMapImageDataList(
		ContentResolver cr,
		double searchLatitude,
		double searchLongitude,
		String yyyymmdd,
		int count
	) {
		List<DeviceImageData> imageList = new ArrayList<DeviceImageData>();

		long targetDateMS = 0;
		if (yyyymmdd != null) {
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        	try {
        		Date date = sdf.parse(yyyymmdd);
        		targetDateMS = date.getTime();

        	} catch (ParseException e) {
        		OGLogUtility.OGLog(e.toString());
	               
        		targetDateMS = 0;
        	}
        }

		StringBuilder sbWhereCause = new StringBuilder();

		// 座標完全一致
		sbWhereCause.append(MediaStore.Images.Media.LATITUDE + " >= " + (searchLatitude - 0.0000005d));
		sbWhereCause.append(" AND " + MediaStore.Images.Media.LATITUDE + " < " + (searchLatitude + 0.0000005d));
		sbWhereCause.append(" AND " + MediaStore.Images.Media.LONGITUDE + " >= " + (searchLongitude - 0.0000005d));
		sbWhereCause.append(" AND " + MediaStore.Images.Media.LONGITUDE + " < " + (searchLongitude + 0.0000005d));

		if (targetDateMS != 0) {
			sbWhereCause.append(" AND " + MediaStore.Images.Media.DATE_TAKEN + " >= " + targetDateMS);
			sbWhereCause.append(" AND " + MediaStore.Images.Media.DATE_TAKEN + " < " + (targetDateMS + (24 * 60 * 60 * 1000)));
		}

		Cursor imageCursor = cr.query(
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			null,
			sbWhereCause.toString(),
			null,
			MediaStore.Images.ImageColumns.DATE_TAKEN + " desc");

		if (imageCursor != null) {
			
			int getCount = 0;
			boolean isRead = imageCursor.moveToFirst();
			while (isRead) {
		        // idを取得する
		        long deviceImageId = imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));

		        // 端末の向きを取得する
				int deviceImageOrientation = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));

				Uri deviceImageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, deviceImageId);

				DeviceImageData data = new DeviceImageData();
				data.orientation = deviceImageOrientation;
				data.uri = deviceImageUri;
				imageList.add(data);

				getCount++;
				// Checked after adding, so at most count items are returned, and a count of zero
				// or less still returns the first match.
				if (getCount >= count) {
					break;
				}

				isRead = imageCursor.moveToNext();
			}
			imageCursor.close();
		}
		return imageList;
	}

	public static Bitmap getMediaStoreImage(
		ContentResolver cr,
		WindowManager wm,
		Uri bmpUri,
		int orientation
	) {
		Bitmap bitmap = null;
		Display disp = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
        disp.getMetrics(metrics);

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream inputStream = cr.openInputStream(bmpUri);
			BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();

			// Integer ratio of image to screen on each axis, the larger one taken; e.g. 4000 by
			// 3000 on a 1080 by 1920 screen gives max(3, 1) = 3. An image smaller than the screen
			// gives 0, which the decoder treats as 1, and the decoder may round the value down to
			// a power of two.
			int scale = Math.max(options.outWidth / metrics.widthPixels, options.outHeight / metrics.heightPixels);

			// RGB_565 uses two bytes per pixel and drops alpha, halving memory against ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inSampleSize = scale;
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			// The stream is reopened because the bounds pass has already read and closed the first
			// one.
			inputStream = cr.openInputStream(bmpUri);
			bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
			if (orientation != 0) {
				Matrix m = new Matrix();
				m.postRotate((float)orientation);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
			}

		} catch (OutOfMemoryError e) {
			OGLogUtility.OGLog(e.getLocalizedMessage());
	
		} catch (FileNotFoundException e) {
			OGLogUtility.OGLog(e.getLocalizedMessage());
	
		} catch (IOException e) {
			OGLogUtility.OGLog(e.getLocalizedMessage());
		}
		return bitmap;
	}

	public static class DeviceImageMapData {
		public double latitude;
		public double longitude;
		public Bitmap thumbnail;
	}

	public static class DeviceImageData {
		public int orientation;
		public Uri uri;
	}
}
