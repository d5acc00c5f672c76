/*
 * Tests the file outbox, its drainer, the drain-work decision, the WorkManager scheduler and the
 * conflict-safe editor. NoteMeta and NoteMetaCodec supply a small metadata type, stored as
 * pipe-separated text. NoopWorker finishes at once. HeldWorker returns a shared future that stays
 * unresolved until a test sets it, so a test can observe a drain while it is still RUNNING. The
 * editor test drives a fake resource whose etag counter, staged outcome and hook let it set up
 * conflicts, failures and edits made during a save.
 */
package me.raltatia.dojo2core.sync

import android.content.Context
import androidx.concurrent.futures.ResolvableFuture
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import me.raltatia.dojo2core.kernel.sync.ConflictResource
import me.raltatia.dojo2core.kernel.sync.ETag
import me.raltatia.dojo2core.kernel.sync.SaveOutcome
import me.raltatia.dojo2core.kernel.sync.UploadOutcome
import me.raltatia.dojo2core.kernel.sync.Uploader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

data class NoteMeta(override val id: String, override val createdAtMillis: Long) : OutboxMeta

object NoteMetaCodec : OutboxMetaCodec<NoteMeta> {
    override fun encode(meta: NoteMeta) = "${meta.id}|${meta.createdAtMillis}"
    /**
     * Splits on the pipe and expects an id and a number; "garbage" has no second part, so decoding
     * it throws on the index.
     */
    override fun decode(text: String) = text.split("|").let { NoteMeta(it[0], it[1].toLong()) }
}

class NoopWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork() = Result.success()
}

class HeldWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    override fun startWork() = result

    companion object {
        /**
         * A companion value is shared by every HeldWorker, so the test can resolve it from
         * outside. Once set, it stays resolved.
         */
        val result: ResolvableFuture<Result> = ResolvableFuture.create()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FileOutboxTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh temporary directory and
     * outbox.
     */
    private val dir = Files.createTempDirectory("outbox").toFile()
    private val outbox = Outbox(dir, NoteMetaCodec)

    @Test
    fun `entries are drained oldest first and only accepted ones leave the outbox`(): Unit = runBlocking {
        outbox.save("second".toByteArray(), NoteMeta("b", 2))
        outbox.save("first".toByteArray(), NoteMeta("a", 1))
        outbox.save("third".toByteArray(), NoteMeta("c", 3))
        // The orphan meta file has no payload, and the bad meta file cannot be decoded. Neither
        // appears in the listing below, so listEntries skips both.
        File(dir, "orphan.meta").writeText("orphan|0")
        File(dir, "bad.meta").writeText("garbage")
        File(dir, "bad.payload").writeText("x")
        // Entries were saved in the order b, a, c but are listed as a, b, c.
        assertEquals(listOf("a", "b", "c"), outbox.listEntries().map { it.meta.id })

        val sent = mutableListOf<String>()
        val uploader = object : Uploader<ByteArray> {
            override suspend fun upload(payload: ByteArray): UploadOutcome {
                val text = String(payload).also { sent += it }
                // Only "second" fails, with a network error; the others succeed with an id built
                // from their text.
                return when (text) {
                    "second" -> UploadOutcome.NetworkError("offline")
                    else -> UploadOutcome.Success("q-$text")
                }
            }
        }
        // drain returns false because one entry stayed. All three were still attempted in order,
        // so a network error on one entry does not stop the rest.
        assertEquals(false, OutboxDrainer(outbox, uploader).drain())
        assertEquals(listOf("first", "second", "third"), sent)
        // Only the entry whose upload failed, b, remains.
        assertEquals(listOf("b"), outbox.listEntries().map { it.meta.id })
    }

    @Test
    fun `the drain work skips without a server, fails on a bad url and retries what is left`(): Unit = runBlocking {
        // A blank base URL counts as no server: the work succeeds without building the API.
        val skipped = runOutboxDrainWork("T", readBaseUrl = { " " }, buildApi = { error("not built") }, drain = { true })
        assertEquals(ListenableWorker.Result.success(), skipped)
        // When buildApi throws IllegalArgumentException, the result is failure rather than retry.
        val bad = runOutboxDrainWork("T", readBaseUrl = { "::" }, buildApi = { throw IllegalArgumentException(it) }, drain = { true })
        assertEquals(ListenableWorker.Result.failure(), bad)
        // buildApi passes the URL through, and drain reports whether it is empty. A non-empty URL
        // therefore gives false, which maps to retry.
        val partial = runOutboxDrainWork("T", readBaseUrl = { "http://127.0.0.1" }, buildApi = { it }, drain = { it.isEmpty() })
        assertEquals(ListenableWorker.Result.retry(), partial)
    }

    @Test
    fun `the scheduler keeps one pending drain`() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val scheduler = OutboxScheduler(NoopWorker::class, "notes-drain")
        scheduler.enqueue(context)
        // The second enqueue under the same unique name leaves a single enqueued item.
        scheduler.enqueue(context)
        val infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("notes-drain").get()
        assertEquals(1, infos.size)
        assertEquals(WorkInfo.State.ENQUEUED, infos[0].state)
    }

    @Test
    fun `a call made while the drain runs queues one more run behind it`() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val workManager = WorkManager.getInstance(context)
        val scheduler = OutboxScheduler(HeldWorker::class, "held-drain")
        scheduler.enqueue(context)
        val running = workManager.getWorkInfosForUniqueWork("held-drain").get().single().id
        // Meeting the constraints starts HeldWorker. It stays RUNNING because its future is
        // unresolved.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(running)
        assertEquals(WorkInfo.State.RUNNING, workManager.getWorkInfoById(running).get()!!.state)
        scheduler.enqueue(context)
        // Two calls made during the run add only one item behind it, and that item is BLOCKED
        // until the running one ends.
        scheduler.enqueue(context)
        val behind = workManager.getWorkInfosForUniqueWork("held-drain").get().filter { it.id != running }
        assertEquals(listOf(WorkInfo.State.BLOCKED), behind.map { it.state })
        // Resolving the future finishes the run, which moves the queued item from BLOCKED to
        // ENQUEUED.
        HeldWorker.result.set(ListenableWorker.Result.success())
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfoById(behind[0].id).get()!!.state)
    }

    @Test
    fun `the editor saves a changed draft, keeps it over a conflict and reports failures`(): Unit = runBlocking {
        // The fake server holds a value and an etag of the form "e" plus a number. Each accepted
        // save adds one, so e1 becomes e2.
        var server = "v1" to ETag("e1")
        var next: SaveOutcome? = null
        var whileSaving = {}
        val resource = object : ConflictResource<String> {
            override suspend fun fetch() = server
            override suspend fun save(value: String, etag: ETag): SaveOutcome {
                // Runs the one-shot hook inside save, so a test can edit the draft while a save is
                // in progress.
                whileSaving().also { whileSaving = {} }
                // A staged outcome is returned once, ahead of the etag check, and then cleared.
                next?.let { next = null; return it }
                if (etag != server.second) return SaveOutcome.Conflict
                server = value to ETag("e${server.second.value.drop(1).toInt() + 1}")
                return SaveOutcome.Success(server.second)
            }
        }
        // Dispatchers.Unconfined starts the editor's work on the calling thread.
        val editor = ConflictSafeEditor(resource, Dispatchers.Unconfined)
        // A save before load, and a save after load with no edit, are both NoOp.
        assertEquals(EditorSaveResult.NoOp, editor.save())
        editor.load()
        assertEquals(EditorSaveResult.NoOp, editor.save())

        editor.editDraft { "$it mine" }
        // The edit is saved against e1, and the server moves to e2.
        assertEquals(EditorSaveResult.Saved, editor.save())
        assertEquals("v1 mine" to ETag("e2"), server)

        server = "theirs" to ETag("e9")
        editor.editDraft { "$it again" }
        // The server jumped to e9, so the save sent with e2 conflicts. The draft keeps the local
        // text, and the baseline becomes the server's value.
        assertEquals(EditorSaveResult.Conflict, editor.save())
        assertEquals("v1 mine again", editor.state!!.draft)
        assertEquals("theirs", editor.state!!.baseline)
        // This save succeeds only if the fake sees e9, so after a conflict the editor saves
        // against the server's new etag.
        assertEquals(EditorSaveResult.Saved, editor.save())

        editor.editDraft { "$it!" }
        next = SaveOutcome.NetworkError("down")
        assertEquals(EditorSaveResult.Failed("down"), editor.save())
        next = SaveOutcome.PreconditionRequired
        // PreconditionRequired maps to HardFailure and leaves no conflict notice.
        assertEquals(true, editor.save() is EditorSaveResult.HardFailure)
        assertNull(editor.state!!.conflictNotice)

        whileSaving = { editor.editDraft { "$it later" } }
        assertEquals(EditorSaveResult.Saved, editor.save())
        // An edit made during a successful save is kept in the draft.
        assertEquals("v1 mine again! later", editor.state!!.draft)
        server = "theirs" to ETag("e20")
        whileSaving = { editor.editDraft { "$it, and more" } }
        assertEquals(EditorSaveResult.Conflict, editor.save())
        // An edit made during a save that conflicts is kept as well.
        assertEquals("v1 mine again! later, and more", editor.state!!.draft)
    }
}
