package jp.co.ralsato.j2g.okinawa2go.model.data

/**
 * Latitude and longitude in degrees, sent as the lat_lon object of a request.
 */
data class Lat_lon(
    var lat: Double,
    var lon: Double
)
