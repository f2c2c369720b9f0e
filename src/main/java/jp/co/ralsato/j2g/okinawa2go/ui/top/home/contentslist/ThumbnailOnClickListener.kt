package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData

/**
 * コンテンツサムネイル、足跡ボタンクリック のリスナー
 */
interface ThumbnailOnClickListener {

    /**
     * コンテンツサムネイルクリック時
     *
     * @param data コンテンツデータ
     */
    fun onClickThumbnail(data: ContentsListData)

    /**
     * コンテンツ足跡ボタンクリック時
     *
     * @param isFootprint 足跡済みか
     * @param data コンテンツデータ
     */
    fun onClickFootprint(isFootprint: Boolean, data: ContentsListData)
}
