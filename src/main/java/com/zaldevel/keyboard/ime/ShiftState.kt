/*
 * Shift key modes: none, one-shot and locked.
 */
package com.zaldevel.keyboard.ime

enum class ShiftState { NONE, ONE_SHOT, LOCKED }
