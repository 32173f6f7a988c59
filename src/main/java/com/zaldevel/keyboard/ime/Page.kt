package com.zaldevel.keyboard.ime

private enum class Page { LETTERS, SYMBOLS, MORE_SYMBOLS, NUMERIC }
