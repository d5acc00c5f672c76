/*
 * Declares, as a Retrofit service interface, the HTTP endpoints under api/vault/v1 that the app
 * calls for the daily ritual, its blocks, waypoints and habits, tasks, reflections and habit
 * definitions. Retrofit builds the implementation. Each method only returns a Call, and nothing is
 * sent until the caller executes or enqueues it. Most daily endpoints take an optional date query.
 * Many block and waypoint edits share WaypointsRebuildResponse as their result type, so callers
 * can handle those replies in one way.
 */
package me.raltatia.dojo2daily.data.remote

import me.raltatia.dojo2daily.data.remote.dto.BlockDefDto
import me.raltatia.dojo2daily.data.remote.dto.BlockEditRequest
import me.raltatia.dojo2daily.data.remote.dto.BlockLoadRequest
import me.raltatia.dojo2daily.data.remote.dto.DailyCompleteRequest
import me.raltatia.dojo2daily.data.remote.dto.DailyCompleteResponse
import me.raltatia.dojo2daily.data.remote.dto.DailyPrepResponse
import me.raltatia.dojo2daily.data.remote.dto.DailyResetResponse
import me.raltatia.dojo2daily.data.remote.dto.EnergyUpdateRequest
import me.raltatia.dojo2daily.data.remote.dto.HabitCommitResponse
import me.raltatia.dojo2daily.data.remote.dto.HabitDefCreateRequest
import me.raltatia.dojo2daily.data.remote.dto.HabitDefEditRequest
import me.raltatia.dojo2daily.data.remote.dto.HabitDefinitionDto
import me.raltatia.dojo2daily.data.remote.dto.HabitDefinitionsResponse
import me.raltatia.dojo2daily.data.remote.dto.HabitTickRequest
import me.raltatia.dojo2daily.data.remote.dto.HabitTickResponse
import me.raltatia.dojo2daily.data.remote.dto.HealthResponse
import me.raltatia.dojo2daily.data.remote.dto.IntentionUpdateRequest
import me.raltatia.dojo2daily.data.remote.dto.IntentionUpdateResponse
import me.raltatia.dojo2daily.data.remote.dto.ModeSwitchRequest
import me.raltatia.dojo2daily.data.remote.dto.ModeSwitchResponse
import me.raltatia.dojo2daily.data.remote.dto.ReflectCompleteRequest
import me.raltatia.dojo2daily.data.remote.dto.ReflectCompleteResponse
import me.raltatia.dojo2daily.data.remote.dto.ReflectPrepResponse
import me.raltatia.dojo2daily.data.remote.dto.SweepResponse
import me.raltatia.dojo2daily.data.remote.dto.TaskCreateRequest
import me.raltatia.dojo2daily.data.remote.dto.TaskCreateResponse
import me.raltatia.dojo2daily.data.remote.dto.TaskPatchRequest
import me.raltatia.dojo2daily.data.remote.dto.TasksResponse
import me.raltatia.dojo2daily.data.remote.dto.TriageRequest
import me.raltatia.dojo2daily.data.remote.dto.TriageResponse
import me.raltatia.dojo2daily.data.remote.dto.WaypointEditRequest
import me.raltatia.dojo2daily.data.remote.dto.WaypointsRebuildResponse
import me.raltatia.dojo2daily.data.remote.dto.WeeklyReflectRequest
import me.raltatia.dojo2daily.domain.label.BlockId
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit turns each BlockId path argument into text with a registered String converter, or else
 * with toString(). labelConverters supplies one that yields BlockId.value.
 */
interface RitualApi {

    /**
     * With the default null date, Retrofit leaves the date query out entirely, so the request
     * carries no date and the server picks one.
     */
    @GET("api/vault/v1/ritual-prepare/daily")
    fun getDailyPrep(@Query("date") date: String? = null): Call<DailyPrepResponse>

    /**
     * Calls the same endpoint as getDailyPrep but skips the converter, giving the unparsed body.
     * The caller must read or close that ResponseBody, or the OkHttp connection is not released.
     */
    @GET("api/vault/v1/ritual-prepare/daily")
    fun getDailyPrepRaw(@Query("date") date: String? = null): Call<ResponseBody>

