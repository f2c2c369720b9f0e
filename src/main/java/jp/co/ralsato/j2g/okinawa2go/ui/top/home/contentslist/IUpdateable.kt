/*
 * Lets a container ask a screen to reload its data.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

interface IUpdateable {
    fun notifyUpdate()
}
