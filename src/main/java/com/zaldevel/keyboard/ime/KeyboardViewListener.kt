/*
 * Callbacks that report key activation, long presses, gesture actions and fast word-delete ticks.
 */
package com.zaldevel.keyboard.ime

interface KeyboardViewListener {
    fun onKeyActivated(key: KeyDef)
    fun onKeyLongPressed(key: KeyDef)
    fun onGestureActivated(action: KeyAction)
    fun onFastWordDeleteTick()
}
