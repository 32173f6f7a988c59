/*
 * Wraps raw 16-bit mono PCM in a WAV container. It writes a 44-byte RIFF header of ASCII tags and
 * little-endian integers, then the samples unchanged.
 */
package com.zaldevel.keyboard.voice

import java.io.ByteArrayOutputStream

object WavUtils {

    /** Wrap raw 16-bit mono PCM in a minimal WAV container (16 kHz default). */
    fun wrapPcmAsWav(pcm: ByteArray, sampleRate: Int = 16000): ByteArray {
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data,
        // e.g. 32000 PCM bytes give 32036.
        val totalDataLen = pcm.size + 36
        val out = ByteArrayOutputStream()

        writeString(out, "RIFF")
        writeIntLE(out, totalDataLen)
        writeString(out, "WAVE")
        writeString(out, "fmt ")
        writeIntLE(out, 16)
        // Audio format 1 means uncompressed PCM.
        writeShortLE(out, 1)
        writeShortLE(out, 1) // mono
        writeIntLE(out, sampleRate)
        // Byte rate is sampleRate × 2 bytes per sample, so 16000 gives 32000.
        writeIntLE(out, sampleRate * 2)
        writeShortLE(out, 2)
        writeShortLE(out, 16)
        writeString(out, "data")
        writeIntLE(out, pcm.size)
        out.write(pcm)
        return out.toByteArray()
    }

    private fun writeString(out: ByteArrayOutputStream, s: String) {
        out.write(s.toByteArray(Charsets.US_ASCII))
    }

    private fun writeIntLE(out: ByteArrayOutputStream, value: Int) {
        // write keeps only the low 8 bits, and the lowest byte goes first, e.g. 32000 (0x7D00) is
        // written as 00 7D 00 00.
        out.write(value and 0xFF)
        out.write((value shr 8) and 0xFF)
        out.write((value shr 16) and 0xFF)
        out.write((value shr 24) and 0xFF)
    }

    private fun writeShortLE(out: ByteArrayOutputStream, value: Int) {
        out.write(value and 0xFF)
        out.write((value shr 8) and 0xFF)
    }
}
