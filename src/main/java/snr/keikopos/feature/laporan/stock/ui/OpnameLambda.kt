/*
 * Binds a stock row, so calling it with no arguments calls onOpname with that row's kode.
 */
package snr.keikopos.feature.laporan.stock.ui

import snr.keikopos.feature.laporan.stock.StokPerSupplierBaris

internal class OpnameLambda(
    private val onOpname: (kode: String) -> Unit,
    private val row: StokPerSupplierBaris,
) : () -> Unit {
    override fun invoke() {
        onOpname(row.kode)
    }
}
