/*
 * Decides whether logging is allowed from the device's current location and the rules in the asset
 * appDefinitions/GDPR/logRestrict.json. restrictLogsForGDPR returns true, meaning block, when no
 * location is available, when the rules cannot be read, or when no rule group matches.
 * "restrictions" is an array of groups: logging is allowed when any group matches, and a group
 * matches only when all its conditions match. Each condition names a restrictionMethod, "location"
 * for circles or "latlon" for boxes, dispatched through the Restrict enum, and a condition holds
 * when any one of its listed areas satisfies it.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.logger;

import android.content.Context;
import android.location.Location;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AssetUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public final class RestrictLogsForGDPR {

    private static String TAG = "RestrictLogsForGDPR: ";

    /**
     * GDPR対応のログ出力制限
     * ログ出力を行わない場合trueを返却する
     */
    public static boolean restrictLogsForGDPR(Context context) {

        // まず初めに概ねのロケーションを取得（取るだけだと履歴に保存されない）
        Location location = LocationUtil.getCurrentLocationWithoutHistory(context);

        // 取れなかったときはそもそも判定のしようもない
        if (null == location) {
            // ロケーションが取れなかったのでログ出力しない
            LogEx.d(TAG + "restrictLogsForGDPR: location is nil(return: true)");
            // Without a position nothing can be judged, so logging is blocked.
            return true;
        }

        // 主処理
        // 現在位置が設定条件を満たす
        if (isVisibleRestrictFromJson(context, location)) {
            LogEx.d(TAG + "restrictLogsForGDPR: ログ出力を行う(return: false)");
            // A matching rule means logging is allowed, so the result is inverted to false here.
            return false;
        }
        // 現在位置が設定条件を満たさないのでログ出力しない
        LogEx.d(TAG + "restrictLogsForGDPR: ログ出力を行わない(return: true)");
        return true;
    }
    private static JSONArray getRestrict(Context context) {
        JSONArray restrict = null;
        try {
            // The asset is read and parsed on every call; any exception while reading, parsing or
            // finding "restrictions" leaves null, which callers treat as block.
            JSONObject json = new JSONObject(AssetUtil.readAssetFile(context, "appDefinitions/GDPR/logRestrict.json"));
            restrict = json.getJSONArray("restrictions");
        } catch (Exception e) {
            LogEx.d(TAG + "getRestrict: Exception: " + e);
        }
        return restrict;
    }

    /**
     * アプリ定義ログ制限(restrictions)の判定
     * @return boolean : true いずれかの条件を満たす
     */
    private static boolean isVisibleRestrictFromJson(Context context, Location location) {
        // 識別アプリ定義ログ制限(restrictions)の取得
        JSONArray restrict = getRestrict(context);
        // JSONファイルがないときはhideを返却（ログ出力しない）
        if (null == restrict) {
            LogEx.d(TAG + "isVisibleRestrictFromJson: Jsonファイルが存在しない(return: false)");
            return false;
        }

        // Groups are tried in order and the first match wins; a group that raises JSONException is
        // logged and skipped. An empty "restrictions" array matches nothing, so logging is
        // blocked.
        for (int i = 0; i < restrict.length(); ++i) {
            try {
                // 要素を取り出す（アプリ定義ログ制限(restrictions)の中の0以上の条件）
                JSONArray restrictionGroup = restrict.getJSONArray(i);

                // 判定結果がvisibilityが返ってきたら即抜ける
                if (isVisibleRestrict(restrictionGroup, location)) {
                    LogEx.d(TAG + "isVisibleRestrictFromJson: 条件を満たしている(return: true)");
                    return true;
                }
            } catch (JSONException e) {
                LogEx.d(TAG + "isVisibleRestrictFromJson: JSONException: " + e);
            }
        }
        // ログ出力しない
        LogEx.d(TAG + "isVisibleRestrictFromJson: 条件を満たしていない(return: false)");
        return false;
    }

    private enum Restrict {
        LOCATION {
            protected boolean judge(JSONObject condition, Location location) {
                return locationRestrict(condition, location);
            }
        },
        LATLON {
            protected boolean judge(JSONObject condition, Location location) {
                return latlonRestrict(condition, location);
            }
        };

        protected abstract boolean judge(JSONObject condition, Location location);

        public static boolean isMatched(JSONObject condition, Location location) throws JSONException {
            // The method name is matched case-insensitively by upper-casing with Locale.ROOT, so
            // "latlon" and "LatLon" both select LATLON; a missing restrictionMethod key raises
            // JSONException to the caller.
            Restrict constant = Restrict.valueOf(condition.getString("restrictionMethod").toUpperCase(Locale.ROOT));
            LogEx.d(TAG + "Restrict: judge: 定数名: " + constant + " ====判定開始====");
            // 返却は、true: 表示/実行, false: 非表示/非実行
            return constant.judge(condition, location);
        }
    }

    /**
     * アプリ定義ログ制限(restrictions)の判定
     * @return boolean : true 全ての条件を満たす
     */
    private static boolean isVisibleRestrict(JSONArray restrictions, Location location)
            throws JSONException {
        LogEx.d(TAG + "isVisibleRestrict: restrictions.length(): " + restrictions.length());
        // Every condition must hold; the first failure ends the group. An empty group passes the
        // loop and returns true, which allows logging.
        for (int i = 0; i < restrictions.length(); i++) {
            // 要素を取り出す（ほかの制限方法の中の1つひとつの条件）
            JSONObject condition = restrictions.getJSONObject(i);
            // 制限方法ごとに判定
            if (!Restrict.isMatched(condition, location)) {
                LogEx.d(TAG + "isVisibleRestrict: 条件を満たしていない(return: false)");
                return false;
            }
        }
        LogEx.d(TAG + "isVisibleRestrict: 条件を満たしている(return: true)");
        return true;
    }

    /**
     * 位置情報(円形制限)
     * @return boolean true: 条件を満たす
     */
    private static boolean locationRestrict(JSONObject condition, Location nowLocation) {
        // location
        try {
            // A condition without a "location" array fails outright. Within the list, an entry
            // with effective "include" matches when the device is inside the circle and any other
            // value matches when it is outside; malformed entries are logged and skipped.
            JSONArray locationRestrictList = condition.getJSONArray("location");
            for (int i = 0; i < locationRestrictList.length(); i++) {
                try {
                    // 要素を取り出す。（locationの中の1つひとつの条件）
                    JSONObject location = locationRestrictList.getJSONObject(i);
                    // 設定データを取り出す
                    boolean effective = location.getString("effective").equals("include");
                    double latitude = location.getDouble("latitude");
                    double longitude = location.getDouble("longitude");
                    double radius = location.getDouble("radius");
                    LogEx.d(String.format(TAG + "locationRestrict: 設定領域: " +
                            "effective:[%s],lat:[%s],lon:[%s],rad:[%s]", effective, latitude, longitude, radius));
                    // 距離を算出
                    float[] result = new float[1];
                    // distanceBetween writes the distance in meters into result[0], so radius is
                    // compared as meters.
                    Location.distanceBetween(nowLocation.getLatitude(), nowLocation.getLongitude(), latitude, longitude, result);
                    LogEx.d(String.format(TAG + "locationRestrict: 現在位置: " +
                            "lat:[%s],lon:[%s] 設定領域までの距離:[%s]", nowLocation.getLatitude(), nowLocation.getLongitude(), (double) result[0]));

                    // 判定
                    if (effective && result[0] < radius || !effective && result[0] > radius) {
                        LogEx.d(TAG + "locationRestrict: 判定結果: 設定領域内(return: true)");
                        return true;
                    }
                } catch (JSONException e) {
                    LogEx.d(TAG + "locationRestrict: JSONException: " + e);
                }
            }
        } catch (JSONException e) {
            LogEx.d(TAG + "locationRestrict: JSONException: " + e);
            LogEx.d(TAG + "locationRestrict: 設定領域による制限(円形)が取得できない(return: false)");
            return false;
        }
        LogEx.d(TAG + "locationRestrict: 判定結果: 設定領域外(return: false)");
        return false;
    }

    /**
     * 位置情報(緯度・経度による矩形制限)
     * @return boolean true: 条件を満たす
     */
    private static boolean latlonRestrict(JSONObject condition, Location nowLocation) {
        try {
            // A condition without a "latlon" array fails outright. Each entry needs a two-item
            // "latitude" array [south, north] and a two-item "longitude" array [west, east];
            // entries of other lengths are logged and skipped.
            JSONArray latLonRestictList = condition.getJSONArray("latlon");
            for (int i = 0; i < latLonRestictList.length(); i++) {
                try {
                    // 要素を取り出す。（latlonの中の1つひとつの条件）
                    JSONObject latLon = latLonRestictList.getJSONObject(i);
                    // effective設定データを取り出す
                    boolean effective = latLon.getString("effective").equals("include");
                    // データが取得できたらlogに出す
                    LogEx.d(TAG + "latlonRestrict: effective: " + effective);
                    // 範囲データを取得
                    JSONArray latitudes = latLon.getJSONArray("latitude");
                    JSONArray longitudes = latLon.getJSONArray("longitude");
                    // 無いとエラー
                    if (latitudes.length() != 2 || longitudes.length() != 2) {
                        LogEx.d(TAG + "latlonRestrict: 領域設定が正しくない: \n" + latLon.toString(4));
                        continue;
                    }
                    // Values are read as strings and parsed, so both JSON numbers and numeric
                    // strings are accepted.
                    double south = Double.valueOf(latitudes.getString(0));
                    double north = Double.valueOf(latitudes.getString(1));
                    double west = Double.valueOf(longitudes.getString(0));
                    double east = Double.valueOf(longitudes.getString(1));

                    // 位置情報を取り出す
                    double latitude = nowLocation.getLatitude();
                    double longitude = nowLocation.getLongitude();

                    // 判定
                    boolean result = false;
                    // The bounds are strict, so a point on an edge counts as outside. For example,
                    // latitude [24, 27] and longitude [122, 132] contain 26.2, 127.7.
                    if (south < latitude && latitude < north
                            && west < longitude && longitude < east) {
                        result = true;
                    }

                    // "include" entries match when the point is inside the box and any other
                    // effective value matches when it is outside.
                    if (effective && result || !effective && !result) {
                        LogEx.d(TAG + "latlonRestrict: 判定結果: 設定領域内(return: true)");
                        return true;
                    }
                } catch (JSONException e) {
                    LogEx.d(TAG + "locationRestrict: JSONException: " + e);
                }
            }
        } catch (JSONException e) {
            LogEx.d(TAG + "latlonRestrict: JSONException: " + e);
            LogEx.d(TAG + "latlonRestrict: 設定領域による制限(矩形)が取得できない(return: false)");
            return false;
        }
        LogEx.d(TAG + "latlonRestrict: 判定結果: 設定領域外(return: false)");
        return false;
    }
}
