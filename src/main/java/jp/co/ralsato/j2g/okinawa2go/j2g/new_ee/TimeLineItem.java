/*
 * Builds one timeline entry from the current row of a database Cursor, or an empty entry filled
 * with -1 and null. The Cursor constructor reads each column by name into package-visible fields.
 * It parses the two text timestamps with a Japan-locale "yyyy-MM-dd HH:mm:ss" pattern. It also
 * builds a Calendar in the row's named time zone, set to the stored UTC milliseconds.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.new_ee;

import android.annotation.SuppressLint;
import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

public class TimeLineItem {

    long id;
    Date timestamp;
    Date timestamp2;
    int koudou;
    String name;
    int recodeType;
    String textMain;
    String photoArArray;
    int wetherNum;
    String timezone;
    int duration;
    int isTemporry;
    double latitude;
    double longitude;
    long timestamp_uct;
    Calendar calendar;

    /**
     * The cursor must already be positioned on a row. If either timestamp fails to parse, every
     * assignment after that point is skipped: the fields keep Java defaults (0 or null) and
     * calendar stays null.
     */
    TimeLineItem(Cursor cr) {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);

        id = cr.getInt(cr.getColumnIndex("id"));
        try {
            timestamp = sdf.parse(cr.getString(cr.getColumnIndex("timestamp")));

            // A second timestamp stored as the literal text "NULL" means there is none, so
            // timestamp2 stays null.
            if (!("NULL".equals(cr.getString(cr.getColumnIndex("timestamp2"))))) {

                timestamp2 = sdf.parse(cr.getString(cr.getColumnIndex("timestamp2")));
            }

            koudou = cr.getInt(cr.getColumnIndex("koudou"));
            name = cr.getString(cr.getColumnIndex("name"));
            recodeType = cr.getInt(cr.getColumnIndex("recodeType"));
            textMain = cr.getString(cr.getColumnIndex("textMain"));
            photoArArray = cr.getString(cr.getColumnIndex("photoArArray"));
            wetherNum = cr.getInt(cr.getColumnIndex("wetherNum"));
            timezone = cr.getString(cr.getColumnIndex("timezone"));
            duration = cr.getInt(cr.getColumnIndex("duration"));
            isTemporry = cr.getInt(cr.getColumnIndex("isTemporry"));
            latitude = cr.getDouble(cr.getColumnIndex("latitude"));
            longitude = cr.getDouble(cr.getColumnIndex("longitude"));
            // The column is named "timestamp_utc" but is stored in the field timestamp_uct; both
            // names must be kept when changing either side.
            timestamp_uct = cr.getLong(cr.getColumnIndex("timestamp_utc"));
            // The Calendar shows the UTC instant in the row's zone. An unrecognised zone id falls
            // back to GMT under the standard TimeZone lookup.
            calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
            calendar.setTimeInMillis(timestamp_uct);

        } catch (ParseException e) {
            OGLogUtility.OGLog(e.toString());
        }

    }

    /**
     * Marks an entry that has no row behind it, using -1 for numbers and null for references. The
     * calendar is still set, to the current time in the default zone, so it is never null here.
     */
    TimeLineItem() {
        id = -1;
        timestamp = null;
        timestamp2 = null;
        koudou = -1;
        name = null;
        recodeType = -1;
        textMain = null;
        photoArArray = null;
        wetherNum = -1;
        timezone = null;
        duration = -1;
        isTemporry = -1;
        latitude = -1;
        longitude = -1;
        timestamp_uct = -1;
        calendar = Calendar.getInstance();
    }
}
