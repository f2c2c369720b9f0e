/*
 * Shows a card over the map for one ContentsListData item. setup inflates view_map_popup into this
 * card, moves the card vertically, fills in the title, address and thumbnail, and wires the route,
 * footprint and card-tap buttons. A searchableType of 8 goes through setupEventImpl, which fetches
 * event details from the event repository; every other value goes through setupSpotImpl. Each tap
 * is reported first to the optional PopUpListener, and then the view records footprints, opens
 * DetailActivity or starts the maps app itself. All instances share one Picasso that the companion
 * object builds on first use.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.map.util

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso

import java.util.Locale

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.Util.EventInfo
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil
import jp.co.ralsato.j2g.okinawa2go.util.OkHttpUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * ポップアップView:マップ上の
 */
class PopupViewOnMap : CardView {

    /** Picasso */
    val picasso: Picasso
    /** ポップアップ操作イベント通知リスナ */
    private var listener : PopUpListener? = null
    /**
     * Only one listener is held, so a later call replaces the earlier one. Passing null stops the
     * notifications, but the view's own actions still run because every call goes through
     * listener?.
     */
    fun setListener(listener: PopUpListener?) { this.listener = listener }
    /** 表示データ */
    var data: ContentsListData? = null
    /**
     * Set to the inflated layout by setupSpotImpl or setupEventImpl. While it is null,
     * updateFootprintState and setupUIElementForModelCourse return without doing anything, so
     * setup must run before either of them.
     */
    var root: View? = null

    /**
     * Each callback fires before the view acts on the same tap. onClickedFootprint therefore
     * receives the footprint flag as it was before the toggle, not the new value.
     */
    interface PopUpListener {
        fun onClickedPopup(contentsListData: ContentsListData)
        fun onClickedFootprint(isFootprint: Boolean, contentsListData: ContentsListData)
        fun onClickedRouteButton(contentsListData: ContentsListData)
    }

    /** コンストラクタ */
    @JvmOverloads
    constructor(context: Context,
                attrs: AttributeSet? = null,
                defStyle: Int = 0) : super(context, attrs, defStyle) {
        // Picasso初期化
        picasso = sharedPicasso(context)

    }

    /**
     * The shared Picasso lives in a static field, so it outlives any single popup view and any
     * single Activity.
     */
    companion object {
        private var shared: Picasso? = null

        /**
         * Synchronized so that two views constructed at the same time cannot each build a client.
         * The first caller builds the instance and stores it; later callers return the stored
         * instance immediately.
         */
        @Synchronized
        private fun sharedPicasso(context: Context): Picasso {
            shared?.let { return it }
            // Using applicationContext keeps the shared instance from holding a reference to the
            // Activity that created the first popup.
            val builder = Picasso.Builder(context.applicationContext)
            // These credentials go on every image request made through the shared Picasso instance.
            val user = context.resources.getString(R.string.server_basicauth_user)
            val password = context.resources.getString(R.string.server_basicauth_password)
            val builderBasicAuth = OkHttpUtil.getOkHttpBuilderWithBasicAuth(user, password, emptyMap())
            builder.downloader(OkHttp3Downloader(builderBasicAuth.build()))
            // All popup views share one Picasso and OkHttp client.
            return builder.build().also { shared = it }
        }
    }

    /**
     * Only the value 8 selects the event wiring. Any other searchableType, including unknown
     * values, is handled as a spot.
     */
    fun setup(data: ContentsListData, point: Point) {
        when (data.searchableType) {
            // イベント
            8 -> {
                setupEventImpl(data, point)
            }
            else -> {
                setupSpotImpl(data, point)
            }
        }
    }


    /**
     * Hides the favorite button. If root or the button is absent, nothing happens, so this only
     * works when called after setup.
     */
    fun setupUIElementForModelCourse() {
        root?.let {
            it.findViewById<Button>(R.id.btn_map_favorite)?.let { popupLike ->
                popupLike.visibility = View.GONE
            }
        }
    }



