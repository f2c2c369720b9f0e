/*
 * Binds a list of model course spots to ListView rows that show a photo, a name, a description, a
 * stamp mark and a route marker with a label. getView inflates a row or reuses a recycled one
 * through a ViewHolder kept in the view's tag, then fills each part from the spot at that
 * position. Photos load through a lazily built Picasso instance whose OkHttp client sends basic
 * auth, and are cut to rounded corners by RoundedTransformation. For AR stamp rallies, setCourseId
 * and setARStampRally must be called before rows are drawn, because downloadStampImage uses the
 * stored course id to fetch a stamp bitmap in the background and shows it only if the row still
 * belongs to that spot.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.modelcourse

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation

import java.nio.charset.StandardCharsets

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.model.data.ModelCourseSpot
import jp.co.ralsato.j2g.okinawa2go.ui.stamprally.StampRally
import jp.co.ralsato.j2g.okinawa2go.util.OkHttpUtil

import unnamed.ARStampRallyMascotDataManager

/**
 * isStampRally switches the markers from START/GOAL to stamp rally numbering. A
 * stampRallyDesignType of 11 or 12 selects the gift exchange layout, while null or any other value
 * uses the numbered layout.
 */
class ModelCourseDetailSpotListArrayAdapter(con: Context, enviroment: AppEnvironment, objects: List<ModelCourseSpot>, val isStampRally :Boolean, val stampRallyDesignType : Int? = null) : ArrayAdapter<ModelCourseSpot>(con,0, objects) {

    private val inflater: LayoutInflater = LayoutInflater.from(con)

    private var env: AppEnvironment
    private var contxt:Context

    /**
     * Stays empty until setCourseId is called, and is passed as the stamp id when AR stamp images
     * are requested.
     */
    private var courseId:String = ""

    private var isARStampRally : Boolean = false

    fun setCourseId(id: String) { courseId = id }

    fun setARStampRally(isAR: Boolean) { isARStampRally = isAR }

    private var mDownloadIndex = 0

    internal var mVisibleTopPosition: Int = 0
    internal var mVisibleBottomPosition: Int = 0

    // Built once and shared by every row of this adapter.
    private val mPicasso: Picasso by lazy {
        // ユーザー名、パスワードを渡す
        val okHttpClient = OkHttpUtil.getOkHttpBuilderWithBasicAuth(getContext().resources.getString(R.string.server_basicauth_user), getContext().resources.getString(R.string.server_basicauth_password),
                emptyMap()).build()
        Picasso.Builder(context)
                .downloader(OkHttp3Downloader(okHttpClient))
                .build()
    }

    init {
        env = enviroment
        contxt = con
    }

