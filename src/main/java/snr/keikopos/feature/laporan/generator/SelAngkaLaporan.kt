/*
 * Decides whether a report cell holds a number and returns its value, or null otherwise. angka
 * first rejects cells whose column header looks like an identity field, using headerIdentitas. It
 * then requires Indonesian-style digits and rejects leading-zero codes before converting.
 */
package snr.keikopos.feature.laporan.generator

import java.util.Locale

object SelAngkaLaporan {
    private val HEADER_IDENTITAS = listOf(
        "kode",
        "kode produksi",
        "no",
        "no.",
        "nota",
        "no nota",
        "faktur",
        "barcode",
        "nik",
        "npwp",
        "tanggal",
        "tgl",
        "tgl.",
        "jenis",
        "tipe",
        "status",
        "akun",
        "kode akun",
        "nama",
        "satuan",
        "sat",
        "lokasi",
        "lok",
        "keterangan",
        "supplier",
        "customer",
        "pelanggan",
        "pemasok",
        "lawan",
        "catatan",
        "keterangan",
        "remark",
        "no spk",
        "no. spk",
        "label unit",
        "nama unit",
        "nama akun",
        "nama barang",
        "no. nota",
        "no. faktur",
        "no. faktur"
    )

    // Angka format Indonesia: titik pemisah ribuan, koma desimal
    private val POLA_ANGKA = Regex("^[+-]?(\\d{1,3}(\\.\\d{3})+|\\d+)(,\\d+)?$")

    /**
     * Matches the exact header, or one extended by a space or dot, so "tgl transaksi" counts but
     * "nominal" does not.
     */
    fun headerIdentitas(header: String?): Boolean {
        val h = header?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (h.isEmpty()) return false
        return HEADER_IDENTITAS.any { h == it || h.startsWith("$it ") || h.startsWith("$it.") }
    }

    fun angka(raw: String, header: String? = null): Double? {
        val v = raw.trim()
        if (v.isEmpty()) return null
        if (headerIdentitas(header)) return null
        if (!POLA_ANGKA.matches(v)) return null

        // Nol di depan dianggap kode, bukan angka
        val badan = v.trimStart('+', '-')
        // For example "007" and "0.123" return null, while "0,5" passes.
        if (badan.length > 1 && badan[0] == '0' && badan[1] != ',') return null

        // Dots are dropped and the comma becomes a decimal point, so "1.234,5" gives 1234.5.
        val d = badan
            .replace(".", "")
            .replace(',', '.')
            .toDoubleOrNull() ?: return null
        // The sign was stripped above, so it is reapplied here; a leading plus stays positive.
        return if (v.startsWith('-')) -d else d
    }
}
