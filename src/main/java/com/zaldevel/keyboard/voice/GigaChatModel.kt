package com.zaldevel.keyboard.voice

/**
 * Which GigaChat model to use for soft styling (punctuation/cleanup - see StylePrompts and
 * GigaChatClient).
 * - GIGACHAT: the base model.
 * - GIGACHAT_PRO / GIGACHAT_MAX: more accurate, higher-quality tiers.
 */
enum class GigaChatModel(val apiId: String, val label: String) {
    /**
     * apiId goes into the request's model field; label is the user-facing name.
     */
    GIGACHAT("GigaChat", "GigaChat (базовая)"),
    GIGACHAT_PRO("GigaChat-Pro", "GigaChat-Pro (точнее)"),
    GIGACHAT_MAX("GigaChat-Max", "GigaChat-Max (максимум качества)"),
}
