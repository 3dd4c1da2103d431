/*
 * Holds the project's current SARIF report model, rebuilds it from report files in a background
 * coroutine, and publishes each new model to listeners on the EDT. importPaths normalizes and
 * deduplicates the paths, optionally persists them, then reads and maps each report off the UI
 * thread, turning failures into notifications. updateModel is the one place a model is published:
 * it swaps the model, resets the properties provider, notifies listeners and restarts
 * highlighting. Persisted paths are validated in loadState and again in reloadFromState, which
 * warns about vanished files before re-importing without rewriting state.
 */
package com.intellij.sarif.viewer.service

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.Disposer
import com.intellij.sarif.viewer.SarifViewerBundle
import com.intellij.sarif.viewer.editor.SarifEntryPropertiesProvider
import com.intellij.sarif.viewer.model.SarifEntry
import com.intellij.sarif.viewer.model.SarifReportModel
import com.intellij.sarif.viewer.notifications.SarifViewerNotifications
import com.intellij.sarif.viewer.parser.ReportParser
import com.intellij.sarif.viewer.parser.ReportReader
import com.intellij.sarif.viewer.parser.ReportResult
import com.intellij.sarif.viewer.parser.ReportValidator
import com.intellij.sarif.viewer.parser.SarifReportMapper
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.pathString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@com.intellij.openapi.components.State(
    name = "SarifViewerProjectState",
    storages = [Storage("sarifViewer.xml")],
)
@Service(Service.Level.PROJECT)
class SarifViewerProjectService(
    private val project: Project,
    internal val coroutineScope: CoroutineScope,
) : PersistentStateComponent<SarifViewerProjectService.State>, Disposable {

    /** Persisted inside [sarifViewer.xml] under <component name="SarifViewerProjectState"> */
    data class State(var importedPaths: MutableList<String> = mutableListOf())

    /**
     * Replaced wholesale by loadState; when importPaths writes it, importedPaths holds normalized
     * absolute path strings.
     */
    private var state = State()

    /**
     * Copy-on-write, so updateModel can iterate while disposers remove listeners concurrently
     * without a ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<(SarifReportModel) -> Unit>()
    /**
     * Volatile because updateModel may run on the EDT or on the caller's thread, while model can
     * be read from any thread.
     */
    @Volatile private var currentModel: SarifReportModel = SarifReportModel.EMPTY
    val propertiesProvider = SarifEntryPropertiesProvider()
    /** The running background read, cancelled by a newer import or [clear] so its model is never published. */
    @Volatile private var importJob: Job? = null

    val model: SarifReportModel get() = currentModel

    fun hasImportedPaths(): Boolean =
        state.importedPaths.isNotEmpty()

    /**
     * Registers a model listener that is automatically cleaned up when [parentDisposable] is disposed.
     */
    fun addListener(listener: (SarifReportModel) -> Unit, parentDisposable: Disposable) {
        listeners.add(listener)
        // Removal is tied to the parent's disposal; dispose also drops every listener at once.
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }

    /**
     * @param notifyOnError if true, fire an error notification if there is a failure reading the report.
     * @param updateState if true, change the state of the service.  Set to false if you're reloading from
     * persisted state and it isn't necessary to re-persist these.
     */
    fun importPaths(paths: List<Path>, notifyOnError: Boolean = true, updateState: Boolean = true) {
        // Cancelling first means an older, slower read cannot publish: withContext throws on entry
        // for a cancelled job, so its updateModel never runs.
        importJob?.cancel()
        // Normalizing before distinct collapses spellings of one file, e.g. "/r/x/../a.sarif" and
        // "/r/a.sarif" become a single entry.
        val normalized: List<Path> = paths
            .map { it.toAbsolutePath().normalize() }
            .distinct()

        // Prefers basePath and falls back to the guessed project dir; it may stay null and is
        // passed to the mapper as is.
        val projectRoot: Path? = project.basePath?.let(Paths::get)
            ?: ProjectUtil.guessProjectDir(project)?.toNioPath()

        // With updateState false, as reloadFromState calls it, the persisted list is left
        // untouched even though fewer paths are loaded.
        if (updateState) {
            state.importedPaths = normalized.map(Path::toString).toMutableList()
        }

        // No job is started for an empty list; the model is cleared synchronously on the calling
        // thread.
        if (normalized.isEmpty()) {
            updateModel(SarifReportModel.EMPTY)
            return
        }

        importJob = coroutineScope.launch(Dispatchers.Default) {
            val reportEntries = mutableListOf<SarifEntry>()
            for (path in normalized) {
                // A failing file does not stop the loop; entries from every successful file are
                // combined into one model.
                when (val result = ReportReader.readReport(path, project)) {
                    is ReportResult.Success ->
                        reportEntries += SarifReportMapper.map(result.loadedSarifReport, path, projectRoot)
                    is ReportResult.Fail -> if (notifyOnError) {
                        notifyError(path = path, error = result.error)
                    }
                }
            }

            val newModel = SarifReportModel(reportEntries)
            // Listeners and the daemon restart run on the EDT, and only while the project is still
            // open.
            withContext(Dispatchers.EDT) {
                if (!project.isDisposed) updateModel(newModel)
            }
        }
    }

    /**
     * Reload paths from current state.  If some paths have been moved, renamed, or deleted, error
     * notifications will be shown for paths that cannot be loaded.
     */
    fun reloadFromState() {
        val persisted  = state.importedPaths.toList()
        // Compared as normalized strings below, so the validated paths are normalized the same way
        // as the persisted ones.
        val validated  = StatePathValidator.validatePaths(persisted, project)

        val validatedKeys = validated
            .map { it.toAbsolutePath().normalize().toString() }
            .toSet()

        persisted.filter { p ->
            val key = try { Paths.get(p).toAbsolutePath().normalize().toString() } catch (_: Exception) { p }
            key !in validatedKeys
        }.forEach { missing ->
            SarifViewerNotifications.warn(
                project,
                SarifViewerBundle.message("notification.title.cant.parse.report"),
                SarifViewerBundle.message("notification.content.file.no.longer.exists", missing)
            )
        }

        // updateState is false so files that are missing now stay persisted and are warned about
        // again on the next reload.
        importPaths(paths = validated, notifyOnError = true, updateState = false)
    }

    fun clear() {
        // Cancelling keeps a running read from later overwriting the cleared model.
        importJob?.cancel()
        state.importedPaths.clear()
        updateModel(SarifReportModel.EMPTY)
    }


    /**
     * The model is set before listeners run, so a listener reading model sees the new one; the
     * provider is reset first too.
     */
    private fun updateModel(newModel: SarifReportModel) {
        currentModel = newModel
        propertiesProvider.reset()
        listeners.forEach { it(newModel) }
        DaemonCodeAnalyzer.getInstance(project).restart()
    }

    /**
     * @param path needed because this function is also used (indirectly) for `FailedValidation`s but there's
     * no [Path] instance in [ReportReader.ReaderError]
     */
    private fun notifyError(path: Path, error: ReportReader.ReaderError) {
        // The lambda maps each error kind to message text; the path comes from the caller because
        // the error carries none.
        error.spawnNotification(project) { e ->
            when (e) {
                is ReportReader.FailedParsing -> when (val pErr = e.parserError) {

                    ReportParser.FileNotExists -> SarifViewerBundle.message(
                        "notification.content.file.not.found", path.pathString,
                    )

                    is ReportParser.ReadFailed -> SarifViewerBundle.message(
                        "notification.content.io.read.failed", path.pathString, pErr.message ?: ""
                    )

                    is ReportParser.JsonParseFailed -> SarifViewerBundle.message(
                        "notification.content.json.parse.failed", path.pathString, pErr.message ?: ""
                    )

                    is ReportParser.UnexpectedError -> SarifViewerBundle.message(
                        "notification.content.parse.failed", path.pathString, pErr.message ?: "")
                }
                is ReportReader.FailedValidation -> ReportValidator.getNotificationContentFromSource(
                    e.validatorError, path.pathString
                )
            }
        }
    }

    override fun getState(): State = state
    override fun loadState(state: State) {
        // Invalid paths are already dropped at load time, so the stored list only holds validated
        // paths.
        val validated = StatePathValidator.validatePaths(state.importedPaths, project)
        this.state = State(validated.map(Path::toString).toMutableList())
    }

    override fun dispose() {
        listeners.clear()
    }

}
