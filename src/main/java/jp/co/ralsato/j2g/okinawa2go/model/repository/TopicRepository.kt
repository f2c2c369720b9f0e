/*
 * Declares a single lookup that yields a Topic asynchronously.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.model.data.Topic
import kotlinx.coroutines.Deferred

/**
 * トピックを提供するインターフェース
 */
interface TopicRepository {
    /**
     * The Deferred's type is non-null, so awaiting it gives a Topic.
     */
    fun getTopic(language: String): Deferred<Topic>
}