    /**
     * Inflating with attachToRoot set to true adds the layout as a child of this card and returns
     * the card itself. As a result, root and this are the same view throughout this method.
     */
    fun setupSpotImpl(data: ContentsListData, point: Point) {
        this.data = data
        val root = LayoutInflater.from(context).inflate(R.layout.view_map_popup, this, true)
        // Stored so that later calls can find the buttons. The card's y position is then computed
        // only from display metrics by calculateCoordinate.
        this.root = root

        //座標の計算と移動
        y = calculateCoordinate()

        // テキスト
        data.let {
            root.findViewById<TextView>(R.id.text_view_title_popup).apply {
                text = it.title
            }
            // 住所
            GlobalScope.launch(Dispatchers.Main) {
                // The coroutine runs on the main dispatcher, so the TextView is written on the UI
                // thread even while getAddressBySpot is suspended.
                root.findViewById<TextView>(R.id.text_view_address_popup).apply {
                    // The address is set once getAddressBySpot returns. For type 6 that
                    // includes waiting on the season info repository fetch.
                    text = getAddressBySpot(data)
                }
            }
            // サムネイル
            if (data.searchableType == 5) {
                // Type 5 always shows the bundled image and never loads photo1, so its error
                // drawable is the same resource.
                picasso.load(R.drawable.thumbnail_home_wifi)
                        .fit()
                        .centerCrop()
                        .error(R.drawable.thumbnail_home_wifi)
                        .into(root.findViewById<ImageView>(R.id.image_view_map_popup))
            } else {
                // When loading photo1 fails, Picasso shows this type-specific fallback instead.
                val errorImageResId = getErrorImageByType(data.searchableType)
                picasso.load(data.photo1)
                        .fit()
                        .centerCrop()
                        .error(errorImageResId)
                        .into(root.findViewById<ImageView>(R.id.image_view_map_popup))
            }
            // ルートボタン
            root.findViewById<Button>(R.id.btn_map_route).apply {
                // The listener is told first, and then the maps app is started with a route from
                // the current location to the item.
                setOnClickListener {
                    listener?.onClickedRouteButton(data)
                    launchGoogleMapWithRoute(data)
                }
            }

            // フットプリントボタンの実装
            updateFootprintState()
            // クリックのイベントを登録
            val handler: (View) -> Unit = { view ->
                listener?.onClickedPopup(data)
                val favRepositoy = RepositoryLocator.getInstance().favoriteRepository
                favRepositoy.insertFoortprintTable(data)
                val intent = Intent(context, DetailActivity::class.java)
                // 共通のIntent Extra情報
                intent.putExtra("extraContentsItemId", data.itemId)
                intent.putExtra("extraContentsSearchType", data.searchableType)
                intent.putExtra("extraContentsSearchText", data.searchText)
                intent.putExtra("extraStampRallyFromMap", true)
                if (data.searchableType == 3) {
                    // ぐるなび
                    intent.putExtra("extraGurunaviList", data.gurunaviDetailData)
                    // For types 3 and 7, detail data already carried in data is attached, and the
                    // activity starts immediately on the click thread.
                    ContextCompat.startActivity(context, intent, null)
                } else if (data.searchableType == 7) {
                    // じゃらん
                    intent.putExtra("extraJalanList", data.jalanDetailData)
                    ContextCompat.startActivity(context, intent, null)
                } else if (data.searchableType == 6) {
                    // 季節情報
                    GlobalScope.launch {
                        // For type 6, the fetch and startActivity run in GlobalScope on the
                        // default dispatcher. If the repository returns null, nothing is opened,
                        // although the footprint row was already inserted before this branch.
                        var spotDetailData = RepositoryLocator.getInstance().spotRepository.getSeasonInfoDetailDataAsyc(AppEnvironment(context).getLangCode(), data.itemId).await()
                        spotDetailData?.let { spotDetailData ->
                            intent.putExtra("extraSeasonsInfoList", spotDetailData)
                            ContextCompat.startActivity(context, intent, null)
                        }
                    }
                } else if (data.searchableType == 5) {
                    // フリーWi-Fi
                    GlobalScope.launch {
                        // Follows the same pattern as type 6, using the free Wi-Fi detail call and
                        // its own extra key.
                        var freeWiFiSpotData = RepositoryLocator.getInstance().spotRepository.getFreeWiFiDetailDataAsync(AppEnvironment(context).getLangCode(), data.itemId).await()
                        freeWiFiSpotData?.let { freeWiFiSpotData ->
                            intent.putExtra("extraFreeWiFiPassportList", freeWiFiSpotData)
                            ContextCompat.startActivity(context, intent, null)
                        }
                    }
                } else {
                    // Every other type opens DetailActivity with only the four shared extras.
                    ContextCompat.startActivity(context, intent, null)
                }
            }
            // The overlay frame takes taps for the whole card. this.findViewById finds it because
            // the layout was attached to this card.
            this.findViewById<FrameLayout>(R.id.layout_frame_touch_overlay_popup).setOnClickListener(handler)
        }
    }

