/*
 * Builds the looping banner pages. Each page loads its image through a shared Picasso and reports
 * taps to OnBannerClickListener with its BannerInfo. The Picasso is built lazily on the first bind
 * and kept in the companion. It uses an OkHttp client whose interceptors set an Accept header and
 * then Basic auth from string resources. A missing URL and a failed load both show banner_mock.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.banner

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.asksira.loopingviewpager.LoopingPagerAdapter
import com.squareup.picasso.LruCache
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.model.files.BannerInfo
import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

class BannerPagerAdapter(
    private val listener: OnBannerClickListener, context: Context, itemList: MutableList<BannerInfo>, isInfinite: Boolean
): LoopingPagerAdapter<BannerInfo>(context,itemList,isInfinite) {
    companion object {
        // One loader for every banner adapter (a new adapter is made on each banner refresh);
        // bindView runs on the main thread only.
        private var bannerPicasso: Picasso? = null
    }

    override fun inflateView(viewType: Int, container: ViewGroup?, listPosition: Int): View {
        // Inflated without attaching; the pager adds the page itself.
        return LayoutInflater.from(context).inflate(R.layout.fragment_banner_content,container,false)
    }

    /**
     * A null convertView leaves the page unbound. The click lambda captures listPosition, so a tap
     * reports the item bound here.
     */
    override fun bindView(convertView: View?, listPosition: Int, viewType: Int) {
        convertView?.let {
            val imageview = convertView.findViewById<ImageView>(R.id.image_banner)
            setBannerImage(imageview, itemList[listPosition].imageurl)
            convertView.findViewById<FrameLayout>(R.id.area_tap_banner).setOnClickListener { v -> listener.onClickBanner(itemList[listPosition]) }
        }

    }

    /**
     * 取得した画像URLを元にPicassoのOkHttp3Downloaderを使用して画像を表示
     */
    private fun setBannerImage(imageView: ImageView, imageUrl: String?) {
        // BASIC認証ように認証情報を付与
        val basicAuthUser = context.resources.getString(R.string.server_basicauth_user)
        // These strings are read on every bind but used only when the shared Picasso is first
        // built, so later values never reach it.
        val basicAuthPass = context.resources.getString(R.string.server_basicauth_password)

        // All banner adapters share one Picasso with its own memory cache and OkHttp client, so
        // every image request carries the Basic auth header.
        val picasso: Picasso = bannerPicasso ?: run {
            val picassoBuilder = Picasso.Builder(context)
            // Picasso sizes this cache from the device's memory.
            val memoryCache = LruCache(context)
            // okhttp client設定
            val okHttpClient = getHttpBuilderWithBasicAuth(context, basicAuthUser, basicAuthPass).build()
            // okhttp client とcache設定をセット
            picassoBuilder.downloader(OkHttp3Downloader(okHttpClient))
            // The stored instance makes later calls skip this block.
            picassoBuilder.memoryCache(memoryCache).build().also { bannerPicasso = it }
        }

        // Both null and "" show the placeholder without any network request.
        if (imageUrl.isNullOrEmpty()) {
            picasso
                .load(R.drawable.banner_mock)
                .fit()
                .centerCrop()
                .into(imageView)
        } else {
            picasso
                .load(imageUrl)
                .error(R.drawable.banner_mock)
                .fit()
                .centerCrop()
                .into(imageView)
        }
    }

    /**
     * okhttp interceptor を作成
     */
    fun getHttpBuilderWithBasicAuth(
        context: Context,
        user: String,
        password: String
    ): OkHttpClient.Builder {

        val basicAuthInterceptor = BasicAuthInterceptor(user, password)

        // Interceptors run in the order they are added: Accept first, then Authorization. header()
        // replaces any existing value with the same name.
        return OkHttpClient.Builder()
            .addInterceptor(
                Interceptor { chain ->
                    val originalRequest = chain.request()
                    val request = originalRequest.newBuilder()
                        .header("Accept", "application/json")
                        .method(originalRequest.method, originalRequest.body)
                        .build()
                    chain.proceed(request)
                })
            .addInterceptor(basicAuthInterceptor)
            .readTimeout(30, TimeUnit.SECONDS)

    }

    /**
     * BASIC認証ようにHTTPヘッダを作成
     */
    class BasicAuthInterceptor(user: String, password: String) : Interceptor {

        /**
         * Encoded once at construction and reused for every request.
         */
        private val credentials: String = Credentials.basic(user, password)

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val authenticatedRequest = request.newBuilder()
                .header("Authorization", credentials).build()
            return chain.proceed(authenticatedRequest)
        }
    }
}
