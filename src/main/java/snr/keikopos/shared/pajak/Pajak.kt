package snr.keikopos.shared.pajak

/** NPWP untuk tampilan; kosong → "(belum ada)". */
fun npwpTampil(npwp: String): String = npwp.trim().ifBlank { "(belum ada)" }

/** True bila NPWP kosong atau hanya nol (lawan tanpa identitas pajak). */
fun npwpTanpaIdentitas(npwp: String): Boolean = npwp.filter { it.isDigit() }.all { it == '0' }

/** Kode objek pajak terpilih; bila kosong, usulannya ditandai "(isi)". */
fun kodeObjekKolom(kodeObjek: String, usulanKodeObjek: String): String = when {
    // A chosen code wins and is shown unmarked, even when a suggestion exists.
    kodeObjek.isNotBlank() -> kodeObjek
    // The suggestion is shown with " (isi)" appended, marking it as still to be filled in.
    usulanKodeObjek.isNotBlank() -> "$usulanKodeObjek (isi)"
    else -> "(isi)"
}

/**
 * Omzet satu nota penjualan tanpa PPN: total + charge, dikurangi PPN yang termasuk dalam total
 * bila nota ber-PPN ([tipePpn] terisi); nota tanpa tipe PPN tidak dikurangi.
 */
fun nilaiPenjualanNota(totalJual: Double, charge: Double, ppnAmount: Double, tipePpn: String?): Double =
    totalJual + charge - if (tipePpn.isNullOrBlank()) 0.0 else ppnAmount
