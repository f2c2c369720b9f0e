package jp.co.ralsato.j2g.okinawa2go.model.data

/**
 * Areaデータをクラス化
 * @var Code: エリアコード
 * @var Name: エリア名
 */
data class Area(var Code: String, var Name: String) : java.io.Serializable
