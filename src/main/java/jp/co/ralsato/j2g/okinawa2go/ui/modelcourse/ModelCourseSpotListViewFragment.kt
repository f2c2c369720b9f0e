/*
 * Shows the spots of a model course or stamp rally as a plain list in a fragment whose arguments
 * are packed by newInstance. onCreateView reads the bundle, fills a
 * ModelCourseDetailSpotListArrayAdapter and builds a SpotListViewListener that captures the bundle
 * and the isNewStampRally flag. onActivityCreated runs after it, so the listener is ready there:
 * it hides selector and dividers, routes row clicks to the listener and lets the host resize the
 * list and scroll to the top. The host activity must be StampRallyDetailActivity when
 * isNewStampRally is true and ModelCourseDetailActivity otherwise, or the casts throw.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.modelcourse

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ScrollView
import androidx.fragment.app.ListFragment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.model.data.ModelCourseSpot
import jp.co.ralsato.j2g.okinawa2go.ui.stamprally.StampRallyDetailActivity

class ModelCourseSpotListViewFragment : ListFragment() {
    private var mScrollView: ScrollView? = null
    private var mScrollY = 0
    private lateinit var listener: SpotListViewListener
    var LOGTAG: String = "ModelCourseDetailActivity"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val retView: View? = super.onCreateView(inflater, container, savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            // Keys missing from the bundle read as 0 or false, so a null designType passed to
            // newInstance arrives here as 0.
            val designType = bundle.getInt("designType")
            val isStampRally = bundle.getBoolean("isStampRally")
            var adapter: ModelCourseDetailSpotListArrayAdapter? = null
            context?.let {
               // The adapter starts empty and is only set as listAdapter when a context exists;
               // the fill step below is skipped through adapter?.run if it was not created.
               adapter = ModelCourseDetailSpotListArrayAdapter(it, AppEnvironment(it), ArrayList(), isStampRally, designType)
                listAdapter = adapter
                            }

            val spots = bundle.getSerializable("spots") as ArrayList<ModelCourseSpot>

            val isNewStampRally = bundle.getBoolean("isNewStampRally")
            val isARStampRally = bundle.getBoolean("isARStampRally")
            // A new stamp rally shows only the last spot; otherwise only spots whose course is
            // exactly 0 are listed, and the rest are left out.
            adapter?.run {
                if (isNewStampRally) {
                    if (spots != null) {
                        add(spots[spots.lastIndex])
                    }
                } else {
                    for (spot in spots) {
                        if (spot.course != null && spot.course == 0) {
                            add(spot)
                        }
                    }
                }
                setARStampRally(isARStampRally)
                val stampRallyCourseID = bundle.getString("stampRallyCourseID")
                if (stampRallyCourseID != null) {
                    setCourseId(stampRallyCourseID)
                }
                // One refresh after all adds and flags, so the list is redrawn once with the final
                // data.
                notifyDataSetChanged()
            }

            // The listener is an object so it can close over bundle and isNewStampRally; it is
            // stored in the lateinit field and read later by onActivityCreated and the click
            // handler.
            listener = object : SpotListViewListener {
                override fun onItemClickList(
                    parent: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    // Only rows whose id is -1 react to a click; every other id is ignored.
                    if (id == -1L) {
                        val spot = (parent.adapter.getItem(position) as ModelCourseSpot)
                        var spotName = spot.spotName
                        // The whole name must match, so only a single leading digit is stripped:
                        // "3: Castle" becomes "Castle" for the log, while "12: Castle" stays
                        // unchanged.
                        if (spot.spotName.matches("(^[0-9]: ).+".toRegex())) spotName =
                            spot.spotName.replaceFirst("(^[0-9]: )".toRegex(), "")
                        if (isNewStampRally) {
                            (activity as StampRallyDetailActivity).run {
                                touchSpotLog(spot)
                                showSpotActivity(spot.spotId)
                            }
                        } else {
                            val activity = activity as ModelCourseDetailActivity
                            val logSpotId = AppLogger.getInstance(activity).getSpotIDForLog(spot.spotId)

                            // Absent strings become empty so every log map entry has a non-null
                            // value.
                            val contentName = bundle.getString("modelCourseName") ?: ""
                            val courseId = bundle.getString("modelCourseID") ?: ""
                            val contentLanguage = bundle.getString("language") ?: ""
                            // LinkedHashMap keeps the entries in insertion order when the map is
                            // passed to the logger.
                            val map = LinkedHashMap<String, String>().apply {
                                put(AppLogger.CONTENT_NAME, contentName)
                                put(AppLogger.COURSE_ID, courseId)
                                put(AppLogger.CONTENT_LANGUAGE, contentLanguage)
                                put(AppLogger.SPOT_ID, logSpotId)
                                put(AppLogger.REMARKS_INFO, spotName)
                            }
                            val functionID = bundle.getInt("functionID")
                            val screenID = bundle.getInt("screenID")
                            val hierarchyType = bundle.getInt("dataType")
                            // The screen id is passed in two argument positions, and the fixed
                            // values 1016 and 1 are passed as they are.
                            AppLogger.getInstance(context).log(
                                functionID,
                                screenID,
                                1016,
                                1,
                                hierarchyType,
                                screenID,
                                null,
                                map)
                            // The spot screen opens after the log call, so the click is recorded
                            // first.
                            activity.run {
                                showSpotActivity(spot.spotId)
                            }
                        }
                    }
                }

                // Both branches ask the host to fit the list height and scroll to the top; they
                // differ only in the activity type they cast to.
                override fun onActivityCreated(listView: ListView) {
                    if (isNewStampRally) {
                        val activity = activity as StampRallyDetailActivity
                        activity.run {
                            adjustListViewHeight(listView)
                            scrollTop()
                        }
                    } else {
                        val activity = activity as ModelCourseDetailActivity
                        activity.run {
                            adjustListViewHeight(listView)
                            scrollTop()
                        }
                    }
                }
            }
        }
        return retView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // 選択表示と区切り線を透明にする
        val transparentDrawable = ColorDrawable(Color.TRANSPARENT)
        // Alpha 0 on a transparent colour makes sure both the pressed highlight and the row
        // dividers draw nothing.
        transparentDrawable.alpha = 0
        listView.selector = transparentDrawable
        listView.divider = transparentDrawable
        // The lambda reads the listener only when a row is clicked, not when the click handler is
        // attached.
        listView.setOnItemClickListener { parent, view, position, id ->
            listener.onItemClickList(parent, view, position, id)
        }

        // The listener is set only when arguments were present, so the check skips the resize and
        // scroll otherwise.
        if (::listener.isInitialized) {
            listener.onActivityCreated(listView)
        }
    }

    companion object {
        /**
         * Packs every value under the keys that onCreateView and the click handler read back;
         * nullable strings are stored as null and read back as empty strings.
         */
        fun newInstance(
            designType: Int?,
            isStampRally: Boolean,
            isNewStampRally: Boolean,
            isARStampRally: Boolean,
            stampRallyCourseID: String,
            spots: ArrayList<ModelCourseSpot>,
            modelCourseName: String?,
            modelCourseID: String?,
            language: String?,
            functionID: Int,
            screenID: Int,
            dataType: Int
        ): ModelCourseSpotListViewFragment {
            val fragment = ModelCourseSpotListViewFragment()
            val bundle = Bundle()
            // Leaving designType out makes it read back as 0.
            if (designType != null) {
                bundle.putInt("designType", designType)
            }
            bundle.putBoolean("isStampRally", isStampRally)
            bundle.putBoolean("isNewStampRally", isNewStampRally)
            // This stores the isARStampRally argument under the key "isARStampRally".
            bundle.putBoolean("isARStampRally", isARStampRally)
            bundle.putString("stampRallyCourseID", stampRallyCourseID)
            bundle.putSerializable("spots", spots)
            bundle.putString("modelCourseName", modelCourseName)
            bundle.putString("modelCourseID", modelCourseID)
            bundle.putString("language", language)
            bundle.putInt("functionID", functionID)
            bundle.putInt("screenID", screenID)
            bundle.putInt("dataType", dataType)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Lets the click and setup behaviour, which depend on the bundle, be built in onCreateView and
     * run later.
     */
    interface SpotListViewListener {
        fun onItemClickList(
            parent: AdapterView<*>,
            view: View,
            position: Int,
            id: Long
        )

        fun onActivityCreated(listView: ListView)
    }
}
