package snr.keikopos.feature.laporan.pajak

import snr.keikopos.feature.laporan.MenuLaporan

/** Layar pajak di menu laporan. */
val menuPajak: List<MenuLaporan> = listOf(
    MenuLaporan("Pajak", "Todo Setor Pajak", layar = { TodoSetorPajakScreen() }),
    MenuLaporan("Pajak", "Paket Pajak", layar = { PaketPajakScreen() }),
)
