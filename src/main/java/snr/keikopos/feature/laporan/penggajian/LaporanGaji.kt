/*
 * Builds two payroll reports from salary detail rows. The first is a per-row salary list with
 * column totals. The second is a PPh 21 withholding summary grouped by employee and month. Both
 * read numeric fields through nilai, so a null counts as 0.0, and format them with
 * formatReportNumber. Both return ListReportData whose footer cells line up with the headers
 * column by column.
 */
package snr.keikopos.feature.laporan.penggajian

import snr.keikopos.db.entities.GajiDetailEntity
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.shared.penggajian.HitungGaji

private val NAMA_BULAN = listOf(
    "Januari", "Februari", "Maret", "April", "Mei", "Juni",
    "Juli", "Agustus", "September", "Oktober", "November", "Desember",
)

/**
 * Uses the first seven characters as "YYYY-MM", so "2024-03-15" becomes "Maret 2024". Null input
 * gives "" and blank input is returned as is. A month part that is not a number returns the raw
 * seven characters.
 */
private fun labelPeriode(tanggal: String?): String {
    val yyyymm = tanggal?.trim()?.takeIf { it.isNotEmpty() }?.take(7)
    val bagian = yyyymm?.split("-")
    if (yyyymm == null || bagian == null || bagian.size != 2) return yyyymm ?: tanggal.orEmpty()
    val bulan = bagian[1].toIntOrNull() ?: return yyyymm
    val tahun = bagian[0]
    return "${NAMA_BULAN[bulan - 1]} $tahun"
}

private fun nilai(entity: GajiDetailEntity, selector: (GajiDetailEntity) -> Double?): Double =
    selector(entity) ?: 0.0

fun laporanDaftarGaji(
    namaPerusahaan: String,
    periode: String,
    baris: List<GajiDetailEntity>,
): ListReportData {
    // Each row has twelve cells in header order. The last cell is HitungGaji.sisaGaji of neto and
    // dibayar with 0.0 as the third argument.
    val rows = baris.map { d ->
        val neto = nilai(d, GajiDetailEntity::neto)
        val dibayar = nilai(d, GajiDetailEntity::dibayar)
        listOf(
            d.karyawanId.orEmpty(),
            d.namaKaryawan.orEmpty(),
            d.nik ?: "-",
            d.npwp ?: "-",
            d.jabatan.orEmpty(),
            formatReportNumber(nilai(d, GajiDetailEntity::bruto)),
            formatReportNumber(nilai(d, GajiDetailEntity::tunjangan)),
            formatReportNumber(nilai(d, GajiDetailEntity::potongan)),
            formatReportNumber(nilai(d, GajiDetailEntity::pph21)),
            formatReportNumber(neto),
            formatReportNumber(dibayar),
            formatReportNumber(HitungGaji.sisaGaji(neto, dibayar, 0.0)),
        )
    }
    // Cell two holds the row count, and the NIK, NPWP and Jabatan columns stay blank. The totals
    // are summed from the entities' raw values, not from the formatted row strings.
    val summary = listOf(
        "TOTAL",
        "${rows.size} baris",
        "",
        "",
        "",
        formatReportNumber(baris.sumOf { nilai(it, GajiDetailEntity::bruto) }),
        formatReportNumber(baris.sumOf { nilai(it, GajiDetailEntity::tunjangan) }),
        formatReportNumber(baris.sumOf { nilai(it, GajiDetailEntity::potongan) }),
        formatReportNumber(baris.sumOf { nilai(it, GajiDetailEntity::pph21) }),
        formatReportNumber(baris.sumOf { nilai(it, GajiDetailEntity::neto) }),
        formatReportNumber(baris.sumOf { nilai(it, GajiDetailEntity::dibayar) }),
        formatReportNumber(
            baris.sumOf { HitungGaji.sisaGaji(it.neto ?: 0.0, it.dibayar ?: 0.0, 0.0) },
        ),
    )
    return ListReportData(
        title = "DAFTAR GAJI KARYAWAN — $namaPerusahaan — $periode",
        headers = listOf(
            "Kode", "Nama", "NIK", "NPWP", "Jabatan", "Bruto", "Tunjangan",
            "Potongan", "PPh 21", "Neto", "Dibayar", "Sisa",
        ),
        rows = rows,
        footers = summary,
    )
}

/**
 * Bukti PPh 21 per karyawan per bulan-gaji. Agregat bruto & PPh 21 tiap (karyawan, bulan).
 */
fun laporanBuktiPotong(
    namaPerusahaan: String,
    tahun: String,
    baris: List<GajiDetailEntity>,
): ListReportData {
    // One group per employee and month. The identity fields come from the first row seen for that
    // key, while bruto and pph keep accumulating.
    data class Grup(
        val karyawanId: String,
        val nama: String,
        val nik: String,
        val npwp: String,
        val label: String,
        val urut: String,
        var bruto: Double = 0.0,
        var pph: Double = 0.0,
    )
    val map = LinkedHashMap<String, Grup>()
    for (d in baris) {
        val urut = d.tanggal.orEmpty().trim().take(7)
        /**
         * For example, "K01|2024-03". A null employee id or date contributes an empty part, so all
         * such rows merge into one group.
         */
        val key = "${d.karyawanId.orEmpty()}|$urut"
        val g = map.getOrPut(key) {
            Grup(
                karyawanId = d.karyawanId.orEmpty(),
                nama = d.namaKaryawan.orEmpty(),
                nik = d.nik ?: "-",
                npwp = d.npwp ?: "-",
                label = labelPeriode(d.tanggal),
                urut = urut,
            )
        }
        g.bruto += nilai(d, GajiDetailEntity::bruto)
        g.pph += nilai(d, GajiDetailEntity::pph21)
    }
    // Sorts by lowercased name, then by urut. "YYYY-MM" strings compare chronologically, so this
    // replaces the map's insertion order.
    val sorted = map.values.toList().sortedWith(
        compareBy({ it.nama.lowercase() }, { it.urut }),
    )
    return ListReportData(
        title = "BUKTI POTONG PPh 21 — $namaPerusahaan — $tahun",
        headers = listOf("Kode", "Nama", "NIK", "NPWP", "Periode", "Bruto", "PPh 21 Dipotong"),
        rows = sorted.map { g ->
            listOf(
                g.karyawanId, g.nama, g.nik, g.npwp, g.label,
                formatReportNumber(g.bruto),
                formatReportNumber(g.pph),
            )
        },
        footers = listOf(
            "TOTAL", "", "", "", "",
            formatReportNumber(sorted.sumOf { it.bruto }),
            formatReportNumber(sorted.sumOf { it.pph }),
        ),
    )
}
