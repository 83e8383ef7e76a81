/*
 * Builds an ApiClient bound to the given base URL, using Gson for bodies and an OkHttp client that
 * logs headers.
 */
package br.com.norvavan.maxportal.api

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiFactory(
        link: String
) {

    /**
     * Built eagerly at construction; Retrofit's baseUrl throws if link has a path that does not
     * end in a slash.
     */
    val service: ApiClient = Retrofit.Builder()
            .baseUrl(link)
            .addConverterFactory(GsonConverterFactory.create())
            .client(OkHttpClient.Builder().apply {
                // Registered both as an application and as a network interceptor, so headers are
                // logged before and after OkHttp's own processing.
                HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.HEADERS
                    addInterceptor(this)
                    addNetworkInterceptor(this)
                }
            }.build())
            .build()
            .create(ApiClient::class.java)

}
