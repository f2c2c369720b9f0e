/*
 * Shows the detail screen for one spot or event. A ViewModel loads the content from the launching
 * intent and publishes it through LiveData, and the observers fill the text fields, photo pager,
 * category tags, favorite state and stamp-rally button. After filling, empty sections are hidden.
 * Button handlers open maps, navigation, street view, sharing, video and bookmarking, logging
 * action IDs through AppLogger with different IDs for event data (searchable type 8) and other
 * data. For stamp-rally spots not opened from the map, a Google API client streams location
 * updates while the activity is visible, and the distance to the spot enables or disables the
 * stamp button.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Vibrator
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.rd.PageIndicatorView
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URLEncoder
import java.util.Locale

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InAppLocaleUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.SeasonsInfoGetUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.StringUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.backgroundhttp.BackgroundHTTPGet
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity
import jp.co.ralsato.j2g.okinawa2go.ui.camera.StampRallyARActivity
import jp.co.ralsato.j2g.okinawa2go.ui.stamprally.StampRally
import jp.co.ralsato.j2g.okinawa2go.ui.streetview.StreetViewActivity
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil
import jp.co.ralsato.j2g.okinawa2go.util.OkHttpUtil
import jp.co.ralsato.j2g.okinawa2go.util.URLSchemeAnalysis
import jp.co.ralsato.j2g.okinawa2go.util.locationmonitoring.AccessBackgroundLocationPermissionChecker
import jp.co.ralsato.j2g.sipapp.ui.contentsdetail.DetailMovieActivity

import org.json.JSONException

/**
 * 詳細画面
 */
