/*
 * Plain immutable value that bundles one product with its price data.
 */
package snr.keikopos.feature.laporan.generator

import snr.keikopos.db.entities.BarangFarmasiEntity
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.v_BarangModel

/**
 * Only produk and multiPrices must be given; hargaPerCustomerType defaults to an empty map and
 * farmasi to null.
 */
data class LaporanProdukReport(
    val produk: v_BarangModel,
    val multiPrices: List<BarangMultiPriceModel>,
    val hargaPerCustomerType: Map<String, Double> = emptyMap(),
    val farmasi: BarangFarmasiEntity? = null
)
