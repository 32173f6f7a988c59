/*
 * Runs the update cycle for an activity: both automatic and manual checks go through runCheck,
 * which asks UpdateChecker for the newest apk in the folder and receives the answer on the main
 * thread. A newer version opens a download dialog. A finished download opens an install dialog,
 * and that dialog either starts the installer or asks for the unknown-sources permission. The last
 * check time stored in SettingsStore is the only state shared between runs, and it is written only
 * when a check result arrives.
 */
package com.zaldevel.keyboard.update

import android.app.AlertDialog
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zaldevel.keyboard.ActionLog
import com.zaldevel.keyboard.ime.SettingsStore
import java.io.File

/**
 * Дирижирует процессом: автопроверка → диалог → скачивание → установка.
 */
object UpdateFlow {

    // Интервал автопроверки — 3 дня, в мс.
    private const val AUTO_CHECK_INTERVAL_MS = 3L * 24 * 60 * 60 * 1000

    /**
     * Автоматическая проверка с интервалом 3 дня.
     *
     * Если автопроверка выключена в настройках — ничего не делает.
     * Если успехом найдено обновление — показывает диалог.
     * Тихо игнорирует ошибки (не показывает Тоаст).
     */
    fun autoCheckIfDue(activity: AppCompatActivity) {
        if (!SettingsStore.isAutoCheckUpdatesEnabled(activity)) return
        val last = SettingsStore.getLastUpdateCheckTime(activity)
        // The interval works out to 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms. For example, if the
        // last check was two days ago, the difference is 172,800,000 ms, which is below the
        // interval, so nothing happens.
        if (System.currentTimeMillis() - last < AUTO_CHECK_INTERVAL_MS) return
        runCheck(activity, silent = true)
    }

    /**
     * Ручная проверка.
     * Всегда показывает результат (Тоаст "нет обновлений" или диалог с версией).
     */
    fun manualCheck(activity: AppCompatActivity) {
        Toast.makeText(activity, "Проверка обновлений…", Toast.LENGTH_SHORT).show()
        runCheck(activity, silent = false)
    }

    /**
     * The silent flag only suppresses toasts. When a newer version is found, the download dialog
     * appears in both modes.
     */
    private fun runCheck(activity: AppCompatActivity, silent: Boolean) {
        // Сразу прибираем старые apk-файлы, если какие-то остались от прошлых обновлений.
        UpdateInstaller.cleanupStaleFiles(activity)

        ActionLog.add(
            "UpdateFlow: проверка обновлений начата (silent=$silent, текущая версия=0.53.0)"
        )

        // checkForUpdate posts this callback through a Handler on the main Looper, so the toasts
        // and dialogs below run on the UI thread. The time is saved for errors too, so a failed
        // automatic check is not retried for another three days.
        UpdateChecker.checkForUpdate(activity) { info, error ->
            SettingsStore.setLastUpdateCheckTime(activity, System.currentTimeMillis())

            // The network thread can outlive the activity. A result that arrives after the screen
            // has closed is only logged, because a dialog cannot be attached to a finishing or
            // destroyed activity.
            if (activity.isFinishing || activity.isDestroyed) {
                ActionLog.add("UpdateFlow: результат проверки получен, но экран уже закрыт/пересоздан — ничего не показываю")
                return@checkForUpdate
            }

            when {
                // The branch order matters. An error is handled first, and info is null when no
                // apk in the folder has an X.Y.Z version and a non-empty download link.
                error != null -> {
                    ActionLog.add("UpdateFlow: ошибка проверки обновлений: $error")
                    if (!silent) Toast.makeText(activity, "Ошибка проверки: $error", Toast.LENGTH_LONG).show()
                }
                info == null -> {
                    ActionLog.add("UpdateFlow: файлы обновления не найдены в папке")
                    if (!silent) Toast.makeText(activity, "Файлы обновления не найдены", Toast.LENGTH_SHORT).show()
                }
                // The comparison is against the fixed string "0.53.0" and goes segment by segment.
                // "0.53.1" gives 1 − 0 > 0 and opens the dialog, while "0.53.0" compares equal and
                // falls to the else branch.
                UpdateChecker.isNewer(info.versionName, "0.53.0") -> {
                    ActionLog.add("UpdateFlow: найдена новая версия ${info.versionName} (файл ${info.fileName})")
                    showDownloadDialog(activity, info)
                }
                else -> {
                    ActionLog.add("UpdateFlow: самая свежая версия в папке — ${info.versionName}, обновление не требуется")
                    if (!silent) Toast.makeText(activity, "У вас последняя версия", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Nothing is downloaded unless the positive button is pressed. The negative button has no
     * listener and only closes the dialog.
     */
    private fun showDownloadDialog(activity: AppCompatActivity, info: UpdateInfo) {
        AlertDialog.Builder(activity)
            .setTitle("Доступна новая версия ${info.versionName}")
            .setMessage("Скачать и установить обновление?")
            .setPositiveButton("Загрузить") { _, _ ->
                ActionLog.add("UpdateFlow: нажата кнопка \"Загрузить\" для версии ${info.versionName}")
                Toast.makeText(activity, "Загрузка началась…", Toast.LENGTH_SHORT).show()
                // The download can also outlast the activity, so the activity state is checked
                // again. A null file means the download failed.
                UpdateInstaller.download(activity, info) { file ->
                    if (activity.isFinishing || activity.isDestroyed) {
                        ActionLog.add("UpdateFlow: загрузка завершилась (файл=${file?.name}), но экран уже закрыт/пересоздан")
                        return@download
                    }
                    if (file != null) {
                        ActionLog.add("UpdateFlow: файл обновления скачан (${file.name}), показываю диалог установки")
                        showInstallDialog(activity, file)
                    } else {
                        ActionLog.add("UpdateFlow: скачивание не удалось — файл не появился в служебной папке")
                        Toast.makeText(activity, "Не удалось скачать файл обновления", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun showInstallDialog(activity: AppCompatActivity, file: File) {
        AlertDialog.Builder(activity)
            .setTitle("Загрузка завершена")
            .setMessage("Установить обновление?")
            .setPositiveButton("Установить") { _, _ ->
                // Проверяем право на установку неизвестных источников.
                if (UpdateInstaller.requestInstallPermissionIfNeeded(activity)) {
                    // Право уже есть — запускаем системный установщик.
                    ActionLog.add("UpdateFlow: запускаю системный установщик для ${file.name}")
                    UpdateInstaller.install(activity, file)
                } else {
                    // Право ещё не выдано — система откроет настройки.
                    // Пользователю нужно выдать право и нажать "Установить" ещё раз.
                    ActionLog.add("UpdateFlow: нужно разрешение \"установка из неизвестных источников\" — открыт системный экран запроса")
                    Toast.makeText(
                        activity,
                        "Разрешите установку из неизвестных источников и нажмите \"Установить\" ещё раз",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }
}
