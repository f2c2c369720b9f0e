/*
 * Loads one detail-screen entry into LiveData for the view. loadContents reads the intent extras
 * and first sets the title for the search type. It then fills a CommonDetailData from a spot or
 * tour table row, from a serialized object carried in the intent, or from event info. Each loader
 * builds the photo list and then publishes the data. replaceNewBR, the two address builders and
 * setDetailDataFromDatabase are shared by the loaders, and favorite state goes through the
 * repository locator. Every LiveData write uses setValue, so these calls belong on the main
 * thread.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.FreeWiFiPassportGetUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.GurunaviDetailData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.JalanDetailData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.SpotDetailData
import jp.co.ralsato.j2g.okinawa2go.model.data.FreeWiFiSpotData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseViewModel
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.Util.EventInfo
import org.json.JSONObject

/**
 * 詳細画面-ViewModel
 *
 * 本クラスは詳細画面のViewModelです。
 *
 */
class DetailViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Names matched against spot and tour table columns in setDetailDataFromDatabase and in the
     * latitude and longitude checks of getSpotData. BUSINESS_HOUR, ACCESS, SERVICE_MENU,
     * SPOT_EXPLAIN, NOTE and TOUR_EXPLAIN also choose the newline handling in replaceNewBR.
     */
    private companion object {
        const val ACCESS = "access"
        const val ACCURACY = "accuracy"
        const val ADDRESS = "address"
        const val ADMINISTRATIVE_AREA_NAME = "administrative_area_name"
        const val APP_ID = "appid"
        const val BUILDING_NAME = "building_name"
        const val BUSINESS_HOUR = "businesshour"
        const val CARDS = "cards"
        const val CATEGORY = "category"
        const val CATEGORY1 = "category1"
        const val CATEGORY2 = "category2"
        const val COUNTRY_NAME = "country_name"
        const val COURSE = "course"
        const val CSS_ID = "cssid"
        const val DEPENDENT_LOCALITY_NAME = "dependent_locality_name"
        const val DETAIL = "detail"
        const val GPS_MESSAGE = "gpsmessage"
        const val GPS_NOTICE = "gpsnotice"
        const val GURUNAVI_PHOTO = "gurunaviPhoto"
        const val HASH_TAG = "hashtag"
        const val ID = "id"
        const val ITEM_ID = "itemid"
        const val JALAN_PHOTO = "jalanPhoto"
        const val KIND = "kind"
        const val LABEL1 = "label1"
        const val LABEL2 = "label2"
        const val LABEL3 = "label3"
        const val LANGUAGE = "language"
        const val LAST_MODIFIED = "lastmodified"
        const val LATITUDE = "latitude"
        const val LOCALITY_NAME = "locality_name"
        const val LONGITUDE = "longitude"
        const val MAIL_ADDRESS = "mailaddress"
        const val NOTE = "note"
        const val PARKING = "parking"
        const val PHOTO = "photo"
        const val PHOTO1 = "photo1"
        const val PHOTO2 = "photo2"
        const val PHOTO3 = "photo3"
        const val PHOTO4 = "photo4"
        const val PHOTO5 = "photo5"
        const val POSTAL_CODE = "postalcode"
        const val PUBLISHING_BEGIN = "publishingbegin"
        const val PUBLISHING_COMPLETE = "publishingcomplete"
        const val RADIUS = "radius"
        const val SEARCH_KEYWORD = "searchkeyword"
        const val SEQ_ID = "seqid"
        const val SERVICE_MENU = "servicemenu"
        const val SITE1 = "site1"
        const val SITE2 = "site2"
        const val SITE3 = "site3"
        const val SNS_URL = "snsurl"
        const val SPOT_EXPLAIN = "spotexplain"
        const val SPOT_NAME = "spotname"
        const val SPOT_NAME_SUB = "spotname_sub"
        const val SUB_ADMINISTRATIVE_AREA_NAME = "sub_administrative_area_name"
        const val SUB_COLUMN5 = "subcolumn5"
        const val TAGS = "tags"
        const val TAG_ID = "tagid"
        const val TEL_NO = "telno"
        const val TEL_RESERVE = "telreserve"
        const val THOROUGHFARE_NAME = "thoroughfare_name"
        const val TITLE = "title"
        const val TOUR_EXPLAIN = "tourexplain"
        const val URL_RESERVE = "urlreserve"
        const val VIDEO_NAME = "videoname"
    }

    /**
     * 詳細画面の共通データクラス
     */
    class CommonDetailData  {
        /**
         * One flat holder filled by whichever loader runs. A field the loader leaves alone keeps
         * its default: null for strings, 0.0 for coordinates, -1 or 0 for the integers.
         */
        var id: String? = null
        var appid: String? = null
        var itemid: String? = null
        var language: String? = null
        var title: String? = null
        var category: String? = null
        var category1: String? = null
        var category2: String? = null
        /**
         * Set only by the spot database path. They keep the raw category ids from the row, while
         * category1 and category2 are overwritten with names looked up in spot_category.
         */
        var categoryId1: String? = null
        var categoryId2: String? = null
        var spotname: String? = null
        /**
         * Stay 0.0 when a loader has no coordinates. The spot path reads them with getDouble
         * instead of through the string mapping.
         */
        var latitude = 0.0
        var longitude = 0.0
        var photo: String? = null
        var photo1: String? = null
        var photo2: String? = null
        var photo3: String? = null
        var photo4: String? = null
        var photo5: String? = null
        var spotexplain: String? = null
        var detail: String? = null
        var tourexplain: String? = null
        var videoname: String? = null
        var servicemenu: String? = null
        var postalcode: String? = null
        var country_name: String? = null
        var administrative_area_name: String? = null
        var sub_administrative_area_name: String? = null
        var locality_name: String? = null
        var dependent_locality_name: String? = null
        var thoroughfare_name: String? = null
        var building_name: String? = null
        /**
         * Built by the address helpers for the spot, seasonal, type 3 and type 7 paths. The WiFi
         * path copies the area field, and the event path takes the event info address as it is.
         */
        var address: String? = null
        var telno: String? = null
        var label1: String? = null
        var label2: String? = null
        var label3: String? = null
        var site1: String? = null
        var site2: String? = null
        var site3: String? = null
        var searchkeyword: String? = null
        var businesshour: String? = null
        var access: String? = null
        var cards: String? = null
        var parking: String? = null
        var note: String? = null
        var mailaddress: String? = null
        var telreserve: String? = null
        var urlreserve: String? = null
        var publishingbegin: String? = null
        var publishingcomplete: String? = null
        var snsurl: String? = null
        var cssid: String? = null
        var tagid: String? = null
        var hashtag: String? = null
        var subcolumn5: String? = null
        var seqid: String? = null
        var course: String? = null
        var gpsnotice: String? = null
        var radius: String? = null
        var accuracy: String? = null
        var gpsmessage: String? = null
        var lastmodified: String? = null
        /**
         * Only the seasonal path changes it, setting 1 when the explanation equals the not-opened
         * resource text. Otherwise it stays -1.
         */
        var expired = -1
        var tags: String? = null
        /**
         * Filled with toInt from the kind column, so it only changes on the database paths.
         */
        var kind = 0
        /**
         * Set when business hour, access, parking or cards is non-empty, or else when note is
         * non-empty. The tour path checks note only, and the WiFi and event paths never set it.
         */
        var isExistsNotes = false
        var jalanPhoto: String? = null
        var gurunaviPhoto: String? = null

        /**
         * True only for data built by getEventData. The fields below it are set by that path,
         * apart from searchableType, spotname_sub and searhText.
         */
        var isEventData = false
        /**
         * Copied from searchType by every loader except getEventData, which sets its own value. It
         * stays -1 until a loader runs.
         */
        var searchableType = -1
        var spotname_sub: String? = null
        /**
         * Only getSeasonsData copies searchText into this field.
         */
        var searhText: String? = null
        var categoryid: String? = null
        var categoryname: String? = null
        var dateinfo: Array<EventInfo.DateInfo>? = null
        var contactInfo: EventInfo.ContactInfo? = null
        var prefecture: String? = null
        var explain: String? = null
        var price: String? = null
        var route: String? = null
        var equipmentinfo: Array<String>? = null
        var photothumbnail: String? = null
    }

    var category2: String? = null
    private lateinit var envDetail: AppEnvironment
    /**
     * Set only when the intent carries extraContentsItemId. The spot and tour queries read it, so
     * those paths need the extra; otherwise reading the lateinit field throws.
     */
    private lateinit var itemIdDetail: String
    var modelCourseId: String? = null
    /**
     * Becomes true when an EventInfo extra is present. This routes search type 1 to getEventData
     * instead of the spot table.
     */
    private var isEventInfoDetail = false
    private lateinit var eventInfo: EventInfo
    private var mFreeWiFiDetail: JSONObject? = null
    /**
     * Each of these four sources is assigned from the intent only in the loadContents branch for
     * its search type. Each is read only by the matching loader.
     */
    private lateinit var freeWiFiDetail: FreeWiFiSpotData
    private lateinit var mSeasonSpotDetail: SpotDetailData
    private lateinit var mJalanDetail: JalanDetailData
    private lateinit var mGurunaviSpotDetail: GurunaviDetailData

    /**
     * Title shown for the entry. loadContents sets it before the detail data, and getTourData may
     * set it again from the title column.
     */
    private val _spotTitle = MutableLiveData<String>()
    val spotTitle: LiveData<String>
        get() = _spotTitle

    /**
     * 詳細画面を表示させるデータ
     */
    private val _detailData = MutableLiveData<CommonDetailData>()
    /**
     * Receives a fresh CommonDetailData from the loader chosen in loadContents. When the spot or
     * tour row is missing, nothing is posted and any earlier value remains.
     */
    val detailData: LiveData<CommonDetailData>
        get() = _detailData

    private val _relay = MutableLiveData<Unit>()
    val relay: LiveData<Unit>
        get() = _relay

    /**
     * 写真ページのリスト
     */
    private val _photoList = MutableLiveData<List<String>>()
    /**
     * Holds photos one to five in order, skipping null or empty ones, so it has zero to five
     * entries.
     */
    val photoList: LiveData<List<String>>
        get() = _photoList

    /**
     * お気に入り状態
     */
    private val _isFavorite = MutableLiveData<Boolean>()
    /**
     * Refreshed from the repository after each check, add or delete.
     */
    val isFavorite: LiveData<Boolean>
        get() = _isFavorite

    /**
     * ユルキャラAR登録状態
     */
    private val _isARStampRally = MutableLiveData<Boolean>()
    /**
     * Taken from the boolean extra in loadContents; it is false when the extra is absent.
     */
    val isARStampRally: LiveData<Boolean>
        get() = _isARStampRally

    /**
     * Stays -1 until loadContents reads the extra, which itself defaults to 1 when absent.
     */
    var searchType: Int = -1
    var searchText: String? = null

    /**
     * Put in photo1 for WiFi spots, so the photo list holds this name rather than a photo address.
     */
    val FREE_WIFI_IMAGE = "free_wifi_img"

    /**
     * Reads the intent, sets the title, then loads the details for the search type. It runs
     * database queries synchronously and calls setValue. Search types 3, 5, 6 and 7 cast their
     * extra without a check, so the intent must carry the matching serializable object for the
     * type it names.
     */
    fun loadContents(context: Context, intent: Intent) {

        // A new environment is made on each call. The database helpers and createAddressString
        // read it.
        envDetail = AppEnvironment(context)

        intent.getStringExtra("extraContentsItemId")?.let { itemIdDetail = it }
        // An absent extra gives 1, which is the spot and event path.
        searchType = intent.getIntExtra("extraContentsSearchType", 1)

        intent.getStringExtra("extraModelCourseID")?.let { modelCourseId = it }
        // Kept for the seasonal path, which copies it into searhText.
        intent.getStringExtra("extraContentsSearchText")?.let { searchText = it }

        // イベント情報
        val serializable = intent.getSerializableExtra("extraEventInfoEventData")
        // Without this extra, eventInfo stays uninitialized and isEventInfoDetail stays false, so
        // type 1 reads the spot table.
        if (serializable != null) {
            eventInfo = serializable as EventInfo
            isEventInfoDetail = true
        }

        // ユルキャラ
        val isARStampRally: Boolean = intent.getBooleanExtra("extraContentsIsYurucharaStampRally", false)
        // Published before the search-type branches, so it is set for every type.
        _isARStampRally.value = isARStampRally

        // This first pass sets only the title. Any value other than 1, 3, 5, 6 and 7 takes the
        // else branch and reads the tour title. For example, 4 gets a tour title, but since only 0
        // loads tour details below, it gets no detail data.
        when (searchType) {
            // スポット・イベント
            1 -> {
                if (isEventInfoDetail) {
                    _spotTitle.value = eventInfo.eventname
                } else {
                    getSpotDataTitle()
                }
            }
            // ぐるなび
            3 -> {
                mGurunaviSpotDetail = intent.getSerializableExtra("extraGurunaviList") as GurunaviDetailData
                _spotTitle.value = mGurunaviSpotDetail.spotname
            }
            // WiFi
            5 -> {
                freeWiFiDetail = intent.getSerializableExtra("extraFreeWiFiPassportList") as FreeWiFiSpotData
                // Uses the first feature, so the feature list must hold at least one entry.
                _spotTitle.value = freeWiFiDetail.feature[0].name
            }
            // シーズン情報
            6 -> {
                mSeasonSpotDetail = intent.getSerializableExtra("extraSeasonsInfoList") as SpotDetailData
                _spotTitle.value = mSeasonSpotDetail.spotname
            }
            // じゃらん
            7 -> {
                mJalanDetail = intent.getSerializableExtra("extraJalanList") as JalanDetailData
                _spotTitle.value = mJalanDetail.spotname
            }
            else -> {
                getTourDataTitle()
            }
        }

        // This second pass fills the detail data. It runs after the title pass, so getTourData can
        // replace the title set above.
        if (searchType == 1) {
            if (isEventInfoDetail) {
                getEventData()
            } else {
                getSpotData()
            }
        } else if (searchType == 6) {
            getSeasonsData()
        } else if (searchType == 3) {
            getGurunaviData()
        } else if (searchType == 7) {
            getJalanData()
        } else if (searchType == 5) {
            getFreeWiFiData()
        } else if (searchType == 0) {
            // ツアー
            getTourData()
        }
    }

    /**
     * Reads the state for itemId with the fixed second argument 2 and publishes it.
     */
    fun checkFavorite(itemId: String) {
        _isFavorite.value = RepositoryLocator.getInstance().getFavoriteRepository().checkFootPrint(itemId, 2)
    }

    /**
     * Writes with the caller's searchableType, then reads back with the fixed 2. This way
     * isFavorite shows what the repository holds rather than assuming the write took effect.
     */
    fun addFavorite(itemId: String, searchableType: Int) {
        RepositoryLocator.getInstance().getFavoriteRepository().setFootPrint(itemId, searchableType)
        _isFavorite.value = RepositoryLocator.getInstance().getFavoriteRepository().checkFootPrint(itemId, 2)
    }

    /**
     * Reads back the state the same way as addFavorite, after the delete.
     */
    fun deleteFavorite(itemId: String, searchableType: Int) {
        RepositoryLocator.getInstance().getFavoriteRepository().deleteFootPrint(itemId, searchableType)
        _isFavorite.value = RepositoryLocator.getInstance().getFavoriteRepository().checkFootPrint(itemId, 2)
    }

    /**
     * Takes spotname from the first matching row. With no match, the title is the empty string.
     */
    private fun getSpotDataTitle() {
        val db = DatabaseUtil.getDataBase(envDetail)
        var strItemName = ""
        var cursorItemName: Cursor? = null

        // DBのspotテーブルからスポット名を取得
        val sqlItemName = "SELECT spotname FROM spot WHERE itemid=? "

        cursorItemName = db.rawQuery(sqlItemName, arrayOf(itemIdDetail))

        if (cursorItemName.moveToFirst()) {
            strItemName = cursorItemName.getString(0)
        }

        cursorItemName.close()

        _spotTitle.value = strItemName
    }

    private fun getTourDataTitle() {

        val db = DatabaseUtil.getDataBase(envDetail)

        // With no database, the title becomes empty and no query runs.
        if (db != null) {
            var strTitle = ""

            val sql = "SELECT title FROM tour WHERE itemid=? "

            val cursor = db.rawQuery(sql, arrayOf(itemIdDetail))

            if (cursor.moveToFirst()) {
                strTitle = cursor.getString(0)
            }

            cursor.close()

            _spotTitle.value = strTitle
        } else {
            _spotTitle.value = ""
        }
    }

    /**
     * Reads the spot row for itemIdDetail and maps each column into a fresh CommonDetailData, then
     * replaces the category ids with names. With no database or no row, nothing is published.
     */
    private fun getSpotData() {

        val data = CommonDetailData()
        var cursor: Cursor? = null
        val db = DatabaseUtil.getDataBase(envDetail)

        val sql = "SELECT * FROM spot WHERE itemid=? "

        if (db != null) {
            cursor = db.rawQuery(sql, arrayOf(itemIdDetail))
        }

        if (cursor != null && cursor.count != 0) {
            if (cursor.moveToFirst()) {
                val columnCount = cursor.columnCount
                for (i in 0 until columnCount) {
                    val columnName = cursor.getColumnName(i)
                    var value = cursor.getString(i)
                    // Null and empty columns become empty strings, so each column present in the
                    // row leaves its field non-null. The !! reads of the notes fields, the
                    // categories and the address parts below rely on those columns being present.
                    if (value == null || value.length <= 0) {
                        value = ""
                    }

                    // 緯度・経度は数値として取得
                    if (LATITUDE.equals(columnName)) {
                        data.latitude = cursor.getDouble(i)
                    }
                    if (LONGITUDE.equals(columnName)) {
                        data.longitude = cursor.getDouble(i)
                    }

                    // Runs before mapping and is keyed by the column name. For example, an access
                    // value 'a\nb' is stored with an HTML break between a and b. Latitude and
                    // longitude also pass through here, but the mapper ignores them.
                    value = replaceNewBR(columnName, value)
                    setDetailDataFromDatabase(data, columnName, value)
                }
                //----------------
                // 所在地
                //----------------
                data.address = createAddressString(data)
                // Any of the four practical-info fields being non-empty sets the flag. Note is
                // checked only when all four are empty, which gives the same result as testing all
                // five at once.
                if (data.businesshour!!.isNotEmpty() || data.access!!.isNotEmpty() || data.parking!!.isNotEmpty()
                    || data.cards!!.isNotEmpty()
                ) {
                    data.isExistsNotes = true
                } else {
                    if (data.note!!.isNotEmpty()) {
                        data.isExistsNotes = true
                    }
                }
            }
            cursor.close()

            // カテゴリの名前を取得
            val columns = arrayOf("name")
            // Each category id is used as the itemid key in spot_category. An id with no row there
            // gives an empty name.
            val categoryCondition1 = arrayOfNulls<String>(1)
            categoryCondition1[0] = data.category1!!
            val categoryCondition2 = arrayOfNulls<String>(1)
            categoryCondition2[0] = data.category2!!
            // db is non-null here, since the cursor that reached this branch came from it.
            val cursor1 = db!!.query("spot_category", columns, "itemid = ?", categoryCondition1, null, null, null)
            var category1 = ""
            if (cursor1.moveToFirst()) {
                // 最初のカラム
                category1 = cursor1.getString(0)
            }
            cursor1.close()

            val cursor2 = db.query("spot_category", columns, "itemid = ?", categoryCondition2, null, null, null)
            var category2 = ""
            if (cursor2.moveToFirst()) {
                // 最初のカラム
                category2 = cursor2.getString(0)
            }
            cursor2.close()

            // カテゴリIDを保持
            data.categoryId1 = data.category1!!
            data.categoryId2 = data.category2!!

            // Names replace the ids only after the ids are copied to categoryId1 and categoryId2,
            // so both stay available.
            data.category1 = category1
            data.category2 = category2


            data.searchableType = searchType

            // The photo list is published before detailData, so an observer reacting to detailData
            // already finds the photos set. The other loaders keep the same order.
            makePhotoList(data)

            _detailData.value = data
        } else {
            // The cursor is null here when no database was returned.
            cursor?.close()
        }
    }

    /**
     * Copies the seasonal object from the intent into a fresh CommonDetailData. Newlines are
     * converted in the explanation, service menu, business hour, access and note. The Japanese
     * address layout is always used, whatever langCode says.
     */
    private fun getSeasonsData() {
        val data = CommonDetailData()

        // Compares the explanation with the resource text exactly. A match marks the entry as
        // ended.
        val isNoInformation =
            mSeasonSpotDetail.spotexplain == getApplication<Application>().resources.getString(R.string.contents_detail_not_opened_information)

        // 終了したイベント情報
        if (isNoInformation) {
            data.expired = 1
        }

        data.id = mSeasonSpotDetail.id
        data.appid = mSeasonSpotDetail.appid
        data.itemid = mSeasonSpotDetail.itemid
        data.language = mSeasonSpotDetail.language
        data.category1 = mSeasonSpotDetail.category1
        data.category2 = mSeasonSpotDetail.category2
        data.spotname = mSeasonSpotDetail.spotname
        data.latitude = mSeasonSpotDetail.latitude
        data.longitude = mSeasonSpotDetail.longitude
        data.photo1 = mSeasonSpotDetail.photo1
        data.photo2 = mSeasonSpotDetail.photo2
        data.photo3 = mSeasonSpotDetail.photo3
        data.photo4 = mSeasonSpotDetail.photo4
        data.photo5 = mSeasonSpotDetail.photo5
        data.spotexplain = replaceNewBR(SPOT_EXPLAIN, mSeasonSpotDetail.spotexplain)
        data.videoname = mSeasonSpotDetail.videoname
        data.servicemenu = replaceNewBR(SERVICE_MENU, mSeasonSpotDetail.servicemenu)
        data.postalcode = mSeasonSpotDetail.postalcode
        data.country_name = mSeasonSpotDetail.countryName
        data.administrative_area_name = mSeasonSpotDetail.administrativeAreaName
        data.sub_administrative_area_name = mSeasonSpotDetail.subAdministrativeAreaName
        data.locality_name = mSeasonSpotDetail.localityName
        data.dependent_locality_name = mSeasonSpotDetail.dependentLocalityName
        data.thoroughfare_name = mSeasonSpotDetail.thoroughfareName
        data.building_name = mSeasonSpotDetail.buildingName
        data.telno = mSeasonSpotDetail.telno
        data.label1 = mSeasonSpotDetail.label1
        data.label2 = mSeasonSpotDetail.label2
        data.label3 = mSeasonSpotDetail.label3
        data.site1 = mSeasonSpotDetail.site1
        data.site2 = mSeasonSpotDetail.site2
        data.site3 = mSeasonSpotDetail.site3
        data.searchkeyword = mSeasonSpotDetail.searchkeyword
        data.businesshour =
            replaceNewBR(BUSINESS_HOUR, mSeasonSpotDetail.businesshour)
        data.access = replaceNewBR(ACCESS, mSeasonSpotDetail.access)
        data.cards = mSeasonSpotDetail.cards
        data.parking = mSeasonSpotDetail.parking
        data.note = replaceNewBR(NOTE, mSeasonSpotDetail.note)
        data.mailaddress = mSeasonSpotDetail.mailaddress
        data.telreserve = mSeasonSpotDetail.telreserve
        data.urlreserve = mSeasonSpotDetail.urlreserve
        data.publishingbegin = mSeasonSpotDetail.publishingbegin
        data.publishingcomplete = mSeasonSpotDetail.publishingcomplete
        data.snsurl = mSeasonSpotDetail.snsurl
        data.cssid = mSeasonSpotDetail.cssid
        data.tagid = mSeasonSpotDetail.tagid
        data.hashtag = mSeasonSpotDetail.hashtag
        data.subcolumn5 = mSeasonSpotDetail.subcolumn5
        data.seqid = mSeasonSpotDetail.seqid
        data.course = mSeasonSpotDetail.course
        data.gpsnotice = mSeasonSpotDetail.gpsnotice
        data.radius = mSeasonSpotDetail.radius
        data.accuracy = mSeasonSpotDetail.accuracy
        data.gpsmessage = mSeasonSpotDetail.gpsmessage
        data.lastmodified = mSeasonSpotDetail.lastmodified
        // tags and title both take spotname. detail takes the explanation before newline
        // conversion, so detail keeps raw newlines while spotexplain carries HTML breaks.
        data.tags = mSeasonSpotDetail.spotname
        data.title = mSeasonSpotDetail.spotname
        data.detail = mSeasonSpotDetail.spotexplain
        //----------------
        // 所在地
        //----------------
        data.address = createAddressStringForJapan(data)
        // These !! reads expect business hour, access, parking and cards, and note when those four
        // are empty, to come from the source object non-null.
        if (data.businesshour!!.isNotEmpty() || data.access!!.isNotEmpty() || data.parking!!.isNotEmpty()
            || data.cards!!.isNotEmpty()
        ) {
            data.isExistsNotes = true
        } else {
            if (data.note!!.isNotEmpty()) {
                data.isExistsNotes = true
            }
        }

        data.searchableType = searchType
        // This is the only loader that copies the search text into the data.
        data.searhText = searchText

        makePhotoList(data)

        _detailData.value = data
    }

    /**
     * Builds data from the type 3 object in the intent. category1 is a resource string, the spot
     * name may carry an area suffix, and photo1 has its query part removed.
     */
    private fun getGurunaviData() {
        val data = CommonDetailData()

        data.id = mGurunaviSpotDetail.id
        data.appid = mGurunaviSpotDetail.appid
        data.itemid = mGurunaviSpotDetail.itemid
        data.language = mGurunaviSpotDetail.language

        // カテゴリ１にはぐるなび用カテゴリ名を設定する
        data.category1 = getApplication<Application>().resources.getString(R.string.catname_gurunavi)

        data.category2 = mGurunaviSpotDetail.category2

        // Appends the area name in parentheses when both are present: spotname 'Shop' with area
        // 'North' gives 'Shop(North)'. title and tags below still use the plain name.
        var spotname = mGurunaviSpotDetail.spotname
        val spotname_sub = mGurunaviSpotDetail.sub_administrative_area_name
        if (!(spotname_sub == null || spotname_sub.isEmpty()) && spotname != null) {
            spotname = String.format("%s(%s)", spotname, spotname_sub)
        }
        data.spotname = spotname

        data.latitude = mGurunaviSpotDetail.latitude
        data.longitude = mGurunaviSpotDetail.longitude

        // ?以降を除去
        val lIndex = mGurunaviSpotDetail.photo1.indexOf("?")
        // ?より前の文字列を取得
        if (lIndex == -1) {
            data.photo1 = mGurunaviSpotDetail.photo1
        } else {
            // photo1 is read with no null check, so the source must supply it. For example,
            // 'a.jpg?w=200' becomes 'a.jpg', while a value with no question mark is kept whole.
            data.photo1 = mGurunaviSpotDetail.photo1.substring(0, lIndex)
        }

        data.photo2 = mGurunaviSpotDetail.photo2
        data.photo3 = mGurunaviSpotDetail.photo3
        data.photo4 = mGurunaviSpotDetail.photo4
        data.photo5 = mGurunaviSpotDetail.photo5
        data.spotexplain =
            replaceNewBR(SPOT_EXPLAIN, mGurunaviSpotDetail.spotexplain)
        data.videoname = mGurunaviSpotDetail.videoname
        data.servicemenu =
            replaceNewBR(SERVICE_MENU, mGurunaviSpotDetail.servicemenu)
        data.postalcode = mGurunaviSpotDetail.postalcode
        data.country_name = mGurunaviSpotDetail.country_name
        data.administrative_area_name = mGurunaviSpotDetail.administrative_area_name
        data.sub_administrative_area_name = mGurunaviSpotDetail.sub_administrative_area_name
        data.locality_name = mGurunaviSpotDetail.locality_name
        data.dependent_locality_name = mGurunaviSpotDetail.dependent_locality_name
        data.thoroughfare_name = mGurunaviSpotDetail.thoroughfare_name
        data.building_name = mGurunaviSpotDetail.building_name
        data.telno = mGurunaviSpotDetail.telno
        data.label1 = mGurunaviSpotDetail.label1
        data.label2 = mGurunaviSpotDetail.label2
        data.label3 = mGurunaviSpotDetail.label3
        data.site1 = mGurunaviSpotDetail.site1
        data.site2 = mGurunaviSpotDetail.site2
        data.site3 = mGurunaviSpotDetail.site3
        data.searchkeyword = mGurunaviSpotDetail.searchkeyword
        data.businesshour =
            replaceNewBR(BUSINESS_HOUR, mGurunaviSpotDetail.businesshour)
        // access is copied here without newline conversion, unlike in getSeasonsData.
        data.access = mGurunaviSpotDetail.access
        data.cards = mGurunaviSpotDetail.cards
        data.parking = mGurunaviSpotDetail.parking
        data.note = replaceNewBR(NOTE, mGurunaviSpotDetail.note)
        data.mailaddress = mGurunaviSpotDetail.mailaddress
        data.telreserve = mGurunaviSpotDetail.telreserve
        data.urlreserve = mGurunaviSpotDetail.urlreserve
        data.publishingbegin = mGurunaviSpotDetail.publishingbegin
        data.publishingcomplete = mGurunaviSpotDetail.publishingcomplete
        data.snsurl = mGurunaviSpotDetail.snsurl
        data.cssid = mGurunaviSpotDetail.cssid
        data.tagid = mGurunaviSpotDetail.tagid
        data.hashtag = mGurunaviSpotDetail.hashtag
        data.subcolumn5 = mGurunaviSpotDetail.subcolumn5
        data.seqid = mGurunaviSpotDetail.seqid
        data.course = mGurunaviSpotDetail.course
        data.gpsnotice = mGurunaviSpotDetail.gpsnotice
        data.radius = mGurunaviSpotDetail.radius
        data.accuracy = mGurunaviSpotDetail.accuracy
        data.gpsmessage = mGurunaviSpotDetail.gpsmessage
        data.lastmodified = mGurunaviSpotDetail.lastmodified
        data.tags = mGurunaviSpotDetail.spotname
        data.title = mGurunaviSpotDetail.spotname
        data.detail = mGurunaviSpotDetail.spotexplain

        //----------------
        // 所在地
        //----------------
        data.address = createAddressStringForJapan(data)

        // The same notes rule as the other loaders. access, parking and cards are copied directly,
        // so the source must give them non-null.
        if (data.businesshour!!.isNotEmpty() || data.access!!.isNotEmpty() || data.parking!!.isNotEmpty()
            || data.cards!!.isNotEmpty()
        ) {
            data.isExistsNotes = true
        } else {
            if (data.note!!.isNotEmpty()) {
                data.isExistsNotes = true
            }
        }

        data.searchableType = searchType

        makePhotoList(data)

        _detailData.value = data
    }

    /**
     * Builds data from the type 7 object in the intent. It uses a fixed label1, a resource string
     * for category1, and a marker when photo1 is empty.
     */
    private fun getJalanData() {
        val data = CommonDetailData()

        data.id = mJalanDetail.id
        data.appid = mJalanDetail.appid
        data.itemid = mJalanDetail.itemid
        data.language = mJalanDetail.language
        data.category1 = mJalanDetail.category1
        data.category2 = mJalanDetail.category2
        data.spotname = mJalanDetail.spotname
        data.latitude = mJalanDetail.latitude
        data.longitude = mJalanDetail.longitude

        // ?以降を除去
        val lIndex = mJalanDetail.photo1.indexOf("?")
        if (mJalanDetail.photo1!!.isNotEmpty()) {
            // ?より前の文字列を取得
            if (lIndex == -1) {
                data.photo1 = mJalanDetail.photo1
            } else {
                data.photo1 = mJalanDetail.photo1.substring(0, lIndex)
            }
        } else {
            data.photo1 = "NoImage"
        }
        data.photo2 = mJalanDetail.photo2
        data.photo3 = mJalanDetail.photo3
        data.photo4 = mJalanDetail.photo4
        data.photo5 = mJalanDetail.photo5
        data.spotexplain =
            replaceNewBR(SPOT_EXPLAIN, mJalanDetail.spotexplain)
        data.videoname = mJalanDetail.videoname
        data.servicemenu =
            replaceNewBR(SERVICE_MENU, mJalanDetail.servicemenu)
        data.postalcode = mJalanDetail.postalcode
        data.country_name = mJalanDetail.country_name
        data.administrative_area_name = mJalanDetail.administrative_area_name
        data.sub_administrative_area_name = mJalanDetail.sub_administrative_area_name
        data.locality_name = mJalanDetail.locality_name
        data.dependent_locality_name = mJalanDetail.dependent_locality_name
        data.thoroughfare_name = mJalanDetail.thoroughfare_name
        data.building_name = mJalanDetail.building_name
        data.telno = mJalanDetail.telno
        // A fixed link label, not taken from the source object.
        data.label1 = "じゃらん へ"
        data.label2 = mJalanDetail.label2
        data.label3 = mJalanDetail.label3
        data.site1 = mJalanDetail.site1
        data.site2 = mJalanDetail.site2
        data.site3 = mJalanDetail.site3
        data.searchkeyword = mJalanDetail.searchkeyword
        data.businesshour =
            replaceNewBR(BUSINESS_HOUR, mJalanDetail.businesshour)
        data.access = mJalanDetail.access
        data.cards = mJalanDetail.cards
        data.parking = mJalanDetail.parking
        data.note = replaceNewBR(NOTE, mJalanDetail.note)
        data.mailaddress = mJalanDetail.mailaddress
        data.telreserve = mJalanDetail.telreserve
        data.urlreserve = mJalanDetail.urlreserve
        data.publishingbegin = mJalanDetail.publishingbegin
        data.publishingcomplete = mJalanDetail.publishingcomplete
        data.snsurl = mJalanDetail.snsurl
        data.cssid = mJalanDetail.cssid
        data.tagid = mJalanDetail.tagid
        data.hashtag = mJalanDetail.hashtag
        data.subcolumn5 = mJalanDetail.subcolumn5
        data.seqid = mJalanDetail.seqid
        data.course = mJalanDetail.course
        data.gpsnotice = mJalanDetail.gpsnotice
        data.radius = mJalanDetail.radius
        data.accuracy = mJalanDetail.accuracy
        data.gpsmessage = mJalanDetail.gpsmessage
        data.lastmodified = mJalanDetail.lastmodified
        data.tags = mJalanDetail.spotname
        data.title = mJalanDetail.spotname

        // カテゴリ１にはじゃらん用カテゴリ名を設定する
        data.category1 = getApplication<Application>().resources.getString(R.string.catname_jalan)

        data.detail = mJalanDetail.spotexplain

        //----------------
        // 所在地
        //----------------
        data.address = createAddressStringForJapan(data)

        if (data.businesshour!!.isNotEmpty() || data.access!!.isNotEmpty() || data.parking!!.isNotEmpty()
            || data.cards!!.isNotEmpty()
        ) {
            data.isExistsNotes = true
        } else {
            if (data.note!!.isNotEmpty()) {
                data.isExistsNotes = true
            }
        }

        data.searchableType = searchType

        makePhotoList(data)

        _detailData.value = data
    }

    /**
     * Builds data from the first feature of the WiFi spot object. Resource strings fill category1,
     * label1 and site1, and most other text fields are set to empty strings. The address is the
     * feature's address copied without formatting.
     */
    private fun getFreeWiFiData() {
        val data = CommonDetailData()

        var lon = ""
        var lat = ""
        val feature = freeWiFiDetail.feature[0]

        data.id = feature.property.uid
        data.appid = ""
        data.itemid = ""
        data.language = ""
        data.title = feature.name

        // カテゴリ１にはWiFi用カテゴリを設定する
        data.category1 = getApplication<Application>().resources.getString(R.string.free_wifi_passport)

        // Keeps the text between the first and last double quote. For example, ["Cafe"] has quotes
        // at indexes 1 and 6, so substring(2, 6) gives Cafe.
        var catName = feature.category[0]
        if (catName.contains("\"")) {
            catName = catName.substring(catName.indexOf("\"") + 1, catName.lastIndexOf("\""))
        }

        data.category2 = catName
        data.spotname = ""

        // Coordinates are read as longitude then latitude: '127.5,26.2' gives latitude 26.2 and
        // longitude 127.5. The type comparison is case-sensitive, and for any other geometry type
        // both strings stay empty.
        if (feature.geometry.type.equals("point")) {
            val location = feature.geometry.coordinates.split(",")
            lat = location[1]
            lon = location[0]
        }

        data.latitude = lat.toDouble()
        data.longitude = lon.toDouble()
        data.photo1 = FREE_WIFI_IMAGE
        data.photo2 = ""
        data.photo3 = ""
        data.photo4 = ""
        data.photo5 = ""
        data.spotexplain = feature.description
        data.videoname = ""
        data.servicemenu = ""
        data.postalcode = ""
        data.country_name = ""
        data.administrative_area_name = feature.property.address
        data.sub_administrative_area_name = ""
        data.locality_name = ""
        data.dependent_locality_name = ""
        data.thoroughfare_name = ""
        data.building_name = ""
        data.telno = feature.property.tel1
        data.label1 = getApplication<Application>().resources.getString(R.string.free_wifi_how_to_use_url)
        data.label2 = ""
        data.label3 = ""
        data.site1 = getApplication<Application>().resources.getString(R.string.free_wifi_how_to_use_url)
        data.site2 = ""
        data.site3 = ""
        data.searchkeyword = ""
        data.businesshour = ""
        // The nearest-station text from the helper stands in for access directions.
        data.access = FreeWiFiPassportGetUtil.getNearStationString(getApplication<Application>(),
            feature.property
        )
        data.cards = ""
        data.parking = ""
        data.note = ""
        data.mailaddress = ""
        data.telreserve = ""
        data.urlreserve = ""
        data.publishingbegin = ""
        data.publishingcomplete = ""
        data.snsurl = ""
        data.cssid = ""
        data.tagid = ""
        data.hashtag = ""
        data.subcolumn5 = ""
        data.seqid = ""
        data.course = ""
        data.gpsnotice = ""
        data.radius = ""
        data.accuracy = ""
        data.gpsmessage = ""
        data.lastmodified = ""
        // tags get a fixed marker rather than the spot name.
        data.tags = "free_wifi_passport"
        // detail and address reuse fields set above, so these two lines must stay after them.
        data.detail = data.spotexplain
        data.address = data.administrative_area_name
        data.searchableType = searchType

        makePhotoList(data)

        _detailData.value = data
    }

    /**
     * Loads the tour row for itemIdDetail. It returns without publishing detail data or photos
     * when no row matches.
     */
    private fun getTourData() {
        val data = CommonDetailData()

        val db = DatabaseUtil.getDataBase(envDetail)

        val sql = "SELECT * FROM tour WHERE itemid=? "

        val cursor = db.rawQuery(sql, arrayOf(itemIdDetail))
        if (cursor.count == 0) {
            cursor.close()
            return
        }

        if (cursor.moveToFirst()) {
            val columnCount = cursor.columnCount
            for (i in 0 until columnCount) {
                val columnName = cursor.getColumnName(i)
                var value = cursor.getString(i)
                // The same empty-string normalization as the spot path, so each tour column
                // present in the row leaves its field non-null.
                if (value == null || value.length == 0) {
                    value = ""
                }

                value = replaceNewBR(columnName, value)
                setDetailDataFromDatabase(data, columnName, value)

                // Also updates the screen title from the title column, replacing the value
                // getTourDataTitle set with the same row's text.
                if (columnName == TITLE) {
                    _spotTitle.value = value
                }
            }

            // detail follows tourexplain even if a spotexplain column mapped detail earlier in the
            // loop. Only note decides isExistsNotes on this path.
            data.detail = data.tourexplain
            if (!data.note.isNullOrEmpty()) {
                data.isExistsNotes = true
            }
        }

        cursor.close()

        data.searchableType = searchType

        makePhotoList(data)

        _detailData.value = (data)
    }

    /**
     * Copies the EventInfo extra into the event-specific fields. No address formatting, newline
     * conversion or notes flag is applied.
     */
    private fun getEventData() {
        val data = CommonDetailData()

        data.isEventData = true
        data.itemid = eventInfo.eventid
        data.title = eventInfo.eventname
        data.categoryid = eventInfo.categoryid
        data.categoryname = eventInfo.categoryname
        data.latitude = eventInfo.gpslatitude
        data.longitude = eventInfo.gpslongitude
        data.photo1 = eventInfo.photo1
        data.photo2 = eventInfo.photo2
        data.photo3 = eventInfo.photo3
        data.photo4 = eventInfo.photo4
        data.photo5 = eventInfo.photo5
        data.photothumbnail = eventInfo.photothumbnail
        data.dateinfo = eventInfo.dateinfo
        data.contactInfo = eventInfo.contactInfo
        data.prefecture = eventInfo.prefecture
        // Taken as given by the event info, with no address builder involved.
        data.address = eventInfo.address
        data.explain = eventInfo.explain
        data.price = eventInfo.price
        data.route = eventInfo.route
        data.parking = eventInfo.parking
        data.equipmentinfo = eventInfo.equipmentinfo

        // イベント
        data.searchableType = 8

        makePhotoList(data)

        _detailData.value = (data)
    }

    //----------------
    // 改行置換
    //----------------
    private fun replaceNewBR(key: String, value: String?): String? {
        // Returns null for null input and leaves an empty string unchanged. Keys are compared
        // exactly, so only the six listed names get HTML breaks.
        var retValue = value
        if (retValue == null) {
            return null
        }

        if (retValue.isNotEmpty()) {
            if (BUSINESS_HOUR == key) {
                // The pattern is a single newline character with no special meaning, so each
                // newline is replaced literally.
                retValue = retValue.replace("\n".toRegex(), "<br/>")
            } else if (ACCESS == key) {
                retValue = retValue.replace("\n".toRegex(), "<br/>")
            } else if (SERVICE_MENU == key) {
                retValue = retValue.replace("\n".toRegex(), "<br/>")
            } else if (SPOT_EXPLAIN == key) {
                retValue = retValue.replace("\n".toRegex(), "<br/>")
            } else if (NOTE == key) {
                retValue = retValue.replace("\n".toRegex(), "<br/>")
            } else if (TOUR_EXPLAIN == key) {
                retValue = retValue.replace("\n".toRegex(), "<br/>")
            }
            // For the keys above, every newline is already "<br/>", so this line only affects
            // other keys, whose newlines become "&nbsp;". Carriage returns are removed last, so
            // "a\r\nb" under "note" becomes "a<br/>b" and under "telno" becomes "a&nbsp;b".
            retValue = retValue.replace("\n".toRegex(), "&nbsp;")
            retValue = retValue.replace("\r".toRegex(), "")

        }
        return retValue
    }

    //----------------
    // address
    //----------------
    private fun createAddressString(detailData: CommonDetailData): String {
        // Builds an address from the smallest part to the largest, each part followed by a comma
        // and space, and always ends with JAPAN. For example, building 'B', locality 'X', area 'Y'
        // and postal code '900' give 'B, X, Y, 900, JAPAN'. Parts that are empty after trimming
        // characters up to space are skipped.
        val buf = StringBuffer()
        // With langCode JP, the Japanese layout is used instead. Otherwise the !! reads need all
        // seven parts non-null, which the spot path gives for each column present in the row.
        if (envDetail.langCode == "JP") {
            return createAddressStringForJapan(detailData)
        }
        if (detailData.building_name!!.trim { it <= ' ' }.isNotEmpty()) {
            buf.append(detailData.building_name!! + ", ")
        }

        if (detailData.thoroughfare_name!!.trim { it <= ' ' }.isNotEmpty()) {
            buf.append(detailData.thoroughfare_name!! + ", ")
        }

        if (detailData.dependent_locality_name!!.trim { it <= ' ' }.isNotEmpty()) {
            buf.append(detailData.dependent_locality_name!! + ", ")
        }

        if (detailData.locality_name!!.trim { it <= ' ' }.isNotEmpty()) {
            buf.append(detailData.locality_name!! + ", ")
        }

        if (detailData.sub_administrative_area_name!!.trim { it <= ' ' }.isNotEmpty()) {
            buf.append(detailData.sub_administrative_area_name!! + ", ")
        }

        if (detailData.administrative_area_name!!.trim { it <= ' ' }.isNotEmpty()) {
            buf.append(detailData.administrative_area_name!! + ", ")
        }

        if (detailData.postalcode!!.trim { it <= ' ' }.isNotEmpty()) {
            buf.append(detailData.postalcode!! + ", ")
        }

        buf.append("JAPAN")

        return buf.toString()
    }

    /**
     * Puts the postal code first, followed by an HTML break, then each non-empty part followed by
     * one space. Postal code '900-0001', area 'A' and locality 'B' give the code, a break, then 'A
     * B ' with a trailing space. All-empty input gives an empty string. Whitespace-only parts are
     * kept, and null parts are skipped.
     */
    private fun createAddressStringForJapan(detailData: CommonDetailData): String {
        val buf = StringBuffer()

        // 郵便番号
        if (!(detailData.postalcode == null || detailData.postalcode!!.isEmpty())) {
            buf.append(detailData.postalcode)
            buf.append("<br/>")
        }

        // 都道府県+市区町村
        if (!(detailData.administrative_area_name == null || detailData.administrative_area_name!!.isEmpty())) {
            buf.append(detailData.administrative_area_name).append(" ")
        }
        if (!(detailData.sub_administrative_area_name == null || detailData.sub_administrative_area_name!!.isEmpty())) {
            buf.append(detailData.sub_administrative_area_name).append(" ")
        }
        // 丁目以下
        if (!(detailData.locality_name == null || detailData.locality_name!!.isEmpty())) {
            buf.append(detailData.locality_name).append(" ")
        }
        if (!(detailData.dependent_locality_name == null || detailData.dependent_locality_name!!.isEmpty())) {
            buf.append(detailData.dependent_locality_name).append(" ")
        }
        if (!(detailData.thoroughfare_name == null || detailData.thoroughfare_name!!.isEmpty())) {
            buf.append(detailData.thoroughfare_name).append(" ")
        }

        // 建物名
        if (!(detailData.building_name == null || detailData.building_name!!.isEmpty())) {
            buf.append(detailData.building_name).append(" ")
        }

        return buf.toString()
    }

    /**
     * Lists launcher activities and looks for the maps package named below. It counts as installed
     * only when its enabled setting is default or enabled, so a disabled copy gives false.
     */
    fun isGoogleMapInstalled(): Boolean {
        val pm = getApplication<Application>().packageManager
        val mainIntent = Intent(Intent.ACTION_MAIN, null)
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        val list = pm.queryIntentActivities(mainIntent, 0)
        var isInstalled = false
        for (info in list) {
            LogEx.d("queryIntentActivities:" + info.activityInfo.packageName)
            if ("com.google.android.apps.maps" == info.activityInfo.packageName) {
                val status = pm
                    .getApplicationEnabledSetting("com.google.android.apps.maps")
                // Any other state keeps the scan going. The package can match more than once
                // because each of its launcher activities is listed.
                if (status == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || PackageManager.COMPONENT_ENABLED_STATE_ENABLED == status) {
                    isInstalled = true
                    break
                }
            }
        }
        return isInstalled
    }

    /**
     * Keeps the order photo1 to photo5 and skips null or empty entries. For example, photo1 'a',
     * photo2 '' and photo3 'c' give ['a', 'c'].
     */
    private fun makePhotoList(detailData: CommonDetailData) {
        val photoList: MutableList<String> = ArrayList()

        if (!(detailData.photo1 == null || detailData.photo1!!.isEmpty())) photoList.add(detailData.photo1!!)
        if (!(detailData.photo2 == null || detailData.photo2!!.isEmpty())) photoList.add(detailData.photo2!!)
        if (!(detailData.photo3 == null || detailData.photo3!!.isEmpty())) photoList.add(detailData.photo3!!)
        if (!(detailData.photo4 == null || detailData.photo4!!.isEmpty())) photoList.add(detailData.photo4!!)
        if (!(detailData.photo5 == null || detailData.photo5!!.isEmpty())) photoList.add(detailData.photo5!!)

        // Replaces the previous list, so an entry with no photos publishes an empty list.
        _photoList.value = photoList
    }

    private fun setDetailDataFromDatabase(data: CommonDetailData, key: String, value: String?) {
        // Maps one column name to its field; unknown names have no effect. spotname also sets
        // title, and spotexplain and tourexplain also set detail. When a row has both a spotname
        // and a title column, the later column in the row decides title.
        when (key) {
            LANGUAGE -> value?.let { data.language = it }
            CATEGORY1 -> value?.let { data.category1 = it }
            CATEGORY2 -> value?.let { data.category2 = it }
            SPOT_NAME -> value?.let {
                    data.spotname = it
                    data.title = it }
            SPOT_NAME_SUB -> value?.let { data.spotname_sub = it }
            TAGS -> value?.let { data.tags = it }
            TITLE -> value?.let { data.title = it }
            PHOTO1 -> value?.let { data.photo1 = it }
            PHOTO2 -> value?.let { data.photo2 = it }
            PHOTO3 -> value?.let { data.photo3 = it }
            PHOTO4 -> value?.let { data.photo4 = it }
            PHOTO5 -> value?.let { data.photo5 = it }
            SPOT_EXPLAIN -> value?.let {
                    data.spotexplain = it
                    data.detail = it }
            TOUR_EXPLAIN -> value?.let {
                    data.tourexplain = it
                    data.detail = it }
            SERVICE_MENU -> value?.let { data.servicemenu = it }
            POSTAL_CODE -> value?.let { data.postalcode = it }
            TEL_NO -> value?.let { data.telno = it }
            // Handled in getSpotData with getDouble, so the string value is ignored here.
            LATITUDE -> { }
            LONGITUDE -> { }
            VIDEO_NAME -> value?.let { data.videoname = it }
            LABEL1 -> value?.let { data.label1 = it }
            LABEL2 -> value?.let { data.label2 = it }
            LABEL3 -> value?.let { data.label3 = it }
            SITE1 -> value?.let { data.site1 = it }
            SITE2 -> value?.let { data.site2 = it }
            SITE3 -> value?.let { data.site3 = it }
            SEARCH_KEYWORD -> value?.let { data.searchkeyword = it }
            BUSINESS_HOUR -> value?.let { data.businesshour = it }
            BUILDING_NAME -> value?.let { data.building_name = it }
            ACCESS -> value?.let { data.access = it }
            CARDS -> value?.let { data.cards = it }
            PARKING -> value?.let { data.parking = it }
            NOTE -> value?.let { data.note = it }
            MAIL_ADDRESS -> value?.let { data.mailaddress = it }
            TEL_RESERVE -> value?.let { data.telreserve = it }
            URL_RESERVE -> value?.let { data.urlreserve = it }
            PUBLISHING_BEGIN -> value?.let { data.publishingbegin = it }
            PUBLISHING_COMPLETE -> value?.let { data.publishingcomplete = it }
            SNS_URL -> value?.let { data.snsurl = it }
            CSS_ID -> value?.let { data.cssid = it }
            TAG_ID -> value?.let { data.tagid = it }
            HASH_TAG -> value?.let { data.hashtag = it }
            SUB_COLUMN5 -> value?.let { data.subcolumn5 = it }
            SEQ_ID -> value?.let { data.seqid = it }
            COURSE -> value?.let { data.course = it }
            GPS_NOTICE -> value?.let { data.gpsnotice = it }
            RADIUS -> value?.let { data.radius = it }
            ACCURACY -> value?.let { data.accuracy = it }
            GPS_MESSAGE -> value?.let { data.gpsmessage = it }
            LAST_MODIFIED -> value?.let { data.lastmodified = it }
            COUNTRY_NAME -> value?.let { data.country_name = it }
            ADMINISTRATIVE_AREA_NAME -> value?.let { data.administrative_area_name = it }
            SUB_ADMINISTRATIVE_AREA_NAME -> value?.let { data.sub_administrative_area_name = it }
            LOCALITY_NAME -> value?.let { data.locality_name = it }
            DEPENDENT_LOCALITY_NAME -> value?.let { data.dependent_locality_name = it }
            THOROUGHFARE_NAME -> value?.let { data.thoroughfare_name = it }
            ID -> value?.let { data.id = it }
            // The value goes through toInt, so the column text must parse as an integer.
            KIND -> value?.toInt()?.let { data.kind = it }
            APP_ID -> value?.let { data.appid = it }
            ITEM_ID -> value?.let { data.itemid = it }
            JALAN_PHOTO -> value?.let { data.jalanPhoto = it }
            GURUNAVI_PHOTO -> value?.let { data.gurunaviPhoto = it }
        }
    }
}
