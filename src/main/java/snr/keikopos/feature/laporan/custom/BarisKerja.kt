package snr.keikopos.feature.laporan.custom

/** Satu baris kerja: nilai kolom mentah + nilai turunan per baris. */
internal data class BarisKerja(
    val mentah: Map<String, String>,
    val turunanBaris: Map<String, NilaiEkspresi>,
)
