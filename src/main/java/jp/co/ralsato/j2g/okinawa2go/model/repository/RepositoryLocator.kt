/*
 * Keeps one shared RepositoryLocator for the app and creates it lazily on first access. Callers
 * reach fourteen repository implementations through it. The companion's instance property and
 * getInstance hand back the same object. setup must run before any repository is read.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

class RepositoryLocator {

    companion object {
        /**
         * Stays null until the first getInstance call and is never reset, so every later call
         * returns the object created then.
         */
        private var locator: RepositoryLocator? = null

        // Kotlin callers read the same locator as the property instance.
        val instance: RepositoryLocator
            @JvmName("instance") get() = getInstance()

        // 初回呼び出し時にインスタンスを生成する
        fun getInstance(): RepositoryLocator =
                locator ?: synchronized(this) {
                    // Checks again inside the lock because two threads can both see null in the
                    // first check. Only the first to enter creates and stores a locator, and the
                    // second then gets the stored one.
                    locator ?: RepositoryLocator().also { locator = it }
                }
    }

    /**
     * Each field below stays unset until setup assigns it, and reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userSettingRepository: UserSettingRepository
    lateinit var eventRepository: EventRepository
    lateinit var spotRepository: SpotRepository
    lateinit var disasterPreventionRepository: DisasterPreventionRepository
    lateinit var bannerRepository: BannerRepository
    lateinit var tabRepository: TabRepository
    lateinit var modelCourseRepository: ModelCourseRepository
    lateinit var favoriteRepository: FavoriteRepository
    lateinit var weatherRepository: WeatherRepository
    lateinit var noticeRepository: NoticeRepository
    lateinit var topicRepository: TopicRepository
    lateinit var freeWiFiRepository: FreeWiFiSpotRepository
    lateinit var localizationRepository: LocalizationRepository
    lateinit var optTypeCheckRepository: OptTypeCheckRepository

    // Kotlin callers also use the getter form; JvmName keeps these apart from the property getters.
    @JvmName("userSettingRepositoryOf") fun getUserSettingRepository() = userSettingRepository
    @JvmName("eventRepositoryOf") fun getEventRepository() = eventRepository
    @JvmName("spotRepositoryOf") fun getSpotRepository() = spotRepository
    @JvmName("disasterPreventionRepositoryOf") fun getDisasterPreventionRepository() = disasterPreventionRepository
    @JvmName("bannerRepositoryOf") fun getBannerRepository() = bannerRepository
    @JvmName("tabRepositoryOf") fun getTabRepository() = tabRepository
    @JvmName("modelCourseRepositoryOf") fun getModelCourseRepository() = modelCourseRepository
    @JvmName("favoriteRepositoryOf") fun getFavoriteRepository() = favoriteRepository
    @JvmName("noticeRepositoryOf") fun getNoticeRepository() = noticeRepository
    @JvmName("localizationRepositoryOf") fun getLocalizationRepository() = localizationRepository
    /**
     * Weather, topic and free Wi-Fi have no getter function here, so callers reach those
     * repositories only through their properties.
     */
    @JvmName("optTypeCheckRepositoryOf") fun getOptTypeCheckRepository() = optTypeCheckRepository

    /**
     * The parameters take spot before event, unlike the field order, so positional callers must
     * follow this order. Calling setup again overwrites all fourteen references on the shared
     * instance.
     */
    fun setup( _userSettingRepository: UserSettingRepository,
               _spotRepository: SpotRepository,
               _eventRepository: EventRepository,
               _disasterPreventionRepository: DisasterPreventionRepository,
               _bannerRepository: BannerRepository,
               _tabRepository: TabRepository,
               _modelCourseRepository: ModelCourseRepository,
               _favoriteRepository: FavoriteRepository,
               _weatherRepository: WeatherRepository,
               _noticeRepository: NoticeRepository,
               _topicRepository: TopicRepository,
               _freeWiFiRepository: FreeWiFiSpotRepository,
               _localizationRepository: LocalizationRepository,
               _optTypeCheckRepository: OptTypeCheckRepository ) {
        this.userSettingRepository = _userSettingRepository
        this.spotRepository = _spotRepository
        this.eventRepository = _eventRepository
        this.disasterPreventionRepository = _disasterPreventionRepository
        this.bannerRepository = _bannerRepository
        this.tabRepository = _tabRepository
        this.modelCourseRepository = _modelCourseRepository
        this.favoriteRepository = _favoriteRepository
        this.weatherRepository = _weatherRepository
        this.noticeRepository = _noticeRepository
        this.topicRepository = _topicRepository
        this.freeWiFiRepository = _freeWiFiRepository
        this.localizationRepository = _localizationRepository
        this.optTypeCheckRepository = _optTypeCheckRepository
    }

}
