/*
 * Builds the grid cells for a stamp rally course's spots. Each cell shows the spot's 1-based
 * number and name, and a stamped spot also shows either a fixed stamp drawable or, in AR mode, a
 * stamp image fetched over HTTP with basic auth. Callers set AR mode and the course id through the
 * setters, and getView reads them on every draw. getView inflates a new cell each time, ignoring
 * convertView, and sizes it as a square a third of the parent's width. It tags the stamp image
 * with the spot id so the download callback can skip a cell that no longer shows that spot.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.stamprally

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.nio.charset.StandardCharsets
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.model.data.ModelCourseSpot
import unnamed.ARStampRallyMascotDataManager

/**
 * スタンプラリー詳細画面　リストセル用のレイアウトクラス
 *
 */
class StampRallyDetailViewArrayAdapter(
    con: Context,
    private val env: AppEnvironment,
    objects: List<ModelCourseSpot>
) : ArrayAdapter<ModelCourseSpot>(con, 0, objects) {
    private val contxt: Context
    private val inflater: LayoutInflater
    private var unstableView: List<View> = ArrayList()
    /**
     * Read by getView: when true, stamped spots load their image from the server instead of
     * showing the fixed stamped drawable.
     */
    private var isArStamprally: Boolean = false
    /**
     * Passed as the stampId argument of the stamp URL lookup in AR mode, so setCourseId must run
     * before the list draws in that mode.
     */
    private var courseId: String = ""

    fun setArStamprally(isAR: Boolean) { isArStamprally = isAR }

    fun setCourseId(id: String) { courseId = id }

    init {
        inflater = LayoutInflater.from(con)
        contxt = con
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.item_stamprally_detail_view_cell, null)

        val holder = ViewHolder()
        holder.txtTitle = view.findViewById(R.id.txtTitle)
        holder.imgStmap = view.findViewById(R.id.stampRallyDatailStampRallyStamp)

        // Three cells fit across the parent; for example, a 900 px wide parent gives 300 x 300
        // cells.
        val width = parent.width / 3
        view.layoutParams = LinearLayout.LayoutParams(width, width)

        val model = getItem(position)
        if (model != null) {
            // spot name
            val tv = holder.txtTitle
            // Numbering starts at one, so position 0 shows as "1: <spotName>", cut off with an
            // ellipsis when the name is too long for one line.
            tv?.text = "${position + 1}: ${model.spotName}"
            tv?.setSingleLine(true)
            tv?.ellipsize = TextUtils.TruncateAt.END

            // stamp
            val imgStmap = holder.imgStmap
            if (imgStmap != null) {
                // The tag names the spot whose stamp this cell waits for; a recycled cell drops it.
                imgStmap.tag = null
                // A stamp shows only when the spot belongs to the rally and its stamped value is
                // non-zero. Otherwise INVISIBLE keeps the image's space so all cells keep the same
                // layout.
                if (StampRally.isStampRallySpot(env, model.spotId) && StampRally.getStampRallyStampedSpot(env, model.spotId) != 0) {
                    // Clears the image first, so in AR mode the cell stays blank until the
                    // download finishes, and stays blank if it fails.
                    imgStmap.setImageResource(0)
                    imgStmap.visibility = View.VISIBLE
                    if (isArStamprally) {
                        downloadStampImage(context, courseId, model.spotId, holder)
                    } else {
                        imgStmap.setImageResource(R.drawable.stamped)
                    }
                } else {
                    imgStmap.visibility = View.INVISIBLE
                }
            }
        }

        view?.tag = holder

        return view
    }

    /**
     * Every row reports id 0, so row ids cannot tell items apart.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Encodes "user:password" from two string resources as Base64 without line wraps, then looks
     * up the stamp URL and starts the download. The stampId!! call throws if stampId is null.
     */
    fun downloadStampImage(context: Context, stampId: String?, spotId: String?, holder: ViewHolder?) {
        val usr: String = context.getString(R.string.server_basicauth_user_mascot)
        val pw: String = context.getString(R.string.server_basicauth_password_mascot)
        val base64auth: String = Base64.encodeToString((usr + ":" + pw).toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)

        val stampImageUrl = ARStampRallyMascotDataManager.getInstance().getStampImageURL(context, stampId!!, spotId)
        // With no URL there is nothing to fetch, and the cell keeps the image cleared by getView.
        if (stampImageUrl == "") {
            return
        }

        // Set before the task starts, so postExecute can compare it with the spot it downloaded.
        holder?.imgStmap?.tag = spotId
        val callback = object : ARStampRallyMascotDataManager.DownloadImageURL.AsyncTaskCallback {
            override fun postExecute(bitmap: Bitmap?) {
                // A failed download leaves the cleared image as it is, and a cell recycled for
                // another spot meanwhile keeps its own.
                if (bitmap == null || holder?.imgStmap?.tag != spotId) {
                    return
                }
                holder?.imgStmap?.setImageBitmap(bitmap)
            }
        }
        val task = ARStampRallyMascotDataManager.DownloadImageURL(context, base64auth, callback)
        // The shared thread pool lets several cells download at the same time instead of queueing
        // behind each other.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stampImageUrl)
    }

    /**
     * getView fills only txtTitle and imgStmap and stores the holder as the cell's tag.
     */
    inner class ViewHolder {
        var txtTitle: TextView? = null
        var imgStmap: ImageView? = null
        var frameBackground: ImageView? = null
        var stampFrame: View? = null
    }
}
