/*
 * Provides the base fragment for home content tabs: it builds a two-column card grid, forwards
 * scroll events to an optional HomeFragmentListener, and exposes hooks that subclasses can
 * override. onCreateView must run before onResume or any hook that touches recyclerView, because
 * both lateinit views are assigned there and the scroll listener is attached only after they are.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseFragment
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.HomeFragmentListener

open class BaseContentListFragment: BaseFragment() {
    companion object {
        // 地域選択画面からの遷移
        val RESULT_CODE_FROM_SELECT_AREA = 2
    }

    lateinit var recyclerView : RecyclerView
    lateinit var noFavoriteView: ViewGroup

    /**
     * Every forward uses a safe call, so scrolling without a listener does nothing apart from the
     * bottom check.
     */
    private var listener: HomeFragmentListener? = null
    fun setListener(listener: HomeFragmentListener?) { this.listener = listener }

    private fun setupScrollListener(){
        recyclerView.addOnScrollListener(object :RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                listener?.onScrollStateChanged(recyclerView, newState)
            }
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                listener?.onScrolled(recyclerView, dx, dy)
                // Direction 1 means downward, so false means the list is at its end; the hook then
                // fires on every scroll event while the list stays there, not just once.
                if (!recyclerView.canScrollVertically(1)) {
                    notifyScrollToBottom()
                }
            }
        })
    }
    override fun onResume() {
        super.onResume()
        // A zero-delta scroll report lets the listener re-evaluate the current scroll state when
        // the screen comes back.
        listener?.onScrolled(recyclerView, 0, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.fragment_contents_list, container, false)
        recyclerView = layout.findViewById(R.id.thumbnail_recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = true
        recyclerView.layoutManager = GridLayoutManager(activity, 2)
        recyclerView.addItemDecoration(GridItemDecoration())
        noFavoriteView = layout.findViewById(R.id.scrollview_no_favorite)

        setupScrollListener()

        return layout
    }

    /**
     * Default hooks: there is no bottom action, and both queries answer false unless a subclass
     * overrides them.
     */
    open fun notifyScrollToBottom(){
    }
    open fun notifyScrollToTop(){
        recyclerView.smoothScrollToPosition(0)
    }
    open fun hasExTabInfo(): Boolean{
        return false
    }
    open fun isChildCategory(): Boolean{
        return false
    }
    class GridItemDecoration: RecyclerView.ItemDecoration() {
        private val margin = 32

        /**
         * Forces every card to the same width and pads it by column. With a parent width of 1080,
         * the body is 1080 − 96 = 984 and each card is 492; the left card gets 32 on the left and
         * 16 on the right, the right card 16 and 32, which totals 1080 per row. Without grid
         * params or a grid manager, the span defaults make a single cell both left and right, so
         * both of its sides get 32.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val layoutParams = view.layoutParams
            val gridLayoutParams = if (layoutParams is GridLayoutManager.LayoutParams) layoutParams else null
            val layoutManager = parent.layoutManager
            val gridLayoutManager = if (layoutManager is GridLayoutManager) layoutManager else null
            val spanIndex: Int = gridLayoutParams?.spanIndex ?: 0
            val spanSize: Int = gridLayoutParams?.spanSize ?: 1
            val spanCount = gridLayoutManager?.spanCount ?: 1
            val isLeft = spanIndex == 0
            val isRight = (spanIndex + spanSize == spanCount)

            val bodyWidth = parent.width - margin * 3    // 余白（左 中央 右）
            val cardWidth = bodyWidth / 2
            val newLp = view.layoutParams
            newLp.width = cardWidth
            view.layoutParams = newLp

            outRect.set(
                if(isLeft) margin else margin / 2,
                margin,
                if(isRight) margin else margin / 2,
                0
            )
        }
    }
}
