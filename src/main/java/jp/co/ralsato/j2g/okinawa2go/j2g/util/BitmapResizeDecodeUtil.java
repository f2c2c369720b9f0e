/*
 * Decodes a bitmap from a file or a resource at a reduced size. A first pass with
 * inJustDecodeBounds reads only the dimensions. getResizeThumbnailOption turns those dimensions
 * into a power-of-two sample size and the RGB_565 config, and a second pass decodes the pixels
 * with those options.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.FileInputStream;
import java.io.IOException;

public class BitmapResizeDecodeUtil {
    /**
     * サムネイル画像の取得
     * @param thumbnailPath サムネイル画像のパス
     * @param _sizePoint 画面サイズ
     * @return デコードしたbitmap
     */
    public static Bitmap getResizeThumbnailImageFromFile(String thumbnailPath, Point _sizePoint){
        Bitmap bmpImg = null;
        try{
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Decode bounds
            options.inJustDecodeBounds = true;
            // The file is opened twice because the bounds pass consumes the first stream, and an
            // IOException such as a missing file is swallowed, leaving null as the result.
            try(FileInputStream boundsStream = new FileInputStream(thumbnailPath)){
                BitmapFactory.decodeStream(boundsStream, null, options);
            }

            // Decode
            options = getResizeThumbnailOption(options, _sizePoint);
            try(FileInputStream imageStream = new FileInputStream(thumbnailPath)){
                bmpImg = BitmapFactory.decodeStream(imageStream, null, options);
            }

        }catch(IOException e){

        }
        return bmpImg;

    }

    /**
     * デフォルト画像等の取得
     * @param res リソース
     * @param resId リソースID
     * @param _sizePoint 画面サイズ
     * @return デコードしたbitmap
     */
    public static Bitmap getResizeThumbnailImageFromResource(Resources res, int resId , Point _sizePoint ){
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Decode bounds
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Decode
        options = getResizeThumbnailOption(options, _sizePoint );
        return BitmapFactory.decodeResource(res, resId, options);
    }

    private static BitmapFactory.Options getResizeThumbnailOption(BitmapFactory.Options options ,Point _sizePoint){
        // Picks the largest power of two not above outWidth / x. For example, width 1000 with x
        // 240 gives 4, so the loop sets 2, then 4, and stops at 8. An image no wider than x keeps
        // the default sample size and decodes without subsampling, and x must be non-zero for
        // wider images.
        if(options.outWidth> _sizePoint.x){
            // 必要なサイズと重ねる
            int chgSize = options.outWidth/ _sizePoint.x;
            for(int insVal = 2;insVal <= chgSize;insVal *= 2){
                options.inSampleSize = insVal;
            }
        }
        // ARGB8888だとでかいらしい
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // デコード
        options.inJustDecodeBounds = false;

        return options;
    }

}
