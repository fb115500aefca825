/*
 * An item variant row: up to three value fields, plus its own barcode, harga, stok, hpp and id.
 */
package snr.keikopos.db.entities

data class BarangVarianEntity(
    val kodeBarang: String,
    val nilai1: String? = null,
    val nilai2: String? = null,
    val nilai3: String? = null,
    val barcode: String? = null,
    val harga: Double? = null,
    val stok: Double = 0.0,
    val id: String = "",
    val hpp: Double = 0.0,
)
