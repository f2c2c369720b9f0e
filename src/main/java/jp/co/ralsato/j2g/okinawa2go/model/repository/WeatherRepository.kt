/*
 * Declares lookups of daily and weekly weather by area code, each returning a nullable result.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherDaily
import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherWeekly

interface WeatherRepository {

    fun getDailyWeatherInfo(areaCode: String): WeatherDaily?

    fun getWeeklyWeatherInfo(areaCode: String): WeatherWeekly?
}
