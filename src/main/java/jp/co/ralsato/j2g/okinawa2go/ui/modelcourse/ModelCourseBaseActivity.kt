/*
 * Shows a model course's detail screen and serves as a base for subclasses, which fill in
 * course-specific views through reflectData. setupView reads the intent extras and wires the
 * views, and it must run before onCreate reads modelCourseId to ask ModelCourseViewModel for the
 * course. When the LiveData delivers the course, the observer stores it, calls reflectData, fills
 * the photo pager and refreshes the stamp-rally prize controls. The prize-exchange dialog sends
 * the entered code to the CMS through the Retrofit service from createCmsService, on a background
 * coroutine. If the server accepts the code, the course is marked complete in StampRally and the
 * exchange button gives way to the finish image.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.modelcourse

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.rd.PageIndicatorView
import com.squareup.picasso.Callback
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InAppLocaleUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.model.data.ModelCourseData
import jp.co.ralsato.j2g.okinawa2go.model.service.CmsService
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity
import jp.co.ralsato.j2g.okinawa2go.ui.map.activity.ModelCourseMapActivity
import jp.co.ralsato.j2g.okinawa2go.ui.stamprally.StampRally
import jp.co.ralsato.j2g.okinawa2go.util.OkHttpUtil
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Open so subclasses can override reflectData. Most state is lateinit, so reading a field before
 * setupView or the data observer has set it throws UninitializedPropertyAccessException.
 */
open class ModelCourseBaseActivity: BaseActivity() {
    protected var enableOSMMyLocationForModelCourseBase: Boolean = true

    /**
     * Taken from the "extraContentsItemId" extra. It is used for loading, stamp-rally state, the
     * CMS code check and logging, so that extra is required.
     */
    protected lateinit var modelCourseId: String
    protected lateinit var modelCourseName: String
    protected var yoripUrl: String? = null
    /**
     * Chooses which screen ID getScreenID reports.
     */
    protected var modelCourseIsStampRally: Boolean = false
    /**
     * Read from "extraContentsIsYurucharaStampRally" and passed unchanged to DetailActivity in
     * showSpotActivity.
     */
    protected var isArStamprally = false


    protected lateinit var descriptionTextView: TextView
    protected lateinit var moreInfoButton: Button
    protected lateinit var gradation: ImageView
    protected lateinit var buttonBase: View
    protected lateinit var progressBar: ProgressBar
    private lateinit var finishImage: ImageView
    private lateinit var exchangeButton: Button

    /**
     * These accessors let subclasses reach the private finish image and exchange button.
     */
    protected fun getFinishImage(): ImageView = finishImage
    protected fun getExchangeButton(): Button = exchangeButton

    /**
     * Tracks whether the description is expanded. The more-info button flips it inside its posted
     * runnable.
     */
    protected var isOpenDescription = false
    protected lateinit var modelCourseViewModel: ModelCourseViewModel
    /**
     * Set only by the LiveData observer, so showSpotActivity needs the course to be loaded first.
     */
    protected lateinit var modelCourseData: ModelCourseData

    lateinit var retrofit: Retrofit
    lateinit var cmsService: CmsService

    /**
     * Built on first use, when the first photo page loads. It uses an OkHttp client with the
     * server's basic-auth credentials and no extra headers.
     */
    private val photoPicassoLazy = lazy {
        val basicAuthUser = resources.getString(R.string.server_basicauth_user)
        val basicAuthPassword = resources.getString(R.string.server_basicauth_password)
        val client = OkHttpUtil.getOkHttpBuilderWithBasicAuth(
            basicAuthUser,
            basicAuthPassword,
            emptyMap<String, String>()).build()
        Picasso.Builder(this).downloader(OkHttp3Downloader(client)).build()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Shuts Picasso down only if it was created, so no client is built just to be closed.
        if (photoPicassoLazy.isInitialized()) photoPicassoLazy.value.shutdown()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        modelCourseViewModel = ViewModelProviders.of(this).get(ModelCourseViewModel::class.java)
        // Each emitted course replaces modelCourseData and rebuilds the subclass views, the photo
        // pager and the prize controls, in that order.
        modelCourseViewModel.modelCourseData.observe(this, Observer { data ->
            modelCourseData = data
            reflectData()
            setPhotoImage()
            updateExchangePrizeButtonIfNeeded()
        })
        // Needs modelCourseId already set from the intent by setupView.
        modelCourseViewModel.loadModelCourseData(modelCourseId)

        // The service is built after the load request. It is needed only when the user confirms a
        // prize-exchange code.
        cmsService = createCmsService(CmsService::class.java)
    }

