package snr.keikopos.feature.laporan.helper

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
