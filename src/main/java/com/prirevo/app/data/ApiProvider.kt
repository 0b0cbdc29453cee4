package com.prirevo.app.data

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Cliente HTTP. Se reconstruye SOLO si cambia la URL del servidor. Añade el JWT (leído de
 * memoria, actualizado por [api]) a cada petición y emite [unauthorized] cuando el servidor
 * devuelve 401.
 */
class ApiProvider(private val sessionStore: SessionStore) {

    @Volatile private var cached: Pair<String, MailApi>? = null

    // Token que el interceptor añade a cada petición
    @Volatile private var token: String? = null

    private val _unauthorized = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /** Se emite cuando el servidor responde 401 (sesión expirada/inválida). */
    val unauthorized: SharedFlow<Unit> = _unauthorized

    /**
     * Maps camelCase properties to snake_case JSON keys, e.g. emailCount to email_count.
     */
    private val gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create()

    /**
     * One client is shared by every Retrofit instance, so a URL change never rebuilds it.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val t = token
                val req = if (t != null) chain.request().newBuilder()
                    .header("Authorization", "Bearer $t").build() else chain.request()
                val resp = chain.proceed(req)
                // Only a 401 on a request that carried a token and isn't under /api/auth/ signals,
                // so a failed login does not.
                if (resp.code == 401 && t != null && !chain.request().url.encodedPath.contains("/api/auth/")) {
                    // Never blocks the request; with a one-slot buffer, further 401s are dropped
                    // while one is still pending.
                    _unauthorized.tryEmit(Unit)
                }
                resp
            }
            .build()
    }

    /** API apuntando a la URL del servidor guardada como sesión actual (e informa el token). */
    suspend fun api(): MailApi {
        val s = sessionStore.current()
        // Set before returning, so later requests through any cached API carry this token.
        token = s.token
        return forUrl(s.serverUrl)
    }

    /** API apuntando a una URL concreta (para login/register antes de tener sesión). */
    fun forUrl(baseUrl: String): MailApi {
        // Reused only on an exact string match; any other URL replaces the single cached entry.
        cached?.let { (url, api) -> if (url == baseUrl) return api }
        val api = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(MailApi::class.java)
        cached = baseUrl to api
        return api
    }
}
