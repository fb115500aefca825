package snr.keikopos.feature.laporan.generator

object BarisCsv {

    /** Bungkus dengan kutip bila ada koma/kutip/newline; kutip digandakan. */
    fun kolom(values: List<String>): String = values.joinToString(",") { v ->
        if (v.indexOfAny(KUTIP) >= 0) "\"" + v.replace("\"", "\"\"") + "\"" else v
    }

    /**
     * Format kanonik angka: bilangan bulat→"12345"; bila [Double.toString] berupa notasi
     * ilmiah, pecahan dipotong ke 2 desimal; selain itu [Double.toString] apa adanya.
     */
    fun angkaKanonik(v: Double): String = when {
        // For NaN, toLong() gives 0, so the test fails and NaN falls to toString(). Infinity also
        // falls through because it never equals Long.MAX_VALUE as a double.
        v == v.toLong().toDouble() -> v.toLong().toString()
        else -> v.toString().let { s ->
            if (s.indexOfAny(charArrayOf('E', 'e')) >= 0) ((v * 100.0).toLong() / 100.0).toString() else s
        }
    }

    /** Terapkan [angkaKanonik] pada sel yang dikenali sebagai angka oleh [SelAngkaLaporan], sisanya apa adanya. */
    fun kolomKanonik(values: List<String>, headers: List<String?>): String =
        kolom(
            values.mapIndexed { i, v ->
                val a = SelAngkaLaporan.angka(v, headers.getOrNull(i))
                // Cells not read as numbers keep their original text.
                if (a != null) angkaKanonik(a) else v
            },
        )

    /**
     * Carriage return is included so CRLF text is also quoted.
     */
    private val KUTIP = charArrayOf(',', '"', '\n', '\r')
}
