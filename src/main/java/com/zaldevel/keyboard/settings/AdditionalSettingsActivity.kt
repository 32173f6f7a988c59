/*
 * Wires the additional settings screen: three buttons open external key pages through openUrl, two
 * start podcast downloads, and two open further settings activities. When tapped,
 * setupPodcastButton disables its button and re-enables it in the completion callback of
 * downloadToDownloads. This stops a repeated tap from starting a second download while one is
 * running. openUrl catches any failure to start the view and shows the exception message instead
 * of crashing.
 */
package com.zaldevel.keyboard.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import com.zaldevel.keyboard.R
import com.zaldevel.keyboard.YandexFileDownloader

class AdditionalSettingsActivity : ColorableSettingsActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_additional_settings)
        title = "Дополнительно"

        val gigachatKeyLinkButton = findViewById<Button>(R.id.gigachatKeyLinkButton)
        gigachatKeyLinkButton.setOnClickListener {
            openUrl("https://developers.sber.ru/studio/workspaces/")
        }

        val grokKeyLinkButton = findViewById<Button>(R.id.grokKeyLinkButton)
        grokKeyLinkButton.setOnClickListener {
            openUrl("https://console.groq.com/keys")
        }

        val geminiKeyLinkButton = findViewById<Button>(R.id.geminiKeyLinkButton)
        geminiKeyLinkButton.setOnClickListener {
            openUrl("https://aistudio.google.com/app/apikey")
        }

        // Each file name is passed unchanged to downloadToDownloads as the file to fetch and save.
        setupPodcastButton(R.id.gigachatPodcastButton, "создание api гигачат.mp3")
        setupPodcastButton(R.id.grokPodcastButton, "создание api grok.mp3")

        findViewById<Button>(R.id.clipboardCellsButton).setOnClickListener {
            startActivity(Intent(this, ClipboardCellsSettingsActivity::class.java))
        }
        findViewById<Button>(R.id.externalKeyboardSettingsButton).setOnClickListener {
            startActivity(Intent(this, ExternalKeyboardSettingsActivity::class.java))
        }
    }

    private fun setupPodcastButton(buttonId: Int, fileName: String) {
        findViewById<Button>(buttonId).setOnClickListener { btn ->
            btn.isEnabled = false
            Toast.makeText(this, "Загрузка началась…", Toast.LENGTH_SHORT).show()
            YandexFileDownloader.downloadToDownloads(
                this,
                fileName,
                "audio/mpeg",
                { _ -> },
                { success, error ->
                    btn.isEnabled = true
                    if (success) {
                        Toast.makeText(
                            this@AdditionalSettingsActivity,
                            "Подкаст сохранён в папку Загрузки",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(
                            this@AdditionalSettingsActivity,
                            "Ошибка загрузки: $error",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            )
        }
    }

    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(this, "Не удалось открыть ссылку: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
