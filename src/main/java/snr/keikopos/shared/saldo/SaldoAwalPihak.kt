package snr.keikopos.shared.saldo

import snr.keikopos.db.dao.SettingTokoDao

/**
 * Locked opening balances of customers/suppliers, kept in the shop settings: the date under
 * [KUNCI_TANGGAL] and each balance under [AWALAN_SALDO] + [kunciPeta].
 */
object SaldoAwalPihak {
    /**
     * These keys share the settings map with other settings, and renaming either one orphans the
     * balances already saved.
     */
    const val KUNCI_TANGGAL = "saldo_awal_pihak.tanggal"
    /**
     * Ends with a dot, giving keys like "saldo_awal_pihak.saldo.C:001". A stored value that
     * doesn't parse as a number loads as 0.0.
     */
    const val AWALAN_SALDO = "saldo_awal_pihak.saldo."

    /** Date of the opening balances, "" when none is set. */
    suspend fun muatTanggal(dao: SettingTokoDao): String = dao.semua()[KUNCI_TANGGAL].orEmpty()

    /** Opening balances keyed by [kunciPeta]. */
    suspend fun muatSaldo(dao: SettingTokoDao): Map<String, Double> =
        dao.semua().filterKeys { it.startsWith(AWALAN_SALDO) }
            .map { (k, v) -> k.removePrefix(AWALAN_SALDO) to (v.toDoubleOrNull() ?: 0.0) }.toMap()

    /** Map key of one party: [jenis] "C" customer / "S" supplier, then its code. */
    fun kunciPeta(jenis: String, kode: String): String = "$jenis:$kode"
}