    override fun onResume() {
        super.onResume()
        // Runs again on each resume so the controls match the current stamp progress when the user
        // comes back to this screen.
        updateExchangePrizeButtonIfNeeded()
    }

    private fun updateExchangePrizeButtonIfNeeded() {
        val appEnvironment = AppEnvironment(this)
        // Two checks in turn. A complete stamp card shows the button, and an exchanged prize then
        // hides the button and shows the finish image. Complete but not exchanged leaves the
        // button visible and the image gone. Once exchanged, the button stays hidden even if the
        // first check showed it.
        if(StampRally.isStampRallyStampComplete(appEnvironment, modelCourseId)) {
            findViewById<Button>(R.id.stampRallyDetailPrizeExchangeButton).visibility = View.VISIBLE
        }else{
            findViewById<Button>(R.id.stampRallyDetailPrizeExchangeButton).visibility = View.GONE
        }

        if(StampRally.getStampRallyPrizeExchanged(appEnvironment, modelCourseId)) {
            findViewById<ImageView>(R.id.stampRallyDetailStampRallyFinishImageView).visibility = View.VISIBLE
            findViewById<Button>(R.id.stampRallyDetailPrizeExchangeButton).visibility = View.GONE
        }else{
            findViewById<ImageView>(R.id.stampRallyDetailStampRallyFinishImageView).visibility = View.GONE
        }
    }

