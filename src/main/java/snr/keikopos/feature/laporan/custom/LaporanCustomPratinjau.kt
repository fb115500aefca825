package snr.keikopos.feature.laporan.custom

import snr.keikopos.db.dao.CustomReportDao
import snr.keikopos.db.entities.CustomReportEntity
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ListReportGenerator
import snr.keikopos.feature.laporan.html_builder.buildListReportHtml

/**
 * Helper pemanggil (UI): render HTML laporan custom (dari data baris) tanpa membuat file,
 * untuk preview di WebView.
 *
 * Hanya memanggil pembangun data kustom + [buildListReportHtml].
 */
fun htmlPratinjauCustom(
    spec: CustomReportSpec,
    baris: List<Map<String, String>>,
    konteks: KonteksLaporanCustom = KonteksLaporanCustom()
): String = buildListReportHtml(bangunLaporanCustom(spec, baris, konteks = konteks))

/**
 * Helper pemanggil (UI): bangun data laporan custom tanpa menulis file.
 */
fun dataPratinjauCustom(
    spec: CustomReportSpec,
    baris: List<Map<String, String>>,
    konteks: KonteksLaporanCustom = KonteksLaporanCustom()
): ListReportData = bangunLaporanCustom(spec, baris, konteks = konteks)

/**
 * Helper pemanggil (UI): bentuk [KonteksLaporanCustom] dari [spec] (periode filter)
 * ditambah data identitas perusahaan.
 * Perusahaan bersifat opsional (default string kosong).
 */
fun konteksDariSpec(
    spec: CustomReportSpec,
    namaPerusahaan: String = "",
    alamatPerusahaan: String = "",
    teleponPerusahaan: String = ""
): KonteksLaporanCustom = KonteksLaporanCustom(
    namaPerusahaan = namaPerusahaan,
    alamatPerusahaan = alamatPerusahaan,
    teleponPerusahaan = teleponPerusahaan,
    dari = spec.filter?.periode?.dari,
    sampai = spec.filter?.periode?.sampai
)

/**
 * Nama file pratinjau stabil per-template: dari [entity.nama] (di-slug) + 8 karakter pertama id.
 * Karakter di luar a-z/0-9 di-slug jadi '-'; slug kosong diganti "laporan-custom".
 */
fun namaFilePratinjau(entity: CustomReportEntity): String {
    // Runs of characters outside a-z/0-9 collapse into a single '-', and the trim drops leading
    // and trailing dashes. Example: "  Laba & Rugi 2024 " becomes "laba-rugi-2024". A name with no
    // letters or digits ends up empty and falls back to "laporan-custom".
    val slug = entity.nama.trim().lowercase()
        .replace(Regex("[^a-z0-9]+"), "-")
        .trim('-')
        .ifEmpty { "laporan-custom" }
    // take(8) returns the whole id when it is shorter than 8 characters. Two templates with the
    // same slug and the same first 8 id characters get the same file name.
    return "$slug-${entity.id.take(8)}"
}

/**
 * Helper pemanggil (UI): pipeline lengkap pratinjau untuk satu spec laporan custom.
 * Memuat baris gabungan ([muatBarisGabungan]), membangun [ListReportData]
 * ([bangunLaporanCustom]), lalu menulis file HTML via [ListReportGenerator].
 * Mengembalikan path file yang dihasilkan.
 *
 * @param namaFile dipakai sebagai nama file HTML (tanpa ekstensi).
 */
suspend fun siapkanPratinjau(
    spec: CustomReportSpec,
    dari: String?,
    sampai: String?,
    dir: String,
    namaFile: String,
    konteks: KonteksLaporanCustom = KonteksLaporanCustom()
): String {
    // Loading the rows is the only suspending step. The data build and the HTML write that follow
    // run in the caller's context.
    val baris = muatBarisGabungan(spec, dari, sampai)
    val data = bangunLaporanCustom(spec, baris, konteks = konteks)
    // The path is joined with '/' and the name is used as given. A name containing '/' lands in a
    // subdirectory, and a dir ending in '/' gives a double slash.
    val outPath = "$dir/$namaFile.html"
    ListReportGenerator().generateHtml(data, outPath)
    return outPath
}

/**
 * Helper pemanggil (UI): hapus template lewat [CustomReportDao.hapus].
 * Mengembalikan hasil dari DAO.
 */
suspend fun hapusTemplate(
    dao: CustomReportDao,
    entity: CustomReportEntity,
    rowVersionBaru: Long
): Int = dao.hapus(entity.id, rowVersionBaru)
