/*
 * Names the two key groups a customizable key can belong to.
 */
package com.zaldevel.keyboard.ime

enum class CustomizableGroup {
    TOP_BAR,
    BOTTOM_ROW,
}
