package snr.keikopos.feature.laporan

import cafe.adriel.voyager.core.screen.Screen
import snr.keikopos.feature.laporan.generator.ListReportData

/** Values of the filter fields a [FilterConfig] shows; dates are "yyyy-MM-dd". */
data class IsianFilter(
    val dari: String = "",
    val sampai: String = "",
    val jenis: String = "",
    val lokasi: String = "",
    val supplier: String = "",
    val customer: String = "",
    val barang: String = "",
    val sort: String = "",
    val userId: String = "",
    val status: String = "",
    val akun: String = "",
    val compareMode: String = "",
    val tipeProduksi: String = "",
    val mutasiFilter: String = "",
    val tipeCustomer: String = "",
    val unit: String = "",
    val barcode: String = "",
    val noDo: String = "",
    val minAge: String = "",
    val hideStokSistem: Boolean = false,
)

/**
 * One entry of the reports menu: either a screen to push ([layar]) or a list report whose [filter]
 * fields are shown and whose [muat] builds the report. [html], [xlsx], [pdf] and [csv] replace the
 * list-report HTML, XLSX, PDF and CSV where the report has its own; [opsi] turns a filter field (by its IsianFilter
 * name) into a dropdown of the values the report expects.
 */
data class MenuLaporan(
    val grup: String,
    val judul: String,
    val filter: FilterConfig = FilterConfig(),
    val opsi: Map<String, List<String>> = emptyMap(),
    val layar: (() -> Screen)? = null,
    val muat: ((IsianFilter) -> ListReportData)? = null,
    val html: ((IsianFilter) -> String)? = null,
    val xlsx: ((IsianFilter, String) -> Unit)? = null,
    val pdf: ((IsianFilter, String) -> Unit)? = null,
    val csv: ((IsianFilter, String) -> Unit)? = null,
)
