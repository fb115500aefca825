/*
 * Holds the state of the stock-per-supplier report screen and of a purchase-order draft built from
 * its rows. At construction a 30-day date range is set and rows and supplier options are loaded
 * off the main thread. Each user action replaces the Compose-observed state with a modified copy.
 * PO items are added one row at a time or in bulk via PoBulk, then edited or removed. Top-level
 * helpers parse typed order text and apply it to rows.
 */
package snr.keikopos.feature.laporan.stock.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime

import snr.keikopos.data.SessionManager
import snr.keikopos.feature.laporan.stock.StokPerSupplierBaris
import snr.keikopos.feature.laporan.stock.SupplierOption
import snr.keikopos.feature.laporan.stock.loadStokPerSupplierData
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.shared.repository.RepositorySwitcher

@OptIn(ExperimentalTime::class)
class StokPerSupplierViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager,
) {
    /**
     * SupervisorJob stops one failed launch from cancelling the scope, and Main keeps state writes
     * on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    var state by mutableStateOf(StokPerSupplierUiState())
        private set

    init {
        val today = Clock.System.now()
            .toLocalDateTime(TimeZone.currentSystemDefault()).date
        // The start date has no time, while the end gets " 23:59:59" appended so the whole current
        // day is included.
        state = state.copy(
            dari = today.minus(30, DateTimeUnit.DAY).toString(),
            sampai = today.toString() + " 23:59:59",
        )
        // Must run after the copy above, because load reads dari and sampai from state.
        load()
    }

    fun load() {
        scope.launch {
            state = state.copy(isLoading = true, errorMsg = null)
            try {
                // Blocks on Default and returns a pair of rows and supplier options, which is
                // destructured here.
                val (rows, suppliers) = withContext(Dispatchers.Default) {
                    loadStokPerSupplierData(state.dari, state.sampai)
                }
                state = state.copy(
                    isLoading = false,
                    allRows = rows,
                    suppliers = suppliers,
                )
            } catch (e: Exception) {
                println("[StokPerSupplier] load error: ${e.message}")
                // Previously loaded rows stay in place, and a fixed message is used when the
                // exception has none.
                state = state.copy(isLoading = false, errorMsg = e.message ?: "Gagal memuat data")
            }
        }
    }

    fun onSupplierChange(kode: String) {
        state = state.copy(selectedSupplier = kode)
    }

    fun onCariSupplierChange(v: String) {
        // Clearing the search text also drops the selected supplier, while any other text keeps
        // the current selection.
        state = state.copy(
            cariSupplier = v,
            selectedSupplier = if (v.isBlank()) "" else state.selectedSupplier,
        )
    }

    fun selectSupplierFromPicker(kode: String, nama: String) {
        state = state.copy(
            selectedSupplier = kode,
            cariSupplier = nama.ifBlank { kode },
        )
    }

    fun onCariNamaChange(v: String) {
        state = state.copy(cariNama = v)
    }

    fun onOnlyOrderChange(v: Boolean) {
        state = state.copy(onlyWithOrder = v)
    }

    fun onEditOrder(kode: String, teks: String) {
        // A later edit for the same kode overwrites the earlier text in the map.
        state = state.copy(orderDraft = state.orderDraft + (kode to teks))
    }

    fun toggleUrut(kolom: StokUrut) {
        // Clicking the active column flips the direction, while a new column starts in the
        // direction arahAwalUrut gives it.
        val naikBaru = if (state.urut == kolom) !state.urutNaik else arahAwalUrut(kolom)
        state = state.copy(urut = kolom, urutNaik = naikBaru)
    }

    fun onDateRange(dari: String, sampai: String) {
        // Tanggal akhir tanpa jam dianggap sampai akhir hari
        state = state.copy(
            dari = dari,
            sampai = if (sampai.contains(" ")) sampai else "$sampai 23:59:59"
        )
        load()
    }

    fun addToPo(b: StokPerSupplierBaris) {
        val hpp = b.hpp.coerceAtLeast(0.0)
        // A positive typed order wins; otherwise stock is used with a floor of 1, so stok -3 gives
        // qty 1 and stok 5 gives 5.
        val qty = if (b.order > 0) b.order else b.stok.coerceAtLeast(1.0)
        val current = state.poItems.toMutableList()
        val existing = current.indexOfFirst { it.kode == b.kode }
        // For an item already in the PO only qty grows, and its original hpp and name are kept.
        if (existing >= 0) {
            current[existing] = current[existing].copy(qty = current[existing].qty + qty)
        } else {
            // The PO supplier name is set only on the first add that carries a supplier; an
            // unknown code yields an empty name.
            if (state.poSupplierNama.isBlank() && b.supplier.isNotBlank()) {
                val namaSup = state.suppliers.firstOrNull { it.kode == b.supplier }?.nama
                state = state.copy(poSupplierNama = namaSup ?: "")
            }
            current.add(PoItem(b.kode, b.nama, b.satuan, qty, hpp))
        }
        state = state.copy(poItems = current, poToast = "Ditambah ke PO: ${b.nama} (${formatThousandSeparator(qty)})")
    }

    fun onCariPoChange(v: String) {
        state = state.copy(cariPo = v)
    }

    fun tambahSemuaKePo() {
        val hasil = PoBulk.tambahSemua(
            state.poItems,
            state.displayRows,
            state.supplierFilterKode,
            namaSupplierFilter(state),
        )
        // An existing PO supplier name is kept; otherwise the filter's name is used only if the
        // bulk add added something.
        val namaBaru = when {
            state.poSupplierNama.isNotBlank() -> state.poSupplierNama
            hasil.ditambah > 0 -> namaSupplierFilter(state)
            else -> ""
        }
        state = state.copy(
            poItems = hasil.poItems,
            poSupplierNama = namaBaru,
            poToast = hasil.pesan,
        )
    }

    private fun namaSupplierFilter(s: StokPerSupplierUiState): String =
        s.suppliers.find { it.kode == s.supplierFilterKode }?.nama ?: ""

    fun removeFromPo(kode: String) {
        state = state.copy(poItems = state.poItems.filterNot { it.kode == kode })
    }

    fun onChangePoQty(kode: String, qty: Double) {
        state = state.copy(poItems = state.poItems.map {
            // A negative quantity becomes 0, and the item stays in the list.
            if (it.kode == kode) it.copy(qty = qty.coerceAtLeast(0.0)) else it
        })
    }

    fun clearPo() {
        state = state.copy(poItems = emptyList(), poSupplierNama = "")
    }

    /**
     * Clears the toast once it is shown so it doesn't appear again.
     */
    fun consumePoToast() {
        state = state.copy(poToast = null)
    }
}

