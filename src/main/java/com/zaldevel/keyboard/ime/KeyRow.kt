/*
 * Holds the ordered list of keys that makes up one keyboard row.
 */
package com.zaldevel.keyboard.ime

data class KeyRow(val keys: List<KeyDef>)
