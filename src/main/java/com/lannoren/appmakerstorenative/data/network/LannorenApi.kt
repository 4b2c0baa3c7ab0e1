/*
 * Declares the app's backend HTTP endpoints as a Retrofit 1 interface. Retrofit generates the
 * implementation from the annotations, and each method issues exactly one request. No method takes
 * a Callback, and each returns its result directly, so every call runs synchronously on the
 * calling thread and blocks until the response is converted. Network and non-2xx failures surface
 * as a thrown RetrofitError. Most paths sit under one app segment and, for widget features, under
 * a numeric added-widget id that the caller must pass on each call; the companion holds host,
 * version and app constants that those paths repeat as literals.
 */
package com.lannoren.appmakerstorenative.data.network

import com.lannoren.appmakerstorenative.data.entity.AppCredentials
import com.lannoren.appmakerstorenative.data.entity.CalendarDataModel
import com.lannoren.appmakerstorenative.data.entity.Captcha
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.EventsAllAttendsResponse
import com.lannoren.appmakerstorenative.data.entity.EventsCheckGuestStatusResponse
import com.lannoren.appmakerstorenative.data.entity.EventsRefuseAttendResponse
import com.lannoren.appmakerstorenative.data.entity.PromoCarts
import com.lannoren.appmakerstorenative.data.entity.RequestAccessModel
import com.lannoren.appmakerstorenative.data.entity.SearchItem
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartEntity
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrdersResponse
import com.lannoren.appmakerstorenative.data.entity.TakeAwayUpdateCartEntity
import com.lannoren.appmakerstorenative.data.entity.login.LoginModel
import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel
import com.lannoren.appmakerstorenative.data.entity.login.SocialModel
import com.lannoren.appmakerstorenative.data.entity.program.FormResult
import com.lannoren.appmakerstorenative.data.entity.program.Participation
import com.lannoren.appmakerstorenative.data.entity.program.Program
import com.lannoren.appmakerstorenative.data.entity.rpc.JsonRpcRequest
import com.lannoren.appmakerstorenative.data.entity.rpc.JsonRpcResponse
import com.lannoren.appmakerstorenative.data.gadget_item.RealmAparatItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.request.CreateEmailListItemRequest
import com.lannoren.appmakerstorenative.data.realm.AppPublishData
import com.lannoren.appmakerstorenative.data.realm.Country
import com.lannoren.appmakerstorenative.data.realm.InfoRating
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.RealmPromoContent
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.gadgets.booking.BookingDayJson
import com.lannoren.appmakerstorenative.gadgets.dogpal.model.NewsfeedComment
import com.lannoren.appmakerstorenative.gadgets.dogpal.model.NewsfeedFollowing
import com.lannoren.appmakerstorenative.gadgets.dogpal.model.NewsfeedItem
import com.lannoren.appmakerstorenative.gadgets.dogpal.model.NewsfeedMember
import com.lannoren.appmakerstorenative.gadgets.forecast.model.ForecastItem
import com.lannoren.appmakerstorenative.gadgets.notificator.model.NotificatorLog
import com.lannoren.appmakerstorenative.gadgets.notificator.model.NotificatorTemplate
import com.lannoren.appmakerstorenative.gadgets.stamp.StampResponse
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayGadgetItemWrapper
import com.lannoren.appmakerstorenative.gadgets.take_away.payment.TakeAwayPaymentFragment
import com.lannoren.appmakerstorenative.gadgets.twitter.realm.TwitterResponse
import com.google.gson.JsonObject

import retrofit.http.Body
import retrofit.http.DELETE
import retrofit.http.Field
import retrofit.http.FieldMap
import retrofit.http.FormUrlEncoded
import retrofit.http.GET
import retrofit.http.Headers
import retrofit.http.POST
import retrofit.http.PUT
import retrofit.http.Path
import retrofit.http.Query
import retrofit.http.QueryMap
import retrofit.mime.MultipartTypedOutput

/**
 * Affects only the IDE spell checker, which the many snake_case query keys and path words would
 * otherwise trigger; it has no runtime effect.
 */
@Suppress("SpellCheckingInspection")
interface LannorenApi {

    /**
     * Reads the stamp state of one widget. When sessionId is null, Retrofit 1 leaves session_id
     * out of the query and the request goes out without it.
     */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/stamp/items.json")
    fun getStampItems(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("session_id") sessionId: String?): StampResponse

    /**
     * The stamp id goes in the stamp_data_id query, not in the JSON body, so the caller sets it
     * separately from whatever the body holds. The result type is shared with clearStamp.
     */
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/stamp/create.json")
    fun createStamp(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("stamp_data_id") id: Long,
            @Query("session_id") sessionId: String?,
            @Body body: JsonObject): StampResponse.StampCreate

