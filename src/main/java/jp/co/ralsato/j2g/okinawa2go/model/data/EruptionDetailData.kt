package jp.co.ralsato.j2g.okinawa2go.model.data

/**
 * 噴火警戒詳細データ
 *
 * @property eruption_detail 噴火警戒詳細
 */
data class EruptionDetailData (var eruption_detail: EruptionDetail)
