/*
 * Declares access to model courses: lists of normal or stamp-rally courses, and one full course
 * with its spots by ID.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.model.data.ModelCourseData

interface ModelCourseRepository {
    fun getModelCourseList(): List<ContentsListData>

    fun getModelCourseList(stampRallyFlg: Int): List<ContentsListData>

    fun getModelCourseData(modelCourseId: String): ModelCourseData?
}
