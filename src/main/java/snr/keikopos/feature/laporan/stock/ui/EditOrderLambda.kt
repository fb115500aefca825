/*
 * Binds a stock row to the edit-order handler, turning a text-only callback into one that also
 * sends the row's kode.
 */
package snr.keikopos.feature.laporan.stock.ui

import snr.keikopos.feature.laporan.stock.StokPerSupplierBaris

// Lambda pemegang parameter untuk StokSupplierCardItem.

internal class EditOrderLambda(
    private val onEditOrder: (kode: String, teks: String) -> Unit,
    private val row: StokPerSupplierBaris,
) : (String) -> Unit {
    override fun invoke(teks: String) {
        onEditOrder(row.kode, teks)
    }
}
