package jp.co.ralsato.j2g.okinawa2go.ui.top.home

import androidx.recyclerview.widget.RecyclerView

/**
 * The signatures match the two callbacks of RecyclerView.OnScrollListener, so scroll events can be
 * forwarded unchanged.
 */
interface HomeFragmentListener {
    /**
     * スクロールが変更された場合に動作します.
     * @param recyclerView RecyclerView
     * @param newState SCROLL_STATE_IDLE 0 スクロール停止状態<br></br>
     * SCROLL_STATE_DRAGGING 1 ドラッグ中の状態<br></br>
     * SCROLL_STATE_SETTLING 2 スクロールキックで画面移動中のアニメーション状態
     */
    fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int)

    /**
     * スクロール中に動作します.スクロール量を渡します.
     * @param recyclerView RecyclerView
     * @param dx スクロール量が正数→左にスクロール有<br></br>
     * 負数→右にスクロールあり
     * @param dy スクロール量が正数→下にスクロール有<br></br>
     * 負数→上にスクロールあり
     */
    fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int)
}
