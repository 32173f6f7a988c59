/*
 * Lists the selectable speech recognition backends as plain constants that carry no data.
 */
package com.zaldevel.keyboard.ime

enum class RecognitionService {
    WHISPER,
    GIGACHAT,
    GROK,
    GOOGLE,
    GEMINI,
    POLZA_AI,
    GIGAAM;
}
