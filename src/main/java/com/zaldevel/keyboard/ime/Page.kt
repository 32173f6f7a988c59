/*
 * Names the keyboard pages: letters, two symbol pages and a numeric page.
 */
package com.zaldevel.keyboard.ime

enum class Page { LETTERS, SYMBOLS, MORE_SYMBOLS, NUMERIC }