    /**
     * Unlike createStamp, the stamp id here is nullable and dropped from the query when null. For
     * example, clearStamp(5, null, "s", body) posts to
     * .../gadgets/5/stamp/clear.json?session_id=s.
     */
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/stamp/clear.json")
    fun clearStamp(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("stamp_data_id") id: Long?,
            @Query("session_id") sessionId: String?,
            @Body body: JsonObject): StampResponse.StampCreate

    /**
     * Goes through the backend proxy route instead of a widget path. The bracketed names are query
     * keys sent as written, nesting the Twitter path and screen name under twitter_api, and a null
     * value omits its key.
     */
    @GET("/proxy/twitter")
    fun getTwitterItemResponseList(
            @Query("twitter_api[path]") twitterApiPath: String?,
            @Query("twitter_api[params][screen_name]") userName: String?): TwitterResponse.TwitterResponseList

    /**
     * Takes no parameters and has no widget id in its path, so the request depends only on the app
     * segment.
     */
    @GET("/native/api/v19/apps/your-app-uid/status.json")
    fun getAppStatusRequest(): RealmAppStatus

    /**
     * The platform is fixed in the path as android.json; it is not a parameter.
     */
    @GET("/native/api/v19/apps/your-app-uid/publish_datas/android.json")
    fun getAppPublishData(): AppPublishData

    /**
     * The path carries no app segment, only the API version, so the request is the same for every
     * app built on this interface.
     */
    @GET("/native/api/v19/countries.json")
    fun getCountryItems(): Country.CountryList

    /**
     * Coordinates and locale are sent as the strings the caller supplies, with no numeric
     * formatting done here. Any one of them that is null is left out of the query.
     */
    @GET("/native/api/v19/forecast/ten_days.json")
    fun getForecastItem(
            @Query("latitude") latitude: String?,
            @Query("longitude") longitude: String?,
            @Query("locale") locale: String?): ForecastItem

    /**
     * Uses the same URL template as getTakeAwayGadgetItem; the two differ only in the type the
     * reply is converted into, here RealmInformationItem.
     */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/datas/{item-id}.json")
    fun getInformationGadgetItem(
            @Path("added-widget-id") addedWidgetId: Long,
            @Path("item-id") itemId: Long): RealmInformationItem

    /**
     * widgetIds is a single string, so several widget ids must be joined into one value before the
     * call. Either parameter drops out of the query when null.
     */
    @GET("/native/api/v19/apps/your-app-uid.json")
    fun getAppContent(
            @Query("session_id") sessionId: String?,
            @Query("added_widget_ids") widgetIds: String?): RealmAppContent

    //получение гагдетов

    @GET("/native/api/v19/apps/your-app-uid/gadgets/{gadget-id}.json")
    fun getGadget(
            @Path("gadget-id") gadgetId: Long,
            @QueryMap queryMap: Map<String, String>?): RealmGadget

    //данные юзера
    @GET("/native/api/v19/apps/your-app-uid/end_users/me.json")
    fun getLoginUserItem(): RealmUser

    /**
     * A bare GET with no parameters; nothing in the call itself identifies a user.
     */
    @GET("/native/api/v19/apps/your-app-uid/credentials.json")
    fun getAppCredentials(): AppCredentials

    /**
     * Sign-up and sign-in both answer with a RealmUser, so the user record comes straight back
     * from the auth call itself.
     */
    @POST("/native/api/v19/apps/your-app-uid/end_users/signup.json")
    fun endUserSignUp(@Body signUpModel: SignUpModel): RealmUser

    @POST("/native/api/v19/apps/your-app-uid/end_users/signin.json")
    fun endUserLogin(@Body loginModel: LoginModel): RealmUser

    /**
     * The password calls take caller-built JsonObject bodies whose keys are not fixed by this
     * interface. The declared Void result carries no data, so the caller learns only whether the
     * call completed or threw.
     */
    @POST("/native/api/v19/apps/your-app-uid/end_users/forgot_password.json")
    fun restorePassword(@Body body: JsonObject): Void

    @POST("/native/api/v19/apps/your-app-uid/end_users/reset_password.json")
    fun resetPassword(@Body body: JsonObject): Void

    /**
     * Reuses SignUpModel as the PUT body, so whatever fields are set on that model are what the
     * profile update sends.
     */
    @PUT("/native/api/v19/apps/your-app-uid/end_users/me/update.json")
    fun endUserUpdate(@Body signUpModel: SignUpModel): RealmUser