    /**
     * Inflates and positions the card the same way as the spot path. Here, however, both the
     * address text and the tap action depend on event details that arrive asynchronously.
     */
    fun setupEventImpl(data: ContentsListData, point: Point) {
        this.data = data
        val root = LayoutInflater.from(context).inflate(R.layout.view_map_popup, this, true)
        this.root = root

        //座標の計算と移動
        y = calculateCoordinate()

        // LayoutをFrontに持って行く
        findViewById<PopupViewOnMap>(R.id.layout_frame_popup).apply {
            // bringToFront moves the found view to the end of its parent's child list, so it draws
            // above its siblings.
            this.bringToFront()
        }

        root.findViewById<TextView>(R.id.text_view_title_popup).apply {
            text = data.title
        }

        // Captured by both the address coroutine and the tap handler. It stays null until
        // getEventDetailDataAsync completes. A tap before then, or after a null result, only
        // notifies the listener and opens nothing.
        var eventInfo: EventInfo? = null

        // 住所
        GlobalScope.launch(Dispatchers.Main) {
            val appEnv = AppEnvironment(context)
            val repository = RepositoryLocator.getInstance().eventRepository
            eventInfo = repository.getEventDetailDataAsync(appEnv.getLangCode(),
                    data.itemId).await()
            // Looks the view up through the root field, so a null root skips the update. A null
            // eventInfo sets the text to null.
            this@PopupViewOnMap.root?.findViewById<TextView>(R.id.text_view_address_popup)?.apply {
                this.text = eventInfo?.address
            }
        }

        // Events always fall back to the no-image thumbnail rather than using getErrorImageByType.
        picasso.load(data.photo1)
                .error(R.drawable.thumbnail_map_noimage)
                .fit()
                .centerCrop()
                .into(root.findViewById<ImageView>(R.id.image_view_map_popup))

        // 足型のON/OFF判定
        var bLike = false
        // bLike is captured by the click lambda, so it keeps tracking the button state across taps
        // after this method returns.
        root.findViewById<Button>(R.id.btn_map_favorite).apply {
            val favRepositoy = RepositoryLocator.getInstance().favoriteRepository
            if (favRepositoy.checkFootPrint(data.itemId, 2)) {
                this.background = resources.getDrawable(R.drawable.icon_home_like_on)
                bLike = true
            } else {
                this.background = resources.getDrawable(R.drawable.icon_home_like_off)
                bLike = false
            }
            // 足型ボタン押下処理
            this.setOnClickListener { btnView ->
                listener?.onClickedFootprint(bLike, data)
                // Example: a tap while bLike is true deletes the row, shows the off icon and sets
                // bLike to false. The next tap then inserts the item through setFootPrint and
                // switches the icon back on.
                if (bLike) {
                    val favRepositoy = RepositoryLocator.getInstance().favoriteRepository
                    favRepositoy.deleteFootPrint(data.itemId, data.searchableType)
                    (btnView as Button).run {
                        background = resources.getDrawable(R.drawable.icon_home_like_off)
                    }
                    bLike = false
                } else {
                    // Foootprintテーブルに登録する
                    val favRepositoy = RepositoryLocator.getInstance().favoriteRepository
                    favRepositoy.setFootPrint(data)
                    (btnView as Button).run {
                        background = resources.getDrawable(R.drawable.icon_home_like_on)
                    }
                    bLike = true
                }
            }
        }

        // ルートボタン
        root.findViewById<Button>(R.id.btn_map_route).apply {
            setOnClickListener {
                // Uses the same route behaviour as the spot path: the listener first, then the
                // maps intent.
                listener?.onClickedRouteButton(data)
                launchGoogleMapWithRoute(data)
            }
        }

        // クリックのイベントを登録
        findViewById<FrameLayout>(R.id.layout_frame_touch_overlay_popup).apply {
            setOnClickListener { _ ->
                listener?.onClickedPopup(data)
                // The launch body runs on Dispatchers.Default, so the footprint insert and
                // startActivity happen off the main thread.
                GlobalScope.launch {
                    eventInfo?.let { event ->
                        val favRepositoy = RepositoryLocator.getInstance().favoriteRepository
                        favRepositoy.insertFoortprintTable(data)
                        // Unlike the spot path, only the event object goes into the intent, under
                        // extraEventInfoEventData.
                        val intent = Intent(context, DetailActivity::class.java)
                        intent.putExtra("extraEventInfoEventData", event)
                        ContextCompat.startActivity(context, intent, null)
                    }
                }
            }
        }
    }

