/*
 * Drives GoVoiceModule through the stub Expo host under Robolectric and checks what each call
 * returns or resolves. Each test builds a fresh module and calls listen. It then plays the
 * recognizer's part through ShadowSpeechRecognizer and advances the main looper by hand, because
 * callbacks and timers run only when the looper is idled. Errors, stop, a missing context and the
 * watchdog must all end in an empty list.
 */
package expo.modules.govoice

import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class GoVoiceModuleTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val mainLooper get() = shadowOf(Looper.getMainLooper())
  private val empty = emptyList<String>()
  /**
   * Looked up on each read, so it always names the newest recognizer; a test that needs one
   * instance after later calls copies it first.
   */
  private val recognizer get() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

  private fun definition(reactContext: Context? = context) =
    GoVoiceModule().apply { appContext = AppContext(reactContext) }.definition()

  /** Calls listen; what it returns gives the resolved value so far, or null. */
  private fun listen(definition: ModuleDefinitionData, durationMs: Int): () -> Any? {
    var resolved: Any? = null
    definition.call("listen", durationMs, Promise { resolved = it })
    // Runs the work listen posts to the main thread, so the recognizer exists before the test
    // drives it.
    mainLooper.idle()
    return { resolved }
  }

  @Test fun availableOnlyWithARecognitionService() {
    assertEquals(false, definition().call("available"))
    val service = ComponentName("test.speech", "test.speech.Service")
    shadowOf(context.packageManager).apply {
      addServiceIfNotPresent(service)
      addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }
    assertEquals(true, definition().call("available"))
  }

  @Test fun listenResolvesThaiTexts() {
    val resolved = listen(definition(), 3000)
    // The intent handed to the recognizer must ask for Thai.
    assertEquals("th-TH", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    val texts = arrayListOf("สวัสดี", "สวัสดีครับ")
    recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, texts) })
    assertEquals(texts, resolved())
  }

  @Test fun stopDestroysThePendingRecognizer() {
    val definition = definition()
    val resolved = listen(definition, 3000)
    val pending = recognizer
    definition.call("stop")
    mainLooper.idle()
    assertTrue(pending.isDestroyed)
    // This runs past the 3000 ms listen plus its two-second watchdog, so any pending timer has
    // fired, and the result must still be the empty list.
    mainLooper.idleFor(Duration.ofSeconds(5))
    assertEquals(empty, resolved())
  }

  @Test fun errorsResolveEmpty() {
    val resolved = listen(definition(), 3000)
    recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
    assertEquals(empty, resolved())

    // Without a reactContext nothing is reported available, and listen resolves empty with no
    // recognizer callback at all.
    val noContext = definition(null)
    assertEquals(false, noContext.call("available"))
    assertEquals(empty, listen(noContext, 3000)())
  }

  @Test fun watchdogResolvesEmptyAfterClampedTimePlusTwoSeconds() {
    val resolved = listen(definition(), 0)
    // Nothing may resolve by 3400 ms, but something must by 3600 ms. So a duration of 0 is raised
    // to a minimum between 1400 and 1600 ms before the two seconds are added.
    mainLooper.idleFor(Duration.ofMillis(3400))
    assertNull(resolved())
    mainLooper.idleFor(Duration.ofMillis(200))
    assertEquals(empty, resolved())
  }
}
