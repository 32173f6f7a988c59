/*
 * End-to-end tests of voice input across the recognition services and the broadcast bridge. The
 * cloud clients' static URLs are pointed at a loopback HttpServer. That server records every
 * request and answers from the replies map by path suffix. Microphone audio comes from a synthetic
 * ShadowAudioRecord source, and system recognition is driven through ShadowSpeechRecognizer.
 * Outcomes are checked in the edited field, in sent broadcasts, in toasts and in the captured
 * requests. Recognition runs off the main thread, so waitUntil alternates sleeping with idling the
 * main looper until its condition holds.
 */
package com.zaldevel.keyboard.voice

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.util.Base64
import com.sun.net.httpserver.HttpServer
import com.zaldevel.keyboard.ime.RecognitionService
import com.zaldevel.keyboard.ime.RecognitionService.*
import com.zaldevel.keyboard.ime.SettingsStore
import com.zaldevel.keyboard.ime.TextStyle
import com.zaldevel.keyboard.ime.VoiceInputBridge
import com.zaldevel.keyboard.testutil.ImeHarness
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.math.sin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Server threads append to this list, so every read and write is synchronized on it.
     */
    private val requests = mutableListOf<Pair<String, ByteArray>>()
    private var replies: Map<String, String> = emptyMap()
    /**
     * Port 0 lets the system choose a free port, and the actual port is read back into url.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            // Each stored entry holds the Authorization header value and a newline, followed by
            // the raw body. request() strings therefore start with the header.
            synchronized(requests) { requests += path to (ex.requestHeaders.getFirst("Authorization") + "\n").toByteArray() + ex.requestBody.readBytes() }
            // The first reply whose key is a suffix of the path wins. For example,
            // ":generateContent" matches "/gemini/models/…:generateContent".
            val reply = replies.entries.firstOrNull { path.endsWith(it.key) }?.value
            val bytes = (reply ?: "нет").toByteArray()
            // A path with no reply gets status 500 and the body "нет".
            ex.sendResponseHeaders(if (reply != null) 200 else 500, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"

    /**
     * Grants the microphone and turns off insert-on-second-gesture, so recordings end on 300 ms of
     * silence. It also redirects every cloud endpoint to the local server.
     */
    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        SettingsStore.setInsertOnSecondGesture(app, false)
        SettingsStore.setAutoInsertSilenceMs(app, 300)
        GrokClient.TRANSCRIBE_URL = "$url/grok"
        GeminiClient.BASE_URL = "$url/gemini"
        GigaChatClient.OAUTH_URL = "$url/oauth"
        GigaChatClient.CHAT_URL = "$url/giga/chat"
        PolzaAiClient.CHAT_URL = "$url/polza/chat"
    }

    @After fun tearDown() = server.stop(0)

    /** Microphone input: [toneMs] of a loud 440 Hz tone, then silence for good. */
    private fun feed(toneMs: Int) {
        // The sample counter survives between reads, so the tone continues across buffers and
        // stays silent once it has ended.
        var sample = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(1)
                for (i in 0 until size / 2) {
                    // 16 samples per millisecond means 16 kHz audio: toneMs 400 gives 6 400
                    // samples of a 440 Hz sine at amplitude 8000, then zeros. Samples are written
                    // as 16-bit little-endian, low byte first.
                    val v = if (sample < toneMs * 16L) (8000 * sin(sample * 2 * Math.PI * 440 / 16000)).toInt() else 0
                    data[offset + 2 * i] = v.toByte(); data[offset + 2 * i + 1] = (v shr 8).toByte()
                    sample++
                }
                // The count is rounded down to whole samples: a size of 7 reports 6 bytes.
                return size / 2 * 2
            }
        })
    }

    private fun ImeHarness.waitUntil(what: String, condition: () -> Boolean) {
        // The deadline is 15 s. The failure message adds the latest toast, which usually tells why
        // recognition stopped.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out: $what; toast ${ShadowToast.getTextOfLatestToast()}", System.currentTimeMillis() < end)
            // Sleeping lets worker threads progress, and idling runs whatever they posted to the
            // main thread.
            Thread.sleep(10); idle()
        }
    }

    /**
     * The service and audio source must be set before the tap, because the tap starts recording.
     */
    private fun ImeHarness.recordAndWait(service: RecognitionService, toneMs: Int, until: () -> Boolean) {
        SettingsStore.setRecognitionService(app, service)
        feed(toneMs)
        tap("голосовой ввод")
        waitUntil("$service", until)
    }

    private fun results(action: String = VoiceInputBridge.ACTION_VOICE_RESULT) = shadowOf(app).broadcastIntents.filter { it.action == action }

    private fun lastResult(action: String = VoiceInputBridge.ACTION_VOICE_RESULT) = results(action).last()

    /**
     * Returns the latest request whose path ends with path. last() throws if there is none.
     */
    private fun body(path: String) = synchronized(requests) { requests.last { it.first.endsWith(path) }.second }

    private fun request(path: String) = String(body(path))

    @Test fun recorderAutoStopsAfterPauseCancelsWithoutSpeechAndGrokTextReachesField() {
        val h = ImeHarness()
        // toneMs 0 feeds only silence, so the test expects a "no speech" error broadcast and an
        // unchanged field.
        h.recordAndWait(GROK, 0) { results().lastOrNull()?.getStringExtra(VoiceInputBridge.EXTRA_ERROR) == "Речь не обнаружена" }
        assertEquals("", h.text)
        // Speech without a Grok key only produces a toast asking for the key.
        h.recordAndWait(GROK, 400) { ShadowToast.getTextOfLatestToast() == "Введите API-ключ Grok в настройках" }
        SettingsStore.setGrokApiKey(app, "gk")
        replies = mapOf("/grok" to """{"text":"Привет, мир"}""")
        h.recordAndWait(GROK, 400) { h.text.isNotEmpty() }
        assertEquals("Привет, мир", h.text)
        assertTrue(h.keys("голосовой ввод").isNotEmpty())
        val upload = request("/grok")
        // The stored upload starts with the bearer key, names the model and contains the WAV
        // "RIFF" header.
        assertTrue(upload.startsWith("Bearer gk") && "whisper-large-v3" in upload && "RIFF" in upload)
        // The WAV holds the tone (400 ms = 12 800 bytes) and the pause that ended the recording, and
        // nothing recorded after it.
        assertTrue(body("/grok").size in 12_800 + 300 * 32..12_800 + 300 * 32 + 1000)
        assertEquals("Привет, мир", lastResult().getStringExtra(VoiceInputBridge.EXTRA_TEXT))
    }

    @Test fun geminiRecognisesOnSecondTapAndGigaChatStylesText() {
        // With this on, recording ends only when the "идёт распознавание" key is tapped a second
        // time.
        SettingsStore.setInsertOnSecondGesture(app, true)
        SettingsStore.setGeminiApiKey(app, "ak")
        SettingsStore.setGigaChatApiKey(app, "sk")
        SettingsStore.setTextStyle(app, TextStyle.BUSINESS)
        replies = mapOf(
            ":generateContent" to """{"candidates":[{"content":{"parts":[{"text":" привет мир\n"}]}}]}""",
            "/oauth" to """{"access_token":"tok"}""",
            "/giga/chat" to """{"choices":[{"message":{"content":"Ответ: «Здравствуйте, мир.»"}}]}"""
        )
        SettingsStore.setRecognitionService(app, GEMINI)
        feed(300)
        val h = ImeHarness()
        h.tap("голосовой ввод")
        // A short pause lets some audio be captured before the second tap.
        Thread.sleep(100)
        h.tap("идёт распознавание")
        h.waitUntil("styled text") { h.text.isNotEmpty() }
        // The Gemini text " привет мир\n" goes to GigaChat in business style. The reply loses its
        // "Ответ:" prefix and its quotes, and a trailing space is added.
        assertEquals("Здравствуйте, мир. ", h.text)
        // substringAfter drops the stored Authorization line, leaving the JSON body.
        val gemini = JSONObject(request("/models/gemini-3.6-flash:generateContent").substringAfter('\n'))
        val data = gemini.getJSONArray("contents").getJSONObject(0).getJSONArray("parts").getJSONObject(1)
            .getJSONObject("inline_data").getString("data")
        // The audio part carries base64 WAV data, which decodes to a "RIFF" header.
        assertEquals("RIFF", String(Base64.decode(data, Base64.DEFAULT).copyOf(4)))
        // The OAuth request uses Basic with the key. The chat request then uses the bearer token
        // returned by the OAuth reply.
        assertTrue(request("/oauth").startsWith("Basic sk"))
        val chat = request("/giga/chat")
        assertTrue(chat.startsWith("Bearer tok") && "деловом" in chat && "привет мир" in chat)
    }

    @Test fun systemRecogniserFeedsGoogleGigaChatPolzaAndClipboardCells() {
        SettingsStore.setClipboardCell(app, 1, "вторая ячейка", "")
        SettingsStore.setTextStyle(app, TextStyle.TRANSLATE_EN)
        replies = mapOf(
            "/oauth" to """{"access_token":"tok"}""",
            "/giga/chat" to """{"choices":[{"message":{"content":"\"Hi there\""}}]}""",
            "/polza/chat" to """{"choices":[{"message":{"content":"Hello world"}}]}"""
        )
        val h = ImeHarness()
        // Clears the field and notes how many results there are. It taps the mic and delivers
        // either words (with an alternative "другое") or NO_MATCH when words is null. It then
        // waits for a new result broadcast and returns the field text.
        fun say(service: RecognitionService, words: String?): String {
            SettingsStore.setRecognitionService(app, service)
            h.edit.setText("")
            val before = results().size
            h.tap("голосовой ввод")
            val recognizer = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            if (words == null) recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
            else recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words, "другое")) })
            h.waitUntil("$service $words") { results().size > before }
            return h.text
        }
        assertEquals("как дела", say(GOOGLE, "как дела"))
        // Without API keys, GigaChat and Polza insert the raw recognised text unchanged.
        assertEquals("как дела", say(GIGACHAT, "как дела"))
        assertEquals("как дела", say(POLZA_AI, "как дела"))
        SettingsStore.setGigaChatApiKey(app, "sk")
        SettingsStore.setPolzaAiApiKey(app, "pk")
        // With keys, the TRANSLATE_EN style returns GigaChat's reply with its surrounding quotes
        // removed.
        assertEquals("Hi there", say(GIGACHAT, "как дела"))
        assertEquals("Hello world", say(POLZA_AI, "как дела"))
        val polza = request("/polza/chat")
        assertTrue(polza.startsWith("Bearer pk") && "английский" in polza && "как дела" in polza)
        // Dictating "Ячейка 2" pastes the cell stored at index 1. "ячейка три" refers to cell 3,
        // which is empty, so an error is reported.
        assertEquals("вторая ячейка", say(GOOGLE, "Ячейка 2"))
        assertEquals("", say(GOOGLE, "ячейка три"))
        assertEquals("Ячейка 3 пуста", lastResult().getStringExtra(VoiceInputBridge.EXTRA_ERROR))
        // NO_MATCH leaves the field empty and shows a toast.
        assertEquals("", say(GOOGLE, null))
        assertEquals("Речь не распознана", ShadowToast.getTextOfLatestToast())
    }

    @Test fun offlineEnginesNeedTheirModelsAndGigaAmTextReachesField() {
        val h = ImeHarness()
        h.recordAndWait(GIGAAM, 400) { ShadowToast.getTextOfLatestToast()?.startsWith("Офлайн-модель GigaAM не загружена") == true }
        // The model directory is gigaam-v3 under external "models", falling back to filesDir.
        val dir = File(app.getExternalFilesDir("models") ?: app.filesDir, "gigaam-v3").apply { mkdirs() }
        // setLength makes a file of this length without writing any content.
        sparse(File(dir, GigaAmModelManager.MODEL_FILE), 150_000_000)
        // The token table is "<blk>" as 0, then the 32 letters а to я as ids 1 to 32.
        File(dir, GigaAmModelManager.TOKENS_FILE).writeText("<blk> 0\n" + ('а'..'я').mapIndexed { i, c -> "$c ${i + 1}" }.joinToString("\n"))
        h.recordAndWait(GIGAAM, 400) { h.text.isNotEmpty() }
        // The expected output is one lowercase Cyrillic word followed by ". ".
        assertTrue(h.text, Regex("[а-я]+\\. ").matches(h.text))
        // Releasing the loaded model keeps it from carrying into later steps.
        GigaAmModelManager.release()

        h.edit.setText("")
        val option = SettingsStore.getWhisperModelOption(app)
        h.recordAndWait(WHISPER, 400) { ShadowToast.getTextOfLatestToast()?.startsWith("Офлайн-модель \"${option.label}\" не загружена") == true }
        sparse(WhisperModelManager.modelFile(app, option), 50_000_001)
        // With the Whisper file present, recognition yields an empty-result toast and inserts
        // nothing.
        h.recordAndWait(WHISPER, 400) { ShadowToast.getTextOfLatestToast() == "Пустой результат распознавания" }
        assertEquals("", h.text)
    }

    private fun sparse(file: File, length: Long) = RandomAccessFile(file, "rw").use { it.setLength(length) }

    @Test fun voiceBridgeStartsStopsClearsAndReports() {
        SettingsStore.setRecognitionService(app, GOOGLE)
        // The field starts as "старый" with the cursor at its end.
        val h = ImeHarness(text = "старый")
        // An app without the bridge permission neither starts recording nor hears what is dictated.
        val overheard = mutableListOf<Intent>()
        // This receiver is registered without the bridge permission, so it should never receive
        // results.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { overheard += intent }
        }, IntentFilter(VoiceInputBridge.ACTION_VOICE_RESULT), Context.RECEIVER_EXPORTED)
        // Without the bridge permission, the START broadcast does not begin recording.
        app.sendBroadcast(Intent(VoiceInputBridge.ACTION_VOICE_START)); h.idle()
        assertTrue(h.keys("идёт распознавание").isEmpty())
        h.tap("голосовой ввод")
        Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(" текст")) })
        h.idle()
        // The recognised " текст" is inserted at the cursor, after the existing text.
        assertEquals("старый текст", h.text)
        assertTrue(overheard.isEmpty())
        shadowOf(app).grantPermissions(VoiceInputBridge.PERMISSION)
        app.sendBroadcast(Intent(VoiceInputBridge.ACTION_VOICE_START)); h.idle()
        // After the grant, START begins recording and sends a status broadcast with
        // EXTRA_AUTO_STOPS set to true.
        assertTrue(lastResult(VoiceInputBridge.ACTION_VOICE_STATUS).getBooleanExtra(VoiceInputBridge.EXTRA_AUTO_STOPS, false))
        assertTrue(h.keys("идёт распознавание").isNotEmpty())
        app.sendBroadcast(Intent(VoiceInputBridge.ACTION_VOICE_STOP)); h.idle()
        assertTrue(h.keys("голосовой ввод").isNotEmpty())
        Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(" и новый")) })
        h.idle()
        assertEquals("старый текст и новый", h.text)
        // The result broadcast carries only the newly inserted part, not the whole field.
        assertEquals(" и новый", lastResult().getStringExtra(VoiceInputBridge.EXTRA_TEXT))
        // CLEAR empties the field and reports an empty text.
        app.sendBroadcast(Intent(VoiceInputBridge.ACTION_VOICE_CLEAR)); h.idle()
        assertEquals("", h.text)
        assertEquals("", lastResult().getStringExtra(VoiceInputBridge.EXTRA_TEXT))
        // With the microphone revoked, START reports a permission error instead of recording.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        app.sendBroadcast(Intent(VoiceInputBridge.ACTION_VOICE_START)); h.idle()
        assertEquals("Нет разрешения на микрофон", lastResult().getStringExtra(VoiceInputBridge.EXTRA_ERROR))
    }
}
