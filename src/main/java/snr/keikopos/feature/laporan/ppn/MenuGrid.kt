package snr.keikopos.feature.laporan.ppn

import snr.keikopos.feature.laporan.MenuLaporan
import snr.keikopos.feature.laporan.diskoverride.DiskonOverrideScreen
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirScreen
import snr.keikopos.feature.laporan.voidlog.VoidLogScreen

/** Layar grid kasir dan PPN di menu laporan. */
val menuGrid: List<MenuLaporan> = listOf(
    MenuLaporan("Kasir & Pajak", "Void Log", layar = { VoidLogScreen() }),
    MenuLaporan("Kasir & Pajak", "Diskon Override", layar = { DiskonOverrideScreen() }),
    MenuLaporan("Kasir & Pajak", "Rekap Kasir", layar = { RekapKasirScreen() }),
    MenuLaporan("Kasir & Pajak", "PPN Keluaran", layar = { PpnKeluaranScreenBinding() }),
    MenuLaporan("Kasir & Pajak", "PPN Masukan", layar = { PpnMasukanScreenBinding() }),
)
