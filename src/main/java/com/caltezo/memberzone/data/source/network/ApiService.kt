/*
 * Retrofit endpoint declarations for settings, update and rating checks, channel lookups, coin and
 * order data, and sign-up and sign-in flows. Each method returns an RxJava Observable of a
 * response class, and subscribing to it sends the request. Relative paths resolve against the
 * client's base URL. Calls tied to an account pass the user token as the user_token query
 * parameter. Order and sign-in calls send a model object as the request body.
 */
package com.caltezo.memberzone.data.source.network

import com.caltezo.memberzone.data.model.AuthInfo
import com.caltezo.memberzone.data.model.MemberOrderModel
import com.caltezo.memberzone.data.model.PlaceOrder
import com.caltezo.memberzone.data.model.SmsSignIn
import com.caltezo.memberzone.data.source.network.response.AppBotResponse
import com.caltezo.memberzone.data.source.network.response.AppSettingsResponse
import com.caltezo.memberzone.data.source.network.response.AppUpdateResponse
import com.caltezo.memberzone.data.source.network.response.BaseResponse
import com.caltezo.memberzone.data.source.network.response.ChannelPostsResponse
import com.caltezo.memberzone.data.source.network.response.CheckChannelResponse
import com.caltezo.memberzone.data.source.network.response.CoinShopResponse
import com.caltezo.memberzone.data.source.network.response.SignInOutResponse
import com.caltezo.memberzone.data.source.network.response.UserCoinsResponse
import com.caltezo.memberzone.data.source.network.response.UserOrdersResponse
import com.caltezo.memberzone.data.source.network.response.UserRatingStatusResponse
import com.caltezo.memberzone.data.source.network.response.ViewPostResponse

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    @GET("app/settings")
    fun getAppSettings(): Observable<AppSettingsResponse>

    @GET("app/bot/ad")
    fun getAppBot(): Observable<AppBotResponse>

    @GET("app/update")
    fun CheckAppUpdate(): Observable<AppUpdateResponse>

    @GET("app/rating")
    fun CheckAppRating(): Observable<BaseResponse>

    /**
     * An absolute URL replaces the base URL, so this request goes to a separate host. The channel
     * value is URL-encoded into the query string.
     */
    @GET("http://member-check.example/op/fmem.php")
    fun checkChannel(@Query("channel") channel: String): Observable<CheckChannelResponse>

    @GET("app/view/post")
    fun getViewPosts(): Observable<ViewPostResponse>

    /**
     * This URL is also absolute, and the response body is read as a raw String rather than mapped
     * to a response class.
     */
    @GET("http://last-post.example/last/last.php")
    fun getChannelLastPost(@Query("channel") channel: String): Observable<String>

    /**
     * Retrofit encodes channel before putting it into the {channel} segment, so a value containing
     * a slash cannot add extra path segments.
     */
    @GET("app/channel/posts/{channel}")
    fun getChannelPosts(@Path("channel") channel: String): Observable<ChannelPostsResponse>

    @GET("coins")
    fun getCoinShop(@Query("app") app: String): Observable<CoinShopResponse>

    @GET("user/coins")
    fun getUserCoins(@Query("user_token") userToken: String): Observable<UserCoinsResponse>

    @GET("user/orders")
    fun getUserOrders(@Query("user_token") userToken: String): Observable<UserOrdersResponse>

    @POST("order/member")
    fun memberOrder(@Body memberOrderModel: MemberOrderModel): Observable<BaseResponse>

    @POST("order/seen")
    fun seenOrder(@Body placeOrder: PlaceOrder): Observable<BaseResponse>

    @POST("user/signup")
    fun Signup(@Body authInfo: AuthInfo): Observable<SignInOutResponse>

    @POST("user/signin")
    fun Signin(@Body authInfo: AuthInfo): Observable<SignInOutResponse>

    @POST("user/sms/signin")
    fun SmsSignIn(@Body smsSignIn: SmsSignIn): Observable<BaseResponse>

    /**
     * Because this is a GET, phone, code, app and device all travel as query parameters, and the
     * reply carries the signed-in user.
     */
    @GET("user/sms/verify")
    fun SmsVerify(@Query("phone") phone: String,
                  @Query("code") code: String,
                  @Query("app") app: String,
                  @Query("device") device: String): Observable<SignInOutResponse>

    /**
     * This POST has no body, so the token is sent only in the query string.
     */
    @POST("user/rating")
    fun MakeUserRating(@Query("user_token") userToken: String): Observable<BaseResponse>

    @GET("user/rating")
    fun GetUserRatingStatus(@Query("user_token") userToken: String): Observable<UserRatingStatusResponse>

}
