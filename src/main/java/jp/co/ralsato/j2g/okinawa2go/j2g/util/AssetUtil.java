/*
 * Reads a whole asset file into a String: it opens the named asset through the context's
 * AssetManager, copies it into memory in 1024-byte chunks and decodes the bytes as UTF-8. Errors
 * from opening or reading reach the caller, and only errors from closing are swallowed.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * アセットファイルを扱うユーティリティクラス
 */
public class AssetUtil {
    /**
     * アセット内に配置されたテキストファイル読み込み
     * @param context
     * @param fileName
     * @return
     * @throws Exception
     */
    public static String readAssetFile(Context context, String fileName) throws Exception {
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            AssetManager asset = context.getResources().getAssets();
            is = asset.open(fileName);
            baos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop, so an empty asset yields an
            // empty string.
            while ((len = is.read(b)) > 0) {
                baos.write(b, 0, len);
            }
            return new String(baos.toByteArray(), "utf-8");
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (null != baos) {
                    baos.close();
                }
            } catch (Exception ignore) {
            }
        }
    }
}
