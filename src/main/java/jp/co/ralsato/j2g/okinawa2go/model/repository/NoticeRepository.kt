/*
 * Declares an asynchronous fetch of notices for a language that returns a coroutine Deferred.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.model.data.Notice
import kotlinx.coroutines.Deferred

interface NoticeRepository {
  fun getNotice(language: String): Deferred<Notice>
}
