package cloud.landator.infinity.requests

import android.os.Handler
import android.os.Looper
import java.util.Properties
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object APIClient {
    private var baseUrl: String? = null
    private var service: APIService? = null

    /**
     * The backend's address is the setting base_url in infinity.properties, which the system
     * property infinity.base_url overrides. Replies are handed to the main thread.
     */
    fun getAPIService(): APIService {
        val url = System.getProperty("infinity.base_url") ?: Properties().apply {
            APIClient::class.java.getResourceAsStream("/infinity.properties")!!.use { load(it) }
        }.getProperty("base_url")
        if (service == null || url != baseUrl) {
            val main = Handler(Looper.getMainLooper())
            service = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor { main.post(it) }
                .build()
                .create(APIService::class.java)
            baseUrl = url
        }
        return service!!
    }
}
