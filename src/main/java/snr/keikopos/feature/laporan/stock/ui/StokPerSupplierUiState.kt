package snr.keikopos.feature.laporan.stock.ui

import snr.keikopos.feature.laporan.stock.StokPerSupplierBaris
import snr.keikopos.feature.laporan.stock.SupplierOption

/** State layar Stok per Supplier dan Purchase Order-nya. */
data class StokPerSupplierUiState(
    val dari: String = "",
    val sampai: String = "",
    val isLoading: Boolean = false,
    val errorMsg: String? = null,
    val allRows: List<StokPerSupplierBaris> = emptyList(),
    val suppliers: List<SupplierOption> = emptyList(),
    val selectedSupplier: String = "",
    val cariSupplier: String = "",
    val cariNama: String = "",
    val onlyWithOrder: Boolean = false,
    val orderDraft: Map<String, String> = emptyMap(),
    val urut: StokUrut = StokUrut.ORDER,
    val urutNaik: Boolean = arahAwalUrut(StokUrut.ORDER),
    val poItems: List<PoItem> = emptyList(),
    val poSupplierNama: String = "",
    val poToast: String? = null,
    val cariPo: String = "",
) {
    /** Kode supplier yang dipilih; kosong = semua supplier. */
    val supplierFilterKode: String get() = selectedSupplier

    /** Baris tampil: draft order diterapkan, disaring supplier, nama/kode dan "hanya yang ada order", lalu diurutkan. */
    val displayRows: List<StokPerSupplierBaris>
        get() = urutkanBaris(
            terapkanDraftOrder(allRows, orderDraft)
                .filter { supplierFilterKode.isBlank() || it.supplier == supplierFilterKode }
                .filter { cariNama.isBlank() || it.nama.contains(cariNama.trim(), true) || it.kode.contains(cariNama.trim(), true) }
                .filter { !onlyWithOrder || it.order > 0 },
            urut,
            urutNaik,
        )
}
