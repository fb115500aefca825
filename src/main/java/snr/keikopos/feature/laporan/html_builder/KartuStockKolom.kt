package snr.keikopos.feature.laporan.html_builder

// Data berstruktur untuk laporan Kartu Stock (tabel nyata, bukan teks).
// Kolom = header + persen lebar. Baris & totalRow = sel teks per kolom.
data class KartuStockKolom(val label: String, val persen: Int, val rataKanan: Boolean = false)
