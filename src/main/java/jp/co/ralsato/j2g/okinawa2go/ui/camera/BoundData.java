/*
 * Tracks one spot's on-screen box: its ID, title, mascot data, current rect, and a default rect
 * captured the first time a rect is set. During a zoom, sizeDiff holds the pending height change
 * and refSizeDiff the change already applied, and getScale turns their sum into a ratio against
 * the default height. applySizeDiffToRect rebuilds the current rect from the default rect at that
 * scale, keeps the old center, and folds the pending change into refSizeDiff. Getters return
 * copies, so callers can't change the stored rects.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.camera;

import android.graphics.Rect;
import android.graphics.RectF;

class BoundData
{
    // スポットID
    private String itemId;
    // スポット名
    private String title;
    // ズーム時のサイズ差分
    private double sizeDiff = 0;
    /**
     * The height difference already applied to curRect relative to defaultRect, recomputed by each
     * applySizeDiffToRect call.
     */
    private double refSizeDiff = 0.0;
    // 現在の座標位置
    private Rect curRect;
    /**
     * Null until the first setCurRect or saveDefaultRect call. getDefaultRect, getScale and
     * applySizeDiffToRect need it set.
     */
    private Rect defaultRect;
    private MascotDataManager.MascotData mascotData;

    public BoundData() { this.curRect = new Rect();}
    // ------------------------------------------------------------------------
    public String getItemId() {
        return itemId;
    }
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
    // ------------------------------------------------------------------------
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    // ------------------------------------------------------------------------
    public double getSizeDiff() {
        return sizeDiff;
    }
    public void setSizeDiff(double sizeDiff) {
        this.sizeDiff = sizeDiff;
    }
    // ------------------------------------------------------------------------
    public double getRefSizeDiff() {
        return refSizeDiff;
    }
    public void setRefSizeDiff(double refSizeDiff) {
        this.refSizeDiff = refSizeDiff;
    }
    // ------------------------------------------------------------------------
    public MascotDataManager.MascotData getMascotData() {
        return mascotData;
    }
    public void setMascotData(MascotDataManager.MascotData mascotData) {
        this.mascotData = mascotData;
    }

    // ------------------------------------------------------------------------
    void setCurRect(Rect rt) {
        // The rect is copied so later edits by the caller don't move this box. Only the first call
        // fixes the default size.
        this.curRect = new Rect(rt);
        if (defaultRect == null) saveDefaultRect();
    }

    void setCurRectF(RectF rt) {
        setCurRect(RectUtil.rectFToRect(rt));
    }
    // ------------------------------------------------------------------------
    Rect getCurRect() { return new Rect(curRect); }

    RectF getCurRectF() {
        return new RectF(curRect);
    }

    // ------------------------------------------------------------------------
    // 現在の大きさを基準として保存
    public void saveDefaultRect() {
        defaultRect = new Rect(curRect);
    }
    public Rect  getDefaultRect()  { return new Rect(defaultRect); }
    public RectF getDefaultRectF() { return new RectF(defaultRect); }

    // ------------------------------------------------------------------------
    // 現在の大きさでの倍率  (1を基準)
    public double getScale() {
        // Example: default height 100, refSizeDiff 20 and sizeDiff 10 give 130 / 100 = 1.3. With
        // both diffs at 0 the scale is 1.
        return (defaultRect.height() + (refSizeDiff + sizeDiff)) / defaultRect.height();
    }

    public void applySizeDiffToRect() {
        final double scale = getScale();
        RectF rt = new RectF(defaultRect);
        Rect rtOld = new Rect(curRect);
        rt = RectUtil.scaleRectF(rt, scale);
        // The int casts truncate the scaled edges.
        curRect = new Rect((int) rt.left, (int) (rt.top), (int) (rt.right), (int) (rt.bottom));
        int dx = rtOld.centerX() - curRect.centerX();
        int dy = rtOld.centerY() - curRect.centerY();
        // Shifting by the change in center keeps the box centered where it was before rescaling.
        curRect.offset(dx, dy);
        // 初期化
        sizeDiff = 0.0;
        // Measured from the truncated integer height, so rounding carries into later scales. With
        // sizeDiff now 0, getScale returns the scale just applied.
        refSizeDiff = curRect.height() - defaultRect.height();
    }

    /**
     * Both diffs are cleared first, so the rect is rebuilt at scale 1.0 around its current center.
     */
    public void resetSizeDiffAndRect() {
        setRefSizeDiff(0.0);
        setSizeDiff(0.0);
        applySizeDiffToRect();
    }
}
