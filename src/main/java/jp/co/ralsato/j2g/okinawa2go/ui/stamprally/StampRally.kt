/*
 * Reads and updates stamp-rally state through DatabaseUtil's database handle, joining course
 * tables with the user_db.stamp_chk table, which holds one row per stamped spot. stamprallydate
 * stays null until the prize is exchanged, and setStampRallyCourseComplete then fills it for every
 * stamped spot of the course. The course counters compare stamped spots with course spots to
 * decide completion, and the private count helper runs the single-number queries. Besides the
 * database work, it shows a mock-location warning and adds the install ID to URLs of configured
 * external rally sites.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.stamprally

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLEncoder
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger

/**
 * スタンプラリーの状態管理.
 * スタンプはユーザーDBの stamp_chk (category2, spotitemid, spotstampdate, stamprallydate) に記録する。
 * スタンプラリーのコースは modelcourse.stamprallyflg = 1 のモデルコースで、そのスポットがスタンプ対象。
 */
class StampRally {
    companion object {
        /** 外部スタンプラリー (QRコードで開くサイト): domain が空の行は使わない */
        private val EXTERNAL_STAMP_RALLY = listOf(
            mapOf("domain" to "", "param" to ""),
            mapOf("domain" to "", "param" to ""),
            mapOf("domain" to "", "param" to ""))

        /** スタンプラリーのカテゴリーID (spot_category.stamprallyflg = 1 の親カテゴリー)。無ければ空文字 */
        fun getStampRallyCategoryId(env: AppEnvironment): String {
            // Only the first top-level category with the flag is used; no match gives an empty
            // string.
            val cur = DatabaseUtil.getDataBase(env).rawQuery(
                "SELECT itemid FROM spot_category WHERE stamprallyflg = ? AND parentid = ? LIMIT 1",
                arrayOf("1", "0"))
            // A null itemid is also turned into an empty string.
            val id = if (cur.moveToFirst()) cur.getString(0) ?: "" else ""
            cur.close()
            return id
        }

        /** スタンプラリーのコースに含まれるスポットか */
        fun isStampRallySpot(env: AppEnvironment, spotId: String): Boolean {
            // Positive if the spot belongs to at least one course whose stamprallyflg is 1.
            return count(env, "SELECT count(*) FROM modelcourse_spot ms INNER JOIN modelcourse m" +
                    " ON m.itemid = ms.modelcourseitemid WHERE m.stamprallyflg = ? AND ms.spotitemid = ?",
                    "1", spotId) > 0
        }

        /**
         * スポットのスタンプ状態: 0 = 未スタンプ, 1 = スタンプ済み, 2 = スタンプ済みで特典交換済み
         */
        fun getStampRallyStampedSpot(env: AppEnvironment, spotId: String): Int {
            val cur = DatabaseUtil.getDataBase(env).rawQuery(
                "SELECT stamprallydate FROM user_db.stamp_chk WHERE spotitemid = ? LIMIT 1", arrayOf(spotId))
            // No row gives 0, a row with a null stamprallydate gives 1, and a row with a date
            // gives 2.
            val state = if (!cur.moveToFirst()) 0 else if (cur.isNull(0)) 1 else 2
            cur.close()
            return state
        }

        /**
         * スポットのスタンプラリー期間: 1 = 期間中, 2 = 期間終了, 0 = 期間前またはスタンプラリー対象外
         * (期間は stamprally_span_fr / to の日付部分、日本時間の今日と比べる)
         */
        fun getStampRallyPeriod(env: AppEnvironment, spotId: String): Int {
            // Both sides are compared as date text, so string order matches date order only while
            // both use the same fixed-width format.
            val today = DatabaseUtil.getCurrentDateTime().substring(0, 10)
            val cur = DatabaseUtil.getDataBase(env).rawQuery(
                "SELECT substr(m.stamprally_span_fr, 1, 10), substr(m.stamprally_span_to, 1, 10)" +
                        " FROM modelcourse m INNER JOIN modelcourse_spot ms ON m.itemid = ms.modelcourseitemid" +
                        " WHERE m.stamprallyflg = ? AND ms.spotitemid = ?", arrayOf("1", spotId))
            var period = 0
            // A spot can belong to several courses. A running course stops the loop with 1. An
            // ended one sets 2 but keeps looking, so one ended and one running course give 1. A
            // course not yet started is skipped and leaves 0.
            while (cur.moveToNext()) {
                // A null start becomes an empty string, which every date sorts after, so a missing
                // start counts as already started.
                if (today < (cur.getString(0) ?: "")) continue
                val to = cur.getString(1) ?: ""
                // An empty end date means the course has no end and stays running.
                if (to.isNotEmpty() && today > to) {
                    period = 2
                    continue
                }
                period = 1
                break
            }
            cur.close()
            return period
        }

        /** スタンプを押す (押してあれば最初の記録を残す) */
        fun setStampRallySpotStamp(env: AppEnvironment, spotId: String, categoryId: String) {
            // The NOT EXISTS guard makes a repeated stamp a no-op, so the first stamp date is kept
            // and stamprallydate stays null.
            DatabaseUtil.getDataBase(env).execSQL(
                "INSERT INTO user_db.stamp_chk (category2, spotitemid, spotstampdate)" +
                        " SELECT ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM user_db.stamp_chk WHERE spotitemid = ?)",
                arrayOf(categoryId, spotId, DatabaseUtil.getCurrentDateTime(), spotId))
        }

        /** スポットのスタンプを消す (スポットのデータが差し替え・削除されたとき) */
        fun deleteStampRallyStamp(env: AppEnvironment, spotId: String) {
            DatabaseUtil.getDataBase(env).execSQL(
                "DELETE FROM user_db.stamp_chk WHERE spotitemid = ?", arrayOf(spotId))
        }

        /** コースのスタンプ数 */
        fun getStampRallySpotValue(env: AppEnvironment, courseId: String): Int {
            // DISTINCT counts a spot listed twice in one course only once.
            return count(env, "SELECT count(DISTINCT spotitemid) FROM modelcourse_spot WHERE modelcourseitemid = ?", courseId)
        }

        /** コースで押したスタンプ数 */
        fun getStampRallyFinishSpotValue(env: AppEnvironment, courseId: String): Int {
            // Stamps are keyed by spot alone, so a spot stamped while following another course
            // also counts toward this one.
            return count(env, "SELECT count(DISTINCT ms.spotitemid) FROM modelcourse_spot ms" +
                    " INNER JOIN user_db.stamp_chk sc ON sc.spotitemid = ms.spotitemid" +
                    " WHERE ms.modelcourseitemid = ?", courseId)
        }

        /** コースのスタンプを全て押したか */
        fun isStampRallyStampComplete(env: AppEnvironment, courseId: String): Boolean {
            val total = getStampRallySpotValue(env, courseId)
            // total > 0 stops an empty or unknown course from counting as complete, where 0 == 0
            // would otherwise pass.
            return total > 0 && getStampRallyFinishSpotValue(env, courseId) == total
        }

        /** 特典交換済みか */
        fun getStampRallyPrizeExchanged(env: AppEnvironment, courseId: String): Boolean {
            // The exchange date is stored per spot, so a spot shared with another course that was
            // already exchanged also makes this true.
            return count(env, "SELECT count(*) FROM modelcourse_spot ms" +
                    " INNER JOIN user_db.stamp_chk sc ON sc.spotitemid = ms.spotitemid" +
                    " WHERE ms.modelcourseitemid = ? AND sc.stamprallydate IS NOT NULL", courseId) > 0
        }

        /** 特典交換済みにする (コースのスタンプに交換日時を記録) */
        fun setStampRallyCourseComplete(env: AppEnvironment, courseId: String) {
            // Only rows still null get the date, so earlier exchange times are kept; unstamped
            // spots have no row and stay untouched.
            DatabaseUtil.getDataBase(env).execSQL(
                "UPDATE user_db.stamp_chk SET stamprallydate = ? WHERE stamprallydate IS NULL AND spotitemid IN" +
                        " (SELECT spotitemid FROM modelcourse_spot WHERE modelcourseitemid = ?)",
                arrayOf(DatabaseUtil.getCurrentDateTime(), courseId))
        }

        /** 位置情報が偽装されているときの警告 */
        fun mockLocationWarning(activity: Activity) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.stamp_rally_mock_location_title)
                .setMessage(R.string.stamp_rally_mock_location_message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

        /** 外部スタンプラリーの定義 (domain, param) */
        fun getMapForExternalStampRallyWithIndex(index: Int): Map<String, String> {
            // An index outside the list throws IndexOutOfBoundsException.
            return EXTERNAL_STAMP_RALLY[index]
        }

        /**
         * 外部スタンプラリーのドメインのURLなら、インストールIDを param に付けたURIを返す。違えば null
         */
        @Throws(UnsupportedEncodingException::class)
        fun getModifiedURLForExternalStampRally(context: Context, url: URL, info: Map<String, String>): Uri? {
            // A missing domain counts as empty, so the check below rejects every URL.
            val domain = info["domain"] ?: ""
            val host = url.host ?: return null
            // The host must equal the domain or end with it after a dot: for rally.example,
            // a.rally.example passes but xrally.example does not.
            if (domain.isEmpty() || !(host == domain || host.endsWith(".$domain"))) return null
            val uri = Uri.parse(url.toString())
            // The install ID is URL-encoded as UTF-8; the parameter name is used exactly as given.
            val param = info["param"] + "=" + URLEncoder.encode(AppLogger.getInstance(context).installID, "UTF-8")
            // The parameter is appended after any existing query with "&", or becomes the whole
            // query; existing parameters are kept, even one with the same name.
            return uri.buildUpon().encodedQuery(if (uri.encodedQuery.isNullOrEmpty()) param else uri.encodedQuery + "&" + param).build()
        }

        /**
         * Returns column 0 of the first row, or 0 when there are no rows, closing the cursor
         * before returning.
         */
        private fun count(env: AppEnvironment, sql: String, vararg args: String): Int {
            val cur = DatabaseUtil.getDataBase(env).rawQuery(sql, args)
            val n = if (cur.moveToFirst()) cur.getInt(0) else 0
            cur.close()
            return n
        }
    }
}
