package kr.co.sysavan.pinkfongid.membership.data.source.remote

import java.util.concurrent.TimeUnit

import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService
import kr.co.sysavan.sscore.SSCoreUtils
import kr.co.sysavan.sscore.SSShared

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object Api {

    /**
     * Both services stay unset until init runs; touching either one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var MEMBERSHIP: MembershipApiService
    lateinit var PRODUCT: ProductApiService

    /**
     * Calling init again replaces both services with fresh clients built from the new config. The
     * manifest meta-data membership.server_url and membership.product_server_url, when given,
     * stand in for the two servers' URLs.
     */
    fun init(config: Config) {
        // Each service gets its own Retrofit instance and its own OkHttpClient, because the base
        // builder is created anew on every call.
        MEMBERSHIP = createBaseRetrofitBuilder(config)
            .baseUrl(SSShared.appMetaData.getString("membership.server_url") ?: config.membershipServer.url)
            .build()
            .create(MembershipApiService::class.java)

        PRODUCT = createBaseRetrofitBuilder(config)
            .baseUrl(SSShared.appMetaData.getString("membership.product_server_url") ?: config.productServer.url)
            .build()
            .create(ProductApiService::class.java)
    }

    // Both services share the product server's timeout settings.
    private fun createBaseRetrofitBuilder(config: Config): Retrofit.Builder {
        return Retrofit.Builder()
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(
                        HttpLoggingInterceptor().apply {
                            // BODY level logs full request and response bodies, headers included,
                            // so only a debuggable app logs them.
                            level = if (SSCoreUtils.isAppDebuggable()) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
                        }
                    )
                    .connectTimeout(config.productServer.timeout.toLong(), TimeUnit.MILLISECONDS)
                    .readTimeout(config.productServer.timeout.toLong(), TimeUnit.MILLISECONDS)
                    .build()
            )
            .addConverterFactory(GsonConverterFactory.create())
    }
}