    @PUT("/native/api/v19/apps/your-app-uid/end_users/me/change_password.json")
    fun changePassword(@Body body: JsonObject): Void

    /**
     * Returns a raw JsonObject instead of a model, so callers read its fields by name and must
     * handle absent keys themselves.
     */
    @GET("/native/api/v19/apps/your-app-uid/end_users/me/check.json")
    fun isUserExists(): JsonObject

    @POST("/native/api/v19/apps/your-app-uid/end_users/me/confirm/sms.json")
    fun confirmUserSms(@Body body: JsonObject): Void

    /**
     * Posts to the confirm path without the /sms suffix, while confirmUserSms posts to
     * .../confirm/sms.json; the two calls differ only by that segment and their bodies.
     */
    @POST("/native/api/v19/apps/your-app-uid/end_users/me/confirm.json")
    fun requestNewSmsCode(@Body body: JsonObject): Void

    // social

    @PUT("/native/api/v19/apps/your-app-uid/end_users/authentications/link/{provider}.json")
    fun linkEndUserAuthentication(
            @Path("provider") provider: String,
            @Body socialModel: SocialModel): SocialModel

    /**
     * provider fills one path segment and is non-null by type. Unlinking sends no body yet still
     * expects a SocialModel in reply.
     */
    @DELETE("/native/api/v19/apps/your-app-uid/end_users/authentications/unlink/{provider}.json")
    fun unlinkEndUserAuthentication(@Path("provider") provider: String): SocialModel

    // locations

    @GET("/native/api/v19/apps/your-app-uid/end_users/locations.json")
    fun getDeliveryLocations(): DeliveryLocation.DeliveryLocationList

    /**
     * Create and update both send a caller-built JsonObject and return the saved DeliveryLocation.
     */
    @POST("/native/api/v19/apps/your-app-uid/end_users/locations.json")
    fun createDeliveryLocation(@Body deliveryLocation: JsonObject): DeliveryLocation

    /**
     * Same URL as removeDeliveryLocation; only the HTTP method, PUT versus DELETE, decides whether
     * location locationId is updated or removed.
     */
    @PUT("/native/api/v19/apps/your-app-uid/end_users/locations/{id}.json")
    fun updateDeliveryLocation(
            @Path("id") locationId: Long,
            @Body deliveryLocation: JsonObject): DeliveryLocation

    @DELETE("/native/api/v19/apps/your-app-uid/end_users/locations/{id}.json")
    fun removeDeliveryLocation(@Path("id") locationId: Long): DeliveryLocation

    // booking

    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/booking/day.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getBooking(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("year") year: Int?,
            @Query("month") month: Int?,
            @Query("day") day: Int?
    ): BookingDayJson

    @Headers("Accept: application/json", "Content-type: application/json")
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/booking/create.json")
    fun createBooking(
            @Path("added-widget-id") addedWidgetId: Long,
            @Body body: JsonObject
    ): Void

    /**
     * Sits outside the native API prefix. It takes the same api_session_token query as the
     * take-away cart calls, and a null token is omitted.
     */
    @GET("/api_captcha/new.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getCaptcha(
            @Query("api_session_token") apiSessionToken: String?
    ): Captcha


    // program

    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/program/datas.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getPrograms(@Path("added-widget-id") addedWidgetId: Long): Program.ProgramsList

    /**
     * Returns the same ProgramsList type as getPrograms; the two differ only by the my_list path
     * segment.
     */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/program/datas/my_list.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getUserPrograms(@Path("added-widget-id") addedWidgetId: Long): Program.ProgramsList

    /**
     * code is optional. When it is null the query is dropped and the program is fetched by id
     * alone; for example, (7, 42, null) requests .../gadgets/7/program/datas/42.json.
     */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/program/datas/{program_data_id}.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getProgramDetails(
            @Path("added-widget-id") addedWidgetId: Long,
            @Path("program_data_id") programId: Long,
            @Query("code") code: String?
    ): Program

    /**
     * Looks a program up by code instead of by id; the literal by_code segment sits where
     * getProgramDetails puts the numeric id.
     */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/program/datas/by_code.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getProgramByCode(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("code") code: String?
    ): Program

    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/program/participations.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getProgramParticipations(@Path("added-widget-id") addedWidgetId: Long): Participation.ParticipationsList

    /**
     * participationId is declared nullable, but Retrofit 1 throws IllegalArgumentException for a
     * null path value while building the request. An id must therefore be supplied.
     */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/program/participations/{participation_id}.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getProgramParticipation(
            @Path("added-widget-id") addedWidgetId: Long,
            @Path("participation_id") participationId: Long?
    ): Participation

