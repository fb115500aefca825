package snr.keikopos.feature.laporan.pajak

/** Satu sheet paket pajak; [rowStyles] per baris: "", "total", "warn" atau "section". */
data class BagianPajak(
    val judul: String,
    val headers: List<String>,
    val rows: List<List<String>>,
    val footers: List<String> = emptyList(),
    val rowStyles: List<String> = emptyList(),
)