class DetailActivity : BaseActivity(),
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private lateinit var detailAccessTextView: TextView
    private lateinit var detailCardsTextView: TextView  // カード使用
    private lateinit var detailParkingTextView: TextView  // 駐車場
    private lateinit var detailNoteTextView: TextView  // 備考
    private lateinit var detailURLTextView1: TextView  // URL1
    private lateinit var detailURLTextView2: TextView  // URL2
    private lateinit var detailURLTextView3: TextView  // URL3
    /**
     * Holds the five tag icon slots in layout order; setTagIcon fills them by index and hides the
     * slots it does not use.
     */
    private lateinit var detailTagImageViewArray: ArrayList<ImageView>  // タグアイコン格納
    private lateinit var detailLicenseImageView: ImageView     // 利用許諾イメージ
    private lateinit var menuView: View
    private lateinit var detailTitleTextView: TextView
    private lateinit var detailServiceMenuTextView: TextView
    private lateinit var detailDescriptionTextView: TextView

    private lateinit var eventPriceTextView: TextView

    private lateinit var moreInfoButton: Button
    private lateinit var detailBusinesshourTextView: TextView
    /** 電話番号テキスト領域 */
    private lateinit var detailTelNoTextView: TextView
    private lateinit var detailAddressTextView: TextView
    private lateinit var detailTagImageBase: LinearLayout
    private lateinit var detailCategoryLayout: LinearLayout
    private lateinit var detailShareButton: Button
    private lateinit var detailAddressMapButton: Button
    private lateinit var detailFavoriteButton: Button
    private lateinit var detailMenuButton: Button
    private lateinit var detailMenu1: Button
    private lateinit var detailMenu2: Button
    private lateinit var detailMenu3: Button
    private lateinit var detailMenu4: Button
    private lateinit var detailCloseButton: Button  /** 閉じるボタン */
    private lateinit var movieButton: Button  /** 動画ボタン */
    private lateinit var detailViewModel: DetailViewModel
    /**
     * Assigned only in the detailData observer, so every click handler and stamp helper that reads
     * it relies on data having arrived first; reading a lateinit property before assignment
     * throws.
     */
    private lateinit var detailData: DetailViewModel.CommonDetailData  /** データ格納 */

    /**
     * Mirrors the favorite button's on/off background and decides whether a bookmark click adds or
     * deletes; it is always re-read from favoriteRepository.checkFootPrint(id, 2) rather than just
     * flipped.
     */
    private var isFavorite = false
    /**
     * True while the description is expanded to unlimited lines; the "more info" click handler
     * toggles it inside a posted runnable.
     */
    private var isOpenInfo = false

    /**
     * Set by the spotTitle observer and used as the spot name for street view and sharing, so
     * those handlers need the title to have been published first.
     */
    private lateinit var mSpotTitle: String

    // AR STAMP RALLY
    private var fromMap: Boolean = false
    /**
     * Request code matched in onActivityResult; only an OK result for this code records a stamp.
     */
    private val AR_STAMP_REQUEST_CODE = 8888
    private lateinit var detailStampButton: ImageButton
    private lateinit var detailStampImageView: ImageView
    /**
     * Set by initStampButtonState from the stamp-rally data; it gates connecting the location
     * client in onResume and disconnecting it in onStop.
     */
    private var isStampRally: Boolean = false
    /**
     * Hysteresis flag for the stamp button: it becomes true when the user comes within 300 m and
     * false again only at 750 m or more, so the button does not flicker near one boundary.
     */
    private var isInArea: Boolean = false
    private lateinit var googleApiClient: GoogleApiClient
    /**
     * Chooses between launching the AR stamp screen and stamping directly when the stamp button is
     * pressed; it also decides whether an already stamped spot can be re-enabled.
     */
    private var isARStampRally = false
    /**
     * Builds a Picasso instance whose OkHttp client sends basic-auth credentials read from string
     * resources. It is held as a Lazy so onDestroy can check isInitialized and shut it down only
     * if an image load ever created it.
     */
    private val authPicassoDelegate = lazy {
        val userName = resources.getString(R.string.server_basicauth_user)
        val password = resources.getString(R.string.server_basicauth_password)
        val okHttpClient = OkHttpUtil.getOkHttpBuilderWithBasicAuth(userName, password, mapOf()).build()
        Picasso.Builder(this).downloader(OkHttp3Downloader(okHttpClient)).build()
    }
    private val authPicasso: Picasso by authPicassoDelegate

    /**
     * Mutable holder passed from onClickButtonShare through the background callback into
     * createShareDialog and createShareText. createShareText unwraps spotName, encodedTitle,
     * latitude, longitude and mapURL with !!, so all five must be set before sharing.
     */
    private class ShareInfoItem {
        var spotName: String? = null
        var latitude: String? = null
        var longitude: String? = null
        var mapURL: String? = null
        var encodedTitle: String? = null
        var googleMapURL: String? = null
        var openStreetMapURL: String? = null
    }

    /**
     * onCreate
     *
     * @param savedInstanceState savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ViewModel is scoped to this activity, so it survives configuration changes, and the
        // observers below are re-attached to the same LiveData instances.
        detailViewModel = ViewModelProviders.of(this).get(DetailViewModel::class.java)
        detailViewModel.spotTitle.observe(this, Observer {
            mSpotTitle = it
        })
        // Any emission on relay closes the screen, whatever value it carries.
        detailViewModel.relay.observe(this, Observer {
            finish()
        })
        // Main rendering path: store the data, fill all views through reflectData, then ask the
        // ViewModel to check the favorite state for the item ID.
        detailViewModel.detailData.observe(this, Observer {
            detailData = it
            reflectData(detailData)
            detailData.itemid?.also { itemid ->
                detailViewModel.checkFavorite(itemid)
            }
        })
        // An empty photo list hides the pager but still gets an adapter, so the page indicator is
        // always bound to a pager.
        detailViewModel.photoList.observe(this, Observer {
            val pager = findViewById<ViewPager>(R.id.detailPhotoPager)
            if(it.isEmpty()) pager.visibility = View.GONE
            pager.adapter = PhotoPagerAdapter(this, it)
            findViewById<PageIndicatorView>(R.id.detail_indicator).setViewPager(pager)
        })
        // Re-runs the stamp button setup whenever the AR flag changes; initStampButtonState reads
        // detailData, so this relies on the content having been delivered already.
        detailViewModel.isARStampRally.observe(this, Observer {
            isARStampRally = it
            initStampButtonState()
        })
        // カテゴリーのレイアウト
        detailCategoryLayout = findViewById(R.id.layout_tag_wrapper)

        // メニュー
        menuView = findViewById(R.id.detailMenu)
        detailTitleTextView = findViewById(R.id.detailTitle)
        detailDescriptionTextView = findViewById(R.id.detailDescription)
        // Defers the line-count check until the description view has a non-zero measured size,
        // because lineCount is not meaningful before layout.
        detailDescriptionTextView.afterMeasured {
            setUpDescriptionTextView()
        }

        moreInfoButton = findViewById(R.id.detailMoreInfo)
        detailBusinesshourTextView = findViewById(R.id.detailBusinesshourText)
        detailTelNoTextView = findViewById(R.id.detailTelNoText)
        detailAddressTextView = findViewById(R.id.detailAddressText)
        detailParkingTextView = findViewById(R.id.detailParkingText)
        detailURLTextView1 = findViewById(R.id.detailURLText1)
        detailURLTextView2 = findViewById(R.id.detailURLText2)
        detailURLTextView3 = findViewById(R.id.detailURLText3)
        detailAccessTextView = findViewById(R.id.detailAccessText)
        detailCardsTextView = findViewById(R.id.detailCardsText)
        detailNoteTextView = findViewById(R.id.detailNoteText)
        detailServiceMenuTextView = findViewById(R.id.detailServiceMenurText)
        eventPriceTextView = findViewById(R.id.eventPriceText)
        detailLicenseImageView = findViewById(R.id.license_image_view)
        detailTagImageBase = findViewById(R.id.tag_image_base)
        detailTagImageViewArray = arrayListOf(findViewById(R.id.tag_image_1),
                findViewById(R.id.tag_image_2),
                findViewById(R.id.tag_image_3),
                findViewById(R.id.tag_image_4),
                findViewById(R.id.tag_image_5))

        // 共有ボタン
        detailShareButton = findViewById(R.id.detailShareButton)
        detailShareButton.setOnClickListener { v -> onClickButtonShare(v) }

        // 地図や住所ボタン
        detailAddressMapButton = findViewById(R.id.detailAddressMapButton)
        // Logs the map action (event and non-event IDs differ), then opens a geo URI at zoom 16.
        // For example, latitude 26.2 and longitude 127.68 give "geo:26.2,127.68?z=16".
        detailAddressMapButton.setOnClickListener {
            if (isEvent()) {
                AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1208,
                        1,
                        getDataType(), getScreenID(),
                        null, getSpotInfoForLog())
            } else {
                AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1106,
                        1,
                        getDataType(), getScreenID(),
                        null, getSpotInfoForLog())
            }

            try {
                val latitude = detailData.latitude.toString()
                val longitude = detailData.longitude.toString()
                val uri = "geo:$latitude,$longitude?z=16"
                val intent =
                        Intent(Intent.ACTION_VIEW, Uri.parse(uri))

                // A null resolveActivity result means no installed app handles the geo scheme; in
                // that case a web map URL with the same coordinates is opened instead, so
                // startActivity is not called on an unhandled intent.
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                } else {
                    val uriStr = "http://maps.google.com/maps?q=$latitude,$longitude"
                    val url = Uri.parse(uriStr)
                    val mapIntent =
                            Intent(Intent.ACTION_VIEW, url)
                    startActivity(mapIntent)
                }
            } catch (e: JSONException) {
                return@setOnClickListener
            }

        }

        // ブックマークボタン
        detailFavoriteButton = findViewById(R.id.detailFavoriteButton)
        detailFavoriteButton.setOnClickListener { v -> onClickButtonBookMark(v) }

        // 動画再生ボタン
        movieButton = findViewById(R.id.movie_button)
        movieButton.setOnClickListener { v -> onClickButtonMoviePlay(v) }
        // メニューボタン
        detailMenuButton = findViewById(R.id.detailMenuButton)
        // Toggles the navigation menu overlay between GONE and VISIBLE.
        detailMenuButton.setOnClickListener {
            if (menuView.visibility == View.GONE) {
                menuView.visibility = View.VISIBLE
            } else {
                menuView.visibility = View.GONE
            }
        }
        // Tapping the overlay itself closes it.
        menuView.setOnClickListener {
            if (menuView.visibility == View.VISIBLE) {
                menuView.visibility = View.GONE
            }
        }
        detailMenu1 = findViewById(R.id.detailMenu1)
        detailMenu1.setOnClickListener {
            if (isEvent()) {
                AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1213,
                        1,
                        getDataType(), getScreenID(),
                        null, getSpotInfoForLog())
            } else {
                AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1111,
                        1,
                        getDataType(), getScreenID(),
                        null, getSpotInfoForLog())
            }
            // Index 0 selects driving in GoogleMapNavi's mode tables.
            GoogleMapNavi(0)
            menuView.visibility = View.GONE
        }
        detailMenu2 = findViewById(R.id.detailMenu2)
        detailMenu2.setOnClickListener {
            if (isEvent()) {
                AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1215,
                        1,
                        getDataType(), getScreenID(),
                        null, getSpotInfoForLog())
            } else {
                AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1113,
                        1,
                        getDataType(), getScreenID(),
                        null, getSpotInfoForLog())
            }
            // Index 1 selects walking in GoogleMapNavi's mode tables.
            GoogleMapNavi(1)
            menuView.visibility = View.GONE
        }
        detailMenu3 = findViewById(R.id.detailMenu3)
        detailMenu3.setOnClickListener {
            if (isEvent()) {
                AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1214,
                        1,
                        getDataType(), getScreenID(),
                        null, getSpotInfoForLog())
            } else {
                AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1112,
                        1,
                        getDataType(), getScreenID(),
                        null, getSpotInfoForLog())
            }
            // Index 2 selects public transit in GoogleMapNavi's mode tables.
            GoogleMapNavi(2)
            menuView.visibility = View.GONE
        }
        detailMenu4 = findViewById(R.id.detailMenu4)
        detailMenu4.setOnClickListener { v ->
            onClickButtonStreetview(v)
            menuView.visibility = View.GONE
        }

        // 閉じるボタン
        detailCloseButton = findViewById(R.id.detailCloseButton)
        // Calls the base class back handling directly, then finishes.
        detailCloseButton.setOnClickListener {
            super@DetailActivity.onBackPressed()
            finish()
        }

        // AR STAMP RALLY

        fromMap = intent.getBooleanExtra("extraStampRallyFromMap", false)
        // When opened from the map, the stamp views are never looked up. Every later stamp path
        // checks fromMap first, because these lateinit views are unassigned in that case.
        if (!fromMap){
            //スタンプ関連
            detailStampButton = findViewById<ImageButton>(R.id.detailButtonStampToggle)
            detailStampImageView = findViewById<ImageView>(R.id.detailStampRallyImageView)

            detailStampButton.setOnClickListener { v -> onClickButtonStampRally(v) }
        }

        // Loading starts last, after every observer and view is wired, so the results land in
        // initialized views.
        detailViewModel.loadContents(this, this.intent)
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Reconnects location updates for stamp-rally spots each time the screen resumes. A connect
     * already in progress is left alone, so it does not start a second connection attempt.
     */
    override fun onResume() {
        super.onResume()
        if (!fromMap) {
            if (isStampRally) {
                if (!::googleApiClient.isInitialized || !googleApiClient.isConnecting) {
                    connectGoogleAPIClient()
                }
            }
        }
    }

    /**
     * Replaces any existing client: stops its updates if connected, disconnects it, then builds
     * and connects a new one with the location API and this activity as the callbacks. Nothing
     * happens unless Play services report SUCCESS.
     */
    private fun connectGoogleAPIClient() {
        if (isStampRally) {
            //GoogleAPIへの接続が可能か判定
            val playServicesStatus = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(this)
            if (playServicesStatus == ConnectionResult.SUCCESS) {
                if (::googleApiClient.isInitialized) {
                    if (googleApiClient.isConnected) {
                        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this)
                    }
                    googleApiClient.disconnect()
                }
                val builder = GoogleApiClient.Builder(this)
                builder.addApi(LocationServices.API)
                builder.addOnConnectionFailedListener(this)
                builder.addConnectionCallbacks(this)
                googleApiClient = builder.build()
                googleApiClient.connect()
            }
        }
    }

    /**
     * Stops location updates and disconnects, mirroring onResume, so updates flow only while the
     * activity is visible.
     */
    override fun onStop() {
        if (isStampRally) {
            val playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
            if (playServicesStatus == ConnectionResult.SUCCESS) {
                if (googleApiClient.isConnected) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this)
                }
                googleApiClient.disconnect()
            }
        }
        super.onStop()
    }

    /**
     * Shuts down the authenticated Picasso only if the lazy delegate ever created it; otherwise
     * touching authPicasso here would build a client just to close it.
     */
    override fun onDestroy() {
        if (authPicassoDelegate.isInitialized()) {
            authPicasso.shutdown()
        }
        super.onDestroy()
    }

    /**
     * Supplies the activity layout; the findViewById calls in onCreate depend on this content
     * view.
     */
    override fun setupView() {
        super.setupView()
        setContentView(R.layout.activity_detail)
    }

    /**
     * A successful AR stamp result records the stamp through stampAction and then closes the
     * screen; other request codes and results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AR_STAMP_REQUEST_CODE && resultCode == RESULT_OK) {
            stampAction()
            finish()
        }
    }
    /**
     * Skips empty names. Otherwise it inflates one tag view with the theme text color and an
     * 18-pixel right margin (setMargins takes pixels) and appends it to the category row in call
     * order.
     */
    private fun addCategory(categoryName: String) {
        if (categoryName.isEmpty()) return
        val tag = DetailTagView(this)
        val tagTextView =  tag.findViewById<TextView>(R.id.text_view_on_tag)
        tagTextView.text = categoryName
        tagTextView.setTextColor(ContextCompat.getColor(this, R.color.common_theme_color))
        val layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT,
                ViewGroup.MarginLayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(0, 0, 18, 0)
        tag.layoutParams = layoutParams
        detailCategoryLayout.addView(tag)
    }

    /**
     * One URL row: the label is the visible underlined text and siteUrl is what a tap opens.
     */
    data class WebInfo(val label: String?, val siteUrl: String?)
    /**
     * Fills every section from one data object. Events and other content read different fields,
     * and parking, tags, the more-info toggle, favorite state, empty-section hiding and stamp
     * setup are shared. Because checkEmptyItem inspects view text, it must run after all setters.
     */
    private fun reflectData(detailData: DetailViewModel.CommonDetailData){
        val isEvent = detailData.isEventData
        /**
         * Event data hides service menu, hours, cards, note and the movie button, and always shows
         * an "event info" category before its own category name.
         */
        if (isEvent) {
            findViewById<View>(R.id.detailServiceMenu).visibility = View.GONE
            detailBusinesshourTextView.visibility = View.GONE
            detailCardsTextView.visibility = View.GONE
            detailNoteTextView.visibility = View.GONE
            movieButton.visibility = View.GONE

            addCategory(getString(R.string.detail_category_eventinfo))
            detailData.categoryname?.also { addCategory(it) }
            detailData.title?.also { setTitle(it) }
            detailData.explain?.also { setEventDescription(it) }
            detailData.route?.also { setAccess(it) }
            detailData.address?.also { setAddress(it) }
            detailData.contactInfo?.also {
                it.cantacttel?.also { cantacttel -> setTelNo(cantacttel) }
                // The contact URL is used both as label and as link, and it fills only the first
                // of the three URL rows.
                it.contacturl?.also { contacturl ->
                    setUrlsAndLabels(listOf(WebInfo(contacturl,contacturl)))
                }
            }
            // Joins the event dates with newlines, none after the last; for three rows a, b and c
            // the text is "a\nb\nc". The period section is shown only when dateinfo is non-null.
            detailData.dateinfo?.also { dateinfo ->
                val sb = StringBuilder()
                for ((i, row )in dateinfo.withIndex()) {
                    sb.append(row.eventdate)
                    if (dateinfo.size - 1 != i) {
                        sb.append("\n")
                    }
                }
                findViewById<View>(R.id.eventPeriod).visibility = View.VISIBLE
                findViewById<TextView>(R.id.eventPeriodText).text = sb.toString()
            }
            // The price section stays hidden unless a non-empty price is present.
            detailData.price?.also { price ->
                if (price.isNotEmpty()) {
                    findViewById<View>(R.id.eventPrice).visibility = View.VISIBLE
                    eventPriceTextView.text = price
                }
            }
        } else {
            // For non-event data, category1 and category2 are added in that order; addCategory
            // drops empty names.
            detailData.category1?.also { addCategory(it) }
            detailData.category2?.also { addCategory(it) }
            setTitle(detailData.title)
            detailData.spotexplain?.also {
                // 存在チェック
                if (it.isNotEmpty()) setDescription(detailData.spotexplain)
            }
            // When both spotexplain and tourexplain are non-empty, tourexplain wins because it is
            // set second.
            detailData.tourexplain?.also{
                // 存在チェック
                if (it.isNotEmpty()) setDescription(detailData.tourexplain)
            }
            setBusinessHour(detailData.businesshour)
            setTelNo(detailData.telno)
            // Searchable types 1 and 2 carry a ready-made address string; every other type builds
            // the address from its six component fields.
            if (1 != detailData.searchableType && 2 != detailData.searchableType) {
                setAddress(detailData.administrative_area_name, detailData.sub_administrative_area_name,
                        detailData.locality_name, detailData.dependent_locality_name,
                        detailData.thoroughfare_name, detailData.building_name)
            } else {
                setAddress(detailData.address)
            }
            setAccess(detailData.access)
            setCards(detailData.cards)
            // Always passes three entries so each URL view is offered its own label and site; null
            // labels leave a row empty for checkEmptyItem to hide.
            setUrlsAndLabels(listOf(
                    WebInfo(detailData.label1, detailData.site1),
                    WebInfo(detailData.label2, detailData.site2),
                    WebInfo(detailData.label3, detailData.site3)))
            setNote(detailData.note)
            // Only types 3 and 7 show a license footer image; every other type hides it.
            setLicenseImage(detailData.searchableType)
            // 動画再生ボタンの表示
            detailData.videoname?.also { videoname ->
                if (videoname.isNotEmpty()) {
                    movieButton.visibility = View.VISIBLE
                }
            }
        }
        /**
         * Parking is filled for both events and non-events.
         */
        setParking(detailData.parking)
        detailData.tagid?.also { setTagIcon(it) }
        // もっと見るボタン
        moreInfoButton.setOnClickListener {
            if (isOpenInfo){
                detailDescriptionTextView.post {
                    detailDescriptionTextView.maxLines = 10
                    moreInfoButton.setBackgroundResource(R.drawable.icon_spot_detail_text_down)
                    (findViewById<View>(R.id.detail_description_text_gradation) as ImageView).visibility = View.VISIBLE
                    (findViewById<View>(R.id.detailMoreInfoButtonBase) as RelativeLayout).setBackgroundColor(resources.getColor(R.color.more_button_base_color_default))
                    isOpenInfo = false
                }
            } else {
                detailDescriptionTextView.post {
                    detailDescriptionTextView.maxLines = Integer.MAX_VALUE
                    moreInfoButton.setBackgroundResource(R.drawable.icon_spot_detail_text_up)
                    (findViewById<View>(R.id.detail_description_text_gradation) as ImageView).visibility = View.GONE
                    (findViewById<View>(R.id.detailMoreInfoButtonBase) as RelativeLayout).setBackgroundColor(Color.TRANSPARENT)
                    isOpenInfo = true
                }
            }
        }
        /**
         * Type 5 is keyed by id instead of itemid, the same choice onClickButtonBookMark makes, so
         * the displayed state and the stored bookmark use one key.
         */
        var itemid = detailData.itemid
        // 種別5の場合は id を使う
        if (detailData.searchableType == 5) {
            itemid = detailData.id
        }

        itemid?.also {
            // The favorite button state comes from the repository, not from the ViewModel's
            // checkFavorite call made by the observer.
            if (RepositoryLocator.getInstance().favoriteRepository.checkFootPrint(it, 2)) {
                detailFavoriteButton.background = resources.getDrawable(R.drawable.icon_spot_detail_like_on)
                isFavorite = true
            } else {
                detailFavoriteButton.background = resources.getDrawable(R.drawable.icon_spot_detail_like_off)
                isFavorite = false
            }
        }
        /**
         * Type 0 content has no navigation menu button.
         */
        if (0 == detailData.searchableType) {
            detailMenuButton.visibility = View.GONE
        }
        /**
         * Must follow every setter above, since it decides visibility from whether each text view
         * received text.
         */
        checkEmptyItem()
        (findViewById<View>(R.id.detailProgressBar) as ProgressBar).visibility = View.GONE
        /**
         * Re-evaluated here because stamp visibility depends on the item ID now available in
         * detailData.
         */
        initStampButtonState()
    }

    /**
     * タイトルをセットする
     *
     * @param title タイトル
     */
    private fun setTitle(title: String?) {
        if (title != null) {
            detailTitleTextView.text = title
        }
    }

    /**
     * For type 0 content with a non-blank note, the note is appended after a blank line and both
     * are rendered as HTML together. For example, "Intro" and note "Open daily" become
     * "Intro\n\nOpen daily" before HTML parsing. It reads the ViewModel's current value with !!,
     * so data must already be published.
     */
    private fun setDescription(description: String?) {
        if (description != null) {
            if (detailViewModel.detailData.value!!.searchableType == 0 &&
                    detailViewModel.detailData.value!!.note?.isNotBlank() == true) {
                val text = description + "\n\n" + detailViewModel.detailData.value!!.note
                detailDescriptionTextView.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT)
            } else {
                detailDescriptionTextView.text = HtmlCompat.fromHtml(description, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }
        }
    }

    /**
     * Event descriptions are shown as plain text, without HTML parsing.
     */
    private fun setEventDescription(eventDescription: String) {
        detailDescriptionTextView.text = eventDescription
    }

    /**
     * Renders the service menu as HTML; null or empty input leaves the view empty so
     * checkEmptyItem hides the section.
     */
    private fun setServiceMenu(serviceMenu: String?) {
        if (null != serviceMenu && serviceMenu.isNotEmpty()) {
            detailServiceMenuTextView.text = HtmlCompat.fromHtml(serviceMenu, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
    }

    /**
     * 営業時間をセットする
     *
     * @param businessHour 営業時間
     */
    private fun setBusinessHour(businessHour: String?) {
        if (businessHour != null && businessHour.isNotEmpty()) {
            detailBusinesshourTextView.text = HtmlCompat.fromHtml(businessHour, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
    }

    /**
     * 電話番号をセットする
     *
     * @param telNo 電話番号
     */
    private fun setTelNo(telNo: String?) {
        // Empty or null numbers leave the view blank and without a click action. Otherwise a tap
        // opens the dialer with "tel:+" followed by the number trimmed of leading and trailing
        // control and space characters; " 0123 " becomes "tel:+0123".
        if (telNo != null && telNo.isNotEmpty()) {
            detailTelNoTextView.text = telNo
            detailTelNoTextView.setOnClickListener {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:+" + telNo.trim { it <= ' ' })
                startActivity(intent)
            }
        }
    }

    /**
     * アクセスをセットする
     *
     * @param access アクセス
     */
    private fun setAccess(access: String?) {
        if (null != access && access.isNotEmpty()) {
            detailAccessTextView.text = HtmlCompat.fromHtml(access, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
    }

    /**
     * カード利用をセットする
     *
     * @param cards カード利用
     */
    private fun setCards(cards: String?) {
        if (null != cards && cards.isNotEmpty()) {
            detailCardsTextView.text = cards
        }
    }

    /**
     * 駐車場をセットする
     *
     * @param parking 駐車場
     */
    private fun setParking(parking: String?) {
        if (null != parking && parking.isNotEmpty()) {
            detailParkingTextView.text = parking
        }
    }

    /**
     * Concatenates the parts in order with no separators and skips nulls; "A", "B", null, "C"
     * gives "ABC". If every part is null or empty, nothing is set and the address section is later
     * hidden.
     */
    private fun setAddress(administrativeAreaName: String?, subadministrativeAreaName: String?, localityName: String?, dependentLocalityName: String?, thoroughfareName: String?, buildingName: String?) {
        val sb = StringBuilder()
        administrativeAreaName?.also { sb.append(it) }
        subadministrativeAreaName?.also { sb.append(it) }
        localityName?.also { sb.append(it) }
        dependentLocalityName?.also { sb.append(it) }
        thoroughfareName?.also { sb.append(it) }
        buildingName?.also { sb.append(it) }
        // 値が全て空なのでセットしない
        if (sb.toString().isEmpty()) return
        detailAddressTextView.text = sb.toString()
    }
    /**
     * 住所をセットする
     *
     * @param address 住所
     */
    private fun setAddress(address: String?) {
        // The single-string address is parsed as HTML, unlike the composed address, which is set
        // as plain text.
        if (null != address && address.isNotEmpty()) {
            detailAddressTextView.text = HtmlCompat.fromHtml(address, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
    }

    /**
     * URLをセットする
     *
     */
    fun setUrlsAndLabels(webInfos: List<WebInfo>) {
        // Entry 0 to 2 map to the three URL views by position; entries beyond the third are
        // ignored, and views without an entry are left untouched.
        for ((i, info) in webInfos.withIndex()) {
            when(i){
                0 -> setSingleUrlAndLabel(detailURLTextView1, info.label, info.siteUrl)
                1 -> setSingleUrlAndLabel(detailURLTextView2, info.label, info.siteUrl)
                2 -> setSingleUrlAndLabel(detailURLTextView3, info.label, info.siteUrl)
            }
        }
    }

    /**
     * 備考をセットする
     *
     * @param note 備考
     */
    private fun setNote(note: String?) {
        if (null != note && note.isNotEmpty()) {
            detailNoteTextView.text = HtmlCompat.fromHtml(note, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
    }

    /**
     * A null label leaves the view empty even when a URL exists. An empty URL gives underlined
     * text without a click action. A tap logs the action and hands the URL to
     * URLSchemeAnalysis.browserSelection.
     */
    private fun setSingleUrlAndLabel(textView: TextView, label: String?, url: String?) {
        if (null != label) {
            textView.text = Html.fromHtml("<u>$label</u>", 0)
            if (null != url && url.isNotEmpty()) {
                textView.setOnClickListener { v ->
                    val funcLogId = if (isEvent()) {
                        1210
                    } else {
                        1108
                    }
                    AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), funcLogId, 1, getDataType(), getScreenID(), null, getSpotInfoForLog())
                    URLSchemeAnalysis.browserSelection(this, url)
                }
            }
        }
    }
    /**
     * 利用許諾フッタ画像をセットする
     *
     * @param kind 種別
     */
    private fun setLicenseImage(kind: Int) {
        // Types 3 and 7 each load a fixed credit image with the default Picasso and open a fixed
        // page in DetailWebViewActivity when tapped; every other type hides the image.
        when (kind) {
            3 // ぐるなび

            -> {
                val licenseImageUrl = "https://api.gnavi.co.jp/api/img/credit/api_265_65.gif"
                if (licenseImageUrl.isNotEmpty()) {
                    Picasso.get().load(licenseImageUrl).into(detailLicenseImageView)
                }
                detailLicenseImageView.visibility = View.VISIBLE
                detailLicenseImageView.setOnClickListener { v ->
                    val intent = Intent(this, DetailWebViewActivity::class.java)
                    intent.data = Uri.parse("https://api.gnavi.co.jp/api/scope/")
                    startActivity(intent)
                }
            }
            7 // じゃらん
            -> {
                val licenseImageUrl = "https://www.jalan.net/jalan/doc/jws/images/jws_88_50_blue.gif"
                if (licenseImageUrl.isNotEmpty()) {
                    Picasso.get().load(licenseImageUrl).into(detailLicenseImageView)
                }
                detailLicenseImageView.visibility = View.VISIBLE
                detailLicenseImageView.setOnClickListener { v ->
                    val intent = Intent(this, DetailWebViewActivity::class.java)
                    intent.data = Uri.parse("https://www.jalan.net/jw/jwp0000/jww0001.do")
                    startActivity(intent)
                }
            }
            else -> {
                detailLicenseImageView.visibility = View.GONE
            }
        }
    }

    /**
     * タグアイコンをセットする
     *
     * @param tagId タグID
     */
    private fun setTagIcon(tagId: String) {
        // Three tag IDs return early and leave the tag section as it is. Otherwise icon paths come
        // from the local database; with none, the whole tag section is hidden. An empty tagId does
        // nothing.
        var tagIcon: ArrayList<String> = ArrayList()
        if (tagId.isNotEmpty()) {

            when (tagId) {
                // 以下のタグはアイコン表示の対象外
                "jalan","gurunavi","free_wifi" -> return
            }
            tagIcon = DatabaseUtil.getTagIconPath(AppEnvironment(this), tagId)
            if (tagIcon.size <= 0) {
                // タグアイコンない場合は項目ごと消す
                detailTagImageBase.visibility = View.GONE
                return
            }
            detailTagImageBase.visibility = View.VISIBLE
            // Slots up to the number of paths are shown and the rest hidden; with two paths, slots
            // 1 and 2 show and slots 3 to 5 are gone. Paths beyond the fifth are ignored.
            for ((i, imageView) in detailTagImageViewArray.withIndex()) {
                if (i < tagIcon.size) {
                    // An empty path leaves its slot visible but loads nothing into it.
                    if (tagIcon[i].isNotEmpty()) {
                        authPicasso.load(tagIcon[i])
                                .placeholder(R.drawable.loading)
                                .error(R.drawable.no_image)
                                .fit()
                                .centerCrop()
                                .into(imageView)
                    }
                    imageView.visibility = View.VISIBLE
                } else {
                    imageView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * 説明文が10行を超える場合は10行に折りたたみ、もっと見るボタンを表示する。
     * 超えない場合はもっと見るボタンを非表示にする。
     */
    fun setUpDescriptionTextView() {
        // Runs once, through afterMeasured, and posts again so lineCount reflects the text set by
        // reflectData. The 10-line limit here is the same one the "more info" toggle returns to.
        detailDescriptionTextView.post {
            if (detailDescriptionTextView.lineCount > 10) {
                detailDescriptionTextView.maxLines = 10
                moreInfoButton.visibility = View.VISIBLE
                (findViewById<View>(R.id.detail_description_text_gradation) as ImageView).visibility = View.VISIBLE
            } else {
                (findViewById<View>(R.id.detailMoreInfoButtonBase) as RelativeLayout).visibility = View.GONE
                moreInfoButton.visibility = View.GONE
                (findViewById<View>(R.id.detail_description_text_gradation) as ImageView).visibility = View.GONE
            }
        }
    }

    /**
     * 空の項目を削除する
     */
    private fun checkEmptyItem() {

        // 空の項目の削除
        if (!isSetText(detailBusinesshourTextView)) {
            // Each section wrapper is hidden when its text view received no text from the setters.
            goneItem(R.id.detailBusinesshour)
        }
        if (!isSetText(detailAccessTextView)) {
            goneItem(R.id.detailAccess)
        }
        if (!isSetText(detailCardsTextView)) {
            goneItem(R.id.detailCards)
        }
        if (!isSetText(detailParkingTextView)) {
            goneItem(R.id.detailParking)
        }
        if (!isSetText(detailTelNoTextView)) {
            goneItem(R.id.detailTelNo)
        }
        if (!isSetText(detailAddressTextView)) {
            goneItem(R.id.detailAddress)
        }
        if (!isSetText(detailNoteTextView)) {
            goneItem(R.id.detailNote)
        }
        if (!isSetText(detailServiceMenuTextView)) {
            goneItem(R.id.detailServiceMenu)
        }
        // ご案内詳細
        if (!isSetText(detailDescriptionTextView)) {
            // An empty description also hides the more-info button base, so no expand control is
            // shown over nothing.
            goneItem(R.id.detailDescription)
            (findViewById<View>(R.id.detailMoreInfoButtonBase) as RelativeLayout).visibility = View.GONE
        }

        // Hides the URL section when all three rows are empty; the combined condition below
        // applies the same rule again with the event locale case added.
        if (!isSetText(detailURLTextView1) && !isSetText(detailURLTextView2) && !isSetText(detailURLTextView3)) {
            goneItem(R.id.detailURL)
        }

        val stLoc = InAppLocaleUtil.getLocaleFromPreference(applicationContext)
        val isEmptyUrl1 = !isSetText(detailURLTextView1)
        val isEmptyUrl2 = !isSetText(detailURLTextView2)
        val isEmptyUrl3 = !isSetText(detailURLTextView3)
        // For an event the URL section is hidden whenever the in-app locale language is "ja".
        val isEvent = isEvent()

        if ((isEmptyUrl1 && isEmptyUrl2 && isEmptyUrl3) ||
                (isEvent && stLoc.language == "ja")) {
            goneItem(R.id.detailURL)
        }
        // Empty URL rows are hidden one by one, so a single filled row does not leave gaps.
        if (isEmptyUrl1) {
            goneItem(R.id.detailURLText1)
        }
        if (isEmptyUrl2) {
            goneItem(R.id.detailURLText2)
        }
        if (isEmptyUrl3) {
            goneItem(R.id.detailURLText3)
        }
    }

    /**
     * Textにデータがセットされているか判定する
     *
     * @return true: セットされている false: セットされていない
     */
    private fun isSetText(text: TextView): Boolean {
        // Counts whitespace-only text as set, since only an empty string counts as missing.
        return text.text != null && text.text.toString().isNotEmpty()
    }

    /**
     * 対象の項目を非表示にする
     */
    private fun goneItem(itemId: Int) {
        // Throws if the ID is not in the current layout, because findViewById would return null
        // for a non-null View.
        findViewById<View>(itemId).visibility = View.GONE
    }

    /**
     * GoogleMapNaviへ遷移.
     * 移動手段
     * 0: 車
     * 1: 徒歩
     * 2: 公共交通機関
     */
    private fun GoogleMapNavi(method: Int) {
        // Modes 3 and above are replaced by the default from an integer resource. Without Google
        // Maps installed, it opens a web directions URL from the current location with a travel
        // mode name; with it, it targets the Maps activity directly with a destination and a
        // one-letter flag. Mode 1, for example, gives "walking" or "w".
        var methodTmp = method
        if (methodTmp >= 3) {
            methodTmp = resources.getInteger(R.integer.contents_google_route_navi_default_means)
        }
        if (!detailViewModel.isGoogleMapInstalled()) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW

            try {
                val travelMode = arrayOf("driving", "walking", "transit")
                // The origin is the device's current location from LocationUtil; the web
                // directions URL needs both ends, while the installed-app path sends only the
                // destination.
                val nowLocation = LocationUtil.getMyLocation(this)
                val lat = detailData.latitude
                val lng = detailData.longitude
                // Locale.US keeps a dot as the decimal separator, so 26.2 prints as 26.200000
                // rather than with a comma in locales that use commas.
                val url = java.lang.String.format(Locale.US,
                        "https://www.google.com/maps/dir/?api=1&origin=%f,%f&destination=%f,%f&travelmode=%s",
                        nowLocation.latitude,
                        nowLocation.longitude,
                        lat, lng, travelMode[methodTmp])
                intent.data = Uri.parse(url)
                startActivity(intent)

            } catch (e: Resources.NotFoundException) {
                OGLogUtility.OGLog(e.toString())
            } catch (e: JSONException) {
                OGLogUtility.OGLog(e.toString())
            }

        } else {
            val travelOption = arrayOf("d", "w", "r")
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            // Naming the Maps activity explicitly skips the app chooser.
            intent.setClassName("com.google.android.apps.maps",
                    "com.google.android.maps.MapsActivity")

            try {
                val lat = detailData.latitude
                val lng = detailData.longitude
                val url = java.lang.String.format(Locale.US,
                        "http://maps.google.com/maps?daddr=%f,%f&dirflg=%s", lat,
                        lng, travelOption[methodTmp])
                intent.data = Uri.parse(url)
                startActivity(intent)
            } catch (e: Resources.NotFoundException) {
                OGLogUtility.OGLog(e.toString())
            } catch (e: JSONException) {
                OGLogUtility.OGLog(e.toString())
            }

        }
    }

    /**
     * ストリートビューへ遷移する
     *
     * @param v View
     */
    private fun onClickButtonStreetview(v: View) {
        // Always logs the street view action. It opens the internal street view screen only when
        // the boolean resource enables it, passing the spot coordinates and title as extras.
        if (isEvent()) {
            AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1212,
                    1,
                    getDataType(), getScreenID(),
                    null, getSpotInfoForLog())
        } else {
            AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1100,
                    1,
                    getDataType(), getScreenID(),
                    null, getSpotInfoForLog())
        }

        if (resources.getBoolean(R.bool.app_function_streetview_use_internal_screen)) {
            val intent = Intent(this, StreetViewActivity::class.java)
            try {
                intent.putExtra("extraStreetviewLatitude", detailData.latitude)
                intent.putExtra("extraStreetviewLongitude", detailData.longitude)
                // スポット名
                intent.putExtra("extraStreetviewSpotTitle", mSpotTitle)
                startActivity(intent)
            } catch (e: JSONException) {
                val errorMessage = resources.getString(R.string.error_streetview_info_err)
                streetViewFailed(errorMessage)
            }

        }

    }

    /**
     * Streetview 失敗
     *
     * @param errorMessage エラーメッセージ
     */
    private fun streetViewFailed(errorMessage: String) {
        // Shows an alert with the given message and an OK button that runs the button's click
        // action.
        val builder = AlertDialog.Builder(applicationContext)
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        builder.setMessage(errorMessage)
        builder.setPositiveButton(R.string.streetview_Ok) { dialog, which ->
            val intent = Intent()
            applicationContext.startActivity(intent)
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * ブックマークをクリックしたときのハンドラ
     */
    private fun onClickButtonBookMark(v: View) {
        // Type 5 bookmarks are keyed by id instead of itemid, matching reflectData. Both IDs are
        // unwrapped with !!, so the chosen one must be non-null.
        var itemid: String = detailData.itemid!!
        if (detailData.searchableType == 5) {
            itemid = detailData.id!!
        }
        // ブックマーク登録の場合
        if (!isFavorite) {
            AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1018, 1,
                    getDataType(), getScreenID(), null, getSpotInfoForLog())
            // The background-location permission check runs before the favorite is added, only on
            // the add path.
            AccessBackgroundLocationPermissionChecker.checkAccessBackgroundLocationPermission(this)
            detailViewModel.addFavorite(itemid,detailData.searchableType)
            val format = resources.getString(R.string.contents_detail_add_favorites2)
            // The toast text comes from a format string filled with the menu6 string.
            val message = String.format(format, resources.getString(R.string.menu6))
            val toast = Toast.makeText(this@DetailActivity, message, Toast.LENGTH_LONG)
            toast.show()

        } else {
            AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1019, 1,
                    getDataType(), getScreenID(), null, getSpotInfoForLog())
            detailViewModel.deleteFavorite(itemid,detailData.searchableType)
        }

        // The button state is re-read from the repository after the add or delete, so it shows
        // what checkFootPrint reports rather than the assumed toggle result.
        if (RepositoryLocator.getInstance().favoriteRepository.checkFootPrint(itemid, 2)) {
            detailFavoriteButton.background = ContextCompat.getDrawable(this@DetailActivity, R.drawable.icon_spot_detail_like_on)
            isFavorite = true
        } else {
            detailFavoriteButton.background = ContextCompat.getDrawable(this@DetailActivity, R.drawable.icon_spot_detail_like_off)
            isFavorite = false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * 動画再生ボタンを押したときのハンドラ
     */
    private fun onClickButtonMoviePlay(v: View) {
        // Passes the video name under the "DETAIL_MOVIE" extra; the button is shown only when that
        // name is non-empty.
        val intent = Intent(this,DetailMovieActivity::class.java)
        intent.putExtra("DETAIL_MOVIE",detailData.videoname)
        startActivity(intent)
    }

    /**
     * 共有ボタンを押したときのハンドラ
     */
    private fun onClickButtonShare(v: View) {
        // Builds share data from the title and coordinates. For searchable types 1, 3, 5, 6 and 7
        // it first fetches a shortened map link in the background; other types share with no map
        // link. Any exception while preparing ends the share without a message.
        if (isEvent()) {
            AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1211, 1,
                    getDataType(), getScreenID(), null, getSpotInfoForLog())
        }else {
            AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1109, 1,
                    getDataType(), getScreenID(), null, getSpotInfoForLog())
        }

        try {
            val spotName = mSpotTitle

            // A coordinate of exactly 0.0 counts as missing; latitude 0.0 gives "", hasLatLng is
            // false, and both map URLs become empty.
            val latitude = if (detailData.latitude == 0.0) "" else detailData.latitude.toString()
            val longitude = if (detailData.longitude == 0.0) "" else detailData.longitude.toString()
            val hasLatLng = latitude != "" && longitude != ""
            // URLEncoder uses form encoding, so spaces in the title become "+" in the map query.
            val encodedTitle = URLEncoder.encode(spotName, "utf-8")
            val googleMapURL = if (hasLatLng)
                String.format(getString(R.string.contents_detail_share_google_map_url_base) +
                        "&z=16&q=%s&ll=%s,%s", encodedTitle, latitude, longitude)
            else ""
            val openStreetMapURL = if (hasLatLng)
                String.format("https://www.openstreetmap.org/?mlat=%s&mlon=%s&zoom=16", latitude, longitude)
            else ""

            val item = ShareInfoItem()
            item.spotName = spotName
            item.latitude = latitude
            item.longitude = longitude
            item.encodedTitle = encodedTitle
            item.googleMapURL = googleMapURL
            item.openStreetMapURL = openStreetMapURL

            when (detailViewModel.searchType) {
                1,
                6,
                3,
                7,
                5-> {
                    // Asks the shortening service for a short form of the Google Maps URL, passed
                    // URL-encoded as its own query parameter.
                    val url = String.format("https://tinyurl.com/api-create.php?url=%s", URLEncoder.encode(googleMapURL, "utf-8"))
                    val getTask = BackgroundHTTPGet(applicationContext)
                    // Runs when the request finishes. A zh-CN in-app locale always shares the
                    // OpenStreetMap link; otherwise a null or empty response falls back to the
                    // full Google Maps URL. The share dialog opens only from here, after mapURL is
                    // set.
                    getTask.setGetListener { backgroundHTTPResult ->
                        var mapURL = backgroundHTTPResult.responseData
                        val currentLocale = InAppLocaleUtil.getLocaleFromPreference(applicationContext)
                        if (currentLocale.language == "zh" && currentLocale.country == "CN") {
                            mapURL = item.openStreetMapURL
                        } else if (mapURL == null || mapURL == "") { // TinyURL( Short Url )生成に失敗したら、そのまま GoogleMap URL 使う
                            mapURL = item.googleMapURL
                        }
                        item.mapURL = mapURL
                        createShareDialog(item)
                        false
                    }
                    // Runs on the shared thread pool rather than the default serial executor.
                    getTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, null as String?, null as String?)
                }
                else -> {
                    item.mapURL = "" // 地図リンクは無しで
                    createShareDialog(item)
                }
            }
        } catch (e: Exception) {
            // エラー時は共有しない
        }

    }

    /**
     * Lists every activity that accepts plain-text sends and clones the base intent for each,
     * filling it with text from a per-package template. Apps whose template cannot be built are
     * left out. The result is one chooser where each app carries its own text.
     */
    private fun createShareDialog(shareInfoItem: ShareInfoItem) {
        // 共有用Intent生成
        val intent = Intent(Intent.ACTION_SEND)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.type = "text/plain"

        // 送信アプリ取得
        val resInfoList = packageManager?.queryIntentActivities(intent, 0)
        // No matching activity means no dialog.
        if (resInfoList?.isEmpty() == true) return

        val sendIntentList = ArrayList<Intent>()
        for (resInfo in resInfoList!!) {
            val sendIntent = intent.clone() as Intent // 送信アプリごとに複製して使う
            sendIntent.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name)
            if (resInfo.activityInfo.packageName == "com.google.android.gm") {
                val bodyStr = createShareTextMail(shareInfoItem)
                if (bodyStr == null)
                    continue
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contents_detail_share_mail_subject))
                sendIntent.putExtra(Intent.EXTRA_TEXT, bodyStr)
            } else if (resInfo.activityInfo.packageName == "com.twitter.android") {
                val bodyStr = createShareTextTwitter(shareInfoItem)
                if (bodyStr == null)
                    continue
                sendIntent.putExtra(Intent.EXTRA_TEXT, bodyStr)
            } else if (resInfo.activityInfo.packageName == "com.sina.weibo") {
                val bodyStr = createShareTextWeibo(shareInfoItem)
                if (bodyStr == null)
                    continue
                sendIntent.putExtra(Intent.EXTRA_TEXT, bodyStr)
            } else if (resInfo.activityInfo.packageName == "com.facebook.katana") {
                val bodyStr = createShareTextFacebook(shareInfoItem)
                if (bodyStr == null)
                    continue
                sendIntent.putExtra(Intent.EXTRA_TEXT, bodyStr)
            } else if (resInfo.activityInfo.packageName == "com.tencent.mm") {
                val bodyStr = createShareTextWechat(shareInfoItem)
                if (bodyStr == null)
                    continue
                sendIntent.putExtra(Intent.EXTRA_TEXT, bodyStr)
            } else {
                val bodyStr = createShareTextOther(shareInfoItem)
                if (bodyStr == null)
                    continue
                sendIntent.putExtra(Intent.EXTRA_TEXT, bodyStr)
            }
            sendIntentList.add(sendIntent)
        }

        // 共有ダイアログ表示
        val chooser = Intent.createChooser(sendIntentList.removeAt(0), "")
        // The first prepared intent becomes the chooser's main target, and the rest are offered as
        // extra initial intents, so every app appears once.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, sendIntentList.toTypedArray())
        startActivity(chooser)
    }

    /**
     * Reads a template from assets at the path string resource plus the file name, then fills its
     * placeholders; __linkUrl__ is removed. The text is split at the marker line: part 0 is the
     * version with a map and part 1 the version without. Any failure returns null, and
     * createShareDialog then skips that app.
     */
    private fun createShareText(templateFileName: String, shareInfoItem: ShareInfoItem): String? {
        var inputStream: InputStream? = null
        var outputStream: ByteArrayOutputStream? = null
        try {
            val assets = resources.assets
            val templateFilePath = getString(R.string.contents_detail_share_template_path)
            inputStream = assets.open(templateFilePath + templateFileName)
            outputStream = ByteArrayOutputStream()
            val buf = ByteArray(256)
            var len = inputStream.read(buf)
            // read returns -1 at end of stream, so the loop stops on any non-positive count.
            while (len > 0) {
                outputStream.write(buf, 0, len)
                len = inputStream.read(buf)
            }
            // The bytes are decoded with the platform default charset, and a null app name becomes
            // an empty string.
            val textData : String = String(outputStream.toByteArray()).replace("__linkUrl__","").replace("__appName__",getApplicationName(this) ?: "")

            val bodyStr = textData.replace("__title__", shareInfoItem.spotName!!)
                    .replace("__title_encoded__", shareInfoItem.encodedTitle!!)
                    .replace("__latitude__", shareInfoItem.latitude!!)
                    .replace("__longitude__", shareInfoItem.longitude!!)
                    .replace("__mapURL__", shareInfoItem.mapURL!!)

            // 最後を // ---- osusumeから下  ---- で切り取る
            val lines = bodyStr.split(Regex("----- osusume from here -----"))
            // サフィックス空の要素を除外
            val filteredLines = lines.dropLastWhile { it.isEmpty() }

            // For "A ----- osusume from here ----- B", a spot with coordinates gets "A " and one
            // without gets " B". A template with no marker, or with only trailing empty text after
            // it, returns part 0 in both cases.
            return if (shareInfoItem.latitude == "" || shareInfoItem.longitude == ""){
                // 緯度経度情報が無いものは地図無し版
                if(filteredLines.size > 1) filteredLines[1] else filteredLines[0]
            }else{
                // 地図有り版
                filteredLines[0]
            }
        } catch (e: Exception) {
            return null
        } finally {
            try {
                inputStream?.close()
            } catch (e: Exception) {
            }
            try {
                outputStream?.close()
            } catch (e: Exception) {
            }
        }
    }
     /**
      * A label resource of 0 means the manifest label is a literal, so its non-localized text is
      * used; otherwise the localized string resource is returned.
      */
     fun getApplicationName(context: Context):String? {
        val applicationInfo = context.applicationInfo
        val labelRes = applicationInfo.labelRes
        return if (labelRes == 0)
            applicationInfo.nonLocalizedLabel.toString()
        else
            context.getString(labelRes)
    }

    /**
     * Each share helper below only chooses the template file for one app package, or the generic
     * file for all others.
     */
    private fun createShareTextMail(shareInfoItem: ShareInfoItem): String? {
        return createShareText("share_mail.txt", shareInfoItem)
    }

    private fun createShareTextTwitter(shareInfoItem: ShareInfoItem): String? {
        return createShareText("share_twitter.txt", shareInfoItem)
    }

    private fun createShareTextWeibo(shareInfoItem: ShareInfoItem): String? {
        return createShareText("share_weibo.txt", shareInfoItem)
    }

    private fun createShareTextFacebook(shareInfoItem: ShareInfoItem): String? {
        return createShareText("share_facebook.txt", shareInfoItem)
    }

    private fun createShareTextWechat(shareInfoItem: ShareInfoItem): String? {
        return createShareText("share_wechat.txt", shareInfoItem)
    }

    private fun createShareTextOther(shareInfoItem: ShareInfoItem): String? {
        return createShareText("share_others.txt", shareInfoItem)
    }

    // ログID関連
    /**
     * 機能IDを取得する
     *
     * @return 機能ID
     */
    override fun getFunctionID(): Int {
        // Events and other content report different function IDs; getDataType returns the same
        // pair.
        if (isEvent()) {
            return 125
        }
        return 120
    }

    /**
     * 画面IDを取得する
     *
     * @return 画面ID
     */
    override fun getScreenID(): Int {
        if (isEvent()) {
            return 1103
        }
        return 1203
    }

    /**
     * データ種別を取得する
     *
     * @return データ種別
     */
    override fun getDataType(): Int {
        if (isEvent()) {
            return 125
        }
        return 120
    }

    /**
     * 地図を開くログに付加する情報を取得する
     */
    override fun getLogOpenMap(): Map<String, String>? {
        // Map-open logs carry the same spot details as every other action log.
        return getSpotInfoForLog()
    }

    // レイアウト完了後に一度だけ f を実行する
    private inline fun <T : View> T.afterMeasured(crossinline f: T.() -> Unit) {
        // The listener removes itself on the first layout with a positive width and height and
        // then runs f once. Layout passes at zero size are ignored, and it keeps waiting.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (measuredWidth > 0 && measuredHeight > 0) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    f()
                }
            }
        })
    }

    private fun isEvent(): Boolean{
        // Searchable type 8 marks event data; before any data is published the value is null and
        // this returns false.
        return detailViewModel.detailData.value?.searchableType == 8
    }

    /**
     * Ignored when opened from the map. Without a resolution it shows Play services' own error
     * dialog, if one is returned. Otherwise it starts the resolution with request code 9999, whose
     * result passes through onActivityResult without action.
     */
    override fun onConnectionFailed(result: ConnectionResult) {
        if (fromMap) return
        if (!result.hasResolution()) {
            // Show a localized error dialog.
            val dialog = GoogleApiAvailability.getInstance().getErrorDialog(
                    this, result.errorCode, 0)

            dialog?.show()
            return
        }
        try {
            result.startResolutionForResult(this, 9999)
        } catch (e: IntentSender.SendIntentException) {
        }
    }

    /**
     * Requests high-accuracy updates every 5000 ms, only while connected and only if fine location
     * is already granted; no permission prompt is made here.
     */
    override fun onConnected(bundle: Bundle?) {

        if (fromMap) return

        val locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(5000)
        if (!googleApiClient.isConnected) {
            return
        }

        val permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
        if (permission == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    googleApiClient, locationRequest, this)
        }
    }

    /**
     * A mock location shows a warning and disconnects the client, so no more fixes arrive until
     * the next connectGoogleAPIClient call on resume. Real fixes are logged and then used to show
     * the distance to the spot and update the stamp button.
     */
    override fun onLocationChanged(location: Location) {
        if (fromMap) return
        if (location.isFromMockProvider) {
            StampRally.mockLocationWarning(this)
            googleApiClient.disconnect()
            return
        }
        Log.d("@@@", "onLocationChanged")
        // Fields the fix lacks are logged as -1 so every line of the log has the same shape.
        val bearing: Float = if (location.hasBearing()) {
            location.bearing
        } else {
            -1f
        }
        val accuracy: Float = if (location.hasAccuracy()) {
            location.accuracy
        } else {
            -1f
        }
        val altitude = if (location.hasAltitude()) {
            location.altitude
        } else {
            (-1).toDouble()
        }
        val speed: Float = if (location.hasSpeed()) {
            location.speed
        } else {
            -1f
        }
        // "null" marks a fix with no extras bundle; otherwise each key adds "(key,value)," to the
        // string.
        var extrasStr = "null"

        val extras = location.extras
        if (extras != null) {
            extrasStr = ""
            for (key in extras.keySet()) {
                val extra = extras.getString(key)
                extrasStr += "($key,$extra),"
            }
        }

        Log.d("@@@ onLocationChanged",
                StringUtil.format(
                        "StampRally:provider:%s, altitude:%f, latitude:%f, longitude:%f, bearing:%f, accuracy:%f, speed:%f, gpsTimestamp:%d, extras:%s",
                        location.provider,
                        altitude,
                        location.latitude,
                        location.longitude,
                        bearing,
                        accuracy,
                        speed,
                        location.time,
                        extrasStr))
        val lat = detailData.latitude
        val lon = detailData.longitude
        // 距離の計算
        val result = FloatArray(3)
        // result[0] receives the distance in meters; result[1] and result[2] receive the bearings,
        // which are not used here.
        Location.distanceBetween(location.latitude,
                location.longitude,
                lat, lon,
                result)

        val textView: TextView = findViewById(R.id.distanceTextView)
        // Shows the raw float with an "m" suffix, for example "312.5m".
        textView.text = result[0].toString() + "m"

        updateStampButtonStateIfNeeded(result)
    }

    /**
     * Applies the 300 m / 750 m hysteresis. For an unstamped spot, 320 m leaves the button
     * disabled, 290 m enables it, 500 m keeps it enabled, and 760 m disables it. Stamped states 1
     * and 2 follow the same distances, but entering the area enables the button only for AR
     * rallies.
     */
    private fun updateStampButtonStateIfNeeded(results: FloatArray) {
        val environment = AppEnvironment(this)
        val itemId = detailData.itemid
        if (itemId != null) {
            val state = StampRally.getStampRallyStampedSpot(environment, itemId)
            if (0 == state) {
                // 未スタンプの場合
                if (!isInArea) {
                    // スタンプイネーブル外の場合
                    if (results[0] <= 300) {
                        // 300M 以内
                        isInArea = true
                        detailStampButton.isEnabled = true
                    }
                } else {
                    // スタンプイネーブル内の場合
                    if(300 + 450 <= results[0]){
                        // 750M 以上
                        isInArea = false
                        detailStampButton.isEnabled = false
                    }
                }
            } else if (1 == state || 2 == state) {
                // スタンプ済みの場合
                if (!isInArea) {
                    // スタンプイネーブル外の場合
                    if (results[0] <= 300) {
                        // 300M 以内
                        isInArea = true
                        detailStampButton.isEnabled = isARStampRally
                    }
                } else {
                    // スタンプイネーブル内の場合
                    if (results[0] >= 300 + 450) {
                        // 750M 以上
                        isInArea = false
                        detailStampButton.isEnabled = false
                    }
                }
            }
        }
    }

    /**
     * Runs from reflectData and the AR flag observer. It sets isStampRally, reconnects the
     * location client, and shows the button only for stamp-rally spots in period 1. It resets the
     * button to disabled and outside the area, so the next location fix re-applies the distance
     * rule. The selected state and stamp image follow the stored stamp state.
     */
    private fun initStampButtonState() {
        if (!fromMap) {
            val environment = AppEnvironment(this)
            val itemId = detailData.itemid
            if (itemId != null) {
                isStampRally = StampRally.isStampRallySpot(environment, itemId)
                // Each call builds a fresh client; connectGoogleAPIClient disconnects any previous
                // one first, so repeated setup does not stack listeners.
                connectGoogleAPIClient()

                val stampPeriod = StampRally.getStampRallyPeriod(environment, itemId)
                if (!isStampRally || 1 != stampPeriod) {
                    // スタンプラリー対象外、または期間外の場合
                    detailStampButton.visibility =  View.GONE
                    detailStampImageView.visibility = View.GONE
                }else{
                    detailStampButton.visibility =  View.VISIBLE
                }
                // Disabled until onLocationChanged confirms the user is within 300 m.
                detailStampButton.isEnabled = false
                isInArea = false

                val state = StampRally.getStampRallyStampedSpot(environment, itemId)
                if (0 == state) {
                    detailStampButton.isSelected = false
                    detailStampImageView.visibility = View.GONE
                } else if (1 == state || 2 == state) {
                    detailStampButton.isSelected = true
                    detailStampImageView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * An AR rally opens the AR screen with the spot ID, course ID and coordinates, plus a
     * "stamped" flag when the spot already has a stamp. The outcome returns through
     * onActivityResult. Otherwise the stamp is recorded at once.
     */
    fun onClickButtonStampRally(v: View) {
        if(isARStampRally){
            // AR STAMP
            val intent = Intent(this, StampRallyARActivity::class.java)
            intent.putExtra("spot_id", detailData.itemid)
            intent.putExtra("stamp_id", detailViewModel.modelCourseId)
            val lat = detailData.latitude
            val lon = detailData.longitude
            intent.putExtra("spot_latitude", lat)
            intent.putExtra("spot_longitude", lon)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // ステータスチェック
            val environment = AppEnvironment(this)
            val spotId = detailData.itemid
            // A null item ID is looked up as an empty string.
            val state = StampRally.getStampRallyStampedSpot(environment, spotId ?: "")
            if (0 != state) {
                // すでにスタンプ済み
                intent.putExtra("stamped", true)
            }
            startActivityForResult(intent, AR_STAMP_REQUEST_CODE)
        }else{
            stampAction()
        }
    }

    /**
     * Records the stamp, logs it, then re-reads the stored state. A non-zero state locks the
     * button as stamped, animates the stamp image and vibrates. State 0 leaves the button enabled
     * for another attempt.
     */
    private fun stampAction() {
        // リアル スタンプ
        val environment = AppEnvironment(this)
        val spotId = detailData.itemid ?: ""
        // Null spot or category IDs are stored as empty strings.
        val categoryId = detailData.categoryId2 ?: ""
        StampRally.setStampRallySpotStamp(environment, spotId, categoryId)
        // ログ出力
        val logSpotInfo = getSpotInfoForLog()
        AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1114,
                1, getDataType(), getScreenID(),
                null, logSpotInfo)
        val state = StampRally.getStampRallyStampedSpot(environment, spotId)
        if (0 != state) {
            // スタンプ済み
            detailStampButton.isSelected = true
            detailStampButton.isEnabled = false
            detailStampImageView.visibility = View.VISIBLE
            val anim = AnimationUtils.loadAnimation(this, R.anim.stamp_anim)
            detailStampImageView.animation = anim
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            val pattern = longArrayOf(500, 200)
            // Waits 500 ms, vibrates for 200 ms, and does not repeat because the repeat index is
            // -1.
            vibrator.vibrate(pattern, -1)
        } else {
            detailStampButton.isSelected = false
            detailStampButton.isEnabled = true
            detailStampImageView.visibility = View.GONE
        }
    }

    /**
     * Builds the parameters attached to every action log. It needs published data with a non-null
     * title, both unwrapped with !!. Type 1 adds an encoded spot ID. Every log gets the content
     * name and language, and a course ID when the ViewModel has one. appendAPIInfoToLog may then
     * overwrite SPOT_ID.
     */
    protected fun getSpotInfoForLog(): HashMap<String,String>{
        val info = HashMap<String,String>()
        val data = detailViewModel.detailData.value!!
        if (data.searchableType == 1) {
            val encodedSpotId = AppLogger.getInstance(this).getSpotIDForLog(data.itemid)
            info[AppLogger.SPOT_ID] = encodedSpotId
        }
        val title = data.title!!
        info[AppLogger.CONTENT_NAME] = title

        // コンテンツの言語情報を取得してログに渡す
        val currentLocale = InAppLocaleUtil.getLocaleFromPreference(this)
        val language = AppLogger.getInstance(this).getLogLocaleFromNativeLocale(currentLocale)
        info[AppLogger.CONTENT_LANGUAGE] = language

        val modelCourseId = detailViewModel.modelCourseId
        if (modelCourseId != null) {
            val courseIdForLog = AppLogger.getInstance(this).getModelCourseIDForLog(modelCourseId)
            info[AppLogger.COURSE_ID] = courseIdForLog
        }
        appendAPIInfoToLog(info)

        return info
    }

    /**
     * For types 3, 5, 6, 7 and 8, the spot ID is replaced by the fixed API marker and the item ID
     * goes into the remarks code. Each type gets its own parent category name; type 8 gets an
     * empty one.
     */
    private fun appendAPIInfoToLog(optionParamMap: HashMap<String, String>) {
        val data = detailViewModel.detailData.value!!
        if (data.searchableType == 6 ||
                data.searchableType == 3 ||
                data.searchableType == 7 ||
                data.searchableType == 5 ||
                data.searchableType == 8) {
            optionParamMap[AppLogger.SPOT_ID] = AppLogger.SPOT_ID_API
            optionParamMap[AppLogger.REMARKS_CODE] = data.itemid!!
            val categoryName = when (data.searchableType) {
                3 -> AppLogger.PARENT_CATEGORY_NAME_GURUNAVI
                7 -> AppLogger.PARENT_CATEGORY_NAME_JALAN
                5 -> AppLogger.PARENT_CATEGORY_NAME_FREEWIFIPASSPORT
                6 -> SeasonsInfoGetUtil.getInstance(this).seasonsInfoCategoryName
                else -> ""
            }
            optionParamMap[AppLogger.CATEGORY_NAME1] = categoryName
        }
    }

    override fun onConnectionSuspended(i: Int) {

    }

    /**
     * Each entry is either the FREE_WIFI_IMAGE marker, which shows a bundled drawable, or an image
     * URL loaded through the authenticated Picasso with centerInside scaling.
     */
    private inner class PhotoPagerAdapter(val context: Context, val photoList: List<String>) : PagerAdapter() {
        val FREE_WIFI_IMAGE = "free_wifi_img"

        override fun getCount(): Int {
            return photoList.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the page view itself, so a page matches its key by identity.
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val pager = container as ViewPager
            // Inflated without a parent and added to the pager by hand, which instantiateItem must
            // do itself for a PagerAdapter.
            val view = layoutInflater.inflate(R.layout.item_detail_photo, null)
            val photoImage = view.findViewById<ImageView>(R.id.detailPhotoImage)
            if (photoList[position] == FREE_WIFI_IMAGE) {
                photoImage.scaleType = ImageView.ScaleType.FIT_CENTER
                photoImage.setImageResource(R.drawable.thumbnail_home_wifi)
            } else {
                authPicasso.load(photoList[position])
                        .placeholder(R.drawable.loading)
                        .error(R.drawable.no_image)
                        .fit()
                        .centerInside()
                        .into(photoImage)
            }
            pager.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val view = obj as View
            val photoImage = view.findViewById<ImageView>(R.id.detailPhotoImage)
            // The drawable is cleared before the page is removed, so the detached view no longer
            // holds the loaded bitmap.
            photoImage.setImageDrawable(null)
            container.removeView(view)
        }
    }
}
