/*
 * Turns a tweet's creation time into a short label relative to the current clock. The label is a
 * "now" text, a count of seconds, minutes or hours built from string resources, or a formatted
 * date once a full day has passed.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.twitter;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.StringUtil;

public class TwitterTimeUtil {

    public static String getTimeString(Context context, Date createdAt) {
        Date now = new Date();
        long diff = now.getTime() - createdAt.getTime();
        diff /= 1000L;
        if (diff < 5L) {
            return context.getString(R.string.twitter_timediff_now);
        } else if (diff < 60L) {
            return StringUtil.format(
                    context.getString(R.string.twitter_timediff_second), 
                    (diff));
        } else if ((diff /= 60L) < 60L) {
            return StringUtil.format(
                    context.getString(R.string.twitter_timediff_minute), 
                    (diff));
        } else if ((diff /= 60L) < 24L) {
            return StringUtil.format(
                    context.getString(R.string.twitter_timediff_hour), 
                    (diff));
        } else {
            SimpleDateFormat dataFormat = new SimpleDateFormat(context.getString(
                    R.string.twitter_timediff_format_other));
            return dataFormat.format(createdAt);
        }
    }

}
