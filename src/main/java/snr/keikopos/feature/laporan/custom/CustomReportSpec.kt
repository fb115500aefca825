package snr.keikopos.feature.laporan.custom

import kotlinx.serialization.Serializable

/**
 * CustomReportSpec — spesifikasi laporan custom yang diserialisasi lewat
 * kotlinx.serialization. Semua field punya nilai default, jadi field yang
 * tidak ada saat decode akan memakai default-nya.
 */

@Serializable
data class CustomReportSpec(
    val specVersion: Int = 1,
    val judul: String = "",
    val subJudul: String? = null,

    val datasetId: String = "",

    val sumber: List<SumberSpec> = emptyList(),

    val kertas: KertasSpec? = null,

    val filter: FilterSpec? = null,

    val kolom: List<KolomSpec> = emptyList(),

    val groupBy: List<GrupSpec> = emptyList(),

    val sort: List<SortSpec> = emptyList(),

    val kolomTurunan: List<KolomTurunanSpec> = emptyList(),

    // Lebar kolom dalam bentuk teks.
    val columnWidths: List<String> = emptyList(),
    val grandTotalLabel: String = "GRAND TOTAL",
)