    /**
     * Reuses convertView when the list hands one back, so every visibility, typeface and image set
     * below must be set again for each position; otherwise a row keeps the state of the spot it
     * showed before.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        // 特定の行(position)のデータを得る
        val holder :ViewHolder
        if(view == null){
            holder = ViewHolder()
            view = inflater.inflate(R.layout.item_modelcourse_detail_spot_list_cell, null)
            holder.imgIcon = view!!.findViewById(R.id.modelCourseDetailSpotListItemImageIcon) as ImageView
            holder.txtTitle  = view?.findViewById(R.id.modelCourseDetailSpotListItemTextTitle) as TextView
            holder.txtDetail = view?.findViewById(R.id.modelCourseDetailSpotListItemTextViewDetail) as TextView
            holder.imgStmap = view?.findViewById(R.id.modelCourseDatailStampRallyStamp) as ImageView
            holder.txtLabel = view?.findViewById(R.id.model_course_label) as TextView
            holder.ovalView = view?.findViewById(R.id.model_course_detail_ring)
            holder.lineView = view?.findViewById(R.id.model_course_detail_line)
            holder.bottomSpaceView = view?.findViewById(R.id.model_course_detail_bottom_space)
            holder.lineContainer = view?.findViewById(R.id.line_container)

            // The holder is stored in the tag so that a recycled row skips the findViewById
            // lookups.
            view!!.tag = holder
        }else{
            holder = view!!.tag as ViewHolder
        }
        val spot = getItem(position)
        if (spot != null) {
            val imgIcon = holder.imgIcon
            val txtTitle = holder.txtTitle
            val txtDetail = holder.txtDetail
            val txtLabel = holder.txtLabel
            val ovalView = holder.ovalView
            val lineView = holder.lineView
            val bottomSpaceView = holder.bottomSpaceView

            if (txtTitle != null) {
                //設定文字
                txtTitle.text = spot.spotName

                holder.txtTitle?.setSingleLine(true)
                holder.txtTitle?.ellipsize= TextUtils.TruncateAt.END
            }

            if(txtDetail!= null){
                //設定文字

                txtDetail.text = spot.spotEexplain
                txtDetail.setSingleLine(false)
                // The number of lines comes from an integer resource, so the detail text keeps a
                // fixed height from one row to the next.
                txtDetail.setLines(contxt.resources.getInteger(R.integer.modelcourse_detail_spotlist_detail_lines))
            }

            if (holder.imgStmap != null) {
                // Clearing the tag here means that an AR download started for this row's earlier
                // spot no longer matches, and its bitmap is dropped when it arrives.
                holder.imgStmap?.tag = null

                val isStamped = StampRally.isStampRallySpot(env,spot.spotId)

                // The stamp is shown only when the spot belongs to the stamp rally and its stamped
                // value is not zero; all other rows hide it.
                if ( isStamped && StampRally.getStampRallyStampedSpot(env,spot.spotId) != 0 ) {
                    // Clears the image left over from a recycled row, so nothing stale is shown
                    // while the AR download runs.
                    holder.imgStmap?.setImageResource(0)
                    holder.imgStmap?.setVisibility(View.VISIBLE)
                    if (isStampRally) {
                        //AR
                        if (isARStampRally) {
                            //AR
                            // The course id is passed as the stamp id, so the stamp image is
                            // looked up per course and spot.
                            downloadStampImage(getContext(),courseId,spot.spotId,holder)

                        } else{
                            holder.imgStmap?.setImageResource(R.drawable.stamped)
                        }
                    } else {
                        holder.imgStmap?.setImageResource(R.drawable.stamped)
                    }
                } else {
                    // INVISIBLE rather than GONE, so the layout keeps the stamp's space and rows
                    // stay aligned.
                    holder.imgStmap?.setVisibility(View.INVISIBLE)
                }
            }

            if (imgIcon != null) {
                    // Picasso shows the loading drawable until the photo arrives and no_image if
                    // the load fails. The image is fitted and center-cropped before the 15-pixel
                    // corner rounding is applied.
                    mPicasso.load(spot.photo1)
                        .placeholder(R.drawable.loading)
                        .error(R.drawable.no_image)
                        .fit()
                        .centerCrop()
                        .transform(RoundedTransformation(15, 0))
                        .into(imgIcon)
            }


            // No表記
            if (txtLabel != null && ovalView != null && lineView != null && bottomSpaceView != null) {
                if (isStampRally) {
                    // In design types 11 and 12, only the last row gets the bold gift exchange
                    // label, and its line container is hidden. Every other row hides the label,
                    // ring and line and shows only the line container.
                    if (stampRallyDesignType == 11 || stampRallyDesignType == 12) {
                        if (position == count - 1) {
                            holder.lineContainer?.visibility = View.GONE
                            txtLabel.visibility = View.VISIBLE
                            txtLabel.text = context.resources.getText(R.string.stamp_rally_gift_exchange_place)
                            txtLabel.typeface = Typeface.DEFAULT_BOLD
                            ovalView.visibility = View.GONE
                            lineView.visibility = View.GONE

                            bottomSpaceView.visibility = View.VISIBLE
                        } else {
                            holder.lineContainer?.visibility = View.VISIBLE
                            txtLabel.visibility = View.GONE
                            ovalView.visibility = View.GONE
                            lineView.visibility = View.GONE
                            bottomSpaceView.visibility = View.GONE
                        }
                    } else if (position == 0) {
                        // The typeface is reset to DEFAULT here and in the middle case because a
                        // recycled row may still carry the bold face of the last row.
                        txtLabel.typeface = Typeface.DEFAULT
                        txtLabel.text = "No.1"
                        ovalView.setBackgroundResource(R.drawable.xml_view_model_cource_ring)
                        lineView.visibility = View.VISIBLE
                        bottomSpaceView.visibility = View.GONE
                    } else if (position == count - 1) {
                        txtLabel.typeface = Typeface.DEFAULT_BOLD
                        txtLabel.text = context.resources.getString(R.string.stamp_rally_gift_exchange_place)
                        ovalView.setBackgroundResource(R.drawable.xml_view_model_cource_ring)
                        lineView.visibility = View.GONE
                        bottomSpaceView.visibility = View.VISIBLE
                    } else {
                        txtLabel.typeface = Typeface.DEFAULT
                        // The label is one-based: with 5 spots, position 2 gets "No.3", while
                        // position 4 takes the gift exchange branch above.
                        txtLabel.text = "No." + (position + 1)
                        ovalView.setBackgroundResource(R.drawable.xml_view_model_cource_oval)
                        lineView.visibility = View.VISIBLE
                        bottomSpaceView.visibility = View.GONE
                    }
                } else {
                    // Position 0 is checked first, so with a single spot the row reads START and
                    // keeps its connecting line.
                    if (position == 0) {
                        txtLabel.text = "START"
                        ovalView.setBackgroundResource(R.drawable.xml_view_model_cource_ring)
                        lineView.visibility = View.VISIBLE
                        bottomSpaceView.visibility = View.GONE
                    } else if (position == count - 1) {
                        txtLabel.text = "GOAL"
                        ovalView.setBackgroundResource(R.drawable.xml_view_model_cource_ring)
                        lineView.visibility = View.GONE
                        bottomSpaceView.visibility = View.VISIBLE
                    } else {
                        txtLabel.text = "No." + (position + 1)
                        ovalView.setBackgroundResource(R.drawable.xml_view_model_cource_oval)
                        lineView.visibility = View.VISIBLE
                        bottomSpaceView.visibility = View.GONE
                    }
                }
            }
            if(view != null){

                //タッチイベント
                    val baseContents = view.findViewById<LinearLayout>(R.id.modelCourseDetailSpotListItemBaseContentsContainer)
                    // Clicks on the content container are passed to the ListView's item click
                    // listener with this position and an id of -1. The cast requires the parent to
                    // be a ListView.
                    baseContents.setOnClickListener {
                        val lv = parent as ListView
                        // イベントの実行
                        lv.performItemClick(it, position, -1)
                    }

            }
        }

        // ビューを返す
        return view!!
    }


    /**
     * Picasso calls transform on the decoded bitmap and caches the result under the string from
     * key.
     */
    inner class RoundedTransformation
    /**
     * Instantiates a new rounded transformation.
     *
     * @param radius
     * the radius
     * @param margin
     * the margin
     */
    (
            private val radius: Int,
            private val margin: Int) : Transformation {
        override fun transform(source: Bitmap?): Bitmap {
            val paint = Paint()
            paint.setAntiAlias(true)
            // The bitmap shader paints the source pixels inside whatever shape is drawn, and CLAMP
            // stretches the edge pixels if the shape goes past the bitmap.
            paint.shader = BitmapShader(source!!, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP)

            val output = Bitmap.createBitmap(source.width, source.height,
                    Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)

            // The rectangle is inset by margin on every side, and its corners are rounded with
            // radius. With radius 15 and margin 0, a 200x100 source fills the rectangle from 0,0
            // to 200,100 and has 15-pixel corners, with transparent pixels outside them.
            canvas.drawRoundRect(
                    RectF(margin.toFloat(), margin.toFloat(),
                            (source.width - margin).toFloat(),
                            (source.height - margin).toFloat()), radius.toFloat(), radius.toFloat(),
                    paint
            )

            // Picasso requires the source to be recycled when a different bitmap is returned, and
            // output here is always a new bitmap.
            if (source != output) {
                source.recycle()
            }

            return output
        }

        // The cache key includes radius and margin, so images with different rounding do not share
        // a cached entry.
        override fun key(): String {
            return "rounded(radius=$radius, margin=$margin)"
        }

    }

