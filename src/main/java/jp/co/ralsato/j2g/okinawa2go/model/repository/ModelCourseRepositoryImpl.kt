/*
 * Reads model courses from the app's local SQLite database. The list query ranks courses by
 * spherical distance from the user's selected area to each course's first spot, and fills the
 * stamp-rally fields only for stamp-rally rows. The detail query loads one course row, then its
 * spots in sort order, and builds a map bounding box around them. When nothing matches, the code
 * returns null or an empty list rather than throwing.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import android.content.Context
import android.database.DatabaseUtils
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.StringUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.model.data.ModelCourseData
import jp.co.ralsato.j2g.okinawa2go.model.data.ModelCourseSpot
import jp.co.ralsato.j2g.okinawa2go.ui.stamprally.StampRally
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil

class ModelCourseRepositoryImpl(
    val context: Context
) : ModelCourseRepository {

    /**
     * Passed to DatabaseUtil to open the database and to StampRally for stamp counts.
     */
    val env: AppEnvironment = AppEnvironment(context)

    /**
     * Flag 0 selects only courses whose stamprallyflg is 0.
     */
    override fun getModelCourseList(): List<ContentsListData> {
        return getModelCourseList(0)
    }

    /**
     * The area comes from the process-wide RepositoryLocator, so the ranking follows the user's
     * area setting.
     */
    override fun getModelCourseList(stampRallyflg: Int): List<ContentsListData> {
        val area = RepositoryLocator.getInstance().userSettingRepository.selectedArea
        LocationUtil.getMyLocation(context)
        // Math.sin and Math.cos take radians, so the area's degrees are converted before the four
        // terms are computed.
        val lat = doubleArrayOf(Math.toRadians(area.latitude))
        val lng = doubleArrayOf(Math.toRadians(area.longitude))
        val sinlat = doubleArrayOf(Math.sin(lat[0]))
        val coslat = doubleArrayOf(Math.cos(lat[0]))
        val sinlng = doubleArrayOf(Math.sin(lng[0]))
        val coslng = doubleArrayOf(Math.cos(lng[0]))
        // 選択エリアとの距離の余弦（値が大きいほど近い）
        val strDist = (", (sinLatitude*" + sinlat[0] + " + cosLatitude*" + coslat[0]
                + "*(cosLongitude*" + coslng[0]
                + "+sinLongitude*" + sinlng[0] + ")) AS distcos ")
        // The join conditions for startspot, spot and searchable sit in this WHERE clause, so a
        // course with no matching start spot yields no row rather than a row with nulls.
        val strWhere = StringUtil.format(" WHERE stamprallyflg = %s", stampRallyflg)
        // distcos follows the spherical law of cosines. A course at the area centre gives
        // sin²+cos² = 1, and one 1 km away gives about 1 − 1.2e-8, so descending order lists the
        // nearest first.
        val strOrder = StringUtil.format(" ORDER BY %s;", "distcos DESC")
        val db = DatabaseUtil.getDataBase(env)
        // For each course, the startspot subquery keeps the modelcourse_spot row with the lowest
        // sortid among those whose spot has course 0.
        val cur = db.rawQuery(
            "SELECT modelcourse.itemid, modelcourse.coursename, " +
                    " modelcourse.modelcourseexplain, modelcourse.photo1, " +
                    " modelcourse.stamprally_span_fr, modelcourse.stamprally_span_to," +
                    " modelcourse.stamprallyflg, modelcourse.localmapphoto, " +
                    " modelcourse.mapmode" + strDist +
                    " FROM modelcourse LEFT JOIN (" +
                    "SELECT *" +
                    "             FROM modelcourse_spot AS a" +
                    "             WHERE sortid = (SELECT sortid" +
                    "                             FROM modelcourse_spot AS b" +
                    "                               INNER JOIN spot AS c ON b.spotitemid = " +
                    "c.itemid and c.course = 0" +
                    "                            WHERE a.modelcourseitemid = b.modelcourseitemid" +
                    " ORDER BY sortid ASC LIMIT 1)" +
                    "            ) AS startspot " +
                    " LEFT JOIN spot " +
                    " LEFT JOIN searchable " + strWhere +
                    " and modelcourse.itemid = startspot.modelcourseitemid " +
                    " and startspot.spotitemid = spot.itemid " +
                    " and spot.itemid = searchable.itemid " + strOrder, null
        )
        var hasRow = cur.moveToFirst()
        val list = ArrayList<ContentsListData>()
        while (hasRow) {
            val data = ContentsListData()
            // Column 6 is stamprallyflg, stored as kind; column 9 is the distcos alias that
            // follows the nine named columns.
            data.kind = cur.getInt(6)
            data.itemId = cur.getString(0)
            data.title = cur.getString(1)
            data.detail = cur.getString(2)
            data.photo1 = cur.getString(3)
            // Read as a number: as text SQLite keeps six significant digits, so every course within a
            // few km would read back as 1 (0 m away).
            data.distcos = cur.getDouble(9)
            if (1 == data.kind) {
                // Keeps the first ten characters of each span value; a null or shorter value
                // throws here.
                data.fromDate = cur.getString(4).substring(0, 10)
                data.toDate = cur.getString(5).substring(0, 10)
                // The total and finished stamp counts come from StampRally for this course ID.
                data.totalStamp = StampRally.getStampRallySpotValue(env, data.itemId)
                data.checkedStamp =
                    StampRally.getStampRallyFinishSpotValue(env, data.itemId)
                // Column 8 is mapmode, read here as the stamp-rally design type.
                data.stamprallyDesignType = cur.getInt(8)
            }
            list.add(data)
            hasRow = cur.moveToNext()
        }

        cur.close()
        return list
    }

    /**
     * Both queries quote the ID with sqlEscapeString, so a quote inside it cannot end the literal.
     */
    override fun getModelCourseData(modelCourseId: String): ModelCourseData? {
        val db = DatabaseUtil.getDataBase(env)
        var cur = db.rawQuery(
            " SELECT itemid, coursename, photo1, photo2 ,photo3 ,photo4 ,photo5 " +
                    ",modelcourseexplain ,mapmode FROM modelcourse WHERE itemid = " +
                    DatabaseUtils.sqlEscapeString(modelCourseId) + " LIMIT 1;", null
        )
        cur.moveToFirst()
        // LIMIT 1 leaves a count of 0 or 1, so only a missing course returns null here.
        if (cur.count != 1) {
            cur.close()
            return null
        }
        val data = ModelCourseData()
        data.modelCourseId = cur.getString(0)
        data.courseName = cur.getString(1)
        data.photo1 = cur.getString(2)
        data.photo2 = cur.getString(3)
        data.photo3 = cur.getString(4)
        data.photo4 = cur.getString(5)
        data.photo5 = cur.getString(6)
        data.eexplain = cur.getString(7)
        data.mapmode = cur.getInt(8)
        cur.close()
        // In SQLite, || gives NULL when any part is NULL, so one missing address field makes
        // spotAddress null.
        cur = db.rawQuery(
            " SELECT " +
                    "  s.itemid, " +
                    "  s.spotname, " +
                    "  s.course, " +
                    "  s.latitude, " +
                    "  s.longitude, " +
                    "  s.spotexplain, " +
                    "  s.photo1, " +
                    "  s.photo2, " +
                    "  s.photo3, " +
                    "  s.photo4, " +
                    "  s.photo5, " +
                    "  s.tagid, " +
                    "  s.administrative_area_name ||" +
                    "  s.locality_name || s.dependent_locality_name AS address" +
                    " FROM modelcourse_spot ms " +
                    "INNER JOIN spot s ON " +
                    " ms.spotitemid = s.itemid " +
                    "WHERE ms.modelcourseitemid = " +
                    DatabaseUtils.sqlEscapeString(modelCourseId) + " ORDER BY ms.sortid", null
        )
        var hasRow = cur.moveToFirst()
        // Resets the new object's spot lists and bounds so they hold only this query's results.
        data.modelCourseSpotList.clear()
        data.modelCourseSpotIdList4Chk.clear()
        data.modelCourseSpotLatLngBounds = null
        // A course with no spots returns null even though its row exists, so callers never get an
        // empty course.
        if (cur.count < 1) {
            cur.close()
            return null
        }
        // Minimums start at the largest valid latitude and longitude and maximums at the smallest,
        // so the first spot sets both. For example, spots at (26.2, 127.7) and (26.7, 128.0) give
        // bounds from (26.2, 127.7) to (26.7, 128.0).
        var minlatlng = doubleArrayOf(90.0, 180.0)
        var maxlatlng = doubleArrayOf(-90.0, -180.0)
        while (hasRow) {
            val spot = ModelCourseSpot()
            spot.spotId = cur.getString(0)
            spot.spotName = cur.getString(1)
            spot.course = cur.getInt(2)
            // Coordinates are read as Float, so they keep about seven significant digits.
            spot.latitude = cur.getFloat(3)
            spot.longitude = cur.getFloat(4)
            spot.spotEexplain = cur.getString(5)
            spot.photo1 = cur.getString(6)
            spot.photo2 = cur.getString(7)
            spot.photo3 = cur.getString(8)
            spot.photo4 = cur.getString(9)
            spot.photo5 = cur.getString(10)
            spot.tagid = cur.getString(11)
            spot.spotAddress = cur.getString(12)
            data.modelCourseSpotList.add(spot)
            data.modelCourseSpotIdList4Chk.add(spot.spotId)
            if (minlatlng[0] > spot.latitude!!) minlatlng[0] = spot.latitude!!.toDouble()
            if (minlatlng[1] > spot.longitude!!) minlatlng[1] = spot.longitude!!.toDouble()
            if (maxlatlng[0] < spot.latitude!!) maxlatlng[0] = spot.latitude!!.toDouble()
            if (maxlatlng[1] < spot.longitude!!) maxlatlng[1] = spot.longitude!!.toDouble()
            hasRow = cur.moveToNext()
        }
        // LatLngBounds needs the southwest latitude to be no greater than the northeast one, which
        // the earlier non-empty check guarantees.
        data.modelCourseSpotLatLngBounds = LatLngBounds(
            LatLng(minlatlng[0], minlatlng[1]), LatLng(
                maxlatlng[0],
                maxlatlng[1]
            )
        )
        cur.close()
        return data
    }
}
