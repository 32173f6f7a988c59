package com.zaldevel.keyboard

import android.content.Context
import androidx.preference.PreferenceManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Резервная копия настроек клавиатуры: все значения из SharedPreferences по умолчанию (их
 * использует SettingsStore), каждое со своим типом, в JSON-файле в папке «Загрузки».
 */
object SettingsBackup {

    private const val FORMAT_MARKER = "zaldevel_keyboard_settings_backup"
    private const val FORMAT_VERSION = 1

    fun createBackup(context: Context): Boolean {
        return try {
            val settings = JSONObject()
            for ((key, value) in prefs(context).all) {
                val entry = when (value) {
                    is Boolean -> typed("boolean", value)
                    is Int -> typed("int", value)
                    is Long -> typed("long", value)
                    is Float -> typed("float", value.toDouble())
                    is String -> typed("string", value)
                    is Set<*> -> typed("string_set", JSONArray(value.map { it.toString() }))
                    else -> continue
                }
                settings.put(key, entry)
            }
            val root = JSONObject()
                .put("format", FORMAT_MARKER)
                .put("formatVersion", FORMAT_VERSION)
                .put("appVersion", BuildConfig.VERSION_NAME)
                .put("settings", settings)
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            Diagnostics.saveToDownloads(context, "zaldevel_keyboard_backup_$stamp.json", "application/json") {
                it.write(root.toString(2).toByteArray(Charsets.UTF_8))
            }
            ActionLog.add("SettingsBackup: резервная копия создана (${settings.length()} настроек)")
            true
        } catch (e: Exception) {
            ActionLog.add("SettingsBackup: ошибка создания копии (${e.javaClass.simpleName}: ${e.message})")
            false
        }
    }

    /**
     * Возвращает false, если текст не является резервной копией этой клавиатуры; тогда настройки
     * не меняются. Иначе заменяет все настройки сохранёнными.
     */
    fun restoreBackup(context: Context, json: String): Boolean {
        return try {
            val root = JSONObject(json)
            if (root.optString("format") != FORMAT_MARKER) return false
            val settings = root.getJSONObject("settings")
            // Сначала разбираем всё, чтобы повреждённая копия не оставила настройки наполовину.
            val values = LinkedHashMap<String, Any>()
            for (key in settings.keys()) {
                val entry = settings.getJSONObject(key)
                values[key] = when (entry.getString("type")) {
                    "boolean" -> entry.getBoolean("value")
                    "int" -> entry.getInt("value")
                    "long" -> entry.getLong("value")
                    "float" -> entry.getDouble("value").toFloat()
                    "string" -> entry.getString("value")
                    "string_set" -> entry.getJSONArray("value").let { arr ->
                        (0 until arr.length()).map { arr.getString(it) }.toSet()
                    }
                    else -> return false
                }
            }
            val editor = prefs(context).edit().clear()
            for ((key, value) in values) {
                when (value) {
                    is Boolean -> editor.putBoolean(key, value)
                    is Int -> editor.putInt(key, value)
                    is Long -> editor.putLong(key, value)
                    is Float -> editor.putFloat(key, value)
                    is String -> editor.putString(key, value)
                    is Set<*> -> editor.putStringSet(key, value.map { it.toString() }.toSet())
                }
            }
            val ok = editor.commit()
            ActionLog.add("SettingsBackup: восстановлено ${values.size} настроек (копия версии ${root.optString("appVersion")})")
            ok
        } catch (e: Exception) {
            ActionLog.add("SettingsBackup: файл не является резервной копией (${e.javaClass.simpleName}: ${e.message})")
            false
        }
    }

    private fun typed(type: String, value: Any) = JSONObject().put("type", type).put("value", value)

    private fun prefs(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)
}