    override fun setupView() {
        super.setupView()
        setContentView(R.layout.activity_model_course_detail)

        val intent = intent
        // A missing extra leaves the lateinit field unset, so later reads of it throw. A missing
        // yoripUrl stays null.
        intent.getStringExtra("extraContentsItemId")?.let { modelCourseId = it }
        intent.getStringExtra("extraTitle")?.let { modelCourseName = it }
        intent.getStringExtra("yoripUrl")?.let { yoripUrl = it }
        modelCourseIsStampRally =
            intent.getBooleanExtra("extraContentsIsStampRally", false)
        isArStamprally =
            intent.getBooleanExtra("extraContentsIsYurucharaStampRally", false)
        descriptionTextView = findViewById(R.id.modelCourseDetailDescription)
        moreInfoButton = findViewById(R.id.more_info)
        gradation = findViewById(R.id.model_course_detail_description_text_gradation)
        buttonBase = findViewById(R.id.model_course_more_info_button_base)
        progressBar = findViewById(R.id.modelCourseDetailProgressBar)
        // Waits for the first layout in which the description has a nonzero size. The listener
        // removes itself so the truncation check runs only once.
        descriptionTextView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (descriptionTextView.measuredWidth > 0
                    && descriptionTextView.measuredHeight > 0
                ) {
                    descriptionTextView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    setUpDescriptionTextView()
                }
            }
        })
        moreInfoButton.setOnClickListener {
            // When collapsed, a click expands the text to unlimited lines, hides the fade and
            // clears the base colour. When expanded, a click restores the 10-line view. Both
            // changes are posted to the text view's queue.
            when (isOpenDescription) {
                true -> {
                    descriptionTextView.post {
                        descriptionTextView.maxLines = 10
                        moreInfoButton.setBackgroundResource(R.drawable.icon_spot_detail_text_down)
                        gradation.visibility = View.VISIBLE
                        buttonBase.setBackgroundColor(resources.getColor(R.color.more_button_base_color_default))
                        isOpenDescription = false
                    }
                }
                false -> {
                    descriptionTextView.post {
                        descriptionTextView.maxLines = Integer.MAX_VALUE
                        moreInfoButton.setBackgroundResource(R.drawable.icon_spot_detail_text_up)
                        gradation.visibility = View.GONE
                        buttonBase.setBackgroundColor(Color.TRANSPARENT)
                        isOpenDescription = true
                    }
                }
            }
        }
        findViewById<Button>(R.id.modelCourseDetailDispMapButton).setOnClickListener {
            showMapActivity(modelCourseId, modelCourseName)
        }
        findViewById<Button>(R.id.modelCourseDetailCloseButton).setOnClickListener {
            ModelCourseBaseActivity@finish()
        }

        // Cached for subclasses through the getters above. updateExchangePrizeButtonIfNeeded still
        // looks the views up by ID.
        finishImage = findViewById<ImageView>(R.id.stampRallyDetailStampRallyFinishImageView)
        exchangeButton = findViewById<Button>(R.id.stampRallyDetailPrizeExchangeButton)
        exchangeButton.setOnClickListener {
            prizeExchangeButtonAction()
        }

    }

    /**
     * Shows a dialog with a text field for the exchange code, logs the event through AppLogger and
     * opens the soft keyboard once the dialog is shown. Only the positive button starts the server
     * check.
     */
    fun  prizeExchangeButtonAction() {
        val appEnvironment = AppEnvironment(this)
        val editText = EditText(this)
        val dlgBuilder = AlertDialog.Builder(this)
        dlgBuilder.setIcon(android.R.drawable.ic_dialog_info)
        dlgBuilder.setTitle(R.string.stamp_rally_prize_exchange_dialog_title)
        dlgBuilder.setMessage(R.string.stamp_rally_prize_exchange_dialog_message)
        AppLogger.getInstance(this).log(functionID, screenID, 1306, 1, 122, null, null, null)
        dlgBuilder.setView(editText)
        dlgBuilder.setPositiveButton(R.string.stamp_rally_prize_exchange_dialog_positive_button_caption) {
                dlgInterface, which ->
            val password = editText.text.toString()
            GlobalScope.launch {
                // Waits for the server answer off the UI thread, then switches the button and
                // finish image together on the UI thread.
                val bResult: Deferred<Boolean> = callDeletePassword(password)
                // A false answer, including any failed request, changes nothing on screen, so the
                // button stays available for another try.
                if(bResult.await()) {
                    runOnUiThread {
                        // 解除に成功した
                        StampRally.setStampRallyCourseComplete(appEnvironment, modelCourseId)
                        findViewById<ImageView>(R.id.stampRallyDetailStampRallyFinishImageView).visibility = View.VISIBLE
                        findViewById<Button>(R.id.stampRallyDetailPrizeExchangeButton).visibility = View.GONE
                    }
                }
            }
        }
        val dlg = dlgBuilder.create()
        // The keyboard is requested in the show listener because the field must be attached to a
        // shown window first.
        dlg.setOnShowListener { dialogInterface ->
            val imm : InputMethodManager =
                appEnvironment.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, 0)
        }
        dlg.show()
    }


    // 解除コード（パスワード）をサーバーで検証する
    fun callDeletePassword(password: String): Deferred<Boolean> = GlobalScope.async {
        val call = cmsService.getDeletePasswordValidate("1.0", modelCourseId, password)

        // レスポンスの取得
        var result: Boolean

        // リクエスト実行
        try {
            val response = call.execute()
            Log.d("@@@", "Response -> " + response)

            // レスポンスを処理
            if(response.isSuccessful) {
                if(response.body() != null) {
                    result = response.body()!!.status
                    Log.d("@@@", "Result -> " + response.body()!!.status)
                    return@async result
                }else{
                    // 成功してるのにレスポンスがnull
                    return@async false
                }
            } else {
                result = false
                Log.d("@@@", "Result -> Errr")
                return@async result
            }
        } catch(ex: Exception) {
            result = false

            Log.d("@@@", "Result -> CatchError " + ex)
            return@async result
        }
    }

    /**
     * Opens a spot within this course and carries the loaded course's ID and the stamp-rally flag.
     * It throws if called before the course data has arrived.
     */
    fun showSpotActivity(spotId: String) {
        val intent = Intent(this, DetailActivity::class.java)
        intent.putExtra("extraContentsItemId", spotId)
        intent.putExtra("extraModelCourseID", modelCourseData.modelCourseId)
        intent.putExtra("extraContentsIsYurucharaStampRally", isArStamprally)
        startActivity(intent)
    }

    /**
     * Passes the same extra keys that setupView reads, so the map screen gets the course ID and
     * title the same way.
     */
    fun showMapActivity(modelCourseId: String, modelCourseName: String) {
        val intent = Intent(this, ModelCourseMapActivity::class.java)
        intent.putExtra("extraContentsItemId", modelCourseId)
        intent.putExtra("extraTitle", modelCourseName)
        startActivity(intent)
    }

    private fun setPhotoImage() {
        // Collects photo1 to photo5 in order and skips null or empty entries. For example, if only
        // photo1 and photo4 are set, the pager gets 2 pages. The pager gets a new adapter every
        // time data is delivered.
        val photoList = mutableListOf<String>()
        modelCourseData?.let {data ->
            if(!data.photo1.isNullOrEmpty()) photoList.add(data.photo1)
            if(!data.photo2.isNullOrEmpty()) photoList.add(data.photo2)
            if(!data.photo3.isNullOrEmpty()) photoList.add(data.photo3)
            if(!data.photo4.isNullOrEmpty()) photoList.add(data.photo4)
            if(!data.photo5.isNullOrEmpty()) photoList.add(data.photo5)

            val pager = findViewById<ViewPager>(R.id.modelCoursePhotoPager)
            pager.adapter = PhotoPagerAdapter(this, photoList)
            val indicator = findViewById<PageIndicatorView>(R.id.modelCourseDetailIndicator)
            indicator.setViewPager(pager)
        }
    }

    open fun reflectData() {
    }

    /**
     * Inner class, so it can use the activity's layout inflater, the shared Picasso, the progress
     * bar and scrollTop.
     */
    private inner class PhotoPagerAdapter(
        val context: Context,
        val photoList: List<String>) : PagerAdapter() {

        override fun getCount(): Int {
            return photoList.size
        }

        /**
         * instantiateItem returns the page view itself, so the page key is matched by identity
         * against the view.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val pager = container as ViewPager
            // Inflated without a parent and then added to the pager by hand, which is the page
            // this adapter returns.
            val view = layoutInflater.inflate(
                R.layout.item_detail_photo, null)
            val photoImage = view.findViewById<ImageView>(R.id.detailPhotoImage)

            // All pages share one Picasso and OkHttp client carrying the basic-auth
            // credentials, so photo requests from the server are authenticated.
            photoPicassoLazy.value.load(photoList[position])
                .placeholder(R.drawable.loading)
                .error(R.drawable.no_image)
                .fit().centerInside()
                .into(photoImage, object: Callback {
                    // After any photo loads, the screen scrolls back to the top and the progress
                    // bar is hidden. A failed load shows the no-image drawable and leaves the
                    // progress bar as it is.
                    override fun onSuccess() {
                        scrollTop()
                        progressBar.visibility = View.GONE
                    }
                    override fun onError(e: java.lang.Exception?) {
                    }
                })
            pager.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val view = obj as View
            val photoImage = view.findViewById<ImageView>(R.id.detailPhotoImage)
            // Clears the image before the page is removed so the bitmap is no longer held by the
            // view.
            photoImage.setImageDrawable(null)
            container.removeView(view)
        }
    }

    /**
     * Posted so that lineCount reflects the laid-out text. For example, 12 lines are clamped to 10
     * and get the more-info button and the fade. Exactly 10 lines hide the button, the fade and
     * the button base.
     */
    internal fun setUpDescriptionTextView() {
        descriptionTextView.post {
            val lineCount = descriptionTextView.lineCount
            if (lineCount > 10) {
                descriptionTextView.maxLines = 10
                moreInfoButton.visibility = View.VISIBLE
                gradation.visibility = View.VISIBLE
            } else {
                buttonBase.visibility = View.GONE
                moreInfoButton.visibility = View.GONE
                gradation.visibility = View.GONE
            }
        }
    }

    /**
     * Runs f on the view once, at the first global layout in which the view has a nonzero width
     * and height. The listener then removes itself.
     */
    private fun <T : View> afterMeasured(view: T, f: T.() -> Unit) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (view.measuredWidth > 0 && view.measuredHeight > 0) {
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    view.f()
                }
            }
        })
    }

    fun scrollTop() {
        val scrollView = findViewById<ScrollView>(R.id.modelCourseDetailScrollView)
        // Posted so the scroll happens after pending layout, when the content height is known.
        scrollView.post {
            scrollView.fullScroll(View.FOCUS_UP)
        }
    }

    /**
     * Sets the list's height to fit every row, so it can sit inside the scroll view without
     * scrolling itself. Each row is measured at most as wide as the list and at natural height,
     * because a 0 spec means unspecified. For example, 3 rows of 100 px with a 2 px divider give
     * 300 + 2 × 2 = 304. An empty adapter gives 0. An adapter must be set.
     */
    fun adjustListViewHeight(listView: ListView) {
        val listAdapter: ListAdapter = listView.adapter

        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.width, View.MeasureSpec.AT_MOST)
        var totalHeight = 0
        for (i in 0 until listAdapter.count) {
            val listItem = listAdapter.getView(i, null, listView)
            listItem.measure(widthMeasureSpec, 0)
            totalHeight += listItem.measuredHeight
        }

        val par: ViewGroup.LayoutParams = listView.layoutParams
        par.height = totalHeight + listView.dividerHeight * maxOf(listAdapter.count - 1, 0)
        listView.layoutParams = par
        listView.requestLayout()
    }

    /**
     * Builds the logging map from the course name, the course ID converted by AppLogger and the
     * in-app display language converted to AppLogger's locale form.
     */
    protected fun getLogModelCourseMap(): MutableMap<String, String> {
        val logMap = mutableMapOf<String, String>()
        // コンテンツ名（モデルコース名）
        logMap[AppLogger.CONTENT_NAME] = modelCourseName

        // コンテンツID（モデルコースID）
        logMap[AppLogger.COURSE_ID] = AppLogger.getInstance(this).getModelCourseIDForLog(modelCourseId)

        // コンテンツ言語（表示言語）
        val locale = InAppLocaleUtil.getLocaleFromPreference(this)
        val contentLocale = AppLogger.getInstance(this).getLogLocaleFromNativeLocale(locale)
        logMap[AppLogger.CONTENT_LANGUAGE] = contentLocale

        return logMap
    }

    /**
     * Builds a Gson that serializes nulls and parses leniently, then a Retrofit client for the
     * deploy mode. Mode 1 uses the release base URL. Any other value uses the debug URL with the
     * server's basic-auth credentials. Both send the X-auth-api-key header. The Retrofit instance
     * is also kept in the retrofit field, and the returned value is Retrofit's implementation of
     * serviceClass.
     */
    fun <S> createCmsService(serviceClass: Class<S>): S {
        val gson: Gson = GsonBuilder()
            .serializeNulls()
            .setLenient()
            .create()

        val retrofit: Retrofit
        if (resources.getInteger(R.integer.app_deploy_mode) == 1) {
            val cmsHeader: MutableMap<String, String> = mutableMapOf<String, String>()
            cmsHeader.put("X-auth-api-key", resources.getString(R.string.delete_password_api_key))

            // 本番用
            val builder: OkHttpClient.Builder = OkHttpUtil.getOkHttpBuilderWithBasicAuth("", "",
                cmsHeader)

            retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(getString(R.string.server_base_url_release))
                .client(builder.build())
                .build()

            this@ModelCourseBaseActivity.retrofit = retrofit
        } else {
            val cmsHeader: MutableMap<String, String> = mutableMapOf<String, String>()
            cmsHeader.put("X-auth-api-key", resources.getString(R.string.delete_password_api_key))

            val user = resources.getString(R.string.server_basicauth_user)
            val passwd = resources.getString(R.string.server_basicauth_password)
            // Basic 認証したクライアント構築
            val builder: OkHttpClient.Builder = OkHttpUtil.getOkHttpBuilderWithBasicAuth(user,
                passwd, cmsHeader)

            val cmsUrl: String = resources.getString(R.string.server_base_url_debug)

            // retrofit インスタンスを構築
            retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(cmsUrl)
                .client(builder.build())
                .build()

            this@ModelCourseBaseActivity.retrofit = retrofit
        }

        return retrofit.create(serviceClass)
    }

    /**
     * Stamp-rally courses report a different screen ID from ordinary model courses. The value
     * follows the intent flag read in setupView.
     */
    override fun getScreenID(): Int {
        return if (modelCourseIsStampRally) {
            1310
        } else {
            1302
        }
    }

    override fun getFunctionID(): Int {
        return 122
    }

}
