/*
 * Declares the Retrofit endpoints that fetch product pages; both take the same authorization
 * header and query parameters but differ in path version and response type.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product

import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query

interface ProductApiService {

    /**
     * Retrofit leaves out a null accessToken or rgToken; this v3 call is decoded as the
     * Interactive page.
     */
    @Headers("Content-Type: application/json")
    @GET("/api/v3/products")
    suspend fun getProductsForInteractive(
        @Header("Authorization") accessToken: String?,
        @Query("rg_token") rgToken: String?,
        @Query("status") status: String,
        @Query("app_identifier") id: String,
        @Query("market") market: String,
        @Query("lang") lang: String,
    ): ProductPageResponse.Interactive

    /**
     * Same parameters against the v2 path, decoded as the Ptv page.
     */
    @Headers("Content-Type: application/json")
    @GET("/api/v2/products")
    suspend fun getProductsForPtv(
        @Header("Authorization") accessToken: String?,
        @Query("rg_token") rgToken: String?,
        @Query("status") status: String,
        @Query("app_identifier") id: String,
        @Query("market") market: String,
        @Query("lang") lang: String,
    ): ProductPageResponse.Ptv

}