    /**
     * Addresses the program by its program id, not by a participation id, and answers with a
     * Participation. The step form calls below address a step through participation and step ids
     * instead.
     */
    @PUT("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/program/datas/{program_data_id}/next_step.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun moveProgramToNextStep(
            @Path("added-widget-id") addedWidgetId: Long,
            @Path("program_data_id") programId: Long,
            @Body body: JsonObject
    ): Participation

    /**
     * A PUT that stores the form of one step and returns a FormResult. All three path ids must be
     * present for the URL to resolve.
     */
    @PUT("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/program/participations/{participation_id}/steps/{step_id}/save_form.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun saveProgramStep(
            @Path("added-widget-id") addedWidgetId: Long,
            @Path("participation_id") participationId: Long,
            @Path("step_id") stepId: Long,
            @Body body: JsonObject
    ): FormResult

    /**
     * A POST on the sibling send_form path with the same three ids and a JSON body. Unlike
     * saveProgramStep it declares Void, so no result data comes back.
     */
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/program/participations/{participation_id}/steps/{step_id}/send_form.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun sendProgramFormResultsToUser(
            @Path("added-widget-id") addedWidgetId: Long,
            @Path("participation_id") participationId: Long,
            @Path("step_id") stepId: Long,
            @Body body: JsonObject
    ): Void

    // take away

    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/datas/{item-id}.json")
    fun getTakeAwayGadgetItem(@Path("added-widget-id") addedWidgetId: Long, @Path("item-id") itemId: Long): RealmTakeAwayItem

    /**
     * Category details come back as RealmTakeAwayItem, the same type as single products and
     * neighbour lookups, so one model covers both.
     */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/take_away/categories/{category-id}.json")
    fun getTakeAwayCategoryById(
            @Path("added-widget-id") addedWidgetId: Long,
            @Path("category-id") categoryId: Long): RealmTakeAwayItem

    /**
     * Every filter is nullable and left out when null, so the one call covers plain paging,
     * category browsing and text search. For example, (3, 10, 1, 20, null, null, null) requests
     * .../gadgets/3/take_away/datas.json?category_id=10&page=1&per_page=20.
     */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/take_away/datas.json")
    fun getTakeAwayGadgetItems(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("category_id") categoryId: Long?,
            @Query("page") page: Int?,
            @Query("per_page") perPage: Int?,
            @Query("search[text]") searchQuery: String?,
            @Query("scope") allLevels: String?,
            @Query("load") elementType: String?): TakeAwayGadgetItemWrapper

    /**
     * An overload with no widget id. It searches take-away data across the app through
     * ta_datas_search.json, keeps only paging and text, and returns the same wrapper type.
     */
    @GET("/native/api/v19/apps/your-app-uid/ta_datas_search.json")
    fun getTakeAwayGadgetItems(
            @Query("page") page: Int?,
            @Query("per_page") perPage: Int?,
            @Query("search[text]") searchQuery: String?): TakeAwayGadgetItemWrapper

    /**
     * sequence fills the next-or-prev path segment as given. For example, item 42 with "next"
     * requests .../take_away/datas/42/next.json and converts the reply as a RealmTakeAwayItem.
     */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/take_away/datas/{item-id}/{next-or-prev}.json")
    fun getTakeAwayNextItem(@Path("added-widget-id") addedWidgetId: Long, @Path("item-id") itemId: Long, @Path("next-or-prev") sequence: String): RealmTakeAwayItem

    /**
     * The same neighbour lookup for categories. perPage adds per_page to the query only when it is
     * non-null.
     */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/take_away/categories/{category-id}/{next-or-prev}.json")
    fun getTakeAwayNextCategoryItems(
            @Path("added-widget-id") addedWidgetId: Long,
            @Path("category-id") categoryId: Long,
            @Path("next-or-prev") sequence: String,
            @Query("per_page") perPage: Int?): RealmTakeAwayItem

    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/take_away/tabs.json")
    fun getTakeAwayTabsItems(@Path("added-widget-id") addedWidgetId: Long): TakeAwayTabsGadgetItems

    /**
     * Push registration uses a separate pm_api path and JSON-RPC wrappers: the request and reply
     * are JsonRpcRequest and JsonRpcResponse rather than plain models.
     */
    @POST("/pm_api/gcm_registration")
    fun registerForPushes(@Body body: JsonRpcRequest): JsonRpcResponse