    /**
     * A GET and a POST share this path. The HTTP method alone picks between reading the prep and
     * completing the ritual.
     */
    @POST("api/vault/v1/ritual-prepare/daily")
    fun completeDailyRitual(
        @Body body: DailyCompleteRequest,
        @Query("date") date: String? = null,
    ): Call<DailyCompleteResponse>

    /**
     * The id goes into the path after conversion. For example, a BlockId whose value is "b7"
     * yields .../block-by-id/b7/energy.
     */
    @PUT("api/vault/v1/ritual-prepare/daily/block-by-id/{blockId}/energy")
    fun submitBlockEnergyById(
        @Path("blockId") blockId: BlockId,
        @Body body: EnergyUpdateRequest,
        @Query("date") date: String? = null,
    ): Call<WaypointsRebuildResponse>

    @PUT("api/vault/v1/ritual-prepare/daily/block-by-id/{blockId}/load")
    fun cycleBlockLoadById(
        @Path("blockId") blockId: BlockId,
        @Body body: BlockLoadRequest,
        @Query("date") date: String? = null,
    ): Call<WaypointsRebuildResponse>

    @PUT("api/vault/v1/ritual-prepare/daily/intention")
    fun editIntention(
        @Body body: IntentionUpdateRequest,
        @Query("date") date: String? = null,
    ): Call<IntentionUpdateResponse>

    @PUT("api/vault/v1/ritual-prepare/daily/waypoint-by-id/{blockId}")
    fun editWaypointById(
        @Path("blockId") blockId: BlockId,
        @Body body: WaypointEditRequest,
        @Query("date") date: String? = null,
    ): Call<WaypointsRebuildResponse>

    /**
     * Carries no body, because the path and the optional date alone identify the waypoint to
     * remove.
     */
    @DELETE("api/vault/v1/ritual-prepare/daily/waypoint-by-id/{blockId}")
    fun deleteWaypointById(
        @Path("blockId") blockId: BlockId,
        @Query("date") date: String? = null,
    ): Call<WaypointsRebuildResponse>

    @PATCH("api/vault/v1/ritual-prepare/daily/block-by-id/{blockId}")
    fun editBlockById(
        @Path("blockId") blockId: BlockId,
        @Body body: BlockEditRequest,
        @Query("date") date: String? = null,
    ): Call<WaypointsRebuildResponse>

    @PUT("api/vault/v1/ritual-prepare/daily/mode")
    fun switchMode(
        @Body body: ModeSwitchRequest,
        @Query("date") date: String? = null,
    ): Call<ModeSwitchResponse>

    /**
     * Paired with undoCompleteBlockById below. The two differ only in the last path segment and
     * return the same rebuild type.
     */
    @PUT("api/vault/v1/ritual-prepare/daily/block-by-id/{blockId}/complete")
    fun completeBlockById(@Path("blockId") blockId: BlockId, @Query("date") date: String? = null): Call<WaypointsRebuildResponse>

    @PUT("api/vault/v1/ritual-prepare/daily/block-by-id/{blockId}/undo-complete")
    fun undoCompleteBlockById(@Path("blockId") blockId: BlockId, @Query("date") date: String? = null): Call<WaypointsRebuildResponse>

    /**
     * Unlike the block endpoints, this returns HabitTickResponse rather than the shared rebuild
     * type.
     */
    @PUT("api/vault/v1/ritual-prepare/daily/habit-by-id/{blockId}/tick")
    fun tickHabitById(@Path("blockId") blockId: BlockId, @Body body: HabitTickRequest, @Query("date") date: String? = null): Call<HabitTickResponse>

    /**
     * completed_at is optional and is omitted when null. Call<Unit> means the reply body is
     * discarded and only the HTTP status matters to callers.
     */
    @POST("api/vault/v1/ritual-prepare/daily/habit-by-id/{blockId}/retcon")
    fun retconHabitById(@Path("blockId") blockId: BlockId, @Query("completed_at") completedAt: String? = null, @Query("date") date: String? = null): Call<Unit>

    @DELETE("api/vault/v1/ritual-prepare/daily/habit-by-id/{blockId}/retcon")
    fun undoRetconHabitById(@Path("blockId") blockId: BlockId, @Query("date") date: String? = null): Call<Unit>

