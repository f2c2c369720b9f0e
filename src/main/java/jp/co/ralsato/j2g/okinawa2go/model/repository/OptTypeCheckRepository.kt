/*
 * Contract for checking the opt type remotely and storing the local opt-in flag.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.model.data.OptState
import kotlinx.coroutines.Deferred

/**
 * オプト種別チェック
 */
interface OptTypeCheckRepository {
    fun checkOptType(serviceName: String): Deferred<OptState?>
    fun updateOptState(isOptin: Boolean)
}
