/*
 * Turns banner data into JSON text and back so Room can keep it in a single text column. Each type
 * has a pair of functions: a "from" function writes JSON and the matching "to" function reads it
 * back. Both sides of a pair use the same Gson TypeToken, so a value written by one reads back as
 * the same type. The functions sit in the companion object with @JvmStatic, so Room can call them
 * as static methods without creating a converter instance.
 */
package jp.co.ralsato.j2g.okinawa2go.model.files

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import jp.co.ralsato.j2g.okinawa2go.model.files.BannerEntity.BannerEN
import jp.co.ralsato.j2g.okinawa2go.model.files.BannerEntity.BannerJP
import jp.co.ralsato.j2g.okinawa2go.model.files.BannerEntity.BannerKR
import jp.co.ralsato.j2g.okinawa2go.model.files.BannerEntity.BannerTH
import jp.co.ralsato.j2g.okinawa2go.model.files.BannerEntity.BannerZHCN
import jp.co.ralsato.j2g.okinawa2go.model.files.BannerEntity.BannerZHTW

class BannerRoomTypeConverters {


    companion object {
        /**
         * A new default Gson is built on every call, so no state is shared between conversions or
         * threads.
         */
        @TypeConverter
        @JvmStatic
        fun fromBannerInfoList(bannerInfoList: List<BannerInfo>): String {
            val type = object : TypeToken<List<BannerInfo>>() {}.type
            return Gson().toJson(bannerInfoList, type)
        }

        @TypeConverter
        @JvmStatic
        fun toBannerInfoList(bannerInfoListString: String): List<BannerInfo> {
            // The anonymous TypeToken subclass keeps the List<BannerInfo> element type at runtime.
            // Without it, Gson would fill the list with LinkedTreeMap objects instead of
            // BannerInfo, and reading elements as BannerInfo would fail later with a
            // ClassCastException.
            val type = object : TypeToken<List<BannerInfo>>() {}.type
            // Gson throws JsonSyntaxException when the stored text is not valid JSON for this
            // type, so a corrupt column makes the Room read fail.
            return Gson().fromJson(bannerInfoListString, type)
        }


        /**
         * For a plain, non-generic class like BannerJP, the TypeToken gives the same Type as
         * BannerJP::class.java. The remaining language pairs use the same pattern with their own
         * class.
         */
        @TypeConverter
        @JvmStatic
        fun fromJpBanner(bannerJp: BannerJP): String {
            val type = object : TypeToken<BannerJP>() {}.type
            return Gson().toJson(bannerJp, type)
        }

        @TypeConverter
        @JvmStatic
        fun toJpBanner(bannerJpString: String): BannerJP {
            val type = object : TypeToken<BannerJP>() {}.type
            return Gson().fromJson(bannerJpString, type)
        }

        @TypeConverter
        @JvmStatic
        fun fromEnBanner(bannerEn: BannerEN): String {
            val type = object : TypeToken<BannerEN>() {}.type
            return Gson().toJson(bannerEn, type)
        }

        @TypeConverter
        @JvmStatic
        fun toEnBanner(bannerEnString: String): BannerEN {
            val type = object : TypeToken<BannerEN>() {}.type
            return Gson().fromJson(bannerEnString, type)
        }

        @TypeConverter
        @JvmStatic
        fun fromKrBanner(bannerKr: BannerKR): String {
            val type = object : TypeToken<BannerKR>() {}.type
            return Gson().toJson(bannerKr, type)
        }

        @TypeConverter
        @JvmStatic
        fun toKrBanner(bannerKrString: String): BannerKR {
            val type = object : TypeToken<BannerKR>() {}.type
            return Gson().fromJson(bannerKrString, type)
        }

        @TypeConverter
        @JvmStatic
        fun fromZhtwBanner(bannerZhtw: BannerZHTW): String {
            val type = object : TypeToken<BannerZHTW>() {}.type
            return Gson().toJson(bannerZhtw, type)
        }

        @TypeConverter
        @JvmStatic
        fun toZhtwBanner(bannerZhtwString: String): BannerZHTW {
            val type = object : TypeToken<BannerZHTW>() {}.type
            return Gson().fromJson(bannerZhtwString, type)
        }

        @TypeConverter
        @JvmStatic
        fun fromZhcnBanner(bannerZhcn: BannerZHCN): String {
            val type = object : TypeToken<BannerZHCN>() {}.type
            return Gson().toJson(bannerZhcn, type)
        }

        @TypeConverter
        @JvmStatic
        fun toZhcnBanner(bannerZhcnString: String): BannerZHCN {
            val type = object : TypeToken<BannerZHCN>() {}.type
            return Gson().fromJson(bannerZhcnString, type)
        }

        @TypeConverter
        @JvmStatic
        fun fromThBanner(bannerTh: BannerTH): String {
            val type = object : TypeToken<BannerTH>() {}.type
            return Gson().toJson(bannerTh, type)
        }

        @TypeConverter
        @JvmStatic
        fun toThBanner(bannerThString: String): BannerTH {
            val type = object : TypeToken<BannerTH>() {}.type
            return Gson().fromJson(bannerThString, type)
        }
    }
}
