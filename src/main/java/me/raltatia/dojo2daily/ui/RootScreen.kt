/*
 * Hosts the app's root navigation. It reads settings from the application container and turns the
 * server URL and API key into an API and repository binding. A saved destination enum then selects
 * either the tabbed main screen or a back-arrow scaffold for Settings, Debug Log or Habits. Back
 * presses follow `backDestination`: Debug Log returns to Settings and every other screen returns
 * to the tabs. When no binding can be built, the routes receive null for both the repository and
 * the API.
 */
package me.raltatia.dojo2daily.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.time.LocalDate
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.settings.CoreSettings
import me.raltatia.dojo2core.kernel.state.MotionLevel
import me.raltatia.dojo2core.platform.shell.rebindApiOrNull
import me.raltatia.dojo2core.ui.components.DebugLogScreen
import me.raltatia.dojo2core.ui.theme.LocalMotionLevel
import me.raltatia.dojo2daily.DojoDailyApp
import me.raltatia.dojo2daily.data.effects.LegendaryCooldownStore
import me.raltatia.dojo2daily.data.reflect.ReflectDraftStore
import me.raltatia.dojo2daily.data.remote.RitualApi
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository
import me.raltatia.dojo2daily.ui.daily.DailyRoute
import me.raltatia.dojo2daily.ui.daily.dailyViewModelKey
import me.raltatia.dojo2daily.ui.habits.HabitsRoute
import me.raltatia.dojo2daily.ui.reflect.ReflectRoute
import me.raltatia.dojo2daily.ui.settings.SettingsScreen
import me.raltatia.dojo2daily.ui.settings.SettingsViewModel

/**
 * Gives the screen that back leads to. DEBUG_LOG maps to SETTINGS, and every other value maps to
 * TABS, including TABS itself. For example, HABITS maps to TABS. The BackHandler below only calls
 * this when the destination is not TABS.
 */
internal fun backDestination(current: RootDestination): RootDestination = when (current) {
    RootDestination.DEBUG_LOG -> RootDestination.SETTINGS
    else -> RootDestination.TABS
}

/**
 * Builds the [RitualApi] for the given server URL and API key, and the [DailyRitualRepository] on top of it.
 * Both are rebuilt when either value changes; the previous repository is closed.
 */
@Composable
fun rememberRitualBinding(
    serverUrl: String?,
    apiKey: String?,
    buildApi: (serverUrl: String) -> RitualApi?,
    buildRepository: (RitualApi) -> DailyRitualRepository?,
    onApiChanged: (RitualApi?) -> Unit,
    logger: DojoLogger = DojoLogger.default,
): RitualBinding? {
    // The cache is keyed on both values, so changing either one builds a new API. The second
    // lambda argument is ignored, and `buildApi` receives only the URL.
    val ritualApi = remember(serverUrl, apiKey) {
        rebindApiOrNull(CoreSettings(serverUrl = serverUrl, apiKey = apiKey), logger) { url, _ -> buildApi(url) }
    }
    // SideEffect runs after every successful composition, not during it. The container's
    // `ritualApi` is therefore reassigned on each recomposition, not only when the API object
    // changes.
    SideEffect { onApiChanged(ritualApi) }
    // The repository is keyed on the API instance, so it is rebuilt only when a new API object
    // appears. A null API yields a null repository without calling `buildRepository`.
    val repository = remember(ritualApi) { ritualApi?.let(buildRepository) }
    // When the repository key changes or this composable leaves composition, `onDispose` closes
    // the repository that was current before. A null repository closes nothing.
    DisposableEffect(repository) {
        onDispose { repository?.close() }
    }
    // A binding is returned only when both parts are non-null. If `buildRepository` returns null,
    // the caller gets no binding at all, even though `onApiChanged` still received the non-null
    // API.
    return ritualApi?.let { api ->
        repository?.let { RitualBinding(ritualApi = api, repository = it) }
    }
}

/**
 * Top-level composable that owns the destination state and wires the container's stores and the
 * binding into each screen.
 */
