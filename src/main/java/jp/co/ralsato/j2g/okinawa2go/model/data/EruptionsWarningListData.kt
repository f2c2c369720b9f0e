package jp.co.ralsato.j2g.okinawa2go.model.data

/**
 * 噴火警戒一覧データ
 *
 * @property eruptions 噴火警戒一覧
 */
data class EruptionsWarningListData (var eruptions: List<Eruption>)
