package jp.co.ralsato.j2g.okinawa2go.util

/**
 * 許諾状態変更受信時のコールバック
 */
interface OptChangeReceiveCallback
{
    /**
     * 結果をコールバックで受け取る
     *
     */
    fun callback()
}