@Composable
fun RootScreen(
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The container is looked up once and remembered. The `as` cast throws if the application
    // object is not a DojoDailyApp.
    val container = remember { (context.applicationContext as DojoDailyApp).container }
    // Until the settings flow emits, a default-constructed CoreSettings is used, so the binding is
    // first keyed on those default values.
    val settings by container.settingsStore.settings.collectAsState(initial = CoreSettings())
    // The API-key lambda reads the delegated settings state each time it is invoked, not the value
    // captured at this composition.
    val binding = rememberRitualBinding(
        serverUrl = settings.serverUrl,
        apiKey = settings.apiKey,
        buildApi = { serverUrl -> container.buildApi(serverUrl) { settings.apiKey } },
        buildRepository = container::buildDailyRepository,
        onApiChanged = { container.ritualApi = it },
    )
    // Both values are null whenever the binding is null, so the screens never see an API without
    // its repository.
    val ritualApi = binding?.ritualApi
    val repository = binding?.repository
    // Derived from the same two values that rebuild the binding, and passed to the daily, habits
    // and reflect routes as their view model key.
    val dailyKey = dailyViewModelKey(settings.serverUrl, settings.apiKey)
    // rememberSaveable keeps the current screen across activity recreation. Enum values can be
    // saved because they are Serializable.
    var destination by rememberSaveable { mutableStateOf(RootDestination.TABS) }

    // The handler is disabled on TABS, so a back press there is left to the next handler.
    BackHandler(enabled = destination != RootDestination.TABS) {
        destination = backDestination(destination)
    }

    when (destination) {
        RootDestination.TABS -> TabScaffold(
            repository = repository,
            ritualApi = ritualApi,
            onOpenSettings = { destination = RootDestination.SETTINGS },
            onOpenHabits = { destination = RootDestination.HABITS },
            viewModelKey = dailyKey,
            cooldownStore = container.legendaryCooldownStore,
            reflectDraftStore = container.reflectDraftStore,
            modifier = modifier,
        )
        RootDestination.SETTINGS -> {
            // The ViewModel is created only when Settings is first shown. Because `viewModel()`
            // reuses an instance by class key within the current ViewModelStoreOwner, reopening
            // Settings returns the same instance.
            val vm: SettingsViewModel = viewModel(
                factory = viewModelFactory {
                    initializer { SettingsViewModel(container.settingsStore) }
                },
            )
            BackScaffold(
                title = "Settings",
                onBack = { destination = RootDestination.TABS },
                modifier = modifier,
            ) { innerModifier ->
                SettingsScreen(
                    viewModel = vm,
                    onDebugLog = { destination = RootDestination.DEBUG_LOG },
                    modifier = innerModifier,
                )
            }
        }
        // Both the toolbar back button and system back lead from here to SETTINGS, which agrees
        // with `backDestination`.
        RootDestination.DEBUG_LOG -> BackScaffold(
            title = "Debug Log",
            onBack = { destination = RootDestination.SETTINGS },
            modifier = modifier,
        ) { innerModifier ->
            DebugLogScreen(innerModifier)
        }
        // Uses the same `dailyKey` as the tabs. The repository passed here may be null.
        RootDestination.HABITS -> BackScaffold(
            title = "Habits",
            onBack = { destination = RootDestination.TABS },
            modifier = modifier,
        ) { innerModifier ->
            HabitsRoute(repository = repository, modifier = innerModifier, viewModelKey = dailyKey)
        }
    }
}

/**
 * Main screen: a top bar with Habits and Settings actions, a row of tabs, and below it the route
 * for the selected tab.
 */
