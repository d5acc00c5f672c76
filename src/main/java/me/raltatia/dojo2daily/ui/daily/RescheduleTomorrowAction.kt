/*
 * Applies a reschedule outcome by running its delete and add operations on the view model's
 * repository, in order, and reports any failure through the view model's logger and error message
 * stream.
 */
package me.raltatia.dojo2daily.ui.daily

import java.util.concurrent.CancellationException

import me.raltatia.dojo2daily.domain.logic.RescheduleOp
import me.raltatia.dojo2daily.domain.logic.RescheduleOutcome
import me.raltatia.dojo2daily.domain.model.Waypoint

internal class RescheduleTomorrowAction(
    private val outcome: RescheduleOutcome,
    private val model: DailyViewModel,
    private val waypoint: Waypoint,
) {
    suspend fun run(): Unit {
        try {
            // Any outcome other than Scheduled fails this cast, and the general catch below turns
            // that into the logged error.
            val scheduled = outcome as RescheduleOutcome.Scheduled
            // Ops run one at a time, so a failure partway through leaves the earlier ops applied.
            for (op in scheduled.ops) {
                when (op) {
                    is RescheduleOp.DeleteBlock -> model.repository.deleteWaypoint(op.date, op.blockId)
                    is RescheduleOp.AddBlock -> model.repository.addBlock(op.date, op.def)
                }
            }
        } catch (ex: CancellationException) {
            // Cancellation is rethrown so it stops the coroutine instead of being reported as a
            // reschedule failure.
            throw ex
        } catch (e: Exception) {
            model.logger.error("DailyViewModel", "rescheduleTomorrow failed for '${waypoint.label}'", e)
            model._errorMessage.tryEmit("Could not reschedule to tomorrow")
        }
    }
}
