/*
 * Backs up and restores keyboard settings through SettingsBackup. A backup is created directly in
 * the click handler, and a toast reports its boolean result. A restore first asks the user to pick
 * a document, then reads the whole file as text and passes it to restoreBackup.
 */
package com.zaldevel.keyboard.settings

import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import com.zaldevel.keyboard.R
import com.zaldevel.keyboard.SettingsBackup

class BackupSettingsActivity : ColorableSettingsActivity() {

    /**
     * Registered as a field initializer so it exists before the activity starts, as
     * registerForActivityResult requires. A cancelled picker gives a null uri, which is ignored.
     */
    private val openDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri ?: return@registerForActivityResult
        restoreFrom(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup_settings)
        title = "Резервное копирование и восстановление настроек"
        findViewById<Button>(R.id.createBackupButton).setOnClickListener {
            val ok = SettingsBackup.createBackup(this)
            Toast.makeText(this, if (ok) "Резервная копия сохранена в папку Загрузки" else "Не удалось создать резервную копию", Toast.LENGTH_LONG).show()
        }
        findViewById<Button>(R.id.restoreBackupButton).setOnClickListener {
            openDocumentLauncher.launch(arrayOf("application/json", "text/plain", "*/*"))
        }
    }

    private fun restoreFrom(uri: Uri) {
        try {
            // use closes the reader after reading. A null stream from the resolver leaves json
            // null.
            val json = contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
            if (json == null) {
                Toast.makeText(this, "Не удалось прочитать файл", Toast.LENGTH_SHORT).show()
                return
            }
            val ok = SettingsBackup.restoreBackup(this, json)
            Toast.makeText(
                this,
                if (ok) "Настройки восстановлены" else "Файл повреждён или не является резервной копией этой клавиатуры",
                Toast.LENGTH_LONG
            ).show()
        } catch (e: Exception) {
            // Catches errors from opening or reading the file, and any thrown by restoreBackup, so
            // the activity shows a toast instead of crashing.
            Toast.makeText(this, "Ошибка чтения файла: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
