package snr.keikopos.feature.laporan.custom.ui

import snr.keikopos.feature.laporan.MenuLaporan

/** Entri menu laporan untuk builder laporan custom. */
val menuCustom: List<MenuLaporan> = listOf(
    MenuLaporan("Custom", "Custom Report Builder", layar = { CustomReportFullScreenBinding() }),
)
