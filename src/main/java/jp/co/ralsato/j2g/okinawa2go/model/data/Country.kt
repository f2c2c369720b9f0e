package jp.co.ralsato.j2g.okinawa2go.model.data

/**
 * Countryデータをクラス化
 * @var Code: 国コード
 * @var Name: 国名
 */
data class Country(var Code: String, var Name: String) : java.io.Serializable
