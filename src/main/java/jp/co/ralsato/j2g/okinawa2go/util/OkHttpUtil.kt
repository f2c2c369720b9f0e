/*
 * Builds OkHttp client builders that add a caller-supplied set of headers to every request and use
 * a 30-second read timeout. The second variant also adds HTTP Basic authentication. Callers get a
 * builder rather than a client, so they can add more settings before calling build().
 */
package jp.co.ralsato.j2g.okinawa2go.util

import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

class OkHttpUtil
{
    companion object {
        // リクエストヘッダーを辞書形式で渡す
        fun getOkHttpBuilder(requestHeaderMap: Map<String, String>): OkHttpClient.Builder {
            return OkHttpClient.Builder()
                .addInterceptor(
                        Interceptor {
                            chain ->
                            val original = chain.request()
                            val reqBuilder = original.newBuilder()
                            // addHeader appends rather than replaces, so a header name already on
                            // the request keeps its old value and gains a second one.
                            for (header in requestHeaderMap) {
                                reqBuilder.addHeader(header.key, header.value)
                            }
                            // Passing the original method and body again leaves them as they were,
                            // so only the headers differ from the incoming request.
                            reqBuilder.method(original.method, original.body)
                            chain.proceed(reqBuilder.build())
                        }
                )
                .readTimeout(
                    30L,
                    TimeUnit.SECONDS
                )
        }

        // リクエストヘッダーを辞書形式で渡す
        fun getOkHttpBuilderWithBasicAuth(user: String, password: String, requestHeaderMap: Map<String, String>): OkHttpClient.Builder {
            var okHttpClientBuilder = OkHttpClient.Builder()
                .addInterceptor(
                    Interceptor {
                        chain ->
                        val original = chain.request()
                        val reqBuilder = original.newBuilder()
                        for (header in requestHeaderMap) {
                            reqBuilder.addHeader(header.key, header.value)
                        }
                        reqBuilder.method(original.method, original.body)
                        chain.proceed(reqBuilder.build())
                    }
                )
                .readTimeout(
                    30L,
                    TimeUnit.SECONDS
                )

            // Interceptors run in the order they are added, so this one runs after the header
            // interceptor. Because it uses header() rather than addHeader(), an Authorization
            // entry in requestHeaderMap is replaced by the Basic credentials.
            okHttpClientBuilder.addInterceptor(
                OkHttpUtil.Companion.BasicAuthInterceptor(
                    user,
                    password
                )
            )

            return okHttpClientBuilder
        }

        class BasicAuthInterceptor(user: String, password: String) :
            Interceptor {
            /**
             * The credentials are encoded once at construction, and every request reuses the same
             * value: "Basic " followed by the Base64 of "user:password".
             */
            private val credentials: String = Credentials.basic(user, password)

            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val authenticatedRequest = request.newBuilder()
                    .header("Authorization", credentials).build()
                return chain.proceed(authenticatedRequest)
            }
        }
    }
}
