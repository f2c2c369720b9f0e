/*
 * Turns a device position into a prefecture weather area code, and turns forecast telop codes and
 * dates into the icons and weekday names that the weather screens draw. lookupAreaCode geocodes a
 * latitude and longitude, takes the administrative area of the first address and hands its name to
 * getWeatherAreaCode. getWeatherAreaCode picks an entry of the private code table by prefix match.
 * The three WEATHER_TYPE constants are passed to getDayOfWeekString and getWeatherIconResource to
 * choose which string array or which drawable set applies to a display. getDayOfWeek and
 * getDayOfWeekString both build a Calendar from a 1-based month and read its day of week. The area
 * code table is only read, so the calls need no particular order.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.weather

import android.content.Context
import android.location.Geocoder

import java.io.IOException

import java.util.Calendar

import jp.co.ralsato.j2g.okinawa2go.R

/**
 * All members sit in the companion object, so callers use them through the class name, and an
 * instance of WeatherUtil carries nothing.
 */
class WeatherUtil {
    companion object {
        /**
         * Display kinds passed as weatherType. HOME and DAILY read the full day names and WEEKLY
         * reads the short ones, and each kind picks its own drawable table in
         * getWeatherIconResource. Any other value still gets full day names, but its icon is -1.
         */
        const val WEATHER_TYPE_HOME = 0
        const val WEATHER_TYPE_DAILY = 1
        const val WEATHER_TYPE_WEEKLY = 2
        /**
         * Entry i, for i from 1 to 47, is returned by the i-th prefix branch of
         * getWeatherAreaCode, so this array and those branches must be reordered together.
         * Inserting a code here would shift every later prefecture onto its neighbour's code.
         * getWeatherAreaCode reads only indices 1 to 47, and index 13, "4410", doubles as its
         * fallback.
         */
        private val weatherAreaCode = arrayOf("", "1400", "3110", "3310", "3410", "3210", "3510", "3610", "4010", "4110", "4210", "4310", "4510", "4410", "4610", "5410", "5510", "5610", "5710", "4910", "4810", "5210", "5010", "5110", "5310", "6010", "6100", "6200", "6310", "6410", "6510", "6910", "6810", "6610", "6710", "8120", "7110", "7200", "7310", "7410", "8210", "8510", "8410", "8610", "8310", "8710", "8810", "9110")

        /**
         * Geocodes a position into the weather area code of its prefecture. No address, or no
         * geocoder service (an IOException, e.g. offline), gives "". The lookup blocks, so callers
         * run it in the background.
         */
        fun lookupAreaCode(context: Context, latitude: Double, longitude: Double): String {
            // The try is the function's value: either the mapped code, or the empty string when
            // Geocoder throws IOException. Only IOException is caught, so any other exception from
            // Geocoder or from getWeatherAreaCode reaches the caller.
            return try {
                // With maxResults set to 1, list[0] is the only address ever considered.
                // Geocoder(context) uses the device's default locale, so the address fields can
                // come back in Japanese or in English.
                val list = Geocoder(context).getFromLocation(latitude, longitude, 1)
                // The result can be null or empty when no address is found. Both cases give the
                // empty string instead of reaching list[0].
                if (list != null && list.isNotEmpty()) {
                    // adminArea is the top administrative level of the address, which for a
                    // Japanese address is the prefecture. Its wording follows the locale, and
                    // getWeatherAreaCode tests both a Japanese and a romanised prefix so that
                    // either form matches.
                    getWeatherAreaCode(list[0].adminArea)
                } else {
                    ""
                }
            } catch (e: IOException) {
                ""
            }
        }

        /**
         * Branches are tried top to bottom and the first matching prefix wins. Because only the
         * prefix is tested, suffixed forms match too: "沖縄県" and "Okinawa Prefecture" both give
         * entry 47, "9110". Matching is case-sensitive, so "OKINAWA" or "okinawa" matches no
         * branch. An empty string or any unknown name, for example a place outside Japan, takes
         * the else branch.
         */
        fun getWeatherAreaCode(areaName: String): String {
            return when {
                // Each branch returns the entry whose index equals its position, from 1 here to 47
                // at the end. Adding, removing or moving a branch must keep this pairing with the
                // weatherAreaCode array.
                areaName.startsWith("北海道") || areaName.startsWith("Hokkaido") -> weatherAreaCode[1]
                areaName.startsWith("青森") || areaName.startsWith("Aomori")   -> weatherAreaCode[2]
                areaName.startsWith("岩手") || areaName.startsWith("Iwate")    -> weatherAreaCode[3]
                areaName.startsWith("宮城") || areaName.startsWith("Miyagi")   -> weatherAreaCode[4]
                areaName.startsWith("秋田") || areaName.startsWith("Akita")    -> weatherAreaCode[5]
                areaName.startsWith("山形") || areaName.startsWith("Yamagata") -> weatherAreaCode[6]
                areaName.startsWith("福島") || areaName.startsWith("Fukushima") -> weatherAreaCode[7]
                areaName.startsWith("茨城") || areaName.startsWith("Ibaraki")  -> weatherAreaCode[8]
                areaName.startsWith("栃木") || areaName.startsWith("Tochigi")  -> weatherAreaCode[9]
                areaName.startsWith("群馬") || areaName.startsWith("Gunma")    -> weatherAreaCode[10]
                areaName.startsWith("埼玉") || areaName.startsWith("Saitama")  -> weatherAreaCode[11]
                areaName.startsWith("千葉") || areaName.startsWith("Chiba")    -> weatherAreaCode[12]
                // "東京都" and "Tokyo" both land here on entry 13. The else branch below returns the
                // same entry, so the result alone cannot tell an unmatched name apart from Tokyo.
                areaName.startsWith("東京") || areaName.startsWith("Tokyo")    -> weatherAreaCode[13]
                areaName.startsWith("神奈川") || areaName.startsWith("Kanagawa") -> weatherAreaCode[14]
                areaName.startsWith("新潟") || areaName.startsWith("Niigata")  -> weatherAreaCode[15]
                areaName.startsWith("富山") || areaName.startsWith("Toyama")   -> weatherAreaCode[16]
                areaName.startsWith("石川") || areaName.startsWith("Ishikawa") -> weatherAreaCode[17]
                areaName.startsWith("福井") || areaName.startsWith("Fukui")    -> weatherAreaCode[18]
                areaName.startsWith("山梨") || areaName.startsWith("Yamanashi") -> weatherAreaCode[19]
                areaName.startsWith("長野") || areaName.startsWith("Nagano")   -> weatherAreaCode[20]
                areaName.startsWith("岐阜") || areaName.startsWith("Gifu")     -> weatherAreaCode[21]
                areaName.startsWith("静岡") || areaName.startsWith("Shizuoka") -> weatherAreaCode[22]
                areaName.startsWith("愛知") || areaName.startsWith("Aichi")    -> weatherAreaCode[23]
                areaName.startsWith("三重") || areaName.startsWith("Mie")      -> weatherAreaCode[24]
                areaName.startsWith("滋賀") || areaName.startsWith("Shiga")    -> weatherAreaCode[25]
                areaName.startsWith("京都") || areaName.startsWith("Kyoto")    -> weatherAreaCode[26]
                areaName.startsWith("大阪") || areaName.startsWith("Osaka")    -> weatherAreaCode[27]
                areaName.startsWith("兵庫") || areaName.startsWith("Hyogo")    -> weatherAreaCode[28]
                areaName.startsWith("奈良") || areaName.startsWith("Nara")     -> weatherAreaCode[29]
                areaName.startsWith("和歌山") || areaName.startsWith("Wakayama") -> weatherAreaCode[30]
                areaName.startsWith("鳥取") || areaName.startsWith("Tottori")  -> weatherAreaCode[31]
                areaName.startsWith("島根") || areaName.startsWith("Shimane")  -> weatherAreaCode[32]
                areaName.startsWith("岡山") || areaName.startsWith("Okayama")  -> weatherAreaCode[33]
                areaName.startsWith("広島") || areaName.startsWith("Hiroshima") -> weatherAreaCode[34]
                areaName.startsWith("山口") || areaName.startsWith("Yamaguchi") -> weatherAreaCode[35]
                areaName.startsWith("徳島") || areaName.startsWith("Tokushima") -> weatherAreaCode[36]
                areaName.startsWith("香川") || areaName.startsWith("Kagawa")   -> weatherAreaCode[37]
                areaName.startsWith("愛媛") || areaName.startsWith("Ehime")    -> weatherAreaCode[38]
                areaName.startsWith("高知") || areaName.startsWith("Kochi")    -> weatherAreaCode[39]
                areaName.startsWith("福岡") || areaName.startsWith("Fukuoka")  -> weatherAreaCode[40]
                areaName.startsWith("佐賀") || areaName.startsWith("Saga")     -> weatherAreaCode[41]
                areaName.startsWith("長崎") || areaName.startsWith("Nagasaki") -> weatherAreaCode[42]
                areaName.startsWith("熊本") || areaName.startsWith("Kumamoto") -> weatherAreaCode[43]
                areaName.startsWith("大分") || areaName.startsWith("Oita")     -> weatherAreaCode[44]
                areaName.startsWith("宮崎") || areaName.startsWith("Miyazaki") -> weatherAreaCode[45]
                areaName.startsWith("鹿児島") || areaName.startsWith("Kagoshima") -> weatherAreaCode[46]
                // This is the last prefix branch, on entry 47. The array holds 48 entries, so 47
                // is its highest index, and a new branch needs a new array entry first.
                areaName.startsWith("沖縄") || areaName.startsWith("Okinawa")  -> weatherAreaCode[47]
                else -> weatherAreaCode[13]
            }
        }

        // 年・月(1オリジン)・日(1オリジン)から曜日を取得し、文字列で返す。
        fun getDayOfWeekString(context: Context,
                year: Int, month: Int, day: Int, weatherType: Int ): String {
            // getInstance starts from the current moment in the default time zone. The set call
            // below replaces only year, month and day; the leftover time of day does not affect
            // DAY_OF_WEEK.
            val cal = Calendar.getInstance()
            // Calendar months count from 0, so the 1-based month is reduced by one: (2024, 1, 1)
            // becomes January 1, 2024. The calendar is lenient by default, so out-of-range values
            // roll over; for example, (2023, 2, 29) is read as March 1, 2023, a Wednesday.
            cal.set( year, month-1, day )
            val youbi : String
            val youbiArray : Array<String>
            // Only WEATHER_TYPE_WEEKLY selects the short names; HOME, DAILY and any unknown type
            // all load array_day_of_week_name. Both arrays are read by index 0 to 6 below, so each
            // must hold at least seven entries, starting from Sunday.
            when( weatherType ) {
            WEATHER_TYPE_HOME -> youbiArray = context.resources.getStringArray(R.array.array_day_of_week_name)
            WEATHER_TYPE_DAILY -> youbiArray = context.resources.getStringArray( R.array.array_day_of_week_name )
            WEATHER_TYPE_WEEKLY -> youbiArray = context.resources.getStringArray( R.array.array_day_of_week_short_name )
            else -> youbiArray = context.resources.getStringArray(R.array.array_day_of_week_name)
            }
            // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), and each branch indexes the array
            // with that value minus one. January 1, 2024 is a Monday, value 2, so youbiArray[1] is
            // returned.
            when( cal.get( Calendar.DAY_OF_WEEK ) ) {
            Calendar.SUNDAY    -> youbi = youbiArray[0]
            Calendar.MONDAY    -> youbi = youbiArray[1]
            Calendar.TUESDAY   -> youbi = youbiArray[2]
            Calendar.WEDNESDAY -> youbi = youbiArray[3]
            Calendar.THURSDAY  -> youbi = youbiArray[4]
            Calendar.FRIDAY    -> youbi = youbiArray[5]
            // Saturday reads index 6, the highest one used. An array with fewer than seven entries
            // throws ArrayIndexOutOfBoundsException for every weekday whose index lies past its
            // end.
            Calendar.SATURDAY  -> youbi = youbiArray[6]
            else               -> youbi = ""
            }
            // The string comes straight from the resource array, so its language follows the
            // resource configuration that Resources resolves for the current device settings.
            return youbi
        }

        // 年・月・日から曜日を返す。
        // 「月」は１オリジン。
        fun getDayOfWeek( year: Int, month:Int, day:Int ): Int {
            // The date is set up the same way as in getDayOfWeekString, with the same 1-based
            // month and lenient rollover; (2023, 2, 29) is again treated as March 1.
            val cal = Calendar.getInstance()
            cal.set( year, month-1, day )
            // This returns the raw Calendar constant, 1 for Sunday through 7 for Saturday, not a
            // 0-based index. Compare it with Calendar.SUNDAY and the other constants; for example,
            // (2024, 1, 1) gives 2, which is Calendar.MONDAY.
            return cal.get( Calendar.DAY_OF_WEEK )
        }

        // 天気コードと表示種別からアイコンのリソースIDを返す。該当なしは -1。
        fun getWeatherIconResource(telopNo:Int, weatherType: Int ): Int {
            // The value starts at -1 and keeps it when weatherType is none of the three constants,
            // because the outer when has no else branch. A caller should check for -1 before using
            // the result as a drawable id.
            var iconResId = -1

            // The outer when picks the drawable set by display type, and the inner when picks the
            // icon by telop code. The three inner tables use h_, d_ and w_ drawables, so a code
            // added to one table belongs in the other two as well, or that display gets -1 for it.
            when( weatherType ) {
                // Home table: for example, telop 100 with WEATHER_TYPE_HOME yields
                // R.drawable.h_sunny. Codes are not in numeric order here (230 comes before 202,
                // 218 after 226), but each code appears only once, so the order of branches does
                // not change any result.
                WEATHER_TYPE_HOME -> iconResId = when (telopNo) {
                    100 -> R.drawable.h_sunny //晴れ
                    101 -> R.drawable.h_sunny_and_sometimes_cloudy //晴れ時々曇り
                    102 -> R.drawable.h_sunny_and_sometimes_rain //晴れ一時雨
                    103 -> R.drawable.h_sunny_and_sometimes_rain //晴れ時々雨
                    104 -> R.drawable.h_sunny_and_sometimes_snow //晴れ一時雪
                    105 -> R.drawable.h_sunny_and_sometimes_snow //晴れ時々雪
                    106 -> R.drawable.h_sunny_and_sometimes_rain //晴れ一時雨か雪
                    107 -> R.drawable.h_sunny_and_sometimes_rain //晴れ時々雨か雪
                    108 -> R.drawable.h_sunny_and_sometimes_rain //晴れ一時雨か雷雨
                    110 -> R.drawable.h_sunny_then_cloudy //晴れのち曇り
                    111 -> R.drawable.h_sunny_then_cloudy
                    112 -> R.drawable.h_sunny_then_rain //晴れのち雨
                    113 -> R.drawable.h_sunny_then_rain //晴れのち雨
                    114 -> R.drawable.h_sunny_then_rain //晴れのち雨
                    115 -> R.drawable.h_sunny_then_snow //晴れのち雪
                    116 -> R.drawable.h_sunny_then_snow //晴れのち雪
                    117 -> R.drawable.h_sunny_then_snow //晴れのち雪
                    118 -> R.drawable.h_sunny_then_rain //晴れのち雨か雪
                    // These five codes share the sunny-then-rain icon. A code inside a comma group
                    // is handled exactly like a single-code branch.
                    119, 126, 127, 128, 129 -> R.drawable.h_sunny_then_rain
                    // 120 to 122 share the sometimes-rain icon, the same one as 102 and 103 above.
                    120, 121, 122 -> R.drawable.h_sunny_and_sometimes_rain
                    // 123, 124, 130 and 131 all return h_sunny, the same as 100, so the home
                    // screen cannot tell them apart by icon.
                    123 -> R.drawable.h_sunny //晴れ山沿い雷雨
                    124 -> R.drawable.h_sunny //晴れ山沿い雪
                    125 -> R.drawable.h_sunny_then_rain //晴れ午後は雷雨
                    130 -> R.drawable.h_sunny
                    131 -> R.drawable.h_sunny //晴れ明け方霧
                    132 -> R.drawable.h_sunny_and_sometimes_cloudy //晴れ朝夕曇り
                    140 -> R.drawable.h_sunny_and_sometimes_rain
                    160, 170 -> R.drawable.h_sunny_and_sometimes_snow
                    181 -> R.drawable.h_sunny_then_snow
                    // The 2xx codes begin here. As with 1xx, many related codes fold onto a
                    // handful of cloudy drawables.
                    200 -> R.drawable.h_cloudy //曇り
                    201 -> R.drawable.h_cloudy_and_sometimes_sunny //曇り時々晴れ
                    230 -> R.drawable.h_cloudy_then_snow
                    231 -> R.drawable.h_cloudy //曇り明け方霧
                    240 -> R.drawable.h_cloudy_and_sometimes_rain //雷雨を伴う
                    250 -> R.drawable.h_cloudy_and_sometimes_snow //暴風雪を伴う
                    260 -> R.drawable.h_cloudy_and_sometimes_snow //暴風雪を伴う
                    270 -> R.drawable.h_cloudy_and_sometimes_snow //暴風雪を伴う
                    281 -> R.drawable.h_cloudy_then_snow
                    202, 206 -> R.drawable.h_cloudy_and_sometimes_rain //曇り一時雨
                    208 -> R.drawable.h_cloudy_and_sometimes_rain
                    219 -> R.drawable.h_cloudy_then_rain //曇りのち雨
                    203 -> R.drawable.h_cloudy_and_sometimes_rain //曇り時々雨
                    204 -> R.drawable.h_cloudy_and_sometimes_snow //曇り一時雪
                    205 -> R.drawable.h_cloudy_and_sometimes_snow //曇り時々雪
                    207 -> R.drawable.h_cloudy_and_sometimes_rain
                    228 -> R.drawable.h_cloudy_then_snow
                    // 209 and 227 return the plain cloudy icon rather than a mixed one.
                    209, 227 -> R.drawable.h_cloudy //曇り一時雪か雨
                    210 -> R.drawable.h_cloudy_then_sunny //曇りのち晴れ
                    211 -> R.drawable.h_cloudy_then_sunny //曇りのち晴れ
                    212 -> R.drawable.h_cloudy_then_rain //曇りのち雨
                    213 -> R.drawable.h_cloudy_then_rain //曇りのち雨
                    214 -> R.drawable.h_cloudy_then_rain //曇りのち雨
                    215 -> R.drawable.h_cloudy_then_snow //曇りのち雪
                    216 -> R.drawable.h_cloudy_then_snow //曇りのち雪
                    217 -> R.drawable.h_cloudy_then_snow //曇りのち雪
                    220 -> R.drawable.h_cloudy_and_sometimes_rain //曇り朝一時雨
                    221 -> R.drawable.h_cloudy_and_sometimes_rain //曇り朝一時雨
                    222 -> R.drawable.h_cloudy_and_sometimes_rain //曇り朝一時雨
                    223 -> R.drawable.h_cloudy_and_sometimes_sunny //曇り日中時々晴れ
                    224 -> R.drawable.h_cloudy_then_rain //曇り昼頃から雨
                    225 -> R.drawable.h_cloudy_then_rain //曇り昼頃から雨
                    226 -> R.drawable.h_cloudy_then_rain //曇り昼頃から雨
                    218 -> R.drawable.h_cloudy_then_rain //曇りのち晴れのち雨
                    229 -> R.drawable.h_cloudy_then_snow //曇りのち晴れのち雪
                    // The 3xx codes begin here. 300, 304, 306, 308, 328, 329 and 350 all share
                    // h_rainy, so rain-or-snow, heavy rain and rain with thunder look alike on the
                    // home screen.
                    300 -> R.drawable.h_rainy //雨
                    301 -> R.drawable.h_rain_sometimes_sunny //雨時々晴れ
                    302 -> R.drawable.h_rainy_and_sometimes_cloudy //雨時々止む
                    303 -> R.drawable.h_rain_sometimes_snow //雨時々雪
                    304 -> R.drawable.h_rainy //雨か雪
                    306 -> R.drawable.h_rainy //大雨
                    308 -> R.drawable.h_rainy //雨で暴風を伴う
                    309 -> R.drawable.h_rain_sometimes_snow //雨一時雪
                    311 -> R.drawable.h_rain_then_sunny //雨のち晴れ
                    313 -> R.drawable.h_cloudy_after_rain //雨のち曇り
                    314 -> R.drawable.h_rain_after_snow //雨のち雪
                    315 -> R.drawable.h_rain_after_snow //雨のち雪
                    316 -> R.drawable.h_rain_then_sunny //雨か雪のち晴れ
                    317 -> R.drawable.h_cloudy_after_rain //雨か雪のち曇り
                    320 -> R.drawable.h_rain_then_sunny //朝の内雨のち晴れ
                    321 -> R.drawable.h_cloudy_after_rain //朝の内雨のち曇り
                    322 -> R.drawable.h_rain_sometimes_snow //雨朝晩一時雪
                    323 -> R.drawable.h_rain_then_sunny //雨昼頃から晴れ
                    324 -> R.drawable.h_rain_then_sunny //雨夕方から晴れ
                    325 -> R.drawable.h_rain_then_sunny //雨夜のち晴れ
                    326 -> R.drawable.h_rain_after_snow //雨夕方から雪
                    327 -> R.drawable.h_rain_after_snow //雨夜のち雪
                    328 -> R.drawable.h_rainy //雨一時強く降る
                    329 -> R.drawable.h_rainy //雨一時みぞれ
                    // 340 sits in the 3xx block but returns a snow icon, and 361 and 371 below
                    // also return snow icons.
                    340 -> R.drawable.h_snow
                    350 -> R.drawable.h_rainy //雨で雷を伴う
                    361 -> R.drawable.h_snow_after_sunny
                    371 -> R.drawable.h_snow_after_cloudy
                    400 -> R.drawable.h_snow //雪
                    401 -> R.drawable.h_snow_sometimes_sunny //雪時々晴れ
                    402 -> R.drawable.h_snow_sometimes_cloudy //雪時々曇り
                    403 -> R.drawable.h_snow_sometimes_rain //雪時々雨
                    // 405 to 407 share h_snow, as do 424 to 427 and 450 further down.
                    405, 406, 407 -> R.drawable.h_snow //大雪
                    409 -> R.drawable.h_snow_sometimes_rain //雪一時雨
                    411 -> R.drawable.h_snow_after_sunny //雪のち晴れ
                    413 -> R.drawable.h_snow_after_cloudy //雪のち曇り
                    414 -> R.drawable.h_snow_after_rain //雪のち雨
                    420 -> R.drawable.h_snow_after_sunny //雪朝の内のち晴れ
                    421 -> R.drawable.h_snow_after_cloudy //雪朝の内のち曇り
                    422 -> R.drawable.h_snow_after_rain //雪昼頃から雨
                    423 -> R.drawable.h_snow_after_rain //雪夕方から雨
                    424 -> R.drawable.h_snow //雪夜のち雨
                    425 -> R.drawable.h_snow //雪夜のち雨
                    426 -> R.drawable.h_snow //雪か雨のち晴れ
                    427 -> R.drawable.h_snow //雪か雨のち曇り
                    // This is the last home entry. A code not listed, such as 109, 305 or 404,
                    // takes the else branch and gives -1.
                    450 -> R.drawable.h_snow //雪で雷を伴う
                    else -> -1
                }

                // Daily table: the codes map to d_ drawables, so telop 100 with WEATHER_TYPE_DAILY
                // gives R.drawable.d_sunny.
                WEATHER_TYPE_DAILY -> iconResId = when (telopNo) {
                    100 -> R.drawable.d_sunny //晴れ
                    101 -> R.drawable.d_sunny_and_sometimes_cloudy //晴れ時々曇り
                    102 -> R.drawable.d_sunny_and_sometimes_rain //晴れ一時雨
                    103 -> R.drawable.d_sunny_and_sometimes_rain //晴れ時々雨
                    104 -> R.drawable.d_sunny_and_sometimes_snow //晴れ一時雪
                    105 -> R.drawable.d_sunny_and_sometimes_snow //晴れ時々雪
                    106 -> R.drawable.d_sunny_and_sometimes_rain //晴れ一時雨か雪
                    107 -> R.drawable.d_sunny_and_sometimes_rain //晴れ時々雨か雪
                    108 -> R.drawable.d_sunny_and_sometimes_rain //晴れ一時雨か雷雨
                    110 -> R.drawable.d_sunny_then_cloudy //晴れのち曇り
                    111 -> R.drawable.d_sunny_then_cloudy
                    112 -> R.drawable.d_sunny_then_rain //晴れのち雨
                    113 -> R.drawable.d_sunny_then_rain //晴れのち雨
                    114 -> R.drawable.d_sunny_then_rain //晴れのち雨
                    115 -> R.drawable.d_sunny_then_snow //晴れのち雪
                    116 -> R.drawable.d_sunny_then_snow //晴れのち雪
                    117 -> R.drawable.d_sunny_then_snow //晴れのち雪
                    118 -> R.drawable.d_sunny_then_rain //晴れのち雨か雪
                    // 119 and 126 to 129 share d_sunny_then_rain, the same grouping as in the home
                    // table.
                    119, 126, 127, 128, 129 -> R.drawable.d_sunny_then_rain
                    120, 121, 122 -> R.drawable.d_sunny_and_sometimes_rain
                    123 -> R.drawable.d_sunny //晴れ山沿い雷雨
                    124 -> R.drawable.d_sunny //晴れ山沿い雪
                    125 -> R.drawable.d_sunny_then_rain //晴れ午後は雷雨
                    130 -> R.drawable.d_sunny
                    131 -> R.drawable.d_sunny //晴れ明け方霧
                    132 -> R.drawable.d_sunny_and_sometimes_cloudy //晴れ朝夕曇り
                    140 -> R.drawable.d_sunny_and_sometimes_rain
                    160, 170 -> R.drawable.d_sunny_and_sometimes_snow
                    181 -> R.drawable.d_sunny_then_snow
                    200 -> R.drawable.d_cloudy //曇り
                    201 -> R.drawable.d_cloudy_and_sometimes_sunny //曇り時々晴れ
                    230 -> R.drawable.d_cloudy_then_snow
                    231 -> R.drawable.d_cloudy //曇り明け方霧
                    240 -> R.drawable.d_cloudy_and_sometimes_rain //雷雨を伴う
                    250 -> R.drawable.d_cloudy_and_sometimes_snow //暴風雪を伴う
                    260 -> R.drawable.d_cloudy_and_sometimes_snow //暴風雪を伴う
                    270 -> R.drawable.d_cloudy_and_sometimes_snow //暴風雪を伴う
                    281 -> R.drawable.d_cloudy_then_snow
                    // 202 and 206 share d_cloudy_and_sometimes_rain, like the matching home pair.
                    202, 206 -> R.drawable.d_cloudy_and_sometimes_rain //曇り一時雨
                    208 -> R.drawable.d_cloudy_and_sometimes_rain
                    219 -> R.drawable.d_cloudy_then_rain //曇りのち雨
                    203 -> R.drawable.d_cloudy_and_sometimes_rain //曇り時々雨
                    204 -> R.drawable.d_cloudy_and_sometimes_snow //曇り一時雪
                    205 -> R.drawable.d_cloudy_and_sometimes_snow //曇り時々雪
                    207 -> R.drawable.d_cloudy_and_sometimes_rain
                    228 -> R.drawable.d_cloudy_then_snow
                    209, 227 -> R.drawable.d_cloudy //曇り一時雪か雨
                    210 -> R.drawable.d_cloudy_then_sunny //曇りのち晴れ
                    211 -> R.drawable.d_cloudy_then_sunny //曇りのち晴れ
                    212 -> R.drawable.d_cloudy_then_rain //曇りのち雨
                    213 -> R.drawable.d_cloudy_then_rain //曇りのち雨
                    214 -> R.drawable.d_cloudy_then_rain //曇りのち雨
                    215 -> R.drawable.d_cloudy_then_snow //曇りのち雪
                    216 -> R.drawable.d_cloudy_then_snow //曇りのち雪
                    217 -> R.drawable.d_cloudy_then_snow //曇りのち雪
                    220 -> R.drawable.d_cloudy_and_sometimes_rain //曇り朝一時雨
                    221 -> R.drawable.d_cloudy_and_sometimes_rain //曇り朝一時雨
                    222 -> R.drawable.d_cloudy_and_sometimes_rain //曇り朝一時雨
                    223 -> R.drawable.d_cloudy_and_sometimes_sunny //曇り日中時々晴れ
                    224 -> R.drawable.d_cloudy_then_rain //曇り昼頃から雨
                    225 -> R.drawable.d_cloudy_then_rain //曇り昼頃から雨
                    226 -> R.drawable.d_cloudy_then_rain //曇り昼頃から雨
                    218 -> R.drawable.d_cloudy_then_rain //曇りのち晴れのち雨
                    229 -> R.drawable.d_cloudy_then_snow //曇りのち晴れのち雪
                    // In the daily rain codes, 300, 304, 306, 308, 328, 329 and 350 share d_rainy.
                    300 -> R.drawable.d_rainy //雨
                    301 -> R.drawable.d_rain_sometimes_sunny //雨時々晴れ
                    302 -> R.drawable.d_rainy_and_sometimes_cloudy //雨時々止む
                    303 -> R.drawable.d_rain_sometimes_snow //雨時々雪
                    304 -> R.drawable.d_rainy //雨か雪
                    306 -> R.drawable.d_rainy //大雨
                    308 -> R.drawable.d_rainy //雨で暴風を伴う
                    309 -> R.drawable.d_rain_sometimes_snow //雨一時雪
                    311 -> R.drawable.d_rain_then_sunny //雨のち晴れ
                    313 -> R.drawable.d_cloudy_after_rain //雨のち曇り
                    314 -> R.drawable.d_rain_then_snow //雨のち雪
                    315 -> R.drawable.d_rain_then_snow //雨のち雪
                    316 -> R.drawable.d_rain_then_sunny //雨か雪のち晴れ
                    317 -> R.drawable.d_cloudy_after_rain //雨か雪のち曇り
                    320 -> R.drawable.d_rain_then_sunny //朝の内雨のち晴れ
                    321 -> R.drawable.d_cloudy_after_rain //朝の内雨のち曇り
                    322 -> R.drawable.d_rain_sometimes_snow //雨朝晩一時雪
                    323 -> R.drawable.d_rain_then_sunny //雨昼頃から晴れ
                    324 -> R.drawable.d_rain_then_sunny //雨夕方から晴れ
                    325 -> R.drawable.d_rain_then_sunny //雨夜のち晴れ
                    326 -> R.drawable.d_rain_then_snow //雨夕方から雪
                    327 -> R.drawable.d_rain_then_snow //雨夜のち雪
                    328 -> R.drawable.d_rainy //雨一時強く降る
                    329 -> R.drawable.d_rainy //雨一時みぞれ
                    340 -> R.drawable.d_snow
                    350 -> R.drawable.d_rainy //雨で雷を伴う
                    361 -> R.drawable.d_snow_after_sunny
                    371 -> R.drawable.d_snow_after_cloudy
                    400 -> R.drawable.d_snow //雪
                    401 -> R.drawable.d_snow_sometimes_sunny //雪時々晴れ
                    402 -> R.drawable.d_snow_sometimes_cloudy //雪時々曇り
                    403 -> R.drawable.d_snow_sometimes_rain //雪時々雨
                    // 405 to 407 share d_snow, and so do 424 to 427 and 450 below.
                    405, 406, 407 -> R.drawable.d_snow //大雪
                    409 -> R.drawable.d_snow_sometimes_rain //雪一時雨
                    411 -> R.drawable.d_snow_after_sunny //雪のち晴れ
                    413 -> R.drawable.d_snow_after_cloudy //雪のち曇り
                    414 -> R.drawable.d_snow_after_rain //雪のち雨
                    420 -> R.drawable.d_snow_after_sunny //雪朝の内のち晴れ
                    421 -> R.drawable.d_snow_after_cloudy //雪朝の内のち曇り
                    422 -> R.drawable.d_snow_after_rain //雪昼頃から雨
                    423 -> R.drawable.d_snow_after_rain //雪夕方から雨
                    424 -> R.drawable.d_snow //雪夜のち雨
                    425 -> R.drawable.d_snow //雪夜のち雨
                    426 -> R.drawable.d_snow //雪か雨のち晴れ
                    427 -> R.drawable.d_snow //雪か雨のち曇り
                    // This is the last daily entry. An unlisted code returns -1 from the else
                    // branch, as in the home table.
                    450 -> R.drawable.d_snow //雪で雷を伴う
                    else -> -1
                }

                // Weekly table with w_ drawables: for example, telop 200 with WEATHER_TYPE_WEEKLY
                // gives R.drawable.w_cloudy.
                WEATHER_TYPE_WEEKLY -> iconResId = when (telopNo) {
                    100 -> R.drawable.w_sunny //晴れ
                    101 -> R.drawable.w_sunny_and_sometimes_cloudy //晴れ時々曇り
                    102 -> R.drawable.w_sunny_and_sometimes_rain //晴れ一時雨
                    103 -> R.drawable.w_sunny_and_sometimes_rain //晴れ時々雨
                    104 -> R.drawable.w_sunny_and_sometimes_snow //晴れ一時雪
                    105 -> R.drawable.w_sunny_and_sometimes_snow //晴れ時々雪
                    106 -> R.drawable.w_sunny_and_sometimes_rain //晴れ一時雨か雪
                    107 -> R.drawable.w_sunny_and_sometimes_rain //晴れ時々雨か雪
                    108 -> R.drawable.w_sunny_and_sometimes_rain //晴れ一時雨か雷雨
                    110 -> R.drawable.w_sunny_then_cloudy //晴れのち曇り
                    111 -> R.drawable.w_sunny_then_cloudy
                    112 -> R.drawable.w_sunny_then_rain //晴れのち雨
                    113 -> R.drawable.w_sunny_then_rain //晴れのち雨
                    114 -> R.drawable.w_sunny_then_rain //晴れのち雨
                    115 -> R.drawable.w_sunny_then_snow //晴れのち雪
                    116 -> R.drawable.w_sunny_then_snow //晴れのち雪
                    117 -> R.drawable.w_sunny_then_snow //晴れのち雪
                    118 -> R.drawable.w_sunny_then_rain //晴れのち雨か雪
                    // 119 and 126 to 129 share w_sunny_then_rain, matching the home and daily
                    // groups.
                    119, 126, 127, 128, 129 -> R.drawable.w_sunny_then_rain
                    120, 121, 122 -> R.drawable.w_sunny_and_sometimes_rain
                    123 -> R.drawable.w_sunny //晴れ山沿い雷雨
                    124 -> R.drawable.w_sunny //晴れ山沿い雪
                    125 -> R.drawable.w_sunny_then_rain //晴れ午後は雷雨
                    130 -> R.drawable.w_sunny
                    131 -> R.drawable.w_sunny //晴れ明け方霧
                    132 -> R.drawable.w_sunny_and_sometimes_cloudy //晴れ朝夕曇り
                    140 -> R.drawable.w_sunny_and_sometimes_rain
                    160, 170 -> R.drawable.w_sunny_and_sometimes_snow
                    181 -> R.drawable.w_sunny_then_snow
                    200 -> R.drawable.w_cloudy //曇り
                    201 -> R.drawable.w_cloudy_and_sometimes_sunny //曇り時々晴れ
                    230 -> R.drawable.w_cloudy_then_snow
                    231 -> R.drawable.w_cloudy //曇り明け方霧
                    240 -> R.drawable.w_cloudy_and_sometimes_rain //雷雨を伴う
                    250 -> R.drawable.w_cloudy_and_sometimes_snow //暴風雪を伴う
                    260 -> R.drawable.w_cloudy_and_sometimes_snow //暴風雪を伴う
                    270 -> R.drawable.w_cloudy_and_sometimes_snow //暴風雪を伴う
                    281 -> R.drawable.w_cloudy_then_snow
                    202, 206 -> R.drawable.w_cloudy_and_sometimes_rain //曇り一時雨
                    208 -> R.drawable.w_cloudy_and_sometimes_rain
                    219 -> R.drawable.w_cloudy_then_rain //曇りのち雨
                    203 -> R.drawable.w_cloudy_and_sometimes_rain //曇り時々雨
                    204 -> R.drawable.w_cloudy_and_sometimes_snow //曇り一時雪
                    205 -> R.drawable.w_cloudy_and_sometimes_snow //曇り時々雪
                    207 -> R.drawable.w_cloudy_and_sometimes_rain
                    228 -> R.drawable.w_cloudy_then_snow
                    209, 227 -> R.drawable.w_cloudy //曇り一時雪か雨
                    210 -> R.drawable.w_cloudy_then_sunny //曇りのち晴れ
                    211 -> R.drawable.w_cloudy_then_sunny //曇りのち晴れ
                    212 -> R.drawable.w_cloudy_then_rain //曇りのち雨
                    213 -> R.drawable.w_cloudy_then_rain //曇りのち雨
                    214 -> R.drawable.w_cloudy_then_rain //曇りのち雨
                    215 -> R.drawable.w_cloudy_then_snow //曇りのち雪
                    216 -> R.drawable.w_cloudy_then_snow //曇りのち雪
                    217 -> R.drawable.w_cloudy_then_snow //曇りのち雪
                    220 -> R.drawable.w_cloudy_and_sometimes_rain //曇り朝一時雨
                    221 -> R.drawable.w_cloudy_and_sometimes_rain //曇り朝一時雨
                    222 -> R.drawable.w_cloudy_and_sometimes_rain //曇り朝一時雨
                    223 -> R.drawable.w_cloudy_and_sometimes_sunny //曇り日中時々晴れ
                    224 -> R.drawable.w_cloudy_then_rain //曇り昼頃から雨
                    225 -> R.drawable.w_cloudy_then_rain //曇り昼頃から雨
                    226 -> R.drawable.w_cloudy_then_rain //曇り昼頃から雨
                    218 -> R.drawable.w_cloudy_then_rain //曇りのち晴れのち雨
                    229 -> R.drawable.w_cloudy_then_snow //曇りのち晴れのち雪
                    // In the weekly rain codes, 300, 304, 306, 308, 328, 329 and 350 share
                    // w_rainy, just as they share the rainy icon in the other two tables.
                    300 -> R.drawable.w_rainy //雨
                    301 -> R.drawable.w_rain_sometimes_sunny //雨時々晴れ
                    302 -> R.drawable.w_rainy_and_sometimes_cloudy //雨時々止む
                    303 -> R.drawable.w_rain_sometimes_snow //雨時々雪
                    304 -> R.drawable.w_rainy //雨か雪
                    306 -> R.drawable.w_rainy //大雨
                    308 -> R.drawable.w_rainy //雨で暴風を伴う
                    309 -> R.drawable.w_rain_sometimes_snow //雨一時雪
                    311 -> R.drawable.w_rain_then_sunny //雨のち晴れ
                    313 -> R.drawable.w_cloudy_after_rain //雨のち曇り
                    314 -> R.drawable.w_rain_then_snow //雨のち雪
                    315 -> R.drawable.w_rain_then_snow //雨のち雪
                    316 -> R.drawable.w_rain_then_sunny //雨か雪のち晴れ
                    317 -> R.drawable.w_cloudy_after_rain //雨か雪のち曇り
                    320 -> R.drawable.w_rain_then_sunny //朝の内雨のち晴れ
                    321 -> R.drawable.w_cloudy_after_rain //朝の内雨のち曇り
                    322 -> R.drawable.w_rain_sometimes_snow //雨朝晩一時雪
                    323 -> R.drawable.w_rain_then_sunny //雨昼頃から晴れ
                    324 -> R.drawable.w_rain_then_sunny //雨夕方から晴れ
                    325 -> R.drawable.w_rain_then_sunny //雨夜のち晴れ
                    326 -> R.drawable.w_rain_then_snow //雨夕方から雪
                    327 -> R.drawable.w_rain_then_snow //雨夜のち雪
                    328 -> R.drawable.w_rainy //雨一時強く降る
                    329 -> R.drawable.w_rainy //雨一時みぞれ
                    340 -> R.drawable.w_snow
                    350 -> R.drawable.w_rainy //雨で雷を伴う
                    361 -> R.drawable.w_snow_after_sunny
                    371 -> R.drawable.w_snow_after_cloudy
                    400 -> R.drawable.w_snow //雪
                    401 -> R.drawable.w_snow_sometimes_sunny //雪時々晴れ
                    402 -> R.drawable.w_snow_sometimes_cloudy //雪時々曇り
                    403 -> R.drawable.w_snow_sometimes_rain //雪時々雨
                    // 405 to 407 share w_snow, as do 424 to 427 and 450 below.
                    405, 406, 407 -> R.drawable.w_snow //大雪
                    409 -> R.drawable.w_snow_sometimes_rain //雪一時雨
                    411 -> R.drawable.w_snow_after_sunny //雪のち晴れ
                    413 -> R.drawable.w_snow_after_cloudy //雪のち曇り
                    414 -> R.drawable.w_snow_after_rain //雪のち雨
                    420 -> R.drawable.w_snow_after_sunny //雪朝の内のち晴れ
                    421 -> R.drawable.w_snow_after_cloudy //雪朝の内のち曇り
                    422 -> R.drawable.w_snow_after_rain //雪昼頃から雨
                    423 -> R.drawable.w_snow_after_rain //雪夕方から雨
                    424 -> R.drawable.w_snow //雪夜のち雨
                    425 -> R.drawable.w_snow //雪夜のち雨
                    426 -> R.drawable.w_snow //雪か雨のち晴れ
                    427 -> R.drawable.w_snow //雪か雨のち曇り
                    // This is the last weekly entry. 109, 305, 404 and any other unlisted code
                    // give -1.
                    450 -> R.drawable.w_snow //雪で雷を伴う
                    else -> -1
                }
            }
            // At most one table has been consulted. The value is either a drawable id from that
            // table or -1, for an unknown display type or an unknown telop code.
            return iconResId
        }
    }
}
