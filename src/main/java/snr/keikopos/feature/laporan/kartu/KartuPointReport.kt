package snr.keikopos.feature.laporan.kartu

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.batasSampai
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportPaper
import snr.keikopos.feature.laporan.generator.hoistConstantColumns
import snr.keikopos.feature.laporan.generator.toGroupedReport

/** Data satu blok per pelanggan. */
internal data class BlokPoint(
    val nama: String,
    val kode: String,
    val pointSekarang: Double,
    val nota: List<NotaPoint>,
)

/**
 * Susun Kartu Point. Saldo berjalan dihitung MUNDUR dari saldo sekarang,
 * titik nolnya sebelum awal periode:
 *
 *   saldo awal periode = point sekarang − (Σ get − Σ pay) sejak awal periode
 *   lalu tiap nota:    saldo += (get − pay); saldo akhir = saldo di akhir periode.
 *
 * Baris SALDO AWAL & SALDO AKHIR tanggalnya = `dari`/`sampai` (batas periode).
 */
internal fun susunKartuPoint(
    blokPerPelanggan: List<BlokPoint>,
    selectedCustomer: String,
    dari: String,
    sampai: String,
    fmt: (Double) -> String,
): ListReportData {
    val headers = listOf(
        "Customer", "Tanggal", "No. Trx", "Total Belanja",
        "Non-Point", "Point Get", "Point Pay", "Saldo Point",
    )
    val rows = mutableListOf<List<String>>()
    val blok = blokPerPelanggan
        .filter { selectedCustomer.isEmpty() || it.nama == selectedCustomer || it.kode == selectedCustomer }
        .sortedBy { it.nama }
    for (b in blok) {
        val periode = b.nota
            .filter { it.tanggal.isNotBlank() && it.tanggal >= dari && it.tanggal <= batasSampai(sampai) }
            .sortedWith(compareBy({ it.tanggal }, { it.noTrx }))

        val mutasiPeriode = periode.sumOf { it.get - it.pay }
        // Working backwards from the current balance, less what later invoices moved, makes the
        // closing row the balance at the period's end. Example: point 120, period gets 50 and pays
        // 20, a later invoice gets 10, so the opening balance is 120 − 10 − 30 = 80.
        val saldoAwal = b.pointSekarang - mutasiPeriode - b.nota.filter { it.tanggal > batasSampai(sampai) }.sumOf { it.get - it.pay }
        // A customer is skipped only when there is nothing in the period and the opening balance
        // is zero. A customer with points but no invoices still gets a flat opening and closing
        // row.
        if (periode.isEmpty() && saldoAwal == 0.0) continue

        rows += listOf(b.nama, dari, "-", "SALDO AWAL", "", "", "", fmt(saldoAwal))
        var saldo = saldoAwal
        for (n in periode) {
            saldo += (n.get - n.pay)
            rows += listOf(
                b.nama, n.tanggal, n.noTrx, fmt(n.total),
                if (n.nonPoint != 0.0) fmt(n.nonPoint) else "",
                if (n.get != 0.0) fmt(n.get) else "",
                if (n.pay != 0.0) fmt(n.pay) else "",
                fmt(saldo),
            )
        }
        rows += listOf(b.nama, sampai, "-", "SALDO AKHIR", "", "", "", fmt(saldo))
    }
    val hasil = ListReportData("KARTU POINT", "Periode: $dari s/d $sampai", headers, rows)
        .hoistConstantColumns().toGroupedReport(listOf("Customer"))
    val kolomKartu = listOf("14%", "17%", "15%", "13%", "13%", "13%", "15%")
    return hasil.copy(
        columnWidths = if (hasil.groups.isEmpty()) kolomKartu else null,
        groups = hasil.groups.map { it.copy(detailColumnWidths = kolomKartu) },
        paper = ReportPaper.A4_PORTRAIT,
    )
}

/** Rakit data kartu point dari DB, lalu susun. */
fun generateKartuPoint(
    selectedCustomer: String,
    dari: String,
    sampai: String,
    fmt: (Double) -> String,
): ListReportData {
    DatabaseHelper.database
    val sumber = RepositoryHelper.sumberDataLaporan

    val notas      = runBlocking { sumber.jualSemuaHeads() }
    val customers  = runBlocking { RepositoryHelper.customerRepository.getCustomerList() }
    val namaDariKode = customers.associate { it.kode to it.nama }
    val kodeDariNama = customers.associate { it.nama to it.kode }
    // The keys are names, so when two customers share a name the later one's point value wins.
    val pointSekarang = customers.associate { it.nama to (it.point ?: 0.0) }

    val notasDipilih = notas.filter { h ->
        val nama = namaPelanggan(namaDariKode, h)
        // Invoices whose name resolves blank are left out completely.
        nama.isNotBlank() && (selectedCustomer.isEmpty() || nama == selectedCustomer || h.customer == selectedCustomer)
    }
    val detailPerNota = runBlocking { sumber.jualDetailsPerNota(notasDipilih.map { it.noTrx }) }

    // Grouping uses the resolved display name, so invoices with different codes but the same name
    // merge into one block.
    val blokDariNota = notasDipilih.groupBy { namaPelanggan(namaDariKode, it) }.map { (nama, nota) ->
        BlokPoint(
            nama = nama,
            kode = kodeDariNama[nama] ?: nota.first().customer ?: "",
            pointSekarang = pointSekarang[nama] ?: 0.0,
            nota = nota.map { h ->
                val detail = detailPerNota[h.noTrx].orEmpty()
                NotaPoint(
                    tanggal  = h.tanggal.orEmpty(),
                    noTrx    = h.noTrx,
                    total    = h.total,
                    nonPoint = detail.filter { (it.pointEnabled ?: 1) != 1 }.sumOf { it.subTotal ?: 0.0 },
                    get      = h.pointGet ?: 0.0,
                    pay      = h.pointPay ?: 0.0,
                )
            },
        )
    }
    // Pelanggan dengan point tapi tanpa nota jual ikut ditampilkan — baris
    // saldonya flat di angka point-nya.
    val namaTerblok = blokDariNota.map { it.nama }.toSet()
    val blokTanpaNota = customers
        .filter { it.nama !in namaTerblok && (it.point ?: 0.0) != 0.0 }
        .filter { selectedCustomer.isEmpty() || it.nama == selectedCustomer || it.kode == selectedCustomer }
        .map { BlokPoint(it.nama, it.kode, it.point ?: 0.0, nota = emptyList()) }

    return susunKartuPoint(
        blokPerPelanggan = blokDariNota + blokTanpaNota,
        selectedCustomer = selectedCustomer,
        dari             = dari,
        sampai           = sampai,
        fmt              = fmt,
    )
}

// namaCustomer kosong → cari nama lewat master berdasarkan kode customer, selain itu "".
private fun namaPelanggan(namaDariKode: Map<String, String>, h: JualHeadEntity): String =
    h.namaCustomer?.takeIf { it.isNotBlank() } ?: namaDariKode[h.customer ?: ""] ?: ""
