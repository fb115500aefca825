package snr.keikopos.feature.laporan.html_builder

/**
 * Dimensi pengelompokan antar-produk yang dipakai lebih dari satu laporan:
 * tipe produk (BAHAN_BAKU → BARANG_JADI → PERSEDIAAN) lalu kelompok (jenis).
 */
object UrutanKelompokProduk {

    /** Urutan acuan tipe produk untuk pengurutan laporan */
    private val TIPE_BAKU = listOf("BAHAN_BAKU", "BARANG_JADI", "PERSEDIAAN")

    /** Peringkat pengurutan tipe produk; tipe tak dikenal jatuh paling akhir */
    fun peringkatTipe(tipe: String): Int =
        TIPE_BAKU.indexOf(tipe).let { if (it >= 0) it else TIPE_BAKU.size }

    /**
     * Kelompokkan satu set item menjadi tipe produk (urut peringkat) →
     * jenis (A–Z). Yang tanpa tipe masuk ke kelompok "PERSEDIAAN".
     */
    fun <T> kelompokkan(
        rows: List<T>,
        tipeProduk: (T) -> String?,
        jenis: (T) -> String?
    ): Map<String, Map<String, List<T>>> = rows
        .groupBy { tipeProduk(it) ?: "PERSEDIAAN" }
        .toSortedMap(compareBy({ peringkatTipe(it) }, { it }))
        .mapValues { (_, isi) ->
            isi.groupBy { jenis(it) ?: "" }.toSortedMap()
        }
}
