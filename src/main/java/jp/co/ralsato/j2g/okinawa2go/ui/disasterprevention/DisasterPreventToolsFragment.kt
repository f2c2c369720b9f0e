/*
 * Shows one page of up to three disaster-prevention tool buttons, chosen by the page number given
 * to newInstance. onCreateView reads that number and observes the view model's tool-info LiveData,
 * then asks the view model to load the data, and each value the observer receives rebuilds the
 * slots through setupDisasterTool. That method filters the tools by app language, picks this
 * page's three-item index range and fills or hides the matching slots. A tap logs an event and
 * starts the activity for the tool's type. selectedArea is set from outside and only changes the
 * extras sent to the map screen.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import java.io.Serializable
import java.net.URLEncoder

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.model.SelectedArea
import jp.co.ralsato.j2g.okinawa2go.model.data.DisasterToolInfo
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseFragment
import jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.communication.CommunicationActivity
import jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.embassy.EmbassyActivity
import jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.webview.DisasterPreventionWebViewActivity
import jp.co.ralsato.j2g.okinawa2go.ui.map.activity.DisasterPreventionMapActivity
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.activity.BaseSearchActivity
import jp.co.ralsato.j2g.okinawa2go.util.LocaleResources

class DisasterPreventToolsFragment : BaseFragment() {

    companion object {
        /**
         * The page number goes into the fragment arguments so onCreateView can read it back; page
         * 0 is the top page.
         */
        fun newInstance(pn: Int): DisasterPreventToolsFragment {
            return DisasterPreventToolsFragment().apply {
                arguments = Bundle().apply {
                    putInt(PARAM_PAGE_NUMBER, pn)
                }
            }
        }

        const val DISASTER_TOOL_EMBASSY = "embassy"
        const val DISASTER_TOOL_WEBVIEW = "webView"

        /**
         * Values for pageState: TOP for page 0, LAST once the page's three-slot range passes the
         * end of the tool list, OTHER otherwise.
         */
        const val DISASTER_TOOL_PAGE_TOP = 0
        const val DISASTER_TOOL_PAGE_OTHER = 1
        const val DISASTER_TOOL_PAGE_LAST = 2
        private const val PARAM_PAGE_NUMBER = "PageNumber"
        /**
         * Extra keys put on the map intent only when selectedArea is non-null.
         */
        const val WEATHER_WARNING_SELECTED_AREA = "weather_warning_select_area"
        const val WEATHER_WARNING_SELECTED_AREA_LAT = "weather_warning_selected_area_lat"
        const val WEATHER_WARNING_SELECTED_AREA_LNG = "weather_warning_selected_area_lng"
    }

    private lateinit var disasterToolViewModel: DisasterPreventionToolsViewModel
    /**
     * Stays -1 if the fragment has no arguments; then startIndex is -3, every index in -3 until 0
     * is negative, and no slot is filled or hidden.
     */
    private var pageNumber: Int = -1
    private var pageState = -1
    private lateinit var localeResources: Resources

    /**
     * Null means the map is opened without any area extras.
     */
    var selectedArea: SelectedArea? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_disaster_prevent_tools, container, false)
        // Starts from the current field so a fragment without arguments keeps its previous page
        // number.
        var pageNumb = this.pageNumber

        arguments?.let {
            pageNumb = it.getInt(PARAM_PAGE_NUMBER)
        }

        this.pageNumber = pageNumb

        // Scoped to this fragment, so the view model instance lasts as long as the fragment does.
        disasterToolViewModel = ViewModelProviders.of(this)[DisasterPreventionToolsViewModel::class.java]

        // The emitted value is ignored; setupDisasterTool reads the LiveData's current value
        // itself.
        disasterToolViewModel.disasterToolsInfo.observe(viewLifecycleOwner, Observer { _ ->
            setupDisasterTool(rootView)
        })

        // Labels and titles come from these localized resources so they follow the app's language;
        // without a context the fragment's own resources are used.
        localeResources = context?.let { LocaleResources.getLocalizeResources(it) } ?: resources

        // Sets the value that the observer above turns into buttons.
        disasterToolViewModel.prepareDisasterToolInfo()

        return rootView
    }

    private fun setupDisasterTool(rootView: View) {
        val disasterTool = disasterToolViewModel.disasterToolsInfo.value
        disasterTool?.let {
            // Japanese shows no embassy tool, other languages show no web view tool
            val validTools = mutableListOf<DisasterToolInfo.ToolInfo>()
            for (index in 0 until it.disasterToolInfos.size) {
                // With langCode "JP" every tool except EMBASSY is kept; for any other language
                // every tool except WEB_VIEW is kept.
                if (AppEnvironment(context).langCode == "JP") {
                    if (it.disasterToolInfos[index].toolType != DisasterToolInfo.DisasterToolType.EMBASSY) {
                        validTools.add(it.disasterToolInfos[index])
                    }
                } else {
                    if (it.disasterToolInfos[index].toolType != DisasterToolInfo.DisasterToolType.WEB_VIEW) {
                        validTools.add(it.disasterToolInfos[index])
                    }
                }
            }

            // Only the range's last value, 3, is used, as the number of slots per page.
            val dispToolsPerPage = 1..3

            // Example: pageNumber 2 gives startIndex 6 and lastIndex 9, so indexes 6, 7 and 8 are
            // shown.
            val startIndex = dispToolsPerPage.last * pageNumber
            val lastIndex = startIndex + dispToolsPerPage.last

            // Example with 7 valid tools: page 1 gives 3 + 3 = 6, not above 7, so OTHER; page 2
            // gives 9 > 7, so LAST.
            pageState = when {
                pageNumber == DISASTER_TOOL_PAGE_TOP ->  DISASTER_TOOL_PAGE_TOP
                (startIndex + 3) > validTools.size -> DISASTER_TOOL_PAGE_LAST
                else ->  DISASTER_TOOL_PAGE_OTHER
            }

            // Fill the three slots of this page with the tools of its index range
            var position = 0
            // position runs 0, 1, 2 alongside the index and picks the slot to fill.
            for (index in startIndex until lastIndex) {
                when {
                    // Slots past the end are hidden only on a LAST page; on the top page they keep
                    // whatever visibility the layout gives them.
                    index >= validTools.size -> {
                        if (pageState == DISASTER_TOOL_PAGE_LAST) {
                            createEmptyButton(rootView = rootView, position = position)
                        }
                    }
                    (validTools.size > index) && (index >= 0) -> {
                        createDisasterTool(rootView, position, validTools[index])
                    }
                }
                position++
            }
        }
    }

    private fun createDisasterTool(rootView: View, position: Int, disasterToolInfo: DisasterToolInfo.ToolInfo) {
        val (viewBase, buttonView, textView) = getViewsIDFromPosition(position)

        // Makes the slot visible explicitly, as createEmptyButton sets a slot invisible.
        rootView.findViewById<View>(viewBase).visibility = View.VISIBLE

        rootView.findViewById<Button>(buttonView).also { button ->
            button.setOnClickListener {
                // Each tap dispatches on the tool type; any other type does nothing.
                when (disasterToolInfo.toolType) {
                    DisasterToolInfo.DisasterToolType.MAP -> mapButtonAction()
                    DisasterToolInfo.DisasterToolType.EMBASSY -> embassyButtonAction()
                    DisasterToolInfo.DisasterToolType.COMMUNICATION -> communicationButtonAction()
                    DisasterToolInfo.DisasterToolType.WEB_VIEW -> webViewButtonAction(disasterToolInfo)
                    else -> {}
                }
            }

            // The image field holds a drawable resource name that is resolved to an ID at runtime;
            // getIdentifier returns 0 when no drawable has that name.
            val buttonId = button.resources.getIdentifier(disasterToolInfo.image, "drawable", activity?.packageName)
            button.setBackgroundResource(buttonId)
        }

        // displayName is likewise a string resource name, looked up in the localized resources.
        rootView.findViewById<TextView>(textView).also { txt ->
            val idTxt = localeResources.getIdentifier(disasterToolInfo.displayName, "string", activity?.packageName)
            txt.text = localeResources.getString(idTxt)
        }
    }

    private fun mapButtonAction() {
        // Each button action logs the tap with its own event code before starting its activity.
        val logger = AppLogger.getInstance(baseActivity)
        logger.log(
            baseActivity.functionID,
            baseActivity.screenID,
            1508,
            1,
            baseActivity.dataType,
            baseActivity.screenID,
            null,
            null
        )

        val intent = Intent(activity, DisasterPreventionMapActivity::class.java)
        // The map activity gets an empty search condition, passed as Serializable.
        intent.putExtra(BaseSearchActivity.KEY_SEARCH_CONDITION, SearchCondition(emptyList()) as Serializable)

        // Copied to a local so the null check smart-casts the mutable property.
        val area = selectedArea
        if (area != null) {
            intent.putExtra(WEATHER_WARNING_SELECTED_AREA, true)
            intent.putExtra(WEATHER_WARNING_SELECTED_AREA_LAT, area.latitude)
            intent.putExtra(WEATHER_WARNING_SELECTED_AREA_LNG, area.longitude)
        }
        startActivity(intent)
    }

    private fun embassyButtonAction() {
        val logger = AppLogger.getInstance(baseActivity)
        logger.log(
            baseActivity.functionID,
            baseActivity.screenID,
            1513,
            1,
            baseActivity.dataType,
            baseActivity.screenID,
            null,
            null
        )

        val intent = Intent(activity, EmbassyActivity::class.java)
        startActivity(intent)
    }

    private fun communicationButtonAction() {
        val logger = AppLogger.getInstance(baseActivity)
        logger.log(
            baseActivity.functionID,
            baseActivity.screenID,
            1520,
            1,
            baseActivity.dataType,
            baseActivity.screenID,
            null,
            null
        )

        val intent = Intent(activity, CommunicationActivity::class.java)
        // The communication screen's title comes from the localized resources.
        intent.putExtra("DISPLAY_TITLE", localeResources.getString(R.string.disaster_communication))
        startActivity(intent)
    }

    private fun webViewButtonAction(disasterToolInfo: DisasterToolInfo.ToolInfo) {
        val logger = AppLogger.getInstance(baseActivity)
        logger.log(
            baseActivity.functionID,
            baseActivity.screenID,
            1520,
            1,
            baseActivity.dataType,
            baseActivity.screenID,
            null,
            null
        )

        val intent = Intent(activity, DisasterPreventionWebViewActivity::class.java)
        val idTxt = localeResources.getIdentifier(disasterToolInfo.displayName, "string", activity?.packageName)
        intent.putExtra("DISPLAY_TITLE", localeResources.getString(idTxt))
        val urlToLoad = if (disasterToolInfo.url.endsWith(".pdf")) {
            val encodedPdfUrl = URLEncoder.encode(disasterToolInfo.url, "UTF-8")
            String.format("https://drive.google.com/viewerng/viewer?embedded=true&url=%s", encodedPdfUrl)
        } else {
            disasterToolInfo.url
        }

        // The web view activity receives the address as the intent's data URI.
        intent.data = Uri.parse(urlToLoad)
        startActivity(intent)
    }

    private fun createEmptyButton(rootView: View, position: Int) {
        val (viewBase, _, _) = getViewsIDFromPosition(position)

        // INVISIBLE keeps the slot's space, so the remaining slots stay where they are.
        rootView.findViewById<View>(viewBase).visibility = View.INVISIBLE
    }

    /**
     * Maps slot positions 0 to 2 to their base, button and label view IDs; any other position
     * falls back to the first slot.
     */
    private fun getViewsIDFromPosition(position: Int): Triple<Int, Int, Int> {
        return when (position) {
            0 -> Triple(R.id.disasterToolItemBase1, R.id.button_tools_1, R.id.disaster_tool_item_text_1)
            1 -> Triple(R.id.disasterToolItemBase2, R.id.button_tools_2, R.id.disaster_tool_item_text_2)
            2 -> Triple(R.id.disasterToolItemBase3, R.id.button_tools_3, R.id.disaster_tool_item_text_3)
            else -> Triple(R.id.disasterToolItemBase1, R.id.button_tools_1, R.id.disaster_tool_item_text_1)
        }
    }
}
