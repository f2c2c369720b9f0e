/*
 * Wraps a list of raw event contents with count fields and flattens them into the UI-layer
 * EventInfo. convertToEventInfo walks contents in order. For each item it copies the scalar
 * fields, then rebuilds the date array, the contact object and the equipment array. The conversion
 * never reads count or totalcount.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.Util.EventInfo
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.Util.EventInfo.ContactInfo
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.Util.EventInfo.DateInfo

data class EventDetailRawData(
    val contents: List<EventDetailRawContent>,
    val count: Int,
    val totalcount: Int
) {
    // Every content writes into the same EventInfo, so the last one wins.
    fun convertToEventInfo(): EventInfo {
        // With empty contents the loop never runs, so this fresh EventInfo is returned unchanged.
        val eventInfo = EventInfo()
        for (item in contents) {
            eventInfo.eventid = item.event_id
            eventInfo.eventname = item.event_name
            eventInfo.categoryid = item.category_id
            eventInfo.categoryname = item.category_name
            eventInfo.gpslatitude = item.gps_latitude
            eventInfo.gpslongitude = item.gps_longitude
            eventInfo.photo1 = item.photo1
            eventInfo.photo2 = item.photo2
            eventInfo.photo3 = item.photo3
            eventInfo.photo4 = item.photo4
            eventInfo.photo5 = item.photo5
            eventInfo.photothumbnail = item.photo_thumbnail
            eventInfo.prefecture = item.prefecture
            eventInfo.address = item.address
            eventInfo.explain = item.explain
            eventInfo.price = item.price
            eventInfo.route = item.route
            eventInfo.parking = item.parking

            // A new list is built for each item, so dates replace rather than accumulate: contents
            // with 3 and then 2 date entries leave dateinfo with 2.
            val dateInfoList = arrayListOf<DateInfo>()
            item.date_info.forEach {
                val info = DateInfo().apply {
                    eventdate = it.event_date
                    date = it.date
                    week = it.week
                    time = it.time
                    remarks = it.remarks
                }
                dateInfoList.add(info)
            }
            eventInfo.dateinfo = dateInfoList.toTypedArray()

            // ContactInfo is also rebuilt for each item, so only the last item's contact data is
            // kept.
            val contactInfo = ContactInfo().apply {
                contactname = item.contact_info.contact_name
                contactaddress = item.contact_info.contact_address
                cantacttel = item.contact_info.contact_tel
                cantactfax = item.contact_info.contact_fax
                contactmail = item.contact_info.contact_mail
                contacturl = item.contact_info.contact_url
            }
            eventInfo.contactInfo = contactInfo

            // toTypedArray builds a new array from the list, since EventInfo is given arrays
            // rather than lists here.
            eventInfo.equipmentinfo = item.equipment_info.toTypedArray()
        }

        return eventInfo
    }
}
