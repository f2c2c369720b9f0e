/*
 * Pairs a map marker with its content item and a model-course flag that defaults to false.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.map

import com.google.android.gms.maps.model.Marker
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData

data class MarkerWithData(var marker: Marker, var contentsData: ContentsListData, var isModelCoursePin : Boolean = false)
