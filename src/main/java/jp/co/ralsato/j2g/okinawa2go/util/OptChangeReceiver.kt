/*
 * Calls the stored callback only when a received intent carries the CHANGE_OPT_TYPE boolean extra
 * set to true. A null intent, a missing extra or a false value does nothing.
 */
package jp.co.ralsato.j2g.okinawa2go.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import jp.co.ralsato.j2g.okinawa2go.model.repository.OptTypeCheckRepositoryImpl

class OptChangeReceiver(context: Context?, callback: OptChangeReceiveCallback?) :
    BroadcastReceiver()
{
    val context : Context?
    val callback : OptChangeReceiveCallback?

    init {
        this.context = context
        this.callback = callback
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null)
        {
            return
        }

        val isOptTypeChanged = intent.getBooleanExtra(OptTypeCheckRepositoryImpl.CHANGE_OPT_TYPE, false)
        if (isOptTypeChanged)
        {
            // If the callback is null, the broadcast is ignored.
            callback?.callback()
        }
    }
}