    /**
     * Every field is nullable and is filled from the row layout, so getView checks each field
     * before using it.
     */
    inner class ViewHolder {
        var imgIcon : ImageView? = null
        var txtTitle: TextView? = null
        var txtDetail: TextView? = null
        var imgStmap: ImageView? = null
        var txtLabel : TextView? = null
        var ovalView: View? = null
        var lineView: View? = null
        var bottomSpaceView: View? = null
        var lineContainer: View? = null
    }

    /**
     * Builds an HTTP Basic credential by Base64-encoding "user:password" from the mascot string
     * resources, without line breaks. It then asks the data manager for the stamp URL of this
     * stamp id and spot and downloads the image on the thread pool. The stampId parameter is
     * forced non-null and throws if it is null.
     */
    fun downloadStampImage(context: Context,stampId:String?,spotId:String?,holder: ViewHolder?) {
        val stampServerBasicAuthUser = context.getString(R.string.server_basicauth_user_mascot)
        val stampServerBasicAuthPassword = context.getString(R.string.server_basicauth_password_mascot)
        val query = stampServerBasicAuthUser + ":" + stampServerBasicAuthPassword
        val encodeAuthorization = Base64.encodeToString(query.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)

        // Marks the ImageView with the spot it is waiting for; the callback compares against this
        // tag before setting the bitmap.
        holder?.imgStmap?.tag = spotId
        val dataManager = ARStampRallyMascotDataManager.getInstance()
        val downloadUrl = dataManager.getStampImageURL(context, stampId!!, spotId)

        // An empty URL means there is nothing to download, so the stamp keeps the cleared image
        // set in getView.
        if (downloadUrl == "") {
            return
        }

        val callback = object : ARStampRallyMascotDataManager.DownloadImageURL.AsyncTaskCallback{

            override fun postExecute(bitmap: Bitmap?) {
                // ダウンロード失敗は抜ける
                if (bitmap == null) {
                    return
                }

                holder?.let { itItem ->
                    itItem.imgStmap?.let { itStampImage ->
                        if (itStampImage.tag == spotId) {
                            itStampImage.setImageBitmap(bitmap)
                        }
                    }
                }
            }
        }

        val downloadImageUrl: ARStampRallyMascotDataManager.DownloadImageURL
        downloadImageUrl = ARStampRallyMascotDataManager.DownloadImageURL(context,encodeAuthorization, callback)
        // THREAD_POOL_EXECUTOR lets several rows download their stamps at once instead of waiting
        // on AsyncTask's serial executor.
        downloadImageUrl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,downloadUrl)
    }
}
