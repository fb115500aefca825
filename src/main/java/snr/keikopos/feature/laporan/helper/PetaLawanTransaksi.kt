package snr.keikopos.feature.laporan.helper

import snr.keikopos.db.RepositoryHelper

/** Lawan transaksi (customer / supplier) per nomor nota, beserta lawan RETUR per nota.
 *  Nota yang tidak ada di peta menghasilkan string kosong. */
internal class PetaLawanTransaksi(
    private val customerPerNota: Map<String, String>,
    private val supplierPerNota: Map<String, String>,
    private val customerReturPerNota: Map<String, String> = emptyMap(),
    private val supplierReturPerNota: Map<String, String> = emptyMap(),
) {
    /**
     * A null or unknown note number finds no entry and yields an empty string, so callers never
     * get null. The RETUR maps default to empty, so those lookups return empty unless supplied.
     */
    fun customer(noTrx: String?): String = customerPerNota[noTrx].orEmpty()
    fun supplier(noTrx: String?): String = supplierPerNota[noTrx].orEmpty()
    fun customerRetur(noTrx: String?): String = customerReturPerNota[noTrx].orEmpty()
    fun supplierRetur(noTrx: String?): String = supplierReturPerNota[noTrx].orEmpty()
}

/**
 * Page size for the retur lookups below.
 */
private const val BATAS_NOTA_LAWAN = 20000

/**
 * Snapshot map noTrx -> nama customer/supplier untuk menyelesaikan nama lawan
 * transaksi. namaCustomer/namaSupplier denormalisasi didahulukan, fallback ke
 * kode bila kosong; retur yang sudah dihapus diabaikan. Sumber yang gagal dimuat
 * menghasilkan map kosong.
 */
internal suspend fun petaLawanTransaksi(dari: String, sampai: String): PetaLawanTransaksi {
    val sumber = RepositoryHelper.sumberDataLaporan
    val retJ = RepositoryHelper.returJualRepository
    val retB = RepositoryHelper.returBeliRepository

    // associate keeps the last entry for a repeated noTrx. A blank namaCustomer falls back to the
    // customer code, and a null code gives "" rather than a missing key.
    val customer = runCatching { sumber.jualHeads(dari, sampai) }.getOrDefault(emptyList())
        .associate { it.noTrx to (it.namaCustomer?.takeIf { n -> n.isNotBlank() } ?: it.customer ?: "") }
    // Retur is fetched as one page of at most BATAS_NOTA_LAWAN rows with an empty first argument,
    // so any retur beyond that count in the range gets no name here.
    val customerRetur = (runCatching { retJ.getPagedHistory("", 1, BATAS_NOTA_LAWAN, dari, sampai) }
        .getOrNull()?.items ?: emptyList())
        .filter { !it.isDeleted }
        .associate { it.noTrx to (it.namaCustomer?.takeIf { n -> n.isNotBlank() } ?: it.customer ?: "") }
    val supplier = runCatching { sumber.beliHeads(dari, sampai) }.getOrDefault(emptyList())
        .associate { it.noTrx to (it.namaSupplier?.takeIf { n -> n.isNotBlank() } ?: it.supplier ?: "") }
    val supplierRetur = (runCatching { retB.getPagedHistory("", 1, BATAS_NOTA_LAWAN, dari, sampai) }
        .getOrNull()?.items ?: emptyList())
        .filter { !it.isDeleted }
        .associate { it.noTrx to (it.namaSupplier?.takeIf { n -> n.isNotBlank() } ?: it.supplier ?: "") }

    return PetaLawanTransaksi(customer, supplier, customerRetur, supplierRetur)
}
