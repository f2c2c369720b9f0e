package jp.co.ralsato.j2g.okinawa2go.model.data

/**
 * dailyデータクラス
 */
data class Daily(var dateName: String,
                 var date: String,
                 var telop: String,
                 var wDescription: String,
                 var minTemp: String,
                 var maxTemp: String,
                 var probPrecip:List<ProbPrecip>
)
