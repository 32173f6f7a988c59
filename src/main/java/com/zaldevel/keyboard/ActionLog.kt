package com.zaldevel.keyboard

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Журнал действий: события с отметкой времени, которые пишут сервис клавиатуры, экраны настроек
 * и обновление. Хранит последние [MAX_ENTRIES] записей в памяти; Diagnostics выгружает их в файл.
 * Пока логирование выключено, ничего не записывается.
 */
object ActionLog {

    private const val MAX_ENTRIES = 2000

    private val entries = ArrayDeque<String>()
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @Volatile
    private var loggingEnabled = true

    fun setLoggingEnabled(enabled: Boolean) {
        loggingEnabled = enabled
    }

    fun add(event: String) {
        if (!loggingEnabled) return
        synchronized(entries) {
            entries.addLast("${timeFormat.format(Date())}  $event")
            while (entries.size > MAX_ENTRIES) entries.removeFirst()
        }
    }

    fun clear() {
        synchronized(entries) { entries.clear() }
    }

    /** Копия записей, от старых к новым. */
    internal fun snapshot(): List<String> = synchronized(entries) { entries.toList() }
}
