/*
 * The Retrofit interface for the backend. Each method builds a Call that the caller enqueues, and
 * JSON replies are converted into the model classes. Login, register, forgot-password and
 * change-password send no header; every other call takes the token as the Authorization header.
 * Latitude and longitude on the list and search calls are nullable, and Retrofit leaves them out
 * of the query when null.
 */
package cloud.landator.infinity.requests

import cloud.landator.infinity.models.AuthResponse
import cloud.landator.infinity.models.BasicResponse
import cloud.landator.infinity.models.Business
import cloud.landator.infinity.models.Facility
import cloud.landator.infinity.models.GetCategories
import cloud.landator.infinity.models.GetFacilities
import cloud.landator.infinity.models.MyFacilities
import cloud.landator.infinity.models.User
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The backend's calls. `auth` is the Authorization header, "type token".
 */
interface APIService {

    /**
     * Login and register both return an AuthResponse, whose token the caller stores.
     */
    @FormUrlEncoded
    @POST("auth/login")
    fun login(@Field("email") email: String?, @Field("password") password: String?): Call<AuthResponse>

    @FormUrlEncoded
    @POST("auth/register")
    fun register(
        @Field("name") name: String,
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("phone") phone: String
    ): Call<AuthResponse>

    @FormUrlEncoded
    @POST("auth/forgot-password")
    fun forgotPassword(@Field("address") address: String, @Field("method") method: Int): Call<BasicResponse>

    /**
     * The new password is sent twice, as password and password_confirmation, together with the OTP
     * and the user's uuid.
     */
    @FormUrlEncoded
    @POST("auth/change-password")
    fun changePassword(
        @Field("otp") otp: String,
        @Field("password") newPassword: String,
        @Field("password_confirmation") confirmPassword: String,
        @Field("user") userUUID: String
    ): Call<BasicResponse>

    @POST("auth/logout")
    fun logout(@Header("Authorization") auth: String): Call<BasicResponse>

    @GET("profile")
    fun getProfile(@Header("Authorization") auth: String): Call<User>

    @GET("categories")
    fun getFacilityNames(@Header("Authorization") auth: String): Call<GetCategories>

    @FormUrlEncoded
    @POST("promos/click")
    fun logClick(@Header("Authorization") auth: String, @Field("promoUUID") promoUUID: String): Call<BasicResponse>

    /**
     * type comes from the chosen category's FacilityName; a null type is also left out of the
     * query.
     */
    @GET("businesses")
    fun getFacilities(
        @Header("Authorization") auth: String,
        @Query("type") type: Int?,
        @Query("latitude") latitude: Double?,
        @Query("longitude") longitude: Double?
    ): Call<GetFacilities>

    @GET("search")
    fun search(
        @Header("Authorization") auth: String,
        @Query("term") term: String?,
        @Query("latitude") latitude: Double?,
        @Query("longitude") longitude: Double?
    ): Call<GetFacilities>

    /**
     * Unlike listing and search, the suggestion requires both coordinates, which are non-null
     * here.
     */
    @GET("suggestion")
    fun getSuggestion(
        @Header("Authorization") auth: String,
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double
    ): Call<Facility>

    /**
     * The Business is sent as a JSON body, not as form fields.
     */
    @POST("businesses/new")
    fun newBusiness(@Header("Authorization") auth: String, @Body business: Business): Call<BasicResponse>

    @GET("businesses/mine")
    fun getMyBusinesses(@Header("Authorization") auth: String): Call<MyFacilities>

    /**
     * uuid fills the {uuid} path segment, while rating and description go as form fields.
     */
    @FormUrlEncoded
    @POST("businesses/{uuid}/rate")
    fun rateBusiness(
        @Header("Authorization") auth: String,
        @Path("uuid") uuid: String,
        @Field("rating") rating: Float,
        @Field("description") description: String
    ): Call<BasicResponse>

    @FormUrlEncoded
    @POST("businesses/{uuid}/report")
    fun reportBusiness(
        @Header("Authorization") auth: String,
        @Path("uuid") uuid: String,
        @Field("reason") reason: String
    ): Call<BasicResponse>
}
