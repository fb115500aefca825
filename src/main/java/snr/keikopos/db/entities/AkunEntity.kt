package snr.keikopos.db.entities

/**
 * One account of the chart of accounts (t_akun). [namaCategory] is AKTIVA, PASSIVA, PENDAPATAN, HPP
 * or BIAYA and fixes the natural side (debit for AKTIVA, HPP, BIAYA); [namaGroup] and [namaHeader]
 * group the balance sheet. [tipe] marks KAS (cash and bank), MODAL (equity), INVESTASI (long-term
 * assets) and PENDANAAN (long-term loans) for the cash-flow and equity reports; blank otherwise.
 */
data class AkunEntity(
    val kodeAkun: String,
    val nama: String? = null,
    val namaCategory: String = "",
    val namaGroup: String = "",
    val namaHeader: String = "",
    val tipe: String = "",
)
