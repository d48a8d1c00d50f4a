/*
 * Declares the cashier REST endpoints as Retrofit suspend functions, resolved against the base URL
 * of the client built in CashierApi. Every call returns the raw Response<JsonElement>, so callers
 * check the HTTP status themselves and read untyped JSON. Writes take a JsonObject body, such as
 * one built by CashierApi.json. Paths are relative and end in "/", so they append to a base URL
 * that ends in "/".
 */
package com.welvavo.printingagent.data.api

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface CashierApiService {
    /**
     * This path matches the suffix the CashierApi interceptor excludes, so login is sent with no
     * bearer token.
     */
    @POST("auth/login/")
    suspend fun login(@Body payload: JsonObject): Response<JsonElement>

    @GET("auth/me/")
    suspend fun currentUser(): Response<JsonElement>

    /**
     * Returns a single page; page_size 500 is sent unless the caller passes another value.
     */
    @GET("outlets/")
    suspend fun outlets(
        @Query("page_size") pageSize: Int = 500
    ): Response<JsonElement>

    /**
     * Default arguments are still sent, so is_active=true and page_size=200 appear in the query
     * unless overridden.
     */
    @GET("products/")
    suspend fun products(
        @Query("outlet") outletId: String,
        @Query("is_active") active: Boolean = true,
        @Query("page_size") pageSize: Int = 200
    ): Response<JsonElement>

    /**
     * Units are filtered by product id, with at most 100 per page by default.
     */
    @GET("units/")
    suspend fun productUnits(
        @Query("product") productId: String,
        @Query("is_active") active: Boolean = true,
        @Query("page_size") pageSize: Int = 100
    ): Response<JsonElement>

    @GET("customers/")
    suspend fun customers(
        @Query("outlet") outletId: String,
        @Query("is_active") active: Boolean = true,
        @Query("page_size") pageSize: Int = 200
    ): Response<JsonElement>

    @POST("customers/")
    suspend fun createCustomer(@Body payload: JsonObject): Response<JsonElement>

    /**
     * The status value is sent exactly as written; shifts default to "OPEN" while bar tabs default
     * to "open".
     */
    @GET("shifts/")
    suspend fun openShifts(
        @Query("outlet") outletId: String,
        @Query("status") status: String = "OPEN",
        @Query("page_size") pageSize: Int = 500
    ): Response<JsonElement>

    @POST("sales/")
    suspend fun createSale(@Body payload: JsonObject): Response<JsonElement>

    /**
     * Filters by outlet and status and sends ordering=-created_at, returning at most 100 sales per
     * page.
     */
    @GET("sales/")
    suspend fun completedSales(
        @Query("outlet") outletId: String,
        @Query("status") status: String = "completed",
        @Query("ordering") ordering: String = "-created_at",
        @Query("page_size") pageSize: Int = 100
    ): Response<JsonElement>

    /**
     * Retrofit fills {saleId} from saleId and URL-encodes it as a path segment.
     */
    @POST("sales/{saleId}/refund/")
    suspend fun refundSale(
        @Path("saleId") saleId: String,
        @Body payload: JsonObject
    ): Response<JsonElement>

    @GET("bar/tables/")
    suspend fun barTables(
        @Query("outlet") outletId: String,
        @Query("is_active") active: Boolean = true,
        @Query("page_size") pageSize: Int = 500
    ): Response<JsonElement>

    @GET("bar/tabs/")
    suspend fun openBarTabs(
        @Query("outlet") outletId: String,
        @Query("status") status: String = "open",
        @Query("page_size") pageSize: Int = 500
    ): Response<JsonElement>

    /**
     * Fetches a single tab by id, outside the outlet-filtered tab listing.
     */
    @GET("bar/tabs/{tabId}/")
    suspend fun barTab(@Path("tabId") tabId: String): Response<JsonElement>

    @POST("bar/tabs/open/")
    suspend fun openBarTab(@Body payload: JsonObject): Response<JsonElement>

    @POST("bar/tabs/{tabId}/add_item/")
    suspend fun addBarTabItem(
        @Path("tabId") tabId: String,
        @Body payload: JsonObject
    ): Response<JsonElement>

    /**
     * The item is addressed under its tab, so both ids must be supplied and must belong together.
     */
    @POST("bar/tabs/{tabId}/items/{itemId}/quantity/")
    suspend fun updateBarTabItemQuantity(
        @Path("tabId") tabId: String,
        @Path("itemId") itemId: String,
        @Body payload: JsonObject
    ): Response<JsonElement>

    @POST("bar/tabs/{tabId}/items/{itemId}/void/")
    suspend fun voidBarTabItem(
        @Path("tabId") tabId: String,
        @Path("itemId") itemId: String,
        @Body payload: JsonObject
    ): Response<JsonElement>

    @POST("bar/tabs/{tabId}/close/")
    suspend fun closeBarTab(
        @Path("tabId") tabId: String,
        @Body payload: JsonObject
    ): Response<JsonElement>

    @POST("bar/tabs/{tabId}/transfer/")
    suspend fun transferBarTab(
        @Path("tabId") tabId: String,
        @Body payload: JsonObject
    ): Response<JsonElement>

    @POST("bar/tabs/{tabId}/split/")
    suspend fun splitBarTab(
        @Path("tabId") tabId: String,
        @Body payload: JsonObject
    ): Response<JsonElement>

    /**
     * There is no tab id in the path; the tabs to merge are identified only by the body.
     */
    @POST("bar/tabs/merge/")
    suspend fun mergeBarTabs(@Body payload: JsonObject): Response<JsonElement>
}