    /**
     * This has the same shape as the habit retcon above, but it returns the rebuild response, so
     * block retcons hand back updated state while habit retcons do not.
     */
    @POST("api/vault/v1/ritual-prepare/daily/block-by-id/{blockId}/retcon")
    fun retconBlockById(@Path("blockId") blockId: BlockId, @Query("completed_at") completedAt: String? = null, @Query("date") date: String? = null): Call<WaypointsRebuildResponse>

    @DELETE("api/vault/v1/ritual-prepare/daily/block-by-id/{blockId}/retcon")
    fun undoRetconBlockById(@Path("blockId") blockId: BlockId, @Query("date") date: String? = null): Call<WaypointsRebuildResponse>

    /**
     * Sends text and duration as query parameters rather than a body. Any argument left null is
     * dropped from the URL, and duration 25 becomes duration=25.
     */
    @PUT("api/vault/v1/ritual-prepare/daily/habit-by-id/{blockId}/commit")
    fun commitHabitById(@Path("blockId") blockId: BlockId, @Query("date") date: String? = null, @Query("text") text: String? = null, @Query("duration") duration: Int? = null): Call<HabitCommitResponse>

    @DELETE("api/vault/v1/ritual-prepare/daily/habit-by-id/{blockId}")
    fun uncommitHabitById(@Path("blockId") blockId: BlockId, @Query("date") date: String? = null): Call<Unit>

    /**
     * A DELETE on the base daily path, which the GET and POST above also use, distinguished only
     * by its HTTP method.
     */
    @DELETE("api/vault/v1/ritual-prepare/daily")
    fun resetDaily(@Query("date") date: String? = null): Call<DailyResetResponse>

    @POST("api/vault/v1/ritual-prepare/daily/reflow")
    fun reflowDay(@Query("date") date: String? = null): Call<WaypointsRebuildResponse>

    @GET("api/vault/v1/health")
    fun getHealth(): Call<HealthResponse>

    @GET("api/vault/v1/tasks")
    fun getTasks(): Call<TasksResponse>

    @POST("api/vault/v1/tasks")
    fun createTask(@Body body: TaskCreateRequest): Call<TaskCreateResponse>

    /**
     * Retrofit percent-encodes taskId by default, so a reserved character such as a slash cannot
     * add extra path segments.
     */
    @PATCH("api/vault/v1/tasks/{taskId}")
    fun patchTask(@Path("taskId") taskId: String, @Body body: TaskPatchRequest): Call<Unit>

    @POST("api/vault/v1/tasks/triage")
    fun triageTasks(@Body body: TriageRequest): Call<TriageResponse>

    @POST("api/vault/v1/tasks/sweep")
    fun sweepTasks(): Call<SweepResponse>

    @GET("api/vault/v1/ritual-prepare/reflect")
    fun getReflectPrep(): Call<ReflectPrepResponse>

    @POST("api/vault/v1/ritual-prepare/reflect")
    fun completeReflection(@Body body: ReflectCompleteRequest): Call<ReflectCompleteResponse>

    @POST("api/vault/v1/ritual-prepare/weekly")
    fun submitWeeklyReflection(@Body body: WeeklyReflectRequest): Call<Unit>

    @GET("api/vault/v1/habits/definitions")
    fun getHabitDefinitions(): Call<HabitDefinitionsResponse>

    /**
     * Habit definitions are addressed by name, which is percent-encoded. For example, "Morning
     * Run" is sent as .../definitions/Morning%20Run.
     */
    @PATCH("api/vault/v1/habits/definitions/{name}")
    fun editHabitDefinition(@Path("name") name: String, @Body body: HabitDefEditRequest): Call<HabitDefinitionDto>

    @POST("api/vault/v1/habits/definitions")
    fun addHabitDefinition(@Body body: HabitDefCreateRequest): Call<HabitDefinitionDto>

    /**
     * Posts a whole BlockDefDto as the body and returns the same rebuild type as the block edits.
     */
    @POST("api/vault/v1/ritual-prepare/daily/blocks")
    fun addBlock(@Body block: BlockDefDto, @Query("date") date: String? = null): Call<WaypointsRebuildResponse>
}
