/*
 * Wraps Retrofit so that the one device-token call posts form fields and yields a Deferred
 * ApiResponse, which Gson parses from the JSON reply. Assigning baseUrl rebuilds service at once,
 * so callers should read ApiClient.service at each call rather than keep an older instance.
 */
package network

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import kotlinx.coroutines.Deferred
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

class ApiResponse(val status: Int, val message: String)

interface ApiService {
    @FormUrlEncoded
    @POST("devicetoken")
    fun sendDeviceToken(@FieldMap params: HashMap<String, Any>): Deferred<ApiResponse>
}

object ApiClient {
    /** The start and the tests point it at this machine. */
    var baseUrl = "https://www.careerboard.example/api/"
        set(value) {
            field = value
            service = create()
        }
    /**
     * Declared after baseUrl because property initializers run in order and create() reads
     * baseUrl.
     */
    var service = create()
        private set

    private fun create(): ApiService = Retrofit.Builder().baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(CoroutineCallAdapterFactory())
        .build().create(ApiService::class.java)
}
