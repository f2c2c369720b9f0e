/*
 * Declares one GET that sends a JWT in the token header and returns the opt state for the service
 * name given in the path.
 */
package jp.co.ralsato.j2g.okinawa2go.model.service

import jp.co.ralsato.j2g.okinawa2go.model.data.OptState

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

interface OptTypeCheckService {
    @GET("api/vcrm/optCheck/{serviceName}")
    fun optTypeCheck(
        @Header("token") jwt: String,
        @Path("serviceName") serviceName: String
    ): Call<OptState>
}
