package snr.keikopos.feature.laporan.helper

import snr.keikopos.db.RepositoryHelper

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
