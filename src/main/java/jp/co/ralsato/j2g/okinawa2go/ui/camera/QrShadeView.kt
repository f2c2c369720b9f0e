/*
 * Dims the whole display except a centred square scanning window, then outlines that window with a
 * thin white border and four thicker L-shaped corner brackets. All sizes come from the display
 * metrics rather than the view's own bounds, so the drawing only lines up when the view spans the
 * full screen. The window is the display width minus 20 dp on each side and is centred vertically,
 * and bottomLineCoordinate holds one third of the gap above it.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import jp.co.ralsato.j2g.okinawa2go.R

/**
 * QR読み取り枠の外側を影で覆い、枠線を描画するView
 *
 */
class QrShadeView : View {

    private val rootWidth = resources.displayMetrics.widthPixels.toFloat()
    private val rootHeight = resources.displayMetrics.heightPixels.toFloat()

    var bottomLineCoordinate : Float? = null

    /**
     * Constructor.
     *
     * @param context コンテキスト
     */
    @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle)

    init {
        // Twice the 20 dp side margin used in onDraw, rounded the same way. Width 1080 at density
        // 3 gives a 960 px frame.
        val frameMinWidth = rootWidth - 2 * (20 * resources.displayMetrics.density).toInt()
        // With a height of 2160 and a 960 px frame, the gap above is 600 and the value is 200.
        bottomLineCoordinate = ((rootHeight - frameMinWidth)/2) / 3
    }

    /**
     * 描画処理
     */
    override fun onDraw(canvas: Canvas) {
        // 背景描画
        val bg = Paint()
        bg.color = resources.getColor(R.color.qr_shade_color)
        // Each corner bracket arm is 49 dp long; at density 3 that is 147 px.
        val frameHeight : Int = (49 * resources.displayMetrics.density).toInt()
        val marginWidth : Int = (20 * resources.displayMetrics.density).toInt()
        val frameMinWidth = rootWidth - marginWidth * 2

        // 上
        var top = (rootHeight - frameMinWidth) / 2
        val path = Path()
        // The outer rectangle is added clockwise and the window counter-clockwise, so under the
        // default non-zero fill rule the window stays as an unshaded hole.
        path.addRect(0f, 0f, rootWidth, rootHeight, Path.Direction.CW)
        path.addRect(marginWidth.toFloat(), top, rootWidth - marginWidth, rootHeight - top, Path.Direction.CCW)
        canvas.drawPath(path, bg)

        val paint = Paint()
        paint.color = Color.WHITE
        paint.strokeWidth = 1.0f
        paint.style = Paint.Style.STROKE
        canvas.drawRect(Rect(marginWidth, top.toInt(), (rootWidth - marginWidth).toInt(), (rootHeight - top).toInt()), paint)

        val cornerPaint = Paint()
        cornerPaint.color = Color.WHITE
        cornerPaint.strokeWidth = 2.0f
        cornerPaint.style = Paint.Style.STROKE
        val cornerPath = Path()
        // Each bracket starts 1 px outside the border, so the 2 px stroke sits just outside the 1
        // px outline; at density 3 on a 1080 x 2160 screen, the top-left bracket runs from (59,
        // 746) up to (59, 599) and then right to (206, 599).
        val space = 1F
        // 左上
        cornerPath.moveTo(marginWidth - space, top + frameHeight - space) // startpoint
        cornerPath.rLineTo(0F, -frameHeight.toFloat())
        cornerPath.rLineTo(frameHeight.toFloat(), 0F)
        // 左下
        cornerPath.moveTo(marginWidth + frameHeight - space, rootHeight - top + space) // startpoint
        cornerPath.rLineTo(-frameHeight.toFloat(), 0F)
        cornerPath.rLineTo(0F, -frameHeight.toFloat())
        // 右上
        cornerPath.moveTo(rootWidth - marginWidth + space, top + frameHeight - space) // startpoint
        cornerPath.rLineTo(0F, -frameHeight.toFloat())
        cornerPath.rLineTo(-frameHeight.toFloat(), 0F)
        // 右下
        cornerPath.moveTo(rootWidth - marginWidth - frameHeight + space, rootHeight - top + space) // startpoint
        cornerPath.rLineTo(frameHeight.toFloat(), 0F)
        cornerPath.rLineTo(0F, -frameHeight.toFloat())

        canvas.drawPath(cornerPath, cornerPaint)

        super.onDraw(canvas)
    }

}
