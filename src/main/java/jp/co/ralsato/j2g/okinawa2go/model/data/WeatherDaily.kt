/*
 * Pairs an area code, a date and a time with one Daily value.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class WeatherDaily(var areaCode: String, var date: String, var time: String, var daily: Daily)
