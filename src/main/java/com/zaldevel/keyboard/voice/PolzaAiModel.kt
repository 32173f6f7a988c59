package com.zaldevel.keyboard.voice

/** Модель Polza.ai: идентификатор для запросов и название для показа пользователю. */
data class PolzaAiModel(val id: String, val name: String)