    /**
     * Posts a TakeAwayAddToCartEntity to cart/items. takeAwayAddToCartFast posts the same entity
     * type but names the product in the path, and both return TakeAwayAddToCartResponse.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/take_away/cart/items.json")
    fun takeAwayAddToCart(
            @Path("added-widget-id") addedWidgetId: Long,
            @Body request: TakeAwayAddToCartEntity): TakeAwayAddToCartResponse

    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/take_away/cart/products/{product-id}/add.json")
    fun takeAwayAddToCartFast(
            @Path("added-widget-id") addedWidgetId: Long,
            @Path("product-id") productId: Long,
            @Body request: TakeAwayAddToCartEntity): TakeAwayAddToCartResponse

    /**
     * Posts a caller-built JsonObject to the reorder path of order orderId. The reply is converted
     * into a TakeAwayOrder, the same type takeAwayShowCartItems returns.
     */
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/take_away/orders/{order-id}/reorder.json")
    fun takeAwayReorder(@Path("added-widget-id") addedWidgetId: Long, @Path("order-id") orderId: Long, @Body jsonObject: JsonObject): TakeAwayOrder

    /**
     * itemType fills a path segment ahead of the id, so this one DELETE reaches different kinds of
     * cart entry. A null token is dropped from the query, and the reply is read as ErrorResponse.
     */
    @DELETE("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/take_away/cart/{item-type}/{item-id}.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun takeAwayRemoveItemFromCart(
            @Path("added-widget-id") addedWidgetId: Long,
            @Path("item-type") itemType: String,
            @Path("item-id") itemId: Long,
            @Query("api_session_token") apiSessionToken: String?): ErrorResponse

    /**
     * Removal keyed by product id. It returns the same response type as the fast add, unlike
     * takeAwayRemoveItemFromCart, which returns ErrorResponse.
     */
    @DELETE("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/take_away/cart/products/{product-id}/remove.json")
    fun takeAwayRemoveFromCartFast(
            @Path("added-widget-id") addedWidgetId: Long,
            @Path("product-id") productId: Long,
            @Query("api_session_token") apiSessionToken: String?): TakeAwayAddToCartResponse

    /**
     * Reads the current cart as a TakeAwayOrder, identified by the widget id and the optional
     * api_session_token query.
     */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/take_away/cart.json")
    fun takeAwayShowCartItems(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("api_session_token") apiSessionToken: String?): TakeAwayOrder

    /**
     * A PUT to the same path that takeAwayShowCartItems reads. Only the widget id and the entity
     * are sent, with no session token parameter.
     */
    @PUT("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/take_away/cart.json")
    fun takeAwayUpdateCartItems(
            @Path("added-widget-id") addedWidgetId: Long,
            @Body entity: TakeAwayUpdateCartEntity): Void

    /**
     * The form-encoded calls send api_session_token as a body field rather than a query parameter.
     * Retrofit 1 omits a field whose value is null.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/take_away/cart/request_invoice.json")
    fun takeAwayRequestInvoice(
            @Path("added-widget-id") addedWidgetId: Long,
            @Field("api_session_token") apiSessionToken: String?): ErrorResponse

    /**
     * Checkout fields arrive as a caller-built map, and each entry becomes one form field. The
     * Kotlin type rules out a null map here.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/take_away/cart/process.json")
    fun takeAwayProcessOrder(
            @Path("added-widget-id") addedWidgetId: Long,
            @FieldMap fields: Map<String, String>): ErrorResponse

    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/take_away/cart/purchase/points.json")
    fun takeAwayPointsPurchase(
            @Path("added-widget-id") addedWidgetId: Long,
            @Field(value = "api_session_token") apiSessionToken: String?): ErrorResponse

    /**
     * Posts a form with both the identifier and api_session_token; either one is left out of the
     * form when null.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/take_away/cart/confirm.json")
    fun takeAwayConfirmPaypalOrder(
            @Path("added-widget-id") addedWidgetId: Long,
            @Field(value = "identifier") paypalIdentifier: String?,
            @Field(value = "api_session_token") apiSessionToken: String?): ErrorResponse

    /**
     * Each map entry becomes one url-encoded field. Unlike takeAwayProcessOrder, the map is
     * declared nullable, and the Void result carries no data.
     */
    @FormUrlEncoded
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/form_editor/create_result.json")
    fun formEditorSendRequest(
            @Path("added-widget-id") addedWidgetId: Long,
            @FieldMap fields: Map<String, String>?): Void

    /**
     * Its return type is nullable, which holds only for this call and takeAwayVippsPurchase. Both
     * reply types are nested in TakeAwayPaymentFragment.
     */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/take_away/cart/midtrans/token.json")
    fun takeAwayGetMidtransToken(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("api_session_token") sessionToken: String?): TakeAwayPaymentFragment.MidtransResponse?

