/*
 * Converts between latitude/longitude and pixel positions on one custom map image, using reference
 * points in an SQLite table that pair each coordinate with a pixel. init fills the writable
 * mapping table from the bundled original database and adds the sine and cosine of each point's
 * latitude and longitude, so that great-circle nearness can be ranked inside SQL. getNearestPoint
 * and getNearestLatLng each find the nearest reference point in four quadrants around the input
 * and interpolate between them, one in each direction. The rect and bounds methods apply those two
 * lookups to opposite corners. Both helpers' shared instances must be available before init runs,
 * and lookups depend on init having filled the table.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.kochizu;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class MappingDBUtils {
    /**
     * The primary key is (latitude, longitude), so two reference points with the same coordinates
     * cannot both be stored, even for different images.
     */
    private static final String CREATE_DATABASE = "create table mapping(image text not null, latitude real not null, longitude real not null, pixelx real not null, pixely real not null, " +
            "sin_lat_rad real not null, sin_lon_rad real not null, cos_lat_rad real not null, cos_lon_rad real not null, primary key(latitude, longitude));";

    public static final String TABLE_MAPPING = "mapping";

    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_PIXEL_X = "pixelx";
    public static final String COLUMN_PIXEL_Y = "pixely";
    public static final String COLUMN_SIN_LAT_RAD = "sin_lat_rad";
    public static final String COLUMN_SIN_LON_RAD = "sin_lon_rad";
    public static final String COLUMN_COS_LAT_RAD = "cos_lat_rad";
    public static final String COLUMN_COS_LON_RAD = "cos_lon_rad";

    public static final String IMAGE_NAME = "kyotoMAP.jpg.points";
    /**
     * Ends in " AND " so that every lookup query can append its quadrant conditions after it; all
     * lookups see only rows of this one image.
     */
    private static final String IMAGE_SELECTION = COLUMN_IMAGE + " = '" + IMAGE_NAME + "' AND ";

    private static final String AS_DISTANCE = "distance";
    private static final String AS_DISTANCE_ACOS = "distance_acos";

    /**
     * The getNearestPoint queries never change, so they are built on its first call and reused;
     * all four are assigned together under the one null check on the NW string.
     */
    private static String sGetNWNearPointSql;
    private static String sGetNENearPointSql;
    private static String sGetSENearPointSql;
    private static String sGetSWNearPointSql;

    public static void onCreate(SQLiteDatabase db){
        db.execSQL(CREATE_DATABASE);
    }
    public static void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion){
        // Dropping the table discards every copied row, so the next init call finds it empty and
        // copies everything again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MAPPING);
        onCreate(db);
    }

    /**
     * Returns at once if the destination already holds any row, so the copy with its derived trig
     * columns runs only once per table.
     */
    public static void init(){
        SQLiteDatabase original = OriginalMappingDBOpenHelper.getSharedInstnace().getReadableDatabase();
        SQLiteDatabase db = MappingDBOpenHelper.getSharedInstnace().getWritableDatabase();
        // Only the row count is needed here, so a single column is fetched.
        Cursor c = db.query(TABLE_MAPPING, new String[]{COLUMN_SIN_LAT_RAD}, null, null, null, null, null);
        if (c.getCount() > 0) {
            c.close();
            return;
        }
        c.close();
        c = original.query(TABLE_MAPPING, null, null, null, null, null, null);
        // The count check keeps the do-while from reading a first row of an empty cursor.
        if (c.getCount() > 0 ) {
            c.moveToFirst();
            do {
                ContentValues values = new ContentValues();
                values.put(COLUMN_IMAGE, c.getString(c.getColumnIndex(COLUMN_IMAGE)));
                double latitude = c.getDouble(c.getColumnIndex(COLUMN_LATITUDE));
                values.put(COLUMN_LATITUDE, latitude);
                double longitude = c.getDouble(c.getColumnIndex(COLUMN_LONGITUDE));
                values.put(COLUMN_LONGITUDE, longitude);
                values.put(COLUMN_PIXEL_X, c.getDouble(c.getColumnIndex(COLUMN_PIXEL_X)));
                values.put(COLUMN_PIXEL_Y, c.getDouble(c.getColumnIndex(COLUMN_PIXEL_Y)));
                // Degrees become radians for Math.sin and Math.cos, e.g. 30° gives 0.5236 rad, sin
                // 0.5 and cos 0.8660.
                double latRad = latitude * Math.PI / 180;
                double lonRad = longitude * Math.PI / 180;
                double sinLat = Math.sin(latRad);
                double sinLon = Math.sin(lonRad);
                double cosLat = Math.cos(latRad);
                double cosLon = Math.cos(lonRad);
                values.put(COLUMN_SIN_LAT_RAD, sinLat);
                values.put(COLUMN_SIN_LON_RAD, sinLon);
                values.put(COLUMN_COS_LAT_RAD, cosLat);
                values.put(COLUMN_COS_LON_RAD, cosLon);
                // SQLiteDatabase.insert reports failure by returning -1 rather than throwing, so a
                // row that breaks the primary key is skipped and the copy continues.
                db.insert(TABLE_MAPPING, null, values);
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Projects the southwest and northeast corners separately: left and bottom come from the
     * southwest pixel, top and right from the northeast pixel.
     */
    public static RectF getCustomMapRectFromLatLng(LatLngBounds latLngBounds) {
        RectF customMapRect = new RectF();
        PointF southWestPointF = getNearestPoint(latLngBounds.southwest);
        PointF northEastPointF = getNearestPoint(latLngBounds.northeast);
        // If any coordinate is NaN, for example from a 0/0 step in the interpolation, the rect
        // stays at its default of all zeros.
        if ((Float.isNaN(southWestPointF.x) == false) && (Float.isNaN(southWestPointF.y) == false) && (Float.isNaN(northEastPointF.x) == false) && (Float.isNaN(northEastPointF.y) == false)) {
            customMapRect.set(southWestPointF.x, northEastPointF.y, northEastPointF.x, southWestPointF.y);
        }
        return customMapRect;
    }

    /**
     * The rect's left-bottom corner is treated as southwest and its right-top corner as northeast.
     */
    public static LatLngBounds getLatLngBoundsForCustomMapRect(RectF customMapRect){
        PointF leftBottomPoint = new PointF(customMapRect.left, customMapRect.bottom);
        PointF rightTopPoint = new PointF(customMapRect.right, customMapRect.top);
        LatLng southWest = getNearestLatLng(leftBottomPoint);
        LatLng northEast = getNearestLatLng(rightTopPoint);
        LatLngBounds latLngBounds = null;
        // If either corner cannot be converted, null is returned.
        if (southWest != null && northEast != null) {
            try {
                //MEMO 関西空港などルートを跨ぐ場合
                if (southWest.longitude < northEast.longitude) {
                    latLngBounds = new LatLngBounds(southWest, northEast);
                } else {
                    // When the longitudes do not increase from west to east, a box is built around
                    // their mean longitude with a half-width of a quarter of the latitude span.
                    // For example, sw (34.0, 135.3) and ne (34.4, 135.2) give widthDiff 0.1 and
                    // center 135.25, so the box spans 135.15 to 135.35.
                    double widthDiff = 1.0 / 4.0 * (northEast.latitude - southWest.latitude);
                    double centerLon = (northEast.longitude + southWest.longitude) / 2;
                    LatLng southWest180 = new LatLng(southWest.latitude, centerLon - widthDiff);
                    LatLng northEast180 = new LatLng(northEast.latitude, centerLon + widthDiff);
                    latLngBounds = new LatLngBounds(southWest180, northEast180);
                }
            } catch (IllegalArgumentException e) {

            }
        }
        return latLngBounds;
    }

    /**
     * In each quadrant around the target, picks the reference point with the largest sinφ1·sinφ2 +
     * cosφ1·cosφ2·cos(Δλ), the cosine of the great-circle angle, so sorting DESC puts the nearest
     * point first. Pixel x and y are then found by interpolating across the four corners.
     */
    public static PointF getNearestPoint(LatLng latLng){
        PointF nearestPointF = new PointF();
        SQLiteDatabase db = MappingDBOpenHelper.getSharedInstnace().getReadableDatabase();

        double targetSinLat = Math.sin(latLng.latitude * Math.PI / 180);
        double targetSinLon = Math.sin(latLng.longitude * Math.PI / 180);
        double targetCosLat = Math.cos(latLng.latitude * Math.PI / 180);
        double targetCosLon = Math.cos(latLng.longitude * Math.PI / 180);

        if (sGetNWNearPointSql == null) {
            sGetNWNearPointSql = "SELECT *, (? * " + COLUMN_SIN_LAT_RAD + " + ? * " + COLUMN_COS_LAT_RAD + " * (? * " + COLUMN_SIN_LON_RAD + " + ? * " + COLUMN_COS_LON_RAD + ")) AS " + AS_DISTANCE_ACOS + " FROM " + TABLE_MAPPING
                    + String.format("%s", " WHERE " + IMAGE_SELECTION + COLUMN_LATITUDE + " > ? AND " + COLUMN_LONGITUDE + " < ?")
                    + " ORDER BY " + AS_DISTANCE_ACOS + " DESC LIMIT 1";
            sGetNENearPointSql = "SELECT *, (? * " + COLUMN_SIN_LAT_RAD + " + ? * " + COLUMN_COS_LAT_RAD + " * (? * " + COLUMN_SIN_LON_RAD + " + ? * " + COLUMN_COS_LON_RAD + ")) AS " + AS_DISTANCE_ACOS + " FROM " + TABLE_MAPPING
                    + String.format("%s", " WHERE " + IMAGE_SELECTION + COLUMN_LATITUDE + " > ? AND " + COLUMN_LONGITUDE + " > ?")
                    + " ORDER BY " + AS_DISTANCE_ACOS + " DESC LIMIT 1";
            sGetSENearPointSql = "SELECT *, (? * " + COLUMN_SIN_LAT_RAD + " + ? * " + COLUMN_COS_LAT_RAD + " * (? * " + COLUMN_SIN_LON_RAD + " + ? * " + COLUMN_COS_LON_RAD + ")) AS " + AS_DISTANCE_ACOS + " FROM " + TABLE_MAPPING
                    + String.format("%s", " WHERE " + IMAGE_SELECTION + COLUMN_LATITUDE + " < ? AND " + COLUMN_LONGITUDE + " > ?")
                    + " ORDER BY " + AS_DISTANCE_ACOS + " DESC LIMIT 1";
            sGetSWNearPointSql = "SELECT *, (? * " + COLUMN_SIN_LAT_RAD + " + ? * " + COLUMN_COS_LAT_RAD + " * (? * " + COLUMN_SIN_LON_RAD + " + ? * " + COLUMN_COS_LON_RAD + ")) AS " + AS_DISTANCE_ACOS + " FROM " + TABLE_MAPPING
                    + String.format("%s", " WHERE " + IMAGE_SELECTION + COLUMN_LATITUDE + " < ? AND " + COLUMN_LONGITUDE + " < ?")
                    + " ORDER BY " + AS_DISTANCE_ACOS + " DESC LIMIT 1";
        }
        // The argument order follows the placeholders: sin lat, cos lat, sin lon and cos lon fill
        // the distance expression, then latitude and longitude fill the WHERE bounds. The
        // comparisons are strict, so a point sharing the target's exact latitude or longitude
        // falls in no quadrant.
        String[] args = {String.valueOf(targetSinLat), String.valueOf(targetCosLat), String.valueOf(targetSinLon), String.valueOf(targetCosLon), String.valueOf(latLng.latitude), String.valueOf(latLng.longitude)};

        // When a quadrant has no row, its four values stay 0.0 and the interpolation below uses
        // them as they are.
        double nwPixelX = 0.0;
        double nwPixelY = 0.0;
        double nwLatitude = 0.0;
        double nwLongitude = 0.0;
        Cursor c = db.rawQuery(sGetNWNearPointSql, args);
        if (c.moveToFirst()) {
            nwPixelX = c.getDouble(c.getColumnIndex(COLUMN_PIXEL_X));
            nwPixelY = c.getDouble(c.getColumnIndex(COLUMN_PIXEL_Y));
            nwLatitude = c.getDouble(c.getColumnIndex(COLUMN_LATITUDE));
            nwLongitude = c.getDouble(c.getColumnIndex(COLUMN_LONGITUDE));
        }
        c.close();

        double nePixelX = 0.0;
        double nePixelY = 0.0;
        double neLatitude = 0.0;
        double neLongitude = 0.0;
        c = db.rawQuery(sGetNENearPointSql, args);
        if (c.moveToFirst()) {
            nePixelX = c.getDouble(c.getColumnIndex(COLUMN_PIXEL_X));
            nePixelY = c.getDouble(c.getColumnIndex(COLUMN_PIXEL_Y));
            neLatitude = c.getDouble(c.getColumnIndex(COLUMN_LATITUDE));
            neLongitude = c.getDouble(c.getColumnIndex(COLUMN_LONGITUDE));
        }
        c.close();

        double sePixelX = 0.0;
        double sePixelY = 0.0;
        double seLatitude = 0.0;
        double seLongitude = 0.0;
        c = db.rawQuery(sGetSENearPointSql, args);
        if (c.moveToFirst()) {
            sePixelX = c.getDouble(c.getColumnIndex(COLUMN_PIXEL_X));
            sePixelY = c.getDouble(c.getColumnIndex(COLUMN_PIXEL_Y));
            seLatitude = c.getDouble(c.getColumnIndex(COLUMN_LATITUDE));
            seLongitude = c.getDouble(c.getColumnIndex(COLUMN_LONGITUDE));
        }
        c.close();

        double swPixelX = 0.0;
        double swPixelY = 0.0;
        double swLatitude = 0.0;
        double swLongitude = 0.0;
        c = db.rawQuery(sGetSWNearPointSql, args);
        if (c.moveToFirst()) {
            swPixelX = c.getDouble(c.getColumnIndex(COLUMN_PIXEL_X));
            swPixelY = c.getDouble(c.getColumnIndex(COLUMN_PIXEL_Y));
            swLatitude = c.getDouble(c.getColumnIndex(COLUMN_LATITUDE));
            swLongitude = c.getDouble(c.getColumnIndex(COLUMN_LONGITUDE));
        }
        c.close();

        //北near線を求める
        double nePixelX2 = nwPixelX + ((nePixelX - nwPixelX) * (latLng.longitude - nwLongitude) / (neLongitude - nwLongitude));
        // On the north pair, t = (lon − nwLon)/(neLon − nwLon) gives both the pixel x (line above)
        // and the latitude at the target's longitude. For example, nw at lon 127.60 and x 100, ne
        // at lon 127.80 and x 300, and target 127.65 give t 0.25 and x 150.
        double neLatitude2 = nwLatitude + ((neLatitude - nwLatitude) * (latLng.longitude - nwLongitude) / (neLongitude - nwLongitude));

        //南near線を求める
        double sePixelX2 = swPixelX + ((sePixelX - swPixelX) * (latLng.longitude - swLongitude) / (seLongitude - swLongitude));
        // The south pair is interpolated the same way. resultPixelX then blends the north and
        // south line x values by latitude: north line at 26.30 with x 150, south line at 26.10
        // with x 170, and target 26.25 give a fraction of 0.25 and x 155.
        double seLatitude2 = swLatitude + ((seLatitude - swLatitude) * (latLng.longitude - swLongitude) / (seLongitude - swLongitude));

        //最近線
        double resultPixelX = nePixelX2 + ((sePixelX2 - nePixelX2) * (latLng.latitude - neLatitude2) / (seLatitude2 - neLatitude2));

        //西near線を求める
        double swPixelY2 = nwPixelY + ((swPixelY - nwPixelY) * (latLng.latitude - nwLatitude) / (swLatitude - nwLatitude));
        // By latitude, the west pair (nw to sw) gives the pixel y above and the longitude of that
        // west line.
        double swLongitude2 = nwLongitude + ((swLongitude - nwLongitude) * (latLng.latitude - nwLatitude) / (swLatitude - nwLatitude));

        //東near線を求める
        double sePixelY2 = nePixelY + ((sePixelY - nePixelY) * (latLng.latitude - neLatitude) / (seLatitude - neLatitude));
        // The east pair (ne to se) is interpolated the same way, using the target's latitude.
        double seLongitude2 = neLongitude + ((seLongitude - neLongitude) * (latLng.latitude - neLatitude) / (seLatitude - neLatitude));

        //最近線を求める
        double resultPixelY = swPixelY2 + ((sePixelY2 - swPixelY2) * (latLng.longitude - swLongitude2) / (seLongitude2 - swLongitude2));

        // Y blends the west and east lines by longitude. A zero span in any denominator gives NaN
        // for 0/0, which callers test for; a nonzero numerator over zero gives an infinity
        // instead.
        nearestPointF.set((float) resultPixelX, (float) resultPixelY);
        return nearestPointF;
    }

    /**
     * Reverse mapping: in each pixel quadrant the nearest reference point is chosen by squared
     * pixel distance ASC, and latitude and longitude are interpolated across the four corners.
     * Unlike getNearestPoint, the queries are rebuilt on every call.
     */
    public static LatLng getNearestLatLng(PointF pointF){
        LatLng nearestLatLng;
        SQLiteDatabase db = MappingDBOpenHelper.getSharedInstnace().getReadableDatabase();

        // x, x, y, y fill the squared-distance expression, then x, y fill the WHERE bounds; the
        // bounds are strict, as in getNearestPoint.
        String[] args = {String.valueOf(pointF.x), String.valueOf(pointF.x), String.valueOf(pointF.y), String.valueOf(pointF.y), String.valueOf(pointF.x), String.valueOf(pointF.y)};
        String getSWNearonPointSql = "SELECT *, ((? - " + COLUMN_PIXEL_X + ") * (? - " + COLUMN_PIXEL_X + ") + (? - " + COLUMN_PIXEL_Y + ") * (? - " + COLUMN_PIXEL_Y + ")) AS " + AS_DISTANCE + " FROM " + TABLE_MAPPING
                + String.format("%s", " WHERE " + IMAGE_SELECTION + COLUMN_PIXEL_X + " < ? AND " + COLUMN_PIXEL_Y + " < ?")
                + " ORDER BY " + AS_DISTANCE + " ASC LIMIT 1";
        String getSENearonPointSql = "SELECT *, ((? - " + COLUMN_PIXEL_X + ") * (? - " + COLUMN_PIXEL_X + ") + (? - " + COLUMN_PIXEL_Y + ") * (? - " + COLUMN_PIXEL_Y + ")) AS " + AS_DISTANCE + " FROM " + TABLE_MAPPING
                + String.format("%s", " WHERE " + IMAGE_SELECTION + COLUMN_PIXEL_X + " > ? AND " + COLUMN_PIXEL_Y + " < ?")
                + " ORDER BY " + AS_DISTANCE + " ASC LIMIT 1";
        String getNENearonPointSql = "SELECT *, ((? - " + COLUMN_PIXEL_X + ") * (? - " + COLUMN_PIXEL_X + ") + (? - " + COLUMN_PIXEL_Y + ") * (? - " + COLUMN_PIXEL_Y + ")) AS " + AS_DISTANCE + " FROM " + TABLE_MAPPING
                + String.format("%s", " WHERE " + IMAGE_SELECTION + COLUMN_PIXEL_X + " > ? AND " + COLUMN_PIXEL_Y + " > ?")
                + " ORDER BY " + AS_DISTANCE + " ASC LIMIT 1";
        String getNWNearonPointSql = "SELECT *, ((? - " + COLUMN_PIXEL_X + ") * (? - " + COLUMN_PIXEL_X + ") + (? - " + COLUMN_PIXEL_Y + ") * (? - " + COLUMN_PIXEL_Y + ")) AS " + AS_DISTANCE + " FROM " + TABLE_MAPPING
                + String.format("%s", " WHERE " + IMAGE_SELECTION + COLUMN_PIXEL_X + " < ? AND " + COLUMN_PIXEL_Y + " > ?")
                + " ORDER BY " + AS_DISTANCE + " ASC LIMIT 1";

        // An empty quadrant leaves its latitude at 0.0, and the edge handling below treats
        // latitude 0.0 as the sign that no point was found.
        double swPixelX = 0.0;
        double swPixelY = 0.0;
        double swLatitude = 0.0;
        double swLongitude = 0.0;
        Cursor c = db.rawQuery(getSWNearonPointSql, args);
        if (c.moveToFirst()) {
            swPixelX = c.getDouble(c.getColumnIndex(COLUMN_PIXEL_X));
            swPixelY = c.getDouble(c.getColumnIndex(COLUMN_PIXEL_Y));
            swLatitude = c.getDouble(c.getColumnIndex(COLUMN_LATITUDE));
            swLongitude = c.getDouble(c.getColumnIndex(COLUMN_LONGITUDE));
        }
        c.close();

        double sePixelX  = 0.0;
        double sePixelY = 0.0;
        double seLatitude = 0.0;
        double seLongitude = 0.0;
        c = db.rawQuery(getSENearonPointSql, args);
        if (c.moveToFirst()) {
            sePixelX = c.getDouble(c.getColumnIndex(COLUMN_PIXEL_X));
            sePixelY = c.getDouble(c.getColumnIndex(COLUMN_PIXEL_Y));
            seLatitude = c.getDouble(c.getColumnIndex(COLUMN_LATITUDE));
            seLongitude = c.getDouble(c.getColumnIndex(COLUMN_LONGITUDE));
        }
        c.close();

        double nePixelX = 0.0;
        double nePixelY = 0.0;
        double neLatitude = 0.0;
        double neLongitude = 0.0;
        c = db.rawQuery(getNENearonPointSql, args);
        if (c.moveToFirst()) {
            nePixelX = c.getDouble(c.getColumnIndex(COLUMN_PIXEL_X));
            nePixelY = c.getDouble(c.getColumnIndex(COLUMN_PIXEL_Y));
            neLatitude = c.getDouble(c.getColumnIndex(COLUMN_LATITUDE));
            neLongitude = c.getDouble(c.getColumnIndex(COLUMN_LONGITUDE));
        }
        c.close();

        double nwPixelX = 0.0;
        double nwPixelY = 0.0;
        double nwLatitude = 0.0;
        double nwLongitude = 0.0;
        c = db.rawQuery(getNWNearonPointSql, args);
        if (c.moveToFirst()) {
            nwPixelX = c.getDouble(c.getColumnIndex(COLUMN_PIXEL_X));
            nwPixelY = c.getDouble(c.getColumnIndex(COLUMN_PIXEL_Y));
            nwLatitude = c.getDouble(c.getColumnIndex(COLUMN_LATITUDE));
            nwLongitude = c.getDouble(c.getColumnIndex(COLUMN_LONGITUDE));
        }
        c.close();

        //画像端補正
        if (swLatitude == 0.0) {
            // A missing corner gets a pixel 100 away on each axis and a coordinate 0.16° from the
            // first found neighbor in the listed order. For example, a missing sw with ne at
            // (26.30, 127.80) becomes (26.46, 127.64). The four blocks run in order, so a corner
            // filled earlier counts as found in the later blocks' tests.
            swPixelX = pointF.x - 100.0;
            swPixelY = pointF.y - 100.0;
            if (neLatitude != 0.0) {
                swLatitude = neLatitude + 0.16;
                swLongitude = neLongitude - 0.16;
            } else if (seLatitude != 0.0) {
                swLongitude = seLongitude - 0.16;
                swLatitude = seLatitude;
            } else {
                swLatitude = nwLatitude + 0.16;
                swLongitude = nwLongitude;
            }
        }
        if (seLatitude == 0.0) {
            sePixelX = pointF.x + 100.0;
            sePixelY = pointF.y - 100.0;
            if (nwLatitude != 0.0) {
                seLatitude = nwLatitude + 0.16;
                seLongitude = nwLongitude + 0.16;
            } else if (neLatitude != 0.0) {
                seLatitude = neLatitude + 0.16;
                seLongitude = neLongitude;
            } else {
                seLongitude = swLongitude + 0.16;
                seLatitude = swLatitude;
            }
        }
        if (neLatitude == 0.0) {
            nePixelX = pointF.x + 100.0;
            nePixelY = pointF.y + 100.0;
            if (swLatitude != 0.0) {
                neLatitude = swLatitude - 0.16;
                neLongitude = swLongitude + 0.16;
            } else if (seLatitude != 0.0) {
                neLatitude = seLatitude - 0.16;
                neLongitude = seLongitude;
            } else {
                neLongitude = nwLongitude + 0.16;
                neLatitude = nwLatitude;
            }
        }
        if (nwLatitude == 0.0) {
            nwPixelX = pointF.x - 100.0;
            nwPixelY = pointF.y + 100.0;
            if (seLatitude != 0.0) {
                nwLatitude = seLatitude - 0.16;
                nwLongitude = seLongitude - 0.16;
            } else if (neLatitude != 0.0) {
                nwLongitude = neLongitude - 0.16;
                nwLatitude = neLatitude;
            } else {
                nwLatitude = swLatitude - 0.16;
                nwLongitude = swLongitude;
            }
        }

        //南near線を求める
        double swSeLongitude = swLongitude + ((seLongitude - swLongitude) * (pointF.x - swPixelX) / (sePixelX - swPixelX));
        // Along the south pair (sw to se), the target's pixel x fraction gives the longitude and
        // the pixel y on that line.
        double swSePixelY = swPixelY + ((sePixelY - swPixelY) * (pointF.x - swPixelX) / (sePixelX - swPixelX));

        //北near線を求める
        double nwNeLongitude = nwLongitude + ((neLongitude - nwLongitude) * (pointF.x - nwPixelX) / (nePixelX - nwPixelX));
        // The north pair (nw to ne) is interpolated the same way.
        double nwNePixelY = nwPixelY + ((nePixelY - nwPixelY) * (pointF.x - nwPixelX) / (nePixelX - nwPixelX));

        //最近線
        double resultLongitude = swSeLongitude + ((nwNeLongitude - swSeLongitude) * (pointF.y - swSePixelY) / (nwNePixelY - swSePixelY));

        //西near線を求める
        double swNwLatitude = swLatitude + ((nwLatitude - swLatitude) * (pointF.y - swPixelY) / (nwPixelY - swPixelY));
        // resultLongitude blends the south and north line longitudes by pixel y. Here the west
        // pair (sw to nw) is interpolated by pixel y for latitude and pixel x.
        double swNwPixelX = swPixelX + ((nwPixelX - swPixelX) * (pointF.y - swPixelY) / (nwPixelY - swPixelY));
        //東near線を求める
        double seNeLatitude = seLatitude + ((neLatitude - seLatitude) * (pointF.y - sePixelY) / (nePixelY - sePixelY));
        // The east pair (se to ne) is interpolated the same way.
        double seNePixelX = sePixelX + ((nePixelX - sePixelX) * (pointF.y - sePixelY) / (nePixelY - sePixelY));

        // Latitude blends the west and east lines by pixel x. For example, west x 100 at 26.30,
        // east x 300 at 26.10, and point x 150 give 26.25.
        double resultLatitude = swNwLatitude + ((seNeLatitude - swNwLatitude) * (pointF.x - swNwPixelX) / (seNePixelX - swNwPixelX));

        // A NaN in either result gives null. An infinity is passed on, and the LatLng constructor
        // clamps latitude to ±90 and wraps longitude into range.
        nearestLatLng = null;
        if (!Double.isNaN(resultLatitude) && !Double.isNaN(resultLongitude)) {
            nearestLatLng = new LatLng(resultLatitude, resultLongitude);
        }
        return nearestLatLng;
    }
}
