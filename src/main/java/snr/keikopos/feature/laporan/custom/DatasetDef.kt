package snr.keikopos.feature.laporan.custom

/**
 * Definisi dataset: daftar kolom + kunci unik.
 *
 * @property kunciUnik kolom yang membentuk kunci unik per baris; default kosong.
 */
data class DatasetDef(
    val id: String,
    val judul: String,
    val keterangan: String,
    val kolom: List<KolomDef>,
    val kunciUnik: Set<String> = emptySet(),
)