    @FormUrlEncoded
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/take_away/cart/purchase/vipps.json")
    fun takeAwayVippsPurchase(
            @Path("added-widget-id") addedWidgetId: Long,
            @Field("api_session_token") sessionToken: String?,
            @Field("[vipps]fallback") fallback: String?): TakeAwayPaymentFragment.VippsResponse?

    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/take_away/cart/purchase/stripe.json")
    fun takeAwayStripePurchase(
            @Path("added-widget-id") addedWidgetId: Long,
            @Field("stripe_token") stripeToken: String?,
            @Field(value = "api_session_token") apiSessionToken: String?): ErrorResponse

    //promo
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/promo/datas.json")
    fun getPromoContent(@Path("added-widget-id") addedWidgetId: Long): RealmPromoContent

    /**
     * Uses the same api_session_token query as the take-away cart but converts the reply into a
     * PromoCarts model.
     */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/promo/carts.json")
    fun promoShowCartItems(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("api_session_token") apiSessionToken: String?): PromoCarts

    //information

    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/information.json")
    fun createInformationItem(
            @Path("added-widget-id") addedWidgetId: Long,
            @Body body: JsonObject): RealmInformationItem

    /**
     * Updates use POST, not PUT, on update.json. updateInformationItemImage targets the identical
     * URL with a multipart body, so a single call sends either JSON fields or multipart parts, not
     * both.
     */
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/information/{item-id}/update.json")
    fun updateInformationItem(
            @Path("added-widget-id") addedWidgetId: Long,
            @Path("item-id") itemId: Long,
            @Body body: JsonObject): RealmInformationItem

    /**
     * MultipartTypedOutput lets the caller assemble the file and text parts. Retrofit writes it
     * with its own multipart content type instead of JSON.
     */
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/information/{item-id}/update.json")
    fun updateInformationItemImage(
            @Path("added-widget-id") addedWidgetId: Long,
            @Path("item-id") itemId: Long,
            @Body body: MultipartTypedOutput): RealmInformationItem


    //events
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/guestlist.json")
    fun createEventsItem(
            @Path("added-widget-id") addedWidgetId: Long,
            @Body body: JsonObject
    ): RealmEventsItem

    /**
     * Events items are updated with a PUT on guestlist/{item-id}.json. updateEventsItemImage
     * shares that URL and differs only by sending a multipart body.
     */
    @PUT("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/guestlist/{item-id}.json")
    fun updateEventsItem(
            @Path("added-widget-id") addedWidgetId: Long,
            @Path("item-id") itemId: Long,
            @Body body: JsonObject): RealmEventsItem

    @PUT("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/guestlist/{item-id}.json")
    fun updateEventsItemImage(
            @Path("added-widget-id") addedWidgetId: Long,
            @Path("item-id") itemId: Long,
            @Body body: MultipartTypedOutput): RealmEventsItem

    /**
     * eventId and the widget id both go into the path; uuid is optional and omitted when null.
     */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/events/{eventId}/attends.json")
    fun eventsAllAttends(
            @Path("added-widget-id") addedWidgetId: Long,
            @Path("eventId") eventId: Long,
            @Query("uuid") uuid: String?
    ): EventsAllAttendsResponse

    /**
     * The request id travels as the id query parameter, not as a path segment. For example, (4,
     * 12, null) requests .../gadgets/4/events/check_status.json?id=12.
     */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/events/check_status.json")
    fun eventsCheckGuestStatus(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("id") requestId: Long,
            @Query("uuid") uuid: String?
    ): EventsCheckGuestStatusResponse.EventsCheckGuestStatusResponseList

    /**
     * Form-encoded with a nullable id and uuid; a null value drops that field from the form.
     */
    @FormUrlEncoded
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/events/refuse.json")
    fun eventsRefusedAttend(
            @Path("added-widget-id") addedWidgetId: Long,
            @Field("id") attendId: Long?,
            @Field("uuid") uuid: String?
    ): EventsRefuseAttendResponse

    /**
     * Posts to events/create with no .json suffix, and each map entry becomes one form field. The
     * Void result carries no data back.
     */
    @FormUrlEncoded
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/events/create")
    fun eventsCreateAttendee(
            @Path("added-widget-id") addedWidgetId: Long,
            @FieldMap fields: Map<String, String>?
    ): Void

    /**
     * Ratings are created under one information item, nested below its id, and the reply is
     * converted into an InfoRating.
     */
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/information/{item-id}/ratings/create.json")
    fun createRating(
            @Path("added-widget-id") addedWidgetId: Long,
            @Path("item-id") itemId: Long,
            @Body body: JsonObject
    ): InfoRating

