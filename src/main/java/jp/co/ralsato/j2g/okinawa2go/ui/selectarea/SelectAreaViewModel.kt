/*
 * Builds the area list for the selection screen and saves the user's pick. setup reads the app
 * language, loads localized area names and the currently saved area id, then publishes a
 * RecyclerAdapter and a vertical LinearLayoutManager through LiveData for the activity to attach.
 * A tap on a row goes from the holder's click listener to updateSelectedArea, which stores the
 * area, and then to finish, which signals the activity through activityFinishRelay. List positions
 * are used directly as area ids, so the order of the name array must match the ids.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.selectarea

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

class SelectAreaViewModel(application: Application) : BaseViewModel(application) {
    private val _recyclerAdapter = MutableLiveData<RecyclerAdapter>()
    val recyclerAdapter: LiveData<RecyclerAdapter>
        get() = _recyclerAdapter

    private val _linearLayoutManager = MutableLiveData<LinearLayoutManager>()
    val linearLayoutManager: LiveData<LinearLayoutManager>
        get() = _linearLayoutManager

    /**
     * This carries no data. Each new Unit value tells the observing activity to close.
     */
    private val _activityFinishRelay = MutableLiveData<Unit>()
    val activityFinishRelay: LiveData<Unit>
        get() = _activityFinishRelay

    /**
     * Call this before the activity observes the LiveData. The context is used only to read the
     * language code; the adapter itself holds the Application.
     */
    fun setup(context: Context) {
        val onItemClickListener = object : SelectAreaViewHolder.ItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // The row position is passed as the area id, so tapping position 3 saves the area
                // whose id is 3. Saving comes before finish(), so the activity sends its result
                // after the area is stored.
                updateSelectedArea(position)
                finish()
            }
        }

        // アプリ設定言語のLangCodeを取得
        val appLangCode = AppEnvironment(context).getLangCode()

        // 選択言語に応じた地域名を取得
        val itemList = RepositoryLocator.getInstance().localizationRepository.getAreaNameArray(appLangCode)

        // ユーザーが現在設定しているエリアを取得する
        val selectArea = RepositoryLocator.getInstance().userSettingRepository.getSelectedArea().id

        // selectArea is read once here, so the check mark reflects the area saved at setup time
        // and not any later change.
        _recyclerAdapter.value = RecyclerAdapter(
            this.getApplication(),
            onItemClickListener,
            itemList,
            selectArea
        )
        _linearLayoutManager.value = LinearLayoutManager(this.getApplication(), RecyclerView.VERTICAL, false)
    }

    fun finish() {
        _activityFinishRelay.value = Unit
    }

    /**
     * エリアを選択時に対象エリアをユーザー設定へ保存する
     * @param areaId エリアID
     */
    fun updateSelectedArea(areaId: Int) {
        val area = SelectedArea.getFromId(areaId, this.getApplication())
        RepositoryLocator.getInstance().userSettingRepository.setSelectedArea(area)
    }

    /**
     * 選択中のエリアまでスクロールする
     */
    fun scrollToSelectedArea() {
        // The saved id is used as the row position. If the adapter is not attached, mRecyclerView
        // is null and nothing scrolls.
        this.recyclerAdapter.value?.mRecyclerView?.scrollToPosition(
            RepositoryLocator.getInstance().userSettingRepository.getSelectedArea().id
        )
    }

    class RecyclerAdapter(
        private val context: Context,
        private val itemClickListener: SelectAreaViewHolder.ItemClickListener,
        private val itemList: List<String>,
        private val selectArea: Int
    ) : RecyclerView.Adapter<SelectAreaViewHolder>() {

        /**
         * This holds the RecyclerView only while the adapter is attached, so click handling and
         * scrolling skip their work once it is detached.
         */
        var mRecyclerView: RecyclerView? = null

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
            this.mRecyclerView = recyclerView
        }

        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
            super.onDetachedFromRecyclerView(recyclerView)
            this.mRecyclerView = null
        }

        override fun getItemCount(): Int = itemList.size
        override fun onBindViewHolder(holder: SelectAreaViewHolder, position: Int) {
            // Only the row whose position equals the saved id gets the check mark.
            val isSelectedItem = (position == selectArea)

            // Row 0 shows the current-location icon. Without fine location permission, it is also
            // greyed out, shows the permission message and is disabled for taps.
            if (position == 0) {
                holder.itemCurrentLocationIcon.visibility = View.VISIBLE
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    holder.itemPrefectureName.setTextColor(context.resources.getColor(R.color.common_button_disable_text_color))
                    holder.itemNoLocationPermissionMessage.visibility = View.VISIBLE
                    holder.itemView.isEnabled = false
                }
            } else {
                // Other rows are reset on every bind because views are recycled and may still
                // carry row 0's disabled look.
                holder.itemPrefectureName.setTextColor(context.resources.getColor(R.color.common_theme_color))
                holder.itemNoLocationPermissionMessage.visibility = View.GONE
                holder.itemCurrentLocationIcon.visibility = View.GONE
                holder.itemView.isEnabled = true
            }
            holder.itemPrefectureName.text = itemList[position]
            holder.itemCheckMark.visibility = if (isSelectedItem) View.VISIBLE else View.GONE
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectAreaViewHolder {
            val itemView = LayoutInflater.from(context).inflate(R.layout.list_item_select_area, parent, false)
            // The position is read from the RecyclerView at click time instead of being captured
            // here, because a recycled view may later show a different row.
            itemView.setOnClickListener {
                this.mRecyclerView?.also { recyclerView ->
                    itemClickListener.onItemClick(it, recyclerView.getChildAdapterPosition(it))
                }
            }
            return SelectAreaViewHolder(itemView)
        }
    }

    class SelectAreaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val itemPrefectureName: TextView = view.findViewById(R.id.list_item_select_area_prefecture_name)
        val itemNoLocationPermissionMessage: TextView = view.findViewById(R.id.list_item_selrct_area_no_location_permission_message)
        val itemCheckMark: ImageView = view.findViewById(R.id.checkmark)
        val itemCurrentLocationIcon: ImageView = view.findViewById(R.id.image_view_current_location)
        val separator: View = view.findViewById(R.id.view_separator_select_area)
        /**
         * setup implements this to save the tapped area and then close the screen.
         */
        interface ItemClickListener {
            fun onItemClick(view: View, position: Int)
        }

        init {
            // The check mark starts hidden, and onBindViewHolder decides its visibility for each
            // row.
            itemCheckMark.visibility = View.GONE
        }
    }
}
