package me.raltatia.dojo2daily.data.repository

import java.time.LocalDate
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.domain.model.DayMode
import me.raltatia.dojo2daily.domain.model.HabitDefinition
import me.raltatia.dojo2daily.domain.model.OperationType
import me.raltatia.dojo2daily.domain.model.isRetiredFreq
import me.raltatia.dojo2daily.domain.model.parseWrittenFreqTarget
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository
import me.raltatia.dojo2daily.domain.repository.FieldEdit
import me.raltatia.dojo2daily.domain.repository.HabitDefChanges

class RoomSyncDailyRitualRepository(
    private val logger: DojoLogger,
) : DailyRitualRepository {

    /**
     * Guards every read and write of cachedHabitDefinitions across coroutines.
     */
    private val habitDefsMutex = Mutex()

    private var cachedHabitDefinitions: List<HabitDefinition>? = null

    override suspend fun editHabitDefinition(name: String, changes: HabitDefChanges) {
        logger.debug("RoomSyncDailyRitualRepository", "editHabitDefinition('$name') $changes")
        // Habit-definition operations are filed under the task date, while intention and mode
        // operations use the caller's date.
        val today = taskDate().toString()
        val payload = buildJsonObject {
            put("name", name)
            // freq is a plain nullable value, not a FieldEdit, so an edit can replace it but never
            // clear it.
            changes.freq?.let { put("freq", it) }
            putFieldEdit("durationHint", changes.durationHint) { JsonPrimitive(it) }
            putFieldEdit("load", changes.load) { JsonPrimitive(it) }
            putFieldEdit("affinity", changes.affinity) { JsonPrimitive(it) }
        }.toString()
        // The operation is queued before the cache changes. If queueOp throws, the cached list is
        // left as it was.
        queueOp(today, OperationType.EDIT_HABIT_DEF, payload)
        habitDefsMutex.withLock {
            // A null cache stays null here, because map is only applied to a loaded list. Every
            // definition with a matching name is changed, and nothing happens if none matches.
            cachedHabitDefinitions = cachedHabitDefinitions?.map { def ->
                if (def.name == name) def.applyChanges(changes) else def
            }
        }
    }

    override suspend fun addHabitDefinition(
        name: String,
        freq: String,
        durationHint: Int?,
        load: String?,
        affinity: String?,
    ) {
        logger.debug(
            "RoomSyncDailyRitualRepository",
            "addHabitDefinition('$name', freq='$freq')",
        )
        val today = taskDate().toString()
        val payload = buildJsonObject {
            put("name", name)
            put("freq", freq)
            durationHint?.let { put("durationHint", it) }
            load?.let { put("load", it) }
            affinity?.let { put("affinity", it) }
        }.toString()
        queueOp(today, OperationType.ADD_HABIT_DEF, payload)

        // When freq yields no parseable target, the target falls back to 0.
        val newDef = HabitDefinition(
            name = name,
            freq = freq,
            target = parseWrittenFreqTarget(freq) ?: 0,
            durationHint = durationHint,
            load = load,
            affinity = affinity,
            isRetired = isRetiredFreq(freq),
        )
        habitDefsMutex.withLock {
            // Unlike an edit, this turns a null cache into a one-item list. Names are not checked,
            // so adding an existing name leaves two entries.
            cachedHabitDefinitions = (cachedHabitDefinitions.orEmpty()) + newDef
        }
    }

    /**
     * If the new freq is unparseable, the old target is kept. isRetired is always recomputed from
     * the resulting freq, even when freq is unchanged.
     */
    private fun HabitDefinition.applyChanges(c: HabitDefChanges): HabitDefinition {
        val freqStr = c.freq ?: this.freq
        return copy(
            freq = freqStr,
            target = if (c.freq != null) parseWrittenFreqTarget(c.freq) ?: target else target,
            durationHint = when (val e = c.durationHint) {
                is FieldEdit.Unset -> durationHint
                is FieldEdit.Clear -> null
                is FieldEdit.Value -> e.value
            },
            load = when (val e = c.load) {
                is FieldEdit.Unset -> load
                is FieldEdit.Clear -> null
                is FieldEdit.Value -> e.value
            },
            affinity = when (val e = c.affinity) {
                is FieldEdit.Unset -> affinity
                is FieldEdit.Clear -> null
                is FieldEdit.Value -> e.value
            },
            isRetired = isRetiredFreq(freqStr),
        )
    }

    // Unset leaves the key out, Clear writes an explicit null.
    private fun <T> JsonObjectBuilder.putFieldEdit(
        key: String,
        edit: FieldEdit<T>,
        toElement: (T) -> JsonElement,
    ) {
        when (edit) {
            is FieldEdit.Unset -> Unit
            is FieldEdit.Clear -> put(key, JsonNull)
            is FieldEdit.Value -> put(key, toElement(edit.value))
        }
    }

    override suspend fun editIntention(date: LocalDate, text: String) {
        val dateStr = date.toString()
        val payload = buildJsonObject { put("text", text) }.toString()
        queueOp(dateStr, OperationType.EDIT_INTENTION, payload)
        mutateCacheLogged("editIntention", date) { it.copy(intention = text) }
    }

    override suspend fun switchMode(date: LocalDate, mode: DayMode) {
        val dateStr = date.toString()
        val payload = buildJsonObject { put("mode", mode.wireValue) }.toString()
        queueOp(dateStr, OperationType.SWITCH_MODE, payload)
        mutateCacheLogged("switchMode(${mode.wireValue})", date) { it.copy(dayMode = mode) }
    }
}
