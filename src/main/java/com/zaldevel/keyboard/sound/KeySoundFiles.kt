package com.zaldevel.keyboard.sound

import android.content.Context

/** Звуки, которые поставляются с приложением в assets/sounds. */
object KeySoundFiles {
    const val ASSET_DIR = "sounds"

    /** Имена .ogg-файлов по порядку номеров: sound_2.ogg раньше sound_10.ogg. */
    fun listOggFiles(context: Context): List<String> =
        (context.assets.list(ASSET_DIR) ?: emptyArray())
            .filter { it.endsWith(".ogg", ignoreCase = true) }
            .sortedWith(compareBy({ it.filter(Char::isDigit).length }, { it }))
}
