/*
 * Binds one stock row to the add-to-PO handler, so calling it with no arguments passes that row.
 */
package snr.keikopos.feature.laporan.stock.ui

import snr.keikopos.feature.laporan.stock.StokPerSupplierBaris

internal class AddToPoLambda(
    private val onAddToPo: (row: StokPerSupplierBaris) -> Unit,
    private val row: StokPerSupplierBaris,
) : () -> Unit {
    override fun invoke() {
        onAddToPo(row)
    }
}