    /**
     * Reads the current footprint state from the favorite repository, paints the button on or off,
     * and replaces the button's click listener. Calling it again re-reads the repository and
     * installs a fresh flag. It returns early if setup has not run or the button is missing.
     */
    fun updateFootprintState() {
        var root = root ?: return
        val contentsListData = data ?: return
        val favoriteButton = root.findViewById<Button>(R.id.btn_map_favorite) ?: return

        // 足型のON/OFF判定
        var isFootprint = false
        favoriteButton.apply {
            val favRepositoy = RepositoryLocator.getInstance().favoriteRepository
            if (favRepositoy.checkFootPrint(contentsListData.itemId, 2)) {
                this.background = resources.getDrawable(R.drawable.icon_home_like_on)
                isFootprint = true
            } else {
                this.background = resources.getDrawable(R.drawable.icon_home_like_off)
                isFootprint = false
            }
            // 足型ボタン押下処理
            this.setOnClickListener { btnView ->
                listener?.onClickedFootprint(isFootprint, contentsListData)
                // isFootprint is local to one call but captured by the listener, so each tap flips
                // it and the next tap takes the opposite branch.
                if (isFootprint) {
                    val favRepositoy = RepositoryLocator.getInstance().favoriteRepository
                    favRepositoy.deleteFootPrint(contentsListData.itemId, contentsListData.searchableType)
                    (btnView as Button).run {
                        background = resources.getDrawable(R.drawable.icon_home_like_off)
                    }
                    isFootprint = false
                } else {
                    // Foootprintテーブルに登録する
                    val favRepositoy = RepositoryLocator.getInstance().favoriteRepository
                    favRepositoy.setFootPrint(contentsListData)
                    (btnView as Button).run {
                        background = resources.getDrawable(R.drawable.icon_home_like_on)
                    }
                    isFootprint = true
                }
            }
        }
    }

    /**
     * 住所取得
     *
     * スポット種別ごとに住所の取得元が異なるので、種別に応じた取得処理を行う
     */
    private suspend fun getAddressBySpot(contentsListData: ContentsListData): String? {
        // Types 1 and 7 return the stored address as is. Type 3 strips a leading postal code. Type
        // 6 waits for season info and uses its localityName, or empty text when nothing comes
        // back. Any other type returns empty text, which blanks the address view.
        return when (contentsListData.searchableType) {
            1 -> {
                contentsListData.address
            }
            3 -> {
                // 先頭の郵便番号を除去
                val pattern = "^〒[0-9]{3}-[0-9]{4} ".toRegex()
                // Example: "〒123-4567 X" becomes "X". The pattern matches only the 3-4 digit form
                // followed by exactly one half-width space at the start; anything else is left
                // unchanged.
                contentsListData.address.replace(pattern, "")
            }
            7 -> {
                contentsListData.address
            }
            6 -> {
                val appEnvironment = AppEnvironment(context)
                var spotRepository = RepositoryLocator.getInstance().spotRepository
                // Suspends until the repository fetch completes. A tap on a type 6 card later
                // makes the same call again.
                val spotDetail = spotRepository.getSeasonInfoDetailDataAsyc(appEnvironment.getLangCode(), contentsListData.itemId).await()

                if (spotDetail != null) {
                    spotDetail.localityName
                } else {
                    ""
                }
            }
            else -> {
                ""
            }
        }
    }

    /**
     * Popupの表示位置のy座標を算出
     */
    private fun calculateCoordinate(): Float {
        // The product is truncated to an Int after multiplying. With a density of 2.75
        // popupHeight is 275. On a screen 1920 pixels high, y = 960 - 412.5 = 547.5.
        val popupHeight = (100 * resources.displayMetrics.density).toInt()
        val screenCenter = resources.displayMetrics.heightPixels.toFloat() / 2
        // Raising the card by one and a half popup heights moves its top edge above the vertical
        // center of the screen. The result is negative when the screen is shorter than three popup
        // heights.
        val offset = (popupHeight * 1.5).toFloat()
        return screenCenter - offset
    }

    /**
     * マップアプリでルート検索
     */
    private fun launchGoogleMapWithRoute(contentsListData: ContentsListData) {
        // 現在地の取得
        val myLocation = LocationUtil.getMyLocation(context)
        val currentLatitude = myLocation.latitude
        val currentLongitude = myLocation.longitude

        // 行き先
        val latitude = contentsListData.latitude
        val longitude = contentsListData.longitude

        // The intent names the Google Maps package and activity explicitly, with saddr set to the
        // current location and daddr to the item's coordinates. If that activity is not present,
        // startActivity throws ActivityNotFoundException.
        val intent = Intent().apply {
            action = Intent.ACTION_VIEW
            setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
            data = Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
                    currentLatitude,
                    currentLongitude,
                    latitude,
                    longitude))
        }
        ContextCompat.startActivity(context, intent, null)
    }

    /**カテゴリー種別から対応したエラー時表示画像を返却する */
    private fun getErrorImageByType(searchType: Int): Int {
        // Only types 3 and 7 have their own fallback thumbnails. Every other type gets the
        // no-image drawable, including 5, which setupSpotImpl never passes here.
        when (searchType) {
            3 -> {
                return R.drawable.thumbnail_map_gurunabi
            }
            7 -> {
                return R.drawable.thumbnail_map_jaran
            }
            else -> {
                // 「画像なし」
                return R.drawable.thumbnail_map_noimage
            }
        }
    }


}
