/*
 * Wraps a list of tab entries, each tagged with a DisasterTabType whose type string names the
 * disaster kind, with NONE for an unset tab.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

class DisasterTabs(
    val tabinfos: List<DisasterTabInfo>
) {

    /**
     * 災害種別
     */
    enum class DisasterTabType(val type: String) {
        // 気象
        WEATHER("weather"),

        // 噴火
        ERUPTION("eruption"),

        // 地震
        EARTHQUAKE("earthquake"),

        // 未設定
        NONE("none")
    }

    class DisasterTabInfo(val type: DisasterTabType, displayName: String,
        description: String)
}
