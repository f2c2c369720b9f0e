/*
 * Lets Room store a list of TabInfo and each per-language tab object (TabJP, TabEN, TabKR,
 * TabZHTW, TabZHCN, TabTH) as JSON text in a single column. Room calls the matching "from" method
 * when it writes an entity field of one of these types, and the "to" method when it reads the
 * column back. Each pair must therefore stay symmetric, or stored rows will not round-trip. Every
 * method creates its own Gson instance and type token, so the converters share no state and need
 * no call order.
 */
package jp.co.ralsato.j2g.okinawa2go.model.files

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import jp.co.ralsato.j2g.okinawa2go.model.tab.TabEntity.TabEN
import jp.co.ralsato.j2g.okinawa2go.model.tab.TabEntity.TabJP
import jp.co.ralsato.j2g.okinawa2go.model.tab.TabEntity.TabKR
import jp.co.ralsato.j2g.okinawa2go.model.tab.TabEntity.TabTH
import jp.co.ralsato.j2g.okinawa2go.model.tab.TabEntity.TabZHCN
import jp.co.ralsato.j2g.okinawa2go.model.tab.TabEntity.TabZHTW
import jp.co.ralsato.j2g.okinawa2go.model.tab.TabInfo

class TabRoomTypeConverters {
    companion object {
        @JvmStatic
        @TypeConverter // From List<TabInfo> to JSON string
        fun fromTabInfoList(list: List<TabInfo>): String {
            // The anonymous TypeToken subclass keeps the element type TabInfo, which erasure would
            // otherwise drop. The reader must use the same token, or Gson would build generic maps
            // instead of TabInfo objects.
            val listType = object : TypeToken<List<TabInfo>>() {}.type
            return Gson().toJson(list, listType)
        }
        @JvmStatic
        @TypeConverter // From JSON string to List<TabInfo>
        fun toTabInfoList(value: String): List<TabInfo> {
            val listType = object : TypeToken<List<TabInfo>>() {}.type
            // Malformed text makes Gson throw JsonSyntaxException. A column written by other means
            // must therefore hold a JSON array in the shape that fromTabInfoList produces.
            return Gson().fromJson(value, listType)
        }

        @JvmStatic
        @TypeConverter // From TabJP to JSON String
        fun fromJpTab(jp: TabJP): String {
            // TabJP is not generic, so this token resolves to the plain class, and Gson reads and
            // writes its fields by reflection. The same applies to the other language tabs below.
            val objectType = object : TypeToken<TabJP>() {}.type
            return Gson().toJson(jp, objectType)
        }
        @JvmStatic
        @TypeConverter // From JSON String to TabJP
        fun toJpTab(value: String): TabJP {
            val objectType = object : TypeToken<TabJP>() {}.type
            return Gson().fromJson(value, objectType)
        }

        @JvmStatic
        @TypeConverter // From TabEN to JSON String
        fun fromEnTab(en: TabEN): String {
            val objectType = object : TypeToken<TabEN>() {}.type
            return Gson().toJson(en, objectType)
        }
        @JvmStatic
        @TypeConverter // From JSON String to TabEN
        fun toEnTab(value: String): TabEN {
            val objectType = object : TypeToken<TabEN>() {}.type
            return Gson().fromJson(value, objectType)
        }

        @JvmStatic
        @TypeConverter // From TabKR to JSON String
        fun fromKrTab(kr: TabKR): String {
            val objectType = object : TypeToken<TabKR>() {}.type
            return Gson().toJson(kr, objectType)
        }
        @JvmStatic
        @TypeConverter // From JSON String to TabKR
        fun toKrTab(value: String): TabKR {
            val objectType = object : TypeToken<TabKR>() {}.type
            return Gson().fromJson(value, objectType)
        }

        @JvmStatic
        @TypeConverter // From TabZHTW to JSON String
        fun fromZhtwTab(zhtw: TabZHTW): String {
            val objectType = object : TypeToken<TabZHTW>() {}.type
            return Gson().toJson(zhtw, objectType)
        }
        @JvmStatic
        @TypeConverter // From JSON String to TabZHTW
        fun toZhtwTab(value: String): TabZHTW {
            val objectType = object : TypeToken<TabZHTW>() {}.type
            return Gson().fromJson(value, objectType)
        }

        @JvmStatic
        @TypeConverter // From TabZHCN to JSON String
        fun fromZhcnTab(zhcn: TabZHCN): String {
            val objectType = object : TypeToken<TabZHCN>() {}.type
            return Gson().toJson(zhcn, objectType)
        }
        @JvmStatic
        @TypeConverter // From JSON String to TabZHCN
        fun toZhcnTab(value: String): TabZHCN {
            val objectType = object : TypeToken<TabZHCN>() {}.type
            return Gson().fromJson(value, objectType)
        }

        @JvmStatic
        @TypeConverter // From TabTH to JSON String
        fun fromThTab(th: TabTH): String {
            val objectType = object : TypeToken<TabTH>() {}.type
            return Gson().toJson(th, objectType)
        }
        @JvmStatic
        @TypeConverter // From JSON String to TabTH
        fun toThTab(value: String): TabTH {
            val objectType = object : TypeToken<TabTH>() {}.type
            // Like every reader here, this expects the JSON that fromThTab wrote for the same
            // TabTH shape.
            return Gson().fromJson(value, objectType)
        }
    }
}
