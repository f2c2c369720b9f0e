/*
 * Supplies the base RecyclerView adapter for the home content lists: it inflates a thumbnail card
 * for each holder, formats distances, and fills a card's row of tag icons. The Picasso instance is
 * built once, on the first construction, and every later adapter reuses it; prepareTagView loads
 * the icon URLs it gets from the database through that instance. Binding and item count are empty
 * here, so rows appear only where a subclass overrides them.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtil
import jp.co.ralsato.j2g.okinawa2go.util.OkHttpUtil
import kotlin.math.acos
import okhttp3.OkHttpClient

open class BaseContentListAdapter(val context: Context) : RecyclerView.Adapter<BaseContentListAdapter.ContentViewHolder>() {

    /**
     * Image loader shared by all adapters whose HTTP client sends the server's basic-auth credentials,
     * so protected icon URLs can load.
     */
    val picasso: Picasso
    /**
     * Double-checked locking: the unlocked read skips the lock once the instance exists, and the
     * second read inside the lock stops two adapters created at the same moment from each building
     * a client. The application context is passed so the cached instance does not hold on to an
     * Activity.
     */
    init {
        picasso = sharedPicasso ?: synchronized(BaseContentListAdapter::class.java) {
            sharedPicasso ?: run {
                val builder = Picasso.Builder(context.applicationContext)
                val userId: String = context.resources.getString(R.string.server_basicauth_user)
                val password: String = context.resources.getString(R.string.server_basicauth_password)
                val okHttp : OkHttpClient = OkHttpUtil.getOkHttpBuilderWithBasicAuth(userId, password, emptyMap()).build()
                builder.downloader(OkHttp3Downloader(okHttp))
                builder.build().also { sharedPicasso = it }
            }
        }
    }

    companion object {
        /**
         * Volatile so that a thread reading outside the lock sees a fully published instance.
         */
        @Volatile
        private var sharedPicasso: Picasso? = null
    }

    /**
     * Holds per-card state for subclasses; the lateinit fields throw if they are read before a
     * subclass assigns them.
     */
    inner class ContentViewHolder(val view: View): RecyclerView.ViewHolder(view) {
        // JVM getter renamed: RecyclerView.ViewHolder already has a final getItemId(): Long.
        @get:JvmName("getContentItemId")
        lateinit var itemId: String
        var isFootPrint: Boolean = false
        lateinit var favoriteButton: Button
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentViewHolder {
        return ContentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_content_thumbnail, parent, false))
    }

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {

    }

    /**
     * With zero items, the base adapter on its own always shows an empty list.
     */
    override fun getItemCount(): Int {
        return 0
    }

    override fun onViewRecycled(holder: ContentViewHolder) {
        super.onViewRecycled(holder)
    }

    /**
     * Turns the cosine into meters with acos and the radius, then picks a unit. For example, a
     * distance of 1250 m becomes 1.25, which HALF_UP with one optional decimal shows as "1.3 km";
     * a distcos of 1 gives acos 0, so about 0.1, which toInt cuts to "0 m". A value outside -1..1
     * makes acos NaN, which fails the km test and becomes "0 m". Both branches use the default
     * locale's number symbols.
     */
    open fun getDistance(distcos:Double):String{
        val nf = NumberFormat.getNumberInstance()
        // distcos is the cosine of the central angle; 6371 km is the earth radius
        val distance:Double =6371 * acos(distcos) * 1000 + 0.1f

        if(distance >= 1000){
            val df = DecimalFormat("0.#")
            df.roundingMode = RoundingMode.HALF_UP
            return df.format(distance/1000) + " km"
        } else {
            return NumberFormat.getNumberInstance().format(distance.toInt()) + " m"
        }
    }

    /**
     * Shows up to four tag icons on a card, using the icon paths the database returns for the tag
     * string. The row stays hidden for a null or empty string, for three fixed tag values, or when
     * no paths are found.
     */
    fun prepareTagView(holder: ContentViewHolder, tags: String?) {
        val tagImageBaseLayout = holder.view.findViewById<View>(R.id.tag_image_base)
        // Hidden first on every bind so that a recycled holder never keeps the previous item's
        // icons.
        tagImageBaseLayout.visibility = View.INVISIBLE
        if (tags == null || tags.isEmpty()){
            return
        }
        var tagIconPaths = ArrayList<String>()
        when(tags){
            "gurunavi" -> return
            "jalan" -> return
            "free_wifi" -> return
        }
        val appEnvironment = AppEnvironment(context)
        tagIconPaths = DatabaseUtil.getTagIconPath(appEnvironment, tags)
        if (tagIconPaths.isEmpty()) {
            return
        }
        tagImageBaseLayout.visibility = View.VISIBLE

        val tagImageViews = listOf(
            holder.view.findViewById<ImageView>(R.id.tag_image1),
            holder.view.findViewById(R.id.tag_image2),
            holder.view.findViewById(R.id.tag_image3),
            holder.view.findViewById(R.id.tag_image4)
        )

        // Each slot is reset to GONE, then shown only if a non-empty path exists at its index.
        // With two paths, slots 1 and 2 load and slots 3 and 4 stay gone; any paths past the
        // fourth are ignored.
        for ((imageCount, tagImageView) in tagImageViews.withIndex()) {
            tagImageView.visibility = View.GONE
            if (imageCount < tagIconPaths.count()) {
                if (tagIconPaths[imageCount].isNotEmpty()) {
                    tagImageView.visibility = View.VISIBLE
                    picasso.load(tagIconPaths[imageCount])
                        .placeholder(R.drawable.loading)
                        .error(R.drawable.no_image)
                        .fit().centerCrop()
                        .into(tagImageView)
                }
            }
        }
    }

}
