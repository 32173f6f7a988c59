package com.zaldevel.keyboard.voice

import com.zaldevel.keyboard.ime.TextStyle

/**
 * Инструкции для стилизации продиктованного текста (GigaChat, Polza.ai): системный промпт для
 * каждого стиля, сообщение с самим текстом и очистка ответа модели до одного текста.
 */
object StylePrompts {

    private const val COMMON = "Тебе присылают текст, надиктованный голосом и распознанный автоматически. " +
        "Сохрани его смысл и не добавляй ничего от себя. Отвечай только итоговым текстом — " +
        "без пояснений, заголовков, меток и кавычек."

    private const val EMOJI = " Добавь к тексту подходящие по смыслу смайлики-эмодзи."

    fun systemPromptFor(style: TextStyle): String = when (style) {
        TextStyle.NONE -> "Расставь знаки препинания и заглавные буквы. Не меняй, не добавляй и не удаляй ни одного слова."
        TextStyle.BUSINESS -> "Перепиши текст в деловом стиле: вежливо, чётко и грамотно."
        TextStyle.JOKING -> "Перепиши текст в шуточном стиле: легко и с юмором."
        TextStyle.TECHNICAL -> "Перепиши текст в техническом стиле: точно, сжато, с профессиональными терминами."
        TextStyle.ANGRY -> "Перепиши текст в злом стиле: резко и раздражённо, но без мата и оскорблений."
        TextStyle.EMOJI -> "Расставь знаки препинания и заглавные буквы, слова не меняй." + EMOJI
        TextStyle.TRANSLATE_EN -> "Переведи текст на английский язык с правильной пунктуацией."
        TextStyle.JOKING_EMOJI -> "Перепиши текст в шуточном стиле: легко и с юмором." + EMOJI
        TextStyle.ANGRY_EMOJI -> "Перепиши текст в злом стиле: резко и раздражённо, но без мата и оскорблений." + EMOJI
        TextStyle.SHARP_HUMOR -> "Перепиши текст с острым юмором: дерзко, с сарказмом и неожиданными поворотами."
        TextStyle.SHARP_HUMOR_EMOJI -> "Перепиши текст с острым юмором: дерзко, с сарказмом и неожиданными поворотами." + EMOJI
    } + " " + COMMON

    fun userMessageFor(rawText: String): String = "Текст:\n$rawText"

    private val LEADING_LABEL = Regex(
        "^(?:(?:исправленный|стилизованный|итоговый|переведённый|переведенный|готовый)\\s+)?" +
            "(?:текст|результат|ответ|вариант|перевод|text|result|answer|translation)\\s*:\\s*",
        RegexOption.IGNORE_CASE
    )

    private val QUOTE_PAIRS = listOf("\"" to "\"", "«" to "»", "“" to "”", "„" to "“", "'" to "'")

    fun cleanStyledResult(content: String): String {
        var text = content.trim().replaceFirst(LEADING_LABEL, "").trim()
        // Quotes count as wrapping only when no other closing quote sits inside, so a reply like
        // "а" и "б" keeps its quotes.
        for ((open, close) in QUOTE_PAIRS) {
            if (text.length < 2 || !text.startsWith(open) || !text.endsWith(close)) continue
            val inner = text.substring(open.length, text.length - close.length)
            if (!inner.contains(close)) return inner.trim()
        }
        return text
    }
}
