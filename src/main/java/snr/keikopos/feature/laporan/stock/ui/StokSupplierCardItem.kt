/*
 * Draws the stock row at a lazy-list index as a StokSupplierCard and passes it that row's draft
 * order text. Each row gets its own callbacks built from the shared handlers. These are
 * remembered, so the card keeps the same callback objects across recompositions while the row and
 * handler stay equal.
 */
package snr.keikopos.feature.laporan.stock.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import snr.keikopos.feature.laporan.stock.StokPerSupplierBaris

// Isi item list: satu kartu per baris stok, callback di-remember per baris.

internal class StokSupplierCardItem(
    private val items: List<StokPerSupplierBaris>,
    private val lebarKartuDp: Int,
    private val orderDraft: Map<String, String>,
    private val onEditOrder: (kode: String, teks: String) -> Unit,
    private val onOpname: (kode: String) -> Unit,
    private val onAddToPo: (row: StokPerSupplierBaris) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, idx: Int) {
        val row = items[idx]
        // Null when orderDraft has no entry for this row's kode.
        val teksDraft = orderDraft[row.kode]
        // Keyed on both handler and row, so a changed row or handler builds a new wrapper.
        val onEdit = remember(onEditOrder, row) { EditOrderLambda(onEditOrder, row) }
        val onOpnameRow = remember(onOpname, row) { OpnameLambda(onOpname, row) }
        val onAdd = remember(onAddToPo, row) { AddToPoLambda(onAddToPo, row) }
        StokSupplierCard(
            b = row,
            lebarKartuDp = lebarKartuDp,
            draft = teksDraft,
            onEditOrder = onEdit,
            onOpname = onOpnameRow,
            onAddToPo = onAdd,
        )
    }
}
