package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.BroadcastReceiver;

/**
 * BroadcastReceiverの基底クラス.
 */
public abstract class AbstractBroadcastReceiver extends BroadcastReceiver {
}