    // calendar

    /**
     * @param calendarDataId calendar data item id
     * */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/calendar/datas/{calendar-data-id}.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun calendarGetData(@Path("added-widget-id") addedWidgetId: Long, @Path("calendar-data-id") calendarDataId: Long): CalendarDataModel.CalendarData

    /**
     * The range bounds are strings sent as given, so their format is set by the caller. A null
     * bound is omitted, so passing only a start sends search[start_at] alone.
     */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/calendar/datas.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun calendarListData(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("search[start_at]") searchStartAt: String?,
            @Query("search[end_at]") searchEndAt: String?
    ): CalendarDataModel.CalendarDataList

    /**
     * Create and edit both send a whole CalendarDataModel as JSON and get back a single
     * CalendarData.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/calendar/datas.json")
    fun calendarCreateData(
            @Path("added-widget-id") addedWidgetId: Long,
            @Body calendarDataModel: CalendarDataModel
    ): CalendarDataModel.CalendarData

    /**
     * The id is a String placed in the path, while calendarGetData takes a Long for the same
     * placeholder; either way it becomes text in the URL.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @PUT("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/calendar/datas/{calendar-data-id}.json")
    fun calendarEditData(
            @Path("added-widget-id") addedWidgetId: Long,
            @Body calendarDataModel: CalendarDataModel,
            @Path("calendar-data-id") calendarDataId: String
    ): CalendarDataModel.CalendarData

    /**
     * The id is declared nullable, but Retrofit 1 throws IllegalArgumentException for a null path
     * value before any request is sent.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @DELETE("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/calendar/datas/{calendar-data-id}.json")
    fun calendarRemoveData(
            @Path("added-widget-id") addedWidgetId: Long,
            @Path("calendar-data-id") calendarDataId: String?
    ): Void

    /**
     * Sends a RequestAccessModel as JSON and reads the reply as ErrorResponse, the same type
     * several cart and payment calls return.
     */
    @POST("/native/api/v19/apps/your-app-uid/end_users/request_access.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun requestAccess(@Body requestAccessModel: RequestAccessModel): ErrorResponse

    //Notificator
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/notificator/message_logs")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getAllNotificatorLogs(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("page") page: Int,
            @Query("per_page") perPage: Int
    ): List<NotificatorLog>

