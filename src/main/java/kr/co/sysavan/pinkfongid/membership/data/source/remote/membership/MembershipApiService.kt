/*
 * Declares the Retrofit HTTP endpoints for in-app purchase receipts and owned items, each a
 * suspend call that returns the parsed response body directly. Market and package names fill URL
 * path segments, so callers choose the store and app on each call. BaseMembershipRemote chooses
 * between the two owned-items endpoints by whether an rg token is present.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MembershipApiService {
    /**
     * Both registerIAPReceipts overloads hit the same URL and differ only in the receipt body
     * type, Google or Amazon, which Kotlin picks at compile time from the argument.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/iapreceipt/v1/register_iapreceipts/{market_name}/{package_name}")
    suspend fun registerIAPReceipts(@HeaderMap headers: Map<String, String>,
                                    @Path("market_name") marketName: String,
                                    @Path("package_name") packageName: String,
                                    @Body iapReceipts: IAPReceipts.Google): RegisterResponse

    @Headers("Content-Type: application/json")
    @POST("/api/iapreceipt/v1/register_iapreceipts/{market_name}/{package_name}")
    suspend fun registerIAPReceipts(@HeaderMap headers: Map<String, String>,
                                    @Path("market_name") marketName: String,
                                    @Path("package_name") packageName: String,
                                    @Body iapReceipts: IAPReceipts.Amazon): RegisterResponse

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null rgToken or ownerUid
     * drops rg_token or owner_uid from the URL.
     */
    @Headers("Content-Type: application/json")
    @GET("/api/iapreceipt/v1/delete_iapreceipts/{market_name}")
    suspend fun deleteOwnedItems(@Path("market_name") marketName: String,
                                 @Query("rg_token") rgToken: String?,
                                 @Query("owner_uid") ownerUid: Long?): DeleteOwnedItemsResponse

    /**
     * BaseMembershipRemote never passes isShowAll, so its calls send show_all=false.
     */
    @Headers("Content-Type: application/json")
    @GET("/api/appservice/v1/owned_items/{market_name}/{package_name}")
    suspend fun getOwnedIAPItems(@HeaderMap headers: Map<String, String>,
                                 @Path("market_name") marketName: String,
                                 @Path("package_name") packageName: String,
                                 @Query("show_all") isShowAll: Boolean = false): OwnedItemResponse

    /**
     * Here the rg token is a path segment, so it must be non-null, unlike its query form in
     * deleteOwnedItems.
     */
    @Headers("Content-Type: application/json")
    @GET("/api/appservice/v1/owned_items/{market_name}/{package_name}/{rg_token}")
    suspend fun getOwnedIAPItemsWithRgToken(@Path("market_name") marketName: String,
                                            @Path("package_name") packageName: String,
                                            @Path("rg_token") rgToken: String,
                                            @Query("show_all") isShowAll: Boolean = false): OwnedItemResponse
}