/**
 * Helper stateless untuk draft order stok per supplier.
 */

/**
 * Bersihkan teks draft: hanya digit, koma dan titik yang dipakai, koma dijadikan titik.
 * Output null = teks kosong, negatif, atau bukan angka valid (baris tidak diubah oleh
 * terapkanDraftOrder).
 */
fun parseOrderDraft(teks: String): Double? {
    val t = teks.trim()
    // Checked before filtering, since the filter would strip the '-' and turn "-5" into 5.
    if (t.startsWith("-")) return null  // invariant order >= 0
    // For example "1,5 kg" becomes "1.5", while "1.000,5" becomes "1.000.5", which fails to parse
    // and yields null.
    val bersih = teks.filter { it.isDigit() || it == ',' || it == '.' }.replace(',', '.')
    if (bersih.isEmpty()) return null
    return bersih.toDoubleOrNull()
        ?.takeIf { it >= 0 && !it.isNaN() && !it.isInfinite() }
}

/** Terapkan order draft ke baris. */
fun terapkanDraftOrder(rows: List<StokPerSupplierBaris>, orderDraft: Map<String, String>): List<StokPerSupplierBaris> {
    if (orderDraft.isEmpty()) return rows
    return rows.map { r ->
        val teksOrder = orderDraft[r.kode] ?: return@map r  // null = no-op
        val ord = parseOrderDraft(teksOrder)
        // For example ord 2 and hpp 1500 give nilaiOrder 3000, while an invalid draft leaves the
        // row's previous order.
        if (ord == null) r else r.copy(order = ord, nilaiOrder = ord * r.hpp)
    }
}
