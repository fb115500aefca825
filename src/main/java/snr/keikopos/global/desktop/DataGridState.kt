package snr.keikopos.global.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Perataan isi sel. */
enum class DataGridAlign { AWAL, TENGAH, AKHIR }

/** Jenis kolom: ANGKA diurutkan menurut [DataGridNilai.angka], lainnya menurut teks. */
enum class DataGridTipe { TEKS, TANGGAL, ANGKA, BADGE }

/** Nilai satu sel: [teks] untuk tampilan dan pencarian, [angka] untuk urutan dan total. */
data class DataGridNilai(val teks: String, val angka: Double? = null)

/**
 * Satu kolom grid. [total] = false menjauhkan kolom dari baris total; [bisaDisembunyikan] = false
 * membuat kolom selalu tampil.
 */
data class DataGridColumn(
    val key: String,
    val judul: String,
    val weight: Float = 1f,
    val align: DataGridAlign = DataGridAlign.AWAL,
    val tipe: DataGridTipe = DataGridTipe.TEKS,
    val tampil: Boolean = true,
    val total: Boolean = true,
    val bisaDisembunyikan: Boolean = true,
)

/** Tata letak tersimpan satu kolom. */
@Serializable
private data class TataLetakKolom(val key: String, val weight: Float, val tampil: Boolean)

/**
 * Keadaan grid: urutan, lebar dan tampilan kolom, kolom urut dan teks cari. Baris dikenali lewat
 * [rowKey]; nilai sel lewat [nilai].
 */
class DataGridState<T>(
    kolom: List<DataGridColumn>,
    val rowKey: (T) -> Any,
    val nilai: (T, String) -> DataGridNilai,
) {
    var kolom by mutableStateOf(kolom)
        private set
    var urutKolom by mutableStateOf<String?>(null)
        private set
    var urutNaik by mutableStateOf(true)
        private set
    var cari by mutableStateOf("")

    val kolomTampil: List<DataGridColumn> get() = kolom.filter { it.tampil }

    /** Klik judul: kolom yang sama membalik arah, kolom lain mulai naik. */
    fun urutkan(key: String) {
        // Choosing another column always restarts ascending; once a column is chosen there is no
        // unsorted state.
        if (urutKolom == key) urutNaik = !urutNaik else { urutKolom = key; urutNaik = true }
    }

    /** Baris [data] yang cocok dengan [cari] (teks kolom tampil), dalam urutan yang dipilih. */
    fun baris(data: List<T>): List<T> {
        val q = cari.trim()
        // Only visible columns are searched, so hiding a column drops it from matching. A blank
        // query keeps every row.
        val cocok = if (q.isEmpty()) data else data.filter { r -> kolomTampil.any { nilai(r, it.key).teks.contains(q, ignoreCase = true) } }
        // A sort key matching no column leaves the filtered rows in data order. Hidden columns can
        // still be the sort key.
        val k = kolom.firstOrNull { it.key == urutKolom } ?: return cocok
        val pembanding: Comparator<T> =
            if (k.tipe == DataGridTipe.ANGKA) compareBy { nilai(it, k.key).angka ?: 0.0 }
            else compareBy(String.CASE_INSENSITIVE_ORDER) { nilai(it, k.key).teks }
        return cocok.sortedWith(if (urutNaik) pembanding else pembanding.reversed())
    }

    /** Jumlah [DataGridNilai.angka] per kunci [kunci], kecuali kolom ber-total = false. */
    fun total(data: List<T>, kunci: List<String>): Map<String, Double> =
        kunci.filter { k -> kolom.any { it.key == k && it.total } }
            .associateWith { k -> data.sumOf { nilai(it, k).angka ?: 0.0 } }

    fun aturTampil(key: String, tampil: Boolean) {
        // A column with bisaDisembunyikan = false can be shown but never hidden here; an unknown
        // key changes nothing.
        kolom = kolom.map { if (it.key == key && (tampil || it.bisaDisembunyikan)) it.copy(tampil = tampil) else it }
    }

    /** Menggeser kolom [key] sebanyak [arah] posisi (-1 kiri, 1 kanan). */
    fun geser(key: String, arah: Int) {
        val i = kolom.indexOfFirst { it.key == key }
        val j = i + arah
        if (i < 0 || j !in kolom.indices) return
        // Moves by one place, e.g. [A,B,C] with geser(B, 1) gives [A,C,B]; moving past either end
        // does nothing.
        kolom = kolom.toMutableList().apply { add(j, removeAt(i)) }
    }

    /** Tata letak (urutan, lebar, tampil) sebagai JSON. */
    fun encodeTataLetak(): String = Json.encodeToString(kolom.map { TataLetakKolom(it.key, it.weight, it.tampil) })

    /** Menerapkan JSON dari [encodeTataLetak]; kolom baru yang belum tersimpan menyusul di akhir. */
    fun applyTataLetak(json: String?) {
        if (json.isNullOrBlank()) return
        // Unreadable JSON leaves the layout unchanged.
        val simpan = runCatching { Json.decodeFromString<List<TataLetakKolom>>(json) }.getOrNull() ?: return
        val menurutKey = kolom.associateBy { it.key }
        val tersimpan = simpan.mapNotNull { s ->
            menurutKey[s.key]?.let { it.copy(weight = s.weight, tampil = s.tampil || !it.bisaDisembunyikan) }
        }
        // Columns missing from the saved JSON keep their current relative order after the saved
        // ones.
        kolom = tersimpan + kolom.filter { k -> tersimpan.none { it.key == k.key } }
    }
}
