package com.syvirio

import android.content.Intent
import android.os.Looper
import android.os.MessageQueue
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syvirio.server.EmbeddedServerService
import com.syvirio.signaling.Envelope
import com.syvirio.signaling.SignalingClient
import com.syvirio.ui.ConfigProgramsService
import com.syvirio.ui.MainActivity
import com.syvirio.ui.SessionViewModel
import com.syvirio.ui.NetworkContract
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.withTimeout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

const val LOOPBACK = "https://127.0.0.1:8443"
const val SIGNAL = "wss://127.0.0.1:8443/signal"

fun <T> await(block: suspend CoroutineScope.() -> T): T = runBlocking { withTimeout(20_000) { block() } }

/** Idles the main looper until [cond] holds, for work that runs on the main thread. */
fun waitFor(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** First-run setup of the phone server at [LOOPBACK]: admin "boss", seeded emergency channel. */
fun bootstrap(password: String = "password1") = await {
    ConfigProgramsService.adminBootstrapAdmin(LOOPBACK, "boss", password, "Boss", "Rescue", true)
}

fun adminToken(): String = bootstrap()!!.getString(NetworkContract.Bootstrap.KEY_TOKEN)

/** EmbeddedServerService started as loginScreenConnect starts it (C tier unless [emergency]). */
fun startPhoneServer(emergency: Boolean = false, hotspot: Boolean = false): ServiceController<EmbeddedServerService> =
    Robolectric.buildService(
        EmbeddedServerService::class.java,
        Intent(ApplicationProvider.getApplicationContext(), EmbeddedServerService::class.java)
            .putExtra("addr", ":8443").putExtra("site", "demo")
            .putExtra("emergency", emergency).putExtra("hotspot", hotspot),
    ).create().startCommand(0, 1)

/** Plays Android's part: starts the service that the app asked for (loginScreenConnect's intent). */
fun startRequestedService(): ServiceController<EmbeddedServerService> {
    val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
    waitFor { app.peekNextStartedService() != null }
    return Robolectric.buildService(EmbeddedServerService::class.java, app.nextStartedService).create().startCommand(0, 1)
}

/*
 * Compose rules whose effects (LaunchedEffect, rememberCoroutineScope) resume on the test's main thread, as on a
 * device: queued on a test dispatcher, they run whenever the main looper goes idle. The rules' default dispatcher is
 * unconfined: an HTTP call's continuation ran on the IO thread that ended it, and a state written there while a
 * dialog was taking its first composition never reached that dialog.
 */
@OptIn(ExperimentalTestApi::class)
fun composeRule() = createAndroidComposeRule(ComponentActivity::class.java, mainThreadEffects())

@OptIn(ExperimentalTestApi::class)
fun emptyComposeRule() = createEmptyComposeRule(mainThreadEffects())

/** The current rule's scheduler; one idle handler serves every rule, so finished tests leave none behind. */
private lateinit var dueEffects: TestCoroutineScheduler
private val runDueEffects = MessageQueue.IdleHandler { dueEffects.runCurrent(); true }

private fun mainThreadEffects() = StandardTestDispatcher().also {
    dueEffects = it.scheduler
    Looper.getMainLooper().queue.run { removeIdleHandler(runDueEffects); addIdleHandler(runDueEffects) }
}

/** Dialogs do not scroll; screens do. */
private fun SemanticsNodeInteraction.shown() = apply { runCatching { performScrollTo() } }

fun ComposeTestRule.type(label: String, text: String) =
    onNode(hasSetTextAction() and hasText(label)).shown().performTextReplacement(text)

fun ComposeTestRule.click(text: String) = onNodeWithText(text).shown().performClick()

fun ComposeTestRule.shows(text: String) = waitUntil(20_000) {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

/** Launches the app as a device does, with its ANDROID_ID set. */
fun launchMain(): ActivityScenario<MainActivity> {
    val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
    return ActivityScenario.launch(MainActivity::class.java)
}

/** The activity's SessionViewModel, the one MainActivity's viewModel() gives. */
fun ActivityScenario<MainActivity>.vm(): SessionViewModel {
    var vm: SessionViewModel? = null
    onActivity { vm = ViewModelProvider(it)[SessionViewModel::class.java] }
    return vm!!
}

/** Runs [action] and answers the first envelope of [type] that arrives after it. */
suspend fun SignalingClient.expect(type: String, action: () -> Unit): Envelope = coroutineScope {
    val next = async(start = CoroutineStart.UNDISPATCHED) { incoming.first { it.type == type } }
    action()
    next.await()
}
