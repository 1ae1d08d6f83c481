/*
 * Exposes Android speech recognition to JavaScript as an Expo module. listen builds a new
 * recognizer on the main looper for each call and settles its promise exactly once: with the
 * recognizer's results, with an empty list on error, or with an empty list from a timed watchdog.
 * stop cancels and destroys whichever recognizer rec currently holds. rec is shared by listen, its
 * callbacks and stop, and every change to it is posted to the main thread.
 */
package expo.modules.govoice

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * GoVoiceModule — ใช้ `android.speech.SpeechRecognizer` (ต้อง run บน Main thread ทั้ง create/start/destroy)
 * Expose: available() -> Boolean, listen(durationMs) -> Promise<[String]>, stop()
 */
class GoVoiceModule : Module() {

  /**
   * Holds only the most recent session's recognizer, so a new listen or stop acts on that one.
   */
  private var rec: SpeechRecognizer? = null
  private val main = Handler(Looper.getMainLooper())

  override fun definition() = ModuleDefinition {
    Name("GoVoice")

    // ตรวจว่ามี speech recognition บนเครื่องไหม
    Function("available") {
      appContext.reactContext?.let { SpeechRecognizer.isRecognitionAvailable(it) } ?: false
    }

    AsyncFunction("listen") { durationMs: Int, promise: Promise ->
      val ctx = appContext.reactContext
      // With no context the call settles with an empty list instead of rejecting.
      if (ctx == null) { promise.resolve(emptyList<String>()); return@AsyncFunction }

      main.post {
        try {
          rec?.let { try { it.destroy() } catch (_: Exception) {} }
          val recognizer = SpeechRecognizer.createSpeechRecognizer(ctx)
          rec = recognizer

          var done = false
          // กัน promise ถูก resolve ซ้ำ (ทั้ง results และ watchdog อาจทำงานพร้อมกัน)
          fun finish(res: List<String>) {
            if (done) return
            done = true
            try { recognizer.destroy() } catch (_: Exception) {}
            // The identity check keeps a late-finishing older session from clearing a newer
            // recognizer started by a later listen.
            if (rec === recognizer) { rec = null }
            promise.resolve(res)
          }

          recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
              // A missing bundle or missing result key both give an empty list.
              val list = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: arrayListOf()
              finish(list)
            }
            override fun onError(error: Int) { finish(emptyList()) }
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
          })

          val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "th-TH")
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
          }
          recognizer.startListening(intent)

          // Watchdog — ถ้าเกิน durationMs ยังไม่จบ สั่งหยุด แล้ว fallback ให้ promise จบเสมอ
          val cap = durationMs.coerceIn(1500, 15000)
          main.postDelayed({
            if (!done) {
              try { recognizer.stopListening() } catch (_: Exception) {}
              // Waits 2000 ms after stopping so late results can still win, so the promise settles
              // at most cap plus 2000 ms after starting.
              main.postDelayed({ finish(emptyList()) }, 2000)
            }
          }, cap.toLong())
        } catch (_: Exception) {
          promise.resolve(emptyList<String>())
        }
      }
    }

    Function("stop") {
      main.post {
        try {
          // The pending listen promise is not resolved here; at the latest, its watchdog settles
          // it with an empty list.
          rec?.cancel()
          rec?.destroy()
        } catch (_: Exception) {}
        rec = null
      }
    }
  }
}
