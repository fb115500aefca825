package snr.keikopos.feature.laporan.stock.ui

/**
 * Susun isi sheet Excel Purchase Order: header + item + total.
 * Header kolom berada di baris [HEADER_ROW].
 */
object PoXlsxRows {
    const val HEADER_ROW = 3

    /** [angka]: indeks kolom -> nilai numerik. */
    data class Baris(val teks: List<String>, val angka: Map<Int, Double>)

    fun header() = listOf("No", "Kode", "Deskripsi", "Sat", "Qty", "Harga", "Jumlah")

    fun item(no: Int, item: PoItem) = Baris(
        teks = listOf(no.toString(), item.kode, item.nama, item.satuan),
        angka = mapOf(4 to item.qty, 5 to item.harga, 6 to item.subTotal),
    )

    fun total(items: List<PoItem>) = Baris(
        teks = listOf("", "TOTAL", "${items.size} item"),
        angka = mapOf(4 to items.sumOf { it.qty }, 6 to items.sumOf { it.subTotal }),
    )
}
