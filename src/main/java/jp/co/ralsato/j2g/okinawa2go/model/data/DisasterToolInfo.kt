/*
 * Holds a list of disaster tools, each tagged with one category from the nested enum.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

class DisasterToolInfo(
    val disasterToolInfos: List<ToolInfo>
) {
    class ToolInfo(
        val description: String,
        val toolType: DisasterToolType,
        val displayName: String,
        val image: String,
        val url: String
    )

    /**
     * Each category carries a string form in type; only TOOL_NONE's is uppercase.
     */
    enum class DisasterToolType(val type: String) {
        MAP("map"),

        EMBASSY("embassy"),

        COMMUNICATION("communication"),

        WEB_VIEW("webview"),

        TOOL_NONE("NONE")
    }
}
