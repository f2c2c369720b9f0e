/*
 * Builds bitmaps: a 64×64 center-cropped thumbnail from an image file, and a bitmap drawn from a
 * drawable resource.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class ViewUtil {

	public static Bitmap createThumbnailImage(String in_file) {
		// 1. 描画サイズを取得  
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// First decode reads only the image dimensions into opt, without loading pixels.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(in_file, opt);
	  
		// Example: a 3000×2000 image gives 31 and 21, so inSampleSize is 21, and the decoder
		// rounds it down to 16. Images under 94 px on a side give 0, which the decoder treats as
		// 1.
		int outWidth = opt.outWidth / 94;
		int outHeight = opt.outHeight / 94;
		// 2. とりあえず,inSampleSizeは,縦幅,横幅の小さい方をとる.  
	    int scale = (outWidth > outHeight) ? outHeight : outWidth;  
	    opt.inSampleSize = scale;	  
	    opt.inJustDecodeBounds = false;	// 3. ここ大事.  
	    opt.inPurgeable = true;
	    
	    Bitmap src = BitmapFactory.decodeFile(in_file, opt);
	  
	    if( src != null ) {
	    	return createThumbnailClipImage(src);
	    }
	    else {
	    	// A failed decode returns null here.
	    	return src;
	    }
	}
	
	protected static Bitmap createThumbnailClipImage(Bitmap src) {
		int x = 0, y = 0, width = 0, height = 0;  
		// 縦と横で長さの短い方にあわせて、正方形でバッチリ切り取る  
		if( src.getHeight() > src.getWidth() ) {  
			x = 0;  
			// Centers the square on the longer side: 300×500 gives y = 100 and a 300×300 crop.
			y = (src.getHeight() - src.getWidth()) / 2;  
			width = height = src.getWidth();  
		} else {  
			x = (src.getWidth() - src.getHeight()) / 2;  
			y = 0;  
			width = height = src.getHeight();  
		}  
		
		Bitmap bmp = Bitmap.createBitmap(src, x, y, width, height);
		// The result is always 64×64, whatever the crop size.
		bmp = Bitmap.createScaledBitmap(bmp, 64, 64, true);
		
		return bmp;  
	}
	

	public static Bitmap createBitmapFromShape(final Resources res, final int drawbleId) {
		
		Drawable dr = res.getDrawable(drawbleId);

		final int width = dr.getIntrinsicWidth();
		final int height = dr.getIntrinsicHeight();
		// The drawable needs a positive intrinsic size; a drawable without one reports -1, which
		// createBitmap rejects. ARGB_4444 stores fewer bits per color than ARGB_8888.
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bm);
		dr.setBounds(0, 0, width, height);    
		dr.draw(canvas);        
		
		return bm;
	}
}