@Composable
fun TabScaffold(
    repository: DailyRitualRepository?,
    ritualApi: RitualApi?,
    onOpenSettings: () -> Unit,
    onOpenHabits: () -> Unit = {},
    viewModelKey: String? = null,
    cooldownStore: LegendaryCooldownStore? = null,
    reflectDraftStore: ReflectDraftStore?,
    modifier: Modifier = Modifier,
) {
    // The selection is saved across recreation and starts at `DOJO_START_TAB`.
    var selectedTab by rememberSaveable { mutableStateOf(DOJO_START_TAB) }
    // The motion level from the composition local decides which tab indicator is used below.
    val motionLevel = LocalMotionLevel.current
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("dojo2daily") },
                actions = {
                    // Habits is only reachable once the binding has a repository.
                    if (repository != null) {
                        IconButton(
                            onClick = onOpenHabits,
                            modifier = Modifier.testTag(RootTags.HABITS_ACTION),
                        ) { Icon(Icons.Filled.Edit, contentDescription = "Habits") }
                    }
                    IconButton(
                        onClick = onOpenSettings,
                        modifier = Modifier.testTag(RootTags.SETTINGS_ACTION),
                    ) { Icon(Icons.Filled.Settings, contentDescription = "Settings") }
                },
            )
        },
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Both tab rows share this content. Tabs are emitted in `DojoTab.entries` order, so
            // each tab's ordinal equals its index in the row, which `selectedTabIndex` depends on.
            val tabContent: @Composable () -> Unit = {
                DojoTab.entries.forEach { tab ->
                    Tab(
                        selected = selectedTab == tab,
                        onClick = { selectedTab = tab },
                        text = { Text(tab.label) },
                        icon = {
                            Icon(
                                tab.icon,
                                contentDescription = null,
                                modifier = Modifier.testTag(RootTags.tabIcon(tab)),
                            )
                        },
                    )
                }
            }
            // With motion OFF a custom indicator is placed directly under the selected tab; otherwise the
            // stock `PrimaryTabRow` indicator is used. Both branches share the same tabs.
            if (motionLevel == MotionLevel.OFF) {
                PrimaryTabRow(
                    selectedTabIndex = selectedTab.ordinal,
                    tabs = tabContent,
                    indicator = {
                        // Sizes the indicator to the selected tab's content width and places it at the
                        // bottom edge under that tab, without animation.
                        TabRowDefaults.PrimaryIndicator(
                            modifier = Modifier.tabIndicatorLayout { measurable, constraints, tabPositions ->
                                val currentPosition = tabPositions[selectedTab.ordinal]
                                // Forcing minWidth and maxWidth to the same value gives the
                                // indicator exactly the tab content's width. For example, 48.dp at
                                // density 2.5 gives 120 px.
                                val indicatorWidthPx = currentPosition.contentWidth.roundToPx()
                                val indicatorPlaceable = measurable.measure(
                                    constraints.copy(minWidth = indicatorWidthPx, maxWidth = indicatorWidthPx),
                                )
                                // The layout fills the whole constraint box so the indicator can
                                // be placed anywhere inside it. Its x is the selected tab's left
                                // edge, and y = maxHeight − indicator height; for example, 144 − 8
                                // = 136 pins it to the bottom.
                                layout(constraints.maxWidth, constraints.maxHeight) {
                                    indicatorPlaceable.place(
                                        x = currentPosition.left.roundToPx(),
                                        y = constraints.maxHeight - indicatorPlaceable.height,
                                    )
                                }
                            },
                            width = Dp.Unspecified,
                        )
                    },
                )
            } else {
                // Uses the stock indicator and its default behaviour.
                PrimaryTabRow(
                    selectedTabIndex = selectedTab.ordinal,
                    tabs = tabContent,
                )
            }

            // The `when` switches on an enum, so each DojoTab entry needs its own branch here.
            when (selectedTab) {
                // The rollover clock calls `LocalDate.now()` on every invocation, using the system
                // default time zone.
                DojoTab.DAILY -> DailyRoute(
                    repository = repository,
                    modifier = Modifier.fillMaxSize(),
                    onOpenSettings = onOpenSettings,
                    viewModelKey = viewModelKey,
                    ritualApi = ritualApi,
                    cooldownStore = cooldownStore,
                    rolloverClock = { LocalDate.now() },
                )
                // Reflect receives the API rather than the repository. Since the API is null
                // whenever the binding is null, this tab also gets null when the repository could
                // not be built.
                DojoTab.REFLECT -> ReflectRoute(
                    api = ritualApi,
                    draftStore = reflectDraftStore,
                    modifier = Modifier.fillMaxSize(),
                    onOpenSettings = onOpenSettings,
                    viewModelKey = viewModelKey,
                )
            }
        }
    }
}

/**
 * Shared frame for the secondary screens: a title and a back arrow that calls `onBack`. The
 * content receives a full-size modifier padded by the scaffold's inner padding and must apply it
 * itself to avoid drawing under the top bar.
 */
@Composable
private fun BackScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (Modifier) -> Unit,
) {
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.testTag(RootTags.BACK),
                    ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { innerPadding ->
        content(Modifier.fillMaxSize().padding(innerPadding))
    }
}
