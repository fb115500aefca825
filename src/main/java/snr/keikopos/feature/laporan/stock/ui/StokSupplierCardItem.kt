package snr.keikopos.feature.laporan.stock.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import snr.keikopos.feature.laporan.stock.StokPerSupplierBaris

// Isi item list: satu kartu per baris stok, callback di-remember per baris.

internal class StokSupplierCardItem(
    private val items: kotlin.collections.List<StokPerSupplierBaris>,
    private val lebarKartuDp: kotlin.Int,
    private val orderDraft: kotlin.collections.Map<kotlin.String, kotlin.String>,
    private val onEditOrder: (kode: String, teks: String) -> kotlin.Unit,
    private val onOpname: (kode: String) -> kotlin.Unit,
    private val onAddToPo: (row: StokPerSupplierBaris) -> kotlin.Unit,
) : @Composable (LazyItemScope, Int) -> kotlin.Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, idx: Int) {
        val row = items[idx]
        // Null means no draft for this code.
        val teksDraft = orderDraft[row.kode]
        // Keyed on callback and row, so the same lambda instance survives recomposition until
        // either changes, which keeps the card from recomposing needlessly.
        val onEdit = remember(onEditOrder, row) { EditOrderLambda(onEditOrder, row) }
        val onOpnameRow = remember(onOpname, row) { OpnameLambda(onOpname, row) }
        val onAdd = remember(onAddToPo, row) { AddToPoLambda(onAddToPo, row) }
        // Each card gets row-bound callbacks, so the card never needs to know its kode or index.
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
