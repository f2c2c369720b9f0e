package jp.co.ralsato.j2g.okinawa2go.ui.camera;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * QRコード領域の算出ロジック
 *
 */
class RectUtil {

    /**
     * QRコード領域の算出<br>
     * コンテナサイズから指定比率のサイズのRectFを生成する。
     *
     * @param baseRect 枠
     * @param ratio    比率
     * @return 指定比率のRect
     */
    public static RectF scaleRectF(RectF baseRect, double ratio) {
        double d = 1 - ratio;
        double widthDiff = baseRect.width() * d / 2;
        double heightDiff = baseRect.height() * d / 2;
        RectF outputRect = new RectF(baseRect);
        outputRect.inset((float) widthDiff, (float) heightDiff);
        return outputRect;
    }

    /**
     * QRコード領域の算出<br>
     * RectFの座標を掛け算した新しいRectFを生成する
     *
     * @param baseRect 枠
     * @param density  乗数
     * @return 掛け算したRect
     */
    public static RectF applyDensityToRectF(RectF baseRect, double density) {
        return new RectF((float) (baseRect.left * density),
                (float) (baseRect.top * density),
                (float) (baseRect.right * density),
                (float) (baseRect.bottom * density));
    }

    /**
     * QRコード領域の算出<br>
     * RectFをRectに変換
     *
     * @param rectF 枠
     * @return 変換したRect
     */
    public static Rect rectFToRect(RectF rectF) {
        return new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
    }

}
