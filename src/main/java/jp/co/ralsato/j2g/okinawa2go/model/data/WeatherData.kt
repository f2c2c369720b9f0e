/*
 * Every field, min and max included, is kept as a string.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class WeatherData(var date: String, var telop: String, var wDescription: String, var prob: String, var min: String, var max:String  ) {
}
