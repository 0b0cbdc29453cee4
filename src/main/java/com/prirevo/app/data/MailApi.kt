/*
 * Declares the backend HTTP endpoints as suspend functions, grouped into auth, mail accounts,
 * categories and rules, emails, notifications and devices; Retrofit generates the implementation,
 * so each call sends one request and decodes the JSON reply into the declared type. Paths have no
 * leading slash, so they resolve relative to the base URL's path. A failed call throws instead of
 * returning a value: non-2xx replies surface as HttpException and transport failures as
 * IOException, which userMessage turns into text. No method takes a token or header parameter.
 */
package com.prirevo.app.data

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Retrofit client for the Mail Manager backend. */
interface MailApi {

    // ── Auth ─────────────────────────────────────────────────────────────────
    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): TokenResponse

    /**
     * Answers only with a MessageResponse, not a token, so signing in still needs a separate login
     * call.
     */
    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterRequest): MessageResponse

    @POST("api/auth/resend-verification")
    suspend fun resendVerification(@Body body: EmailRequest): MessageResponse

    @POST("api/auth/forgot-password")
    suspend fun forgotPassword(@Body body: EmailRequest): MessageResponse

    /**
     * The email, code and new password all travel together in one ResetPasswordRequest body.
     */
    @POST("api/auth/reset-password")
    suspend fun resetPassword(@Body body: ResetPasswordRequest): MessageResponse

    /**
     * Takes no arguments, so the user returned is not chosen by anything in this call.
     */
    @GET("api/auth/me")
    suspend fun me(): UserDto

    // ── Mail accounts ────────────────────────────────────────────────────────
    @GET("api/accounts")
    suspend fun accounts(): List<AccountDto>

    @GET("api/accounts/providers")
    suspend fun providers(): List<ProviderDto>

    @POST("api/accounts")
    suspend fun addAccount(@Body body: AccountRequest): AccountDto

    /**
     * Takes the same AccountRequest as addAccount but answers with a MessageResponse instead of a
     * created AccountDto.
     */
    @POST("api/accounts/test")
    suspend fun testAccount(@Body body: AccountRequest): MessageResponse

    /**
     * A PATCH request: the account id goes in the path and the AccountUpdate in the body, and the
     * reply is the resulting AccountDto.
     */
    @PATCH("api/accounts/{id}")
    suspend fun updateAccount(
        @Path("id") id: Int,
        @Body body: AccountUpdate,
    ): AccountDto

    @DELETE("api/accounts/{id}")
    suspend fun deleteAccount(@Path("id") id: Int): MessageResponse

    /**
     * Syncs one account by id, while syncAll below covers every account in one request with no
     * body.
     */
    @POST("api/accounts/{id}/sync")
    suspend fun syncAccount(@Path("id") id: Int): MessageResponse

    @POST("api/accounts/sync-all")
    suspend fun syncAll(): MessageResponse

    // ── Categories & rules ───────────────────────────────────────────────────
    @GET("api/categories")
    suspend fun categories(): List<CategoryDto>

    @POST("api/categories")
    suspend fun createCategory(@Body body: CategoryRequest): CategoryDto

    @PATCH("api/categories/{id}")
    suspend fun updateCategory(
        @Path("id") id: Int,
        @Body body: CategoryUpdate,
    ): CategoryDto

    @DELETE("api/categories/{id}")
    suspend fun deleteCategory(@Path("id") id: Int): MessageResponse

    /**
     * The category id goes in the path, while deleteRule addresses a rule by its own id under
     * categories/rules.
     */
    @POST("api/categories/{id}/rules")
    suspend fun addRule(
        @Path("id") categoryId: Int,
        @Body body: RuleRequest,
    ): RuleDto

    @DELETE("api/categories/rules/{id}")
    suspend fun deleteRule(@Path("id") ruleId: Int): MessageResponse

    /**
     * When the caller omits includeManual, Kotlin fills in false before Retrofit sees the call, so
     * include_manual=false is still sent.
     */
    @POST("api/categories/reapply")
    suspend fun reapplyRules(
        @Query("include_manual") includeManual: Boolean = false,
    ): MessageResponse

    // ── Emails ───────────────────────────────────────────────────────────────
    @GET("api/emails")
    suspend fun emails(
        @Query("category_id") categoryId: Int? = null,
        @Query("uncategorized") uncategorized: Boolean? = null,
        @Query("account_id") accountId: Int? = null,
        @Query("unread_only") unreadOnly: Boolean? = null,
        @Query("q") query: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 30,
    ): EmailPage

    /**
     * Email ids are Long here, while account, category and rule ids are Int.
     */
    @GET("api/emails/{id}")
    suspend fun email(@Path("id") id: Long): EmailDetailDto

    /**
     * Replies with the full EmailDetailDto after the update.
     */
    @PATCH("api/emails/{id}")
    suspend fun updateEmail(
        @Path("id") id: Long,
        @Body body: EmailUpdate,
    ): EmailDetailDto

    @POST("api/emails/mark-read")
    suspend fun markEmailsRead(@Body body: BulkReadRequest): MessageResponse

    /**
     * Unlike most write calls, this one replies with its own DeleteEmailsResponse type.
     */
    @POST("api/emails/delete")
    suspend fun deleteEmails(@Body body: DeleteEmailsRequest): DeleteEmailsResponse

    // ── Notifications ────────────────────────────────────────────────────────
    @GET("api/notifications")
    suspend fun notifications(
        @Query("unread_only") unreadOnly: Boolean = false,
        @Query("since_id") sinceId: Long = 0,
        @Query("limit") limit: Int = 50,
    ): List<NotificationDto>

    @GET("api/notifications/unread-count")
    suspend fun unreadNotificationCount(): UnreadCount

    @POST("api/notifications/read")
    suspend fun markNotificationsRead(@Body body: MarkNotificationsRequest): MessageResponse

    /**
     * Sends a DELETE to the collection path with no id or body.
     */
    @DELETE("api/notifications")
    suspend fun clearNotifications(): MessageResponse

    // ── Devices ──────────────────────────────────────────────────────────────
    @POST("api/devices")
    suspend fun registerDevice(@Body body: DeviceRequest): MessageResponse

    /**
     * The device token goes in the URL path, where Retrofit percent-encodes it.
     */
    @DELETE("api/devices/{token}")
    suspend fun unregisterDevice(@Path("token") token: String): MessageResponse
}