    /**
     * Template and log lists are paged with non-null page and per_page ints, so both query values
     * are always sent. These notificator paths carry no .json suffix.
     */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/notificator/message_templates")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getAllNotificatorTemplates(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("page") page: Int,
            @Query("per_page") perPage: Int
    ): List<NotificatorTemplate>

    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/notificator/message_templates")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun createNotificatorTemplate(
            @Path("added-widget-id") addedWidgetId: Long,
            @Body body: JsonObject
    ): NotificatorTemplate

    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/notificator/message_logs")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun createNotificatorLog(
            @Path("added-widget-id") addedWidgetId: Long,
            @Body body: JsonObject
    ): NotificatorTemplate

    /**
     * The result type is declared as Any, so the reply has no typed model here.
     */
    @DELETE("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/notificator/message_templates/{id}")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun removeNotificatorTemplate(
            @Path("added-widget-id") addedWidgetId: Long,
            @Path("id") templateId: Long
    ): Any

    // Aparat

    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/aparat/channel/{id}.json")
    fun getAparatVideos(
            @Path("added-widget-id") addedWidgetId: Long,
            @Path("id") channelId: Long
    ): RealmAparatItem.RealmAparatItemsWrapper

    //DogPal
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/dog_pal/all_posts")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getNewsfeedItems(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("page") page: Int,
            @Query("per_page") perPage: Int
    ): List<NewsfeedItem>

    /**
     * The newsfeed lists share one shape: widget id in the path and required paging ints. For
     * example, page 2 and perPage 20 give ?page=2&per_page=20; this feed differs only by the
     * followers_posts segment.
     */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/dog_pal/followers_posts")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getNewsfeedFollowerItems(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("page") page: Int,
            @Query("per_page") perPage: Int
    ): List<NewsfeedItem>

    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/dog_pal/current_user_posts")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getMyNewsfeedItems(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("page") page: Int,
            @Query("per_page") perPage: Int
    ): List<NewsfeedItem>

    /**
     * The post to delete is named by the post_id query rather than a path segment, and the reply
     * is left untyped as Any.
     */
    @DELETE("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/dog_pal/remove_post")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun removeNewsfeedPost(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("post_id") postId: Long
    ): Any

    /**
     * Returns a page of NewsfeedMember from the current_user_followers path; searchFollowings adds
     * a name filter on its own search_followers path.
     */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/dog_pal/current_user_followers")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getAllFollowings(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("page") page: Int,
            @Query("per_page") perPage: Int
    ): List<NewsfeedMember>

    /**
     * name is nullable and omitted when null, leaving only the paging parameters in the query.
     */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/dog_pal/search_followers")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun searchFollowings(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("name") name: String?,
            @Query("page") page: Int,
            @Query("per_page") perPage: Int
    ): List<NewsfeedMember>

    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/dog_pal/all_members")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getAllMembers(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("page") page: Int,
            @Query("per_page") perPage: Int
    ): List<NewsfeedMember>

    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/dog_pal/search_users")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun searchMembers(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("name") name: String?,
            @Query("page") page: Int,
            @Query("per_page") perPage: Int
    ): List<NewsfeedMember>

    /**
     * Update and create both send a caller-built JsonObject. Update declares an untyped Any reply
     * and create declares Void.
     */
    @PUT("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/dog_pal/update_post")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun updateNewsfeedPost(
            @Path("added-widget-id") addedWidgetId: Long,
            @Body body: JsonObject
    ): Any

    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/dog_pal/create_post")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun createNewsfeedPost(
            @Path("added-widget-id") addedWidgetId: Long,
            @Body body: JsonObject
    ): Void

    /**
     * Unlike post creation, comment creation returns a typed NewsfeedComment converted from the
     * reply.
     */
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/dog_pal/create_comment")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun createNewsfeedPostComment(
            @Path("added-widget-id") addedWidgetId: Long,
            @Body body: JsonObject
    ): NewsfeedComment

    /**
     * The reply is converted into NewsfeedItem.RealmNewsfeedItemWrapper rather than a bare
     * NewsfeedItem.
     */
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/dog_pal/toggle_like")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun toggleNewsfeedPostLike(
            @Path("added-widget-id") addedWidgetId: Long,
            @Body body: JsonObject
    ): NewsfeedItem.RealmNewsfeedItemWrapper

    /**
     * The body is a NewsfeedFollowing model, not a JsonObject, so its fields are serialized by the
     * configured converter.
     */
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/dog_pal/toggle_follow")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun toggleFollow(
            @Path("added-widget-id") addedWidgetId: Long,
            @Body body: NewsfeedFollowing
    ): Any

    /**
     * Returns a bare Boolean, so conversion succeeds only if the reply body is a boolean value.
     * Both ids are non-null and always sent as query values.
     */
    @GET("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/dog_pal/is_following")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun isFollowing(
            @Path("added-widget-id") addedWidgetId: Long,
            @Query("followed_by_id") followedById: Long,
            @Query("follower_id") followerId: Long
    ): Boolean

    /**
     * period fills a path segment. Because it is nullable, a null value is rejected by Retrofit 1
     * before any request is sent.
     */
    @GET("/native/api/v19/apps/your-app-uid/end_users/orders/period/{period}.json")
    fun getOrderHistory(@Path("period") period: String?): TakeAwayOrdersResponse

    /**
     * The field key email_data[email] is sent literally as the form key. A null email omits the
     * field from the form.
     */
    @POST("/native/api/v19/apps/your-app-uid/gadgets/{added-widget-id}/email/datas.json")
    @FormUrlEncoded
    fun createEmailListItem(@Path("added-widget-id") addedWidgetId: Long, @Field("email_data[email]") email: String?): CreateEmailListItemRequest

    /**
     * App-wide search over the q[text] query; a null query omits it.
     */
    @GET("/native/api/v19/apps/your-app-uid/datas_search.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getSearchItems(@Query("q[text]") query: String?): SearchItem.SearchItemsList

    /**
     * None of the annotations above use these constants. Each path repeats the version and the app
     * segment as literals.
     */
    companion object {
        /**
         * A plain val rather than const, so it is read through a getter and cannot appear as an
         * annotation argument.
         */
        val BASE_HTTPS_URL = "https://builder.example"
        const val BASE_URL = " http://api-host.example"
        /**
         * Repeats the host text of BASE_URL instead of referencing it, then appends /appm/ and the
         * app segment. Changing BASE_URL alone therefore leaves this constant unchanged.
         */
        const val BASE_APPM_DOMAIN = " http://api-host.example" + "/appm/" + "your-app-uid"

        /**
         * Matches the v19 segment written into the native API paths, but changing this value
         * changes none of those URLs.
         */
        const val API_VERSION = 19

        /**
         * The same text appears literally in each app-scoped path above, so the constant and the
         * paths have to be changed together.
         */
        const val APP_UID = "your-app-uid"
    }
}
