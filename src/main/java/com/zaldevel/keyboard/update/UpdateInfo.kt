package com.zaldevel.keyboard.update

/** Найденный на Яндекс.Диске apk: версия X.Y.Z, прямая ссылка на скачивание и имя файла. */
data class UpdateInfo(
    val versionName: String,
    val downloadUrl: String,
    val fileName: String
)
