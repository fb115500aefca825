package snr.keikopos.feature.laporan.stock.ui

import snr.keikopos.feature.laporan.MenuLaporan

/** Menu laporan: layar Stok per Supplier dengan Purchase Order. */
val menuStokSupplier: List<MenuLaporan> = listOf(
    MenuLaporan(grup = "Stok", judul = "Stok per Supplier (PO)", layar = { StokPerSupplierScreen() }),
)
