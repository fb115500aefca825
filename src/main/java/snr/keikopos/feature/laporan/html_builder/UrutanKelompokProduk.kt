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

/**
 * Render satu set item sebagai baris bergaya dengan jenis sebagai judul section.
 * Peringkat tipe produk diambil dari [UrutanKelompokProduk].
 * Item diurut tipe produk lalu jenis.
 */
fun <T> denganJudulJenis(
    items: List<T>,
    tipeProduk: (T) -> String?,
    jenis: (T) -> String?,
    jumlahKolom: Int,
    judul: (String) -> String,
    keBaris: (T) -> List<String>
): BarisBergaya {
    // Stable sort: items sharing tipe and jenis keep their input order. Null tipe ranks as
    // PERSEDIAAN, matching kelompokkan.
    val terurut = items.sortedWith(
        compareBy({ UrutanKelompokProduk.peringkatTipe(tipeProduk(it) ?: "PERSEDIAAN") }, { jenis(it) ?: "" })
    )
    val cells = mutableListOf<List<String>>()
    val gaya = mutableListOf<String>()
    var lastJenis = ""
    terurut.forEach {
        val kode = jenis(it) ?: ""
        // A title row is emitted only when jenis changes, so each jenis gets one header; lastJenis
        // starts empty, so leading items without jenis get none.
        if (kode != lastJenis) {
            lastJenis = kode
            if (kode.isNotBlank()) {
                cells.add(List(jumlahKolom) { c -> if (c == 0) judul(kode) else "" })
                // gaya stays index-aligned with cells: "section" marks a title row, "" a data row.
                gaya.add("section")
            }
        }
        cells.add(keBaris(it))
        gaya.add("")
    }
    return BarisBergaya(cells, gaya)
}

/**
 * Cell judul section untuk laporan per jenis: "JENIS : kode",
 * ditambah " - nama" bila nama ada dan berbeda dari kode.
 */
fun judulJenis(kodeJenis: String, namaJenis: Map<String, String>): String {
    // Blank names or names equal to the code are dropped, so "JENIS : A - A" never appears.
    val nama = namaJenis[kodeJenis]?.takeIf { it.isNotBlank() && it != kodeJenis }
    return buildString {
        append("JENIS : ").append(kodeJenis)
        if (nama != null) append(" - ").append(nama)
    }
}
