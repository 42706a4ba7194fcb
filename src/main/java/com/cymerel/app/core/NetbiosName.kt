/*
 * Builds and parses NetBIOS node status packets to learn a host's name. query makes a 50-byte
 * request tagged with a transaction id. parse accepts only a response with that same id, skips its
 * questions and returns the best unique name from a node status answer, or null on any malformed
 * input.
 */
package com.cymerel.app.core

object NetbiosName {
    // NetBIOS node status request for the wildcard name "*"
    fun query(id: Int): ByteArray = ByteArray(50).also {
        // Bytes 0-1 hold the id, byte 5 sets one question, and byte 12 gives the encoded name
        // length of 32.
        it[0] = (id ushr 8).toByte(); it[1] = id.toByte(); it[5] = 1; it[12] = 32
        val encoded = ByteArray(16)
        encoded[0] = '*'.code.toByte()
        // Each name byte becomes two letters, 'A' plus its high and then its low nibble, so '*'
        // gives "CK" and zero padding gives "AA".
        for (i in encoded.indices) {
            val value = encoded[i].toInt() and 255
            it[13 + i * 2] = ('A' + (value ushr 4)).code.toByte()
            it[14 + i * 2] = ('A' + (value and 15)).code.toByte()
        }
        // Query type 33, class 1.
        it[47] = 33; it[49] = 1
    }

    fun parse(bytes: ByteArray, id: Int): String? = runCatching {
        // The id must match, the response bit must be set and the result code must be zero.
        require(bytes.size >= 12 && bytes.u16(0) == id && bytes.u16(2) and 0x800f == 0x8000)
        var p = 12
        // Counts are capped at 32, and each question is a name plus 4 bytes of type and class.
        repeat(bytes.u16(4).coerceAtMost(32)) { p = bytes.skipName(p) + 4 }
        repeat(bytes.u16(6).coerceAtMost(32)) {
            // Type, class and a 4-byte TTL come first, so the data length sits at offset 8.
            val name = bytes.skipName(p); val type = bytes.u16(name); val length = bytes.u16(name + 8); val data = name + 10; p = data + length
            require(p <= bytes.size)
            if (type == 33 && length > 0) {
                val count = bytes[data].toInt() and 255; require(1 + count * 18 <= length)
                // Each entry is 18 bytes: 15 name chars, a suffix and flags. Group names, other
                // suffixes and blank or non-printable names are dropped, and suffix 0x20 beats
                // 0x00.
                return (0 until count).mapNotNull { index -> val offset = data + 1 + index * 18; val suffix = bytes[offset + 15].toInt() and 255; val raw = String(bytes, offset, 15, Charsets.US_ASCII).trim(); val group = bytes.u16(offset + 16) and 0x8000 != 0; if (group || suffix !in listOf(0x00, 0x20) || raw.isBlank() || !raw.all { c -> c.code in 0x20..0x7e }) null else suffix to raw }.maxByOrNull { it.first }?.second
            }
        }
        null
    }.getOrNull()

    private fun ByteArray.u16(offset: Int) = ((this[offset].toInt() and 255) shl 8) or (this[offset + 1].toInt() and 255)
    /**
     * A compression pointer ends the name after 2 bytes. Labels over 63, more than 128 labels or
     * an overrun throw, and parse then returns null.
     */
    private fun ByteArray.skipName(start: Int): Int { var p = start; repeat(128) { val n = this[p].toInt() and 255; when { n == 0 -> return p + 1; n and 0xc0 == 0xc0 -> { require(p + 1 < size); return p + 2 }; n > 63 -> throw IllegalArgumentException("Failed requirement."); else -> { p += n + 1; require(p < size) } } }; error("Invalid name") }
}
