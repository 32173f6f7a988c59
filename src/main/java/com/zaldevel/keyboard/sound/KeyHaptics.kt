package com.zaldevel.keyboard.sound

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

object KeyHaptics {

    /** Один короткий импульс выбранной силы. */
    fun vibrate(context: Context, strength: HapticStrength) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(strength.durationMs, strength.amplitude))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(strength.durationMs)
        }
    }
}
