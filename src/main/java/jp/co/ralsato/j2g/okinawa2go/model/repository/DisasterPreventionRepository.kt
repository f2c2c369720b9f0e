/*
 * Declares the disaster-information lookups: weather warnings found by municipality, short
 * municipality or coordinates, volcano eruption lists and details, and earthquake lists and
 * details, each taking a language string. The warning lookups come both as blocking calls and as
 * calls returning a Deferred, which callers await from a coroutine.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.model.data.EarthquakeDetailData
import jp.co.ralsato.j2g.okinawa2go.model.data.EarthquakeListData
import jp.co.ralsato.j2g.okinawa2go.model.data.EruptionDetailData
import jp.co.ralsato.j2g.okinawa2go.model.data.EruptionsWarningListData
import jp.co.ralsato.j2g.okinawa2go.model.data.Lat_lon
import jp.co.ralsato.j2g.okinawa2go.model.data.Municipality
import jp.co.ralsato.j2g.okinawa2go.model.data.ShortMunicipality
import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherWarningListData

import kotlinx.coroutines.Deferred

interface DisasterPreventionRepository {
    fun getWeatherWarningListData(code: Municipality, lang: String, type: Int): WeatherWarningListData
    /**
     * Either identifier may be null; the implementation below prefers municipality and returns an
     * empty list without a request when both are null.
     */
    fun getWeatherWarningListData(municipality: Municipality?, shortMunicipality: ShortMunicipality?, lang: String, type: Int): WeatherWarningListData
    fun getWeatherWraningListDataAsync(municipality: Municipality?, shortMunicipality: ShortMunicipality?, lat_lon: Lat_lon?, lang: String, type: Int): Deferred<WeatherWarningListData>
    fun getEruptionsListDataAsync(lang: String): Deferred<EruptionsWarningListData>
    fun getEruptionDetailDataAsync(volcanoCode: Int, lang: String): Deferred<EruptionDetailData>
    fun getEarthquakesListDataAsync(lang: String, limit: Int, from: Int, to: Int): Deferred<EarthquakeListData>
    fun getEarthquakeDetailDataAsync(quakeCode: String, lang: String): Deferred<EarthquakeDetailData>
}
