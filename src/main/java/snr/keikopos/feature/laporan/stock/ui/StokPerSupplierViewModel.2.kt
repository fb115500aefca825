package snr.keikopos.feature.laporan.stock.ui

import snr.keikopos.feature.laporan.stock.StokPerSupplierBaris

/**
 * Helper stateless untuk draft order stok per supplier.
 */

/**
 * Bersihkan teks draft: hanya digit, koma dan titik yang dipakai, koma dijadikan titik.
 * Output null = teks kosong, negatif, atau bukan angka valid (baris tidak diubah oleh
 * terapkanDraftOrder).
 */
fun parseOrderDraft(teks: String): Double? {
    // The minus check runs on the trimmed text because the filter below would drop the sign and
    // turn "-5" into 5.
    val t = teks.trim()
    if (t.startsWith("-")) return null  // invariant order >= 0
    // Every other character is dropped, so "1,5 kg" gives 1.5; a second separator, as in "1.2.3",
    // fails to parse and yields null.
    val bersih = teks.filter { it.isDigit() || it == ',' || it == '.' }.replace(',', '.')
    if (bersih.isEmpty()) return null
    return bersih.toDoubleOrNull()
        ?.takeIf { it >= 0 && !it.isNaN() && !it.isInfinite() }
}

/** Terapkan order draft ke baris. */
fun terapkanDraftOrder(rows: List<StokPerSupplierBaris>, orderDraft: Map<String, String>): List<StokPerSupplierBaris> {
    if (orderDraft.isEmpty()) return rows
    return rows.map { r ->
        val teksOrder = orderDraft[r.kode] ?: return@map r  // null = no-op
        val ord = parseOrderDraft(teksOrder)
        // Unparseable text leaves the row unchanged; a valid order also updates its value, e.g. 3
        // × hpp 2500 = 7500.
        if (ord == null) r else r.copy(order = ord, nilai_order = ord * r.hpp)
    }
}
