/*
 * Builds the area list for the selection screen and turns a tapped row into a SelectedArea. setup
 * picks the highlighted id from the caller or, when that is -1, from the user's stored setting. It
 * then publishes an adapter over the localized area names and a vertical layout manager through
 * LiveData. A click gives the row's adapter position, which is used directly as the area id and
 * emitted through selectedArea. The adapter remembers the RecyclerView it is attached to, so
 * clicks and scrollToSelectedArea can resolve positions; setup must run before scrolling.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.weather

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.model.SelectedArea
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseViewModel
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil

class WeatherWarningSelectAreaViewModel(application: Application) : BaseViewModel(application) {

  private val _recyclerAdapter = MutableLiveData<RecyclerAdapter>()
  val recyclerAdapter: LiveData<RecyclerAdapter> = _recyclerAdapter

  private val _linearLayoutManager = MutableLiveData<LinearLayoutManager>()
  val linearLayoutManager: LiveData<LinearLayoutManager> = _linearLayoutManager
  private val _selectedArea = MutableLiveData<SelectedArea>()
  val selectedArea: LiveData<SelectedArea> = _selectedArea

  /**
   * Stays -1 until setup runs; until then the adapter LiveData is empty, so scrolling does
   * nothing.
   */
  private var selectedId = -1

  fun setup(context: Context, displayedAreaId: Int) {

    val viewModel = this@WeatherWarningSelectAreaViewModel
    val itemClickListener = object : SelectAreaViewHolder.ItemClickListener {
      override fun onItemClick(view: View, position: Int) {
        // Row position doubles as area id: tapping the third row asks for
        // SelectedArea.getFromId(2, ...).
        _selectedArea.value = SelectedArea.getFromId(position, viewModel.getApplication())
      }
    }

    // This local shadows the field and holds -1 when the caller passed no area.
    var selectedId = displayedAreaId
    if (selectedId == -1) {
      selectedId = RepositoryLocator.getInstance().userSettingRepository.getSelectedArea().id
    }

    // Stored so scrollToSelectedArea can reach the same row later from onResume.
    this.selectedId = selectedId

    // The same id marks the checked row, so area ids and list positions must line up one to one.
    _recyclerAdapter.value = RecyclerAdapter(
        context,
        itemClickListener,
        RepositoryLocator.getInstance().localizationRepository.getAreaNameArray(AppEnvironment(context).langCode),
        selectedId
    )


    _linearLayoutManager.value = LinearLayoutManager(getApplication(), RecyclerView.VERTICAL, false)
  }

  fun scrollToSelectedArea() {
    // Does nothing while no adapter exists or while the adapter is detached from its list.
    _recyclerAdapter.value?.mRecyclerView?.scrollToPosition(selectedId)
  }

  class SelectAreaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val itemPrefectureName = view.findViewById<TextView>(R.id.list_item_select_area_prefecture_name)
    private val itemCheckMark = view.findViewById<ImageView>(R.id.checkmark)!!
    private val itemCurrentLocationIcon = view.findViewById<ImageView>(R.id.image_view_current_location)!!
    private val itemNoLocationPermissionMessage = view.findViewById<TextView>(R.id.list_item_selrct_area_no_location_permission_message)
    private val separator = view.findViewById<View>(R.id.view_separator_select_area)

    /**
     * Hidden by default; onBindViewHolder shows it only on the selected row.
     */
    init {
      itemCheckMark.visibility = View.GONE
    }

    fun getItemPrefectureName(): TextView {
      return this.itemPrefectureName
    }

    fun getItemCheckMark(): ImageView {
      return this.itemCheckMark
    }

    fun getItemCurrentLocationIcon(): ImageView {
      return this.itemCurrentLocationIcon
    }

    fun getItemNoLocationPermissionMessage(): TextView {
      return this.itemNoLocationPermissionMessage
    }

    fun getSeparator(): View {
      return this.separator
    }

    interface ItemClickListener {
      fun onItemClick(view: View, position: Int)
    }
  }


  class RecyclerAdapter(private val context: Context, private val itemClickListener: SelectAreaViewHolder.ItemClickListener, private val itemList: List<String>, private val selectArea: Int) : RecyclerView.Adapter<SelectAreaViewHolder>() {

    /**
     * Set on attach and cleared on detach; while it is null, clicks are ignored and scrolling does
     * nothing.
     */
    var mRecyclerView: RecyclerView? = null
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
      super.onAttachedToRecyclerView(recyclerView)
      mRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
      super.onDetachedFromRecyclerView(recyclerView)
      mRecyclerView = null
    }

    override fun getItemCount(): Int {
      return itemList.size
    }

    override fun onBindViewHolder(holder: SelectAreaViewHolder, position: Int) {

      /**
       * Position 0 (first line) is the current location and shows the location icon.
       * Without location permission, or when the current position is outside Japan,
       * it is shown greyed out with a message and cannot be clicked.
       */
      if (position == 0) {
        holder.getItemCurrentLocationIcon().visibility = View.VISIBLE
        // Row 0 is disabled when either fine-location permission is missing or LocationUtil
        // reports the position as outside Japan.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || !LocationUtil.searchCurrentPositionInJapan(context)) {
          //ON GPS out of Japan or already deny access
          holder.getItemPrefectureName().setTextColor(context.resources.getColor(R.color.common_button_disable_text_color))
          holder.getItemNoLocationPermissionMessage().visibility = View.VISIBLE
          holder.getItemNoLocationPermissionMessage().text = context.resources.getString(R.string.disaster_func_mess11)
          // A disabled item view does not deliver clicks, so the listener from onCreateViewHolder
          // never fires for this row.
          holder.itemView.isEnabled = false
        }
      } else {
        // Other rows reset colour, message, icon and enabled state, because a recycled holder may
        // still carry row 0's look.
        holder.getItemPrefectureName().setTextColor(context.resources.getColor(R.color.common_theme_color))
        holder.getItemNoLocationPermissionMessage().visibility = View.GONE
        holder.getItemCurrentLocationIcon().visibility = View.GONE
        holder.itemView.isEnabled = true
      }

      holder.getItemPrefectureName().text = itemList[position]

      // For example, with selectArea 3 only the fourth row shows the check mark.
      val visibility = if (position == selectArea) View.VISIBLE else View.GONE
      holder.getItemCheckMark().visibility = visibility

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectAreaViewHolder {
      val view = LayoutInflater.from(context).inflate(R.layout.list_item_select_area, parent, false)

      // The listener is attached once per inflated view, and the position is looked up at click
      // time because holders are reused for different rows.
      view.setOnClickListener {
        mRecyclerView?.run {
          val itemPosition = this@RecyclerAdapter.mRecyclerView?.getChildAdapterPosition(it)
          // itemPosition can only be null when mRecyclerView is null, and run has already excluded
          // that case.
          itemClickListener.onItemClick(it, itemPosition!!)
        }
      }

      return SelectAreaViewHolder(view)
    }
  }
}
