/*
 * Builds the about screen, where each button opens another screen or an external view, or shows a
 * dialog. The description and changelog buttons both start SimpleTextActivity with a title and two
 * parallel string lists, headings and bodies, built from AboutContent blocks in the same order.
 * Index i in one list therefore matches index i in the other. The support button shows an
 * AlertDialog whose copy button puts only the card number on the clipboard.
 */
package com.zaldevel.keyboard.settings

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.zaldevel.keyboard.R

class AboutActivity : ColorableSettingsActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        title = "О приложении"

        // Заполняем версию приложения
        val versionText = findViewById<TextView>(R.id.aboutVersionText)
        versionText.text = "Версия: 0.53.0"

        // Кнопка "Описание функционала и настроек"
        val descButton = findViewById<Button>(R.id.descriptionButton)
        descButton.setOnClickListener {
            // A null heading is sent as an empty string rather than dropped, so both lists keep
            // the length of DESCRIPTION_BLOCKS and stay aligned by index.
            startActivity(
                Intent(this, SimpleTextActivity::class.java)
                    .putExtra("extra_title", "Описание функционала и настроек")
                    .putStringArrayListExtra("extra_headings", ArrayList(AboutContent.DESCRIPTION_BLOCKS.map { it.heading ?: "" }))
                    .putStringArrayListExtra("extra_bodies", ArrayList(AboutContent.DESCRIPTION_BLOCKS.map { it.body }))
            )
        }

        // Кнопка "История изменений"
        val changelogButton = findViewById<Button>(R.id.changelogButton)
        changelogButton.setOnClickListener {
            // Uses the same extras layout as the description button, built from CHANGELOG_BLOCKS,
            // so SimpleTextActivity reads both screens the same way.
            startActivity(
                Intent(this, SimpleTextActivity::class.java)
                    .putExtra("extra_title", "История изменений")
                    .putStringArrayListExtra("extra_headings", ArrayList(AboutContent.CHANGELOG_BLOCKS.map { it.heading ?: "" }))
                    .putStringArrayListExtra("extra_bodies", ArrayList(AboutContent.CHANGELOG_BLOCKS.map { it.body }))
            )
        }

        // Кнопка FAQ
        val faqButton = findViewById<Button>(R.id.faqButton)
        faqButton.setOnClickListener {
            startActivity(Intent(this, FaqActivity::class.java))
        }

        // Кнопка Подписаться
        val subscribeButton = findViewById<Button>(R.id.subscribeButton)
        subscribeButton.setOnClickListener {
            // Hands the link to whichever app handles ACTION_VIEW for it. Unlike openUrl in the
            // additional settings screen, this start is not wrapped in a try/catch.
            val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://channel.example/subscribe"))
            startActivity(intent)
        }

        // Кнопка поддержать автора рублём
        val supportButton = findViewById<Button>(R.id.supportAuthorButton)
        supportButton.setOnClickListener {
            showSupportAuthorDialog()
        }
    }

    private fun showSupportAuthorDialog() {
        val cardNumber = "0000000000000000"
        val bankName = "Сбербанк"
        val ownerName = "Иван П."
        // Puts bank, number and owner on three separate lines of the dialog text.
        val message = "$bankName\n$cardNumber\n$ownerName"

        val textView = TextView(this).apply {
            text = message
            textSize = 18f
            setPadding(48, 32, 48, 16)
            // Text selection is turned off in the dialog, so the Копировать button is the way to
            // copy.
            setTextIsSelectable(false)
        }

        AlertDialog.Builder(this)
            .setTitle("Подогреть автора рублём")
            .setView(textView)
            .setPositiveButton("Копировать") { _, _ ->
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Only cardNumber goes to the clipboard, not the bank or owner lines shown in the
                // message.
                val clip = ClipData.newPlainText("card", cardNumber)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, "Номер карты скопирован", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }
}
