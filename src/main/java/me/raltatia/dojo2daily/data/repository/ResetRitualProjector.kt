package me.raltatia.dojo2daily.data.repository

import me.raltatia.dojo2daily.data.remote.dto.DailyPrepResponse

/**
 * Function form of [RoomSyncDailyRitualRepository.projectReset], applied to the response of a
 * ritual reset.
 */
internal class ResetRitualProjector(private val repository: RoomSyncDailyRitualRepository) :
  (DailyPrepResponse) -> DailyPrepResponse {
  /**
   * Delegates without caching, so every call runs projectReset again on the given response.
   */
  override fun invoke(response: DailyPrepResponse): DailyPrepResponse =
    repository.projectReset(response)
}
