/*
 * Turns accounting report data (balance sheet, profit and loss, account mutations, cash flow,
 * equity changes, multi-month profit and loss, ledger and general journal) into ListReportData
 * tables whose cells are all strings. Each converter builds a header list, then rows with cells in
 * the same column order, and optionally a footer row with the same column count. Some converters
 * also fill a rowStyles list that holds exactly one style tag per row ("section", "total",
 * "danger" or "ok"), plus column widths. The object holds no state. Local helper functions append
 * to the rows and styles lists they close over, which keeps the two lists index-aligned. Every
 * number passes through nf, pctStr or nilaiAtauKosong before it becomes a cell.
 */
package snr.keikopos.feature.laporan.akuntasi

import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.html_builder.JurnalUmumBaris
import snr.keikopos.feature.laporan.html_builder.kelompokkanJurnalUmum
import snr.keikopos.shared.repository.ArusKasData
import snr.keikopos.shared.repository.ArusKasItem
import snr.keikopos.shared.repository.BukuBesarInfo
import snr.keikopos.shared.repository.LabaRugiData
import snr.keikopos.shared.repository.LabaRugiItem
import snr.keikopos.shared.repository.LabaRugiMultiBulanData
import snr.keikopos.shared.repository.MultiBulanItem
import snr.keikopos.shared.repository.NeracaItem
import snr.keikopos.shared.repository.NeracaMutasiItem
import snr.keikopos.shared.repository.PerubahanModalData

/**
 * Mengkonversi data laporan akuntansi ke ListReportData.
 */
object AkuntansiExportConverter {

    // ═══════════════════════════════════════════════════════════
    // NERACA  →  tabel flat per akun
    // ═══════════════════════════════════════════════════════════

    fun neracaToReportData(
        items        : List<NeracaItem>,
        tanggalLabel : String,
        showCompare  : Boolean = false,
    ): ListReportData {

        // The table has 6 columns, or 9 when showCompare is set. The row and footer builders below
        // must add the same optional columns so that every line matches the header width.
        val headers = buildList {
            add("Kode"); add("Akun"); add("Category"); add("Group")
            add("Header"); add("Saldo")
            if (showCompare) { add("Prev"); add("Selisih"); add("%") }
        }

        // Produces one row per item, in input order, with cells in the same order as the headers
        // above.
        val rows = items.map { row ->
            buildList {
                add(row.kodeAkun)
                add(row.namaAkun)
                add(row.namaCategory)
                add(row.namaGroup)
                add(row.namaHeader)
                add(nf(row.saldo))
                if (showCompare) {
                    add(nf(row.saldoPrev))
                    add(nf(row.selisih))
                    add(pctStr(row.persentase))
                }
            }
        }

        // The total sums saldo across every item, whatever its category, group or header. In
        // compare mode only the previous saldo is summed, and the Selisih and % cells stay blank.
        val footerRow = buildList {
            add(""); add("TOTAL"); add(""); add(""); add("")
            add(nf(items.sumOf { it.saldo }))
            if (showCompare) { add(nf(items.sumOf { it.saldoPrev })); add(""); add("") }
        }

        return ListReportData(
            title             = "NERACA",
            subtitle          = tanggalLabel,
            headers           = headers,
            rows              = rows,
            footers           = footerRow,
        )
    }

    // ═══════════════════════════════════════════════════════════
    // LABA RUGI  →  tabel dengan tipe akun di kolom Category
    // ═══════════════════════════════════════════════════════════

    fun labaRugiToReportData(
        data        : LabaRugiData,
        periodeLabel: String,
        showCompare : Boolean = false,
    ): ListReportData {

        // The table has 4 columns, or 7 with showCompare, and addSection and the footer follow the
        // same rule.
        val headers = buildList {
            add("Kode"); add("Akun"); add("Category"); add("Jumlah")
            if (showCompare) { add("Prev"); add("Selisih"); add("%") }
        }

        // Baris per item dengan label tipe di kolom Category
        fun addSection(
            tipeLabel: String,
            items    : List<LabaRugiItem>,
            list     : MutableList<List<String>>,
        ) {
            if (items.isEmpty()) return
            items.forEach { row ->
                list.add(buildList {
                    add(row.kodeAkun)
                    add(row.namaAkun)
                    // The section name goes into the Category column instead of a separate header
                    // row, so the table stays flat and each row names its own section.
                    add(tipeLabel)
                    add(nf(row.nominal))
                    if (showCompare) {
                        add(nf(row.nominalPrev))
                        add(nf(row.selisih))
                        add(pctStr(row.persentase))
                    }
                })
            }
        }

        // Sections are appended in a fixed order: revenue, then HPP, then expenses. No per-section
        // subtotal rows are added.
        val rows = mutableListOf<List<String>>()
        addSection("PENDAPATAN",  data.pendapatanItems,  rows)
        addSection("HPP",         data.hppItems,         rows)
        addSection("BIAYA",       data.biayaItems,       rows)

        // The net profit in the footer comes straight from data.labaBersih and is not recomputed
        // from the item rows above.
        val footerRow = buildList {
            add(""); add("LABA BERSIH"); add(""); add(nf(data.labaBersih.current))
            if (showCompare) {
                add(nf(data.labaBersih.previous))
                add(nf(data.labaBersih.selisih))
                add(pctStr(data.labaBersih.persentase))
            }
        }

        return ListReportData(
            title             = "LABA RUGI",
            subtitle          = periodeLabel,
            headers           = headers,
            rows              = rows,
            footers           = footerRow,
        )
    }

    // ═══════════════════════════════════════════════════════════
    // NERACA MUTASI
    // ═══════════════════════════════════════════════════════════

    fun neracaMutasiToReportData(
        items       : List<NeracaMutasiItem>,
        periodeLabel: String,
    ): ListReportData {
        // Eight columns, with no footer and no comparison mode, and one row per mutation item in
        // input order.
        return ListReportData(
            title       = "NERACA MUTASI",
            subtitle    = periodeLabel,
            headers     = listOf("Kode", "Nama Akun", "Category", "Group",
                "Saldo Awal", "Debet", "Kredit", "Saldo Akhir"),
            rows        = items.map { row ->
                listOf(
                    row.kodeAkun, row.namaAkun, row.namaCategory, row.namaGroup,
                    nf(row.saldoAwal), nf(row.debitMutasi),
                    nf(row.kreditMutasi), nf(row.saldoAkhir),
                )
            },
        )
    }

    // ═══════════════════════════════════════════════════════════
    // ARUS KAS  →  4 bagian: Operasi / Investasi / Pendanaan / Kas
    // ═══════════════════════════════════════════════════════════

    fun arusKasToReportData(
        data        : ArusKasData,
        periodeLabel: String,
    ): ListReportData {
        // A two-column table. Each row added to rows must get a matching entry in styles so that
        // rowStyles stays aligned by index.
        val headers = listOf("Aktivitas", "Jumlah")
        val rows    = mutableListOf<List<String>>()
        val styles  = mutableListOf<String>()

        // Emits a title row, one row per item and a total row. An empty activity list is skipped
        // entirely, so no zero total row appears for it.
        fun section(title: String, items: List<ArusKasItem>) {
            if (items.isEmpty()) return
            rows.add(listOf(title, ""))
            styles.add("section")
            items.forEach { item ->
                rows.add(listOf(item.nama, nf(item.jumlah)))
                // A negative amount (cash outflow) is tagged "danger", and any other amount gets
                // no style.
                styles.add(if (item.jumlah < 0) "danger" else "")
            }
            // The total label drops the long prefix, so "ARUS KAS DARI AKTIVITAS OPERASI" becomes
            // "TOTAL OPERASI". The amount is the sum of that section's items, computed here.
            rows.add(listOf("TOTAL ${title.removePrefix("ARUS KAS DARI AKTIVITAS ")}",
                nf(items.sumOf { it.jumlah })))
            styles.add("total")
        }

        section("ARUS KAS DARI AKTIVITAS OPERASI",   data.operasi)
        section("ARUS KAS DARI AKTIVITAS INVESTASI", data.investasi)
        section("ARUS KAS DARI AKTIVITAS PENDANAAN", data.pendanaan)

        // Ringkasan
        rows.add(listOf("Kenaikan/Penurunan Kas Bersih", nf(data.kenaikanBersih)))
        // These three summary rows are always added, even when all sections are empty. Their
        // values come from data and are not derived from the section totals. Net change gets
        // "danger" when negative, otherwise "total".
        styles.add(if (data.kenaikanBersih < 0) "danger" else "total")
        rows.add(listOf("Kas Awal Periode", nf(data.kasAwal)))
        styles.add("total")
        rows.add(listOf("Kas Akhir Periode", nf(data.kasAkhir)))
        styles.add("total")

        return ListReportData(
            title              = "ARUS KAS",
            subtitle           = periodeLabel,
            headers            = headers,
            rows               = rows,
            rowStyles          = styles,
            columnWidths       = listOf("70%", "30%"),
        )
    }

    // ═══════════════════════════════════════════════════════════
    // PERUBAHAN MODAL  →  tabel vertikal label → nilai
    // ═══════════════════════════════════════════════════════════

    fun perubahanModalToReportData(
        data        : PerubahanModalData,
        periodeLabel: String,
    ): ListReportData {
        // Every row goes through row(), which appends the label/value pair and its style together.
        val rows   = mutableListOf<List<String>>()
        val styles = mutableListOf<String>()

        fun row(label: String, value: String, style: String = "") {
            rows.add(listOf(label, value))
            styles.add(style)
        }

        // Opening and closing capital rows are always present. The closing capital comes from
        // data.modalAkhir rather than from the rows in between.
        row("Modal Awal",            nf(data.modalAwal),    "total")

        // The PENAMBAHAN header row is only added when there are additions, and the same rule
        // applies to PENGURANGAN below.
        if (data.penambahan.isNotEmpty()) {
            row("PENAMBAHAN", "", "section")
            data.penambahan.forEach { row(it.nama, nf(it.jumlah)) }
        }
        if (data.pengurangan.isNotEmpty()) {
            row("PENGURANGAN", "", "section")
            // Reductions are negated for display, so a jumlah of 500 is shown as the formatted
            // -500 and styled "danger".
            data.pengurangan.forEach { row(it.nama, nf(-it.jumlah), "danger") }
        }
        row("Modal Akhir",           nf(data.modalAkhir),    "total")

        return ListReportData(
            title       = "LAPORAN PERUBAHAN MODAL",
            subtitle    = periodeLabel,
            headers     = listOf("Keterangan", "Jumlah"),
            rows        = rows,
            rowStyles   = styles,
            columnWidths = listOf("70%", "30%"),
        )
    }

    // ═══════════════════════════════════════════════════════════
    // LABA RUGI MULTI-BULAN  →  tabel matrix Akun × Bulan + YTD
    // ═══════════════════════════════════════════════════════════

    fun labaRugiMultiBulanToReportData(
        data  : LabaRugiMultiBulanData,
        tahun : Int,
    ): ListReportData {

        // Index 0 is January, so month number m maps to namaBulan[m - 1].
        val namaBulan  = listOf("Jan","Feb","Mar","Apr","Mei","Jun","Jul","Agu","Sep","Okt","Nov","Des")
        // When no active months are given, all twelve months become columns.
        val activeMonths = data.activeMonths.ifEmpty { (1..12).toList() }
        // A month number outside 1..12, such as 13, gets the fallback header "Bln13" instead of
        // failing.
        val bulanHeaders = activeMonths.map { namaBulan.getOrElse(it - 1) { "Bln$it" } }

        // The column count is 1 + active months + 1, so three active months give 5 columns.
        val headers = buildList {
            add("Akun")
            addAll(bulanHeaders)
            add("YTD")
        }

        val rows   = mutableListOf<List<String>>()
        val styles = mutableListOf<String>()

        fun addSection(title: String, items: List<MultiBulanItem>) {
            if (items.isEmpty()) return
            // The section title row is padded with blanks to the full header width, with the title
            // in the first cell.
            rows.add(List(headers.size) { if (it == 0) title else "" })
            styles.add("section")
            items.forEach { item ->
                rows.add(buildList {
                    add(item.namaAkun)
                    // Each active month is looked up in perBulan by month number. A month with no
                    // entry shows a blank cell instead of 0.
                    activeMonths.forEach { bln ->
                        add(nilaiAtauKosong(item.perBulan[bln]))
                    }
                    add(nilaiAtauKosong(item.totalYtd))
                })
                // isTotal is checked first, so an item flagged as both total and header is styled
                // "total".
                styles.add(when {
                    item.isTotal  -> "total"
                    item.isHeader -> "section"
                    else          -> ""
                })
            }
        }

        // Summary row — Laba Bersih per bulan
        fun addSummary(
            label: String,
            getValue: (Int) -> Double?,
            ytd: Double?,
            summaryStyle: String,
        ) {
            // The summary row has the same layout as item rows: a label, one cell per active
            // month, then YTD.
            rows.add(buildList {
                add(label)
                activeMonths.forEach { bln -> add(nilaiAtauKosong(getValue(bln))) }
                add(nilaiAtauKosong(ytd))
            })
            styles.add(summaryStyle)
        }

        addSection("PENDAPATAN",  data.pendapatanItems)
        addSection("BIAYA",       data.biayaItems)

        // The row style follows the sign of the YTD net profit, and zero counts as "ok".
        addSummary(
            label        = "LABA BERSIH",
            getValue     = { data.labaBersihPerBulan[it] },
            ytd          = data.labaBersihYtd,
            summaryStyle = if (data.labaBersihYtd >= 0) "ok" else "danger",
        )

        // Widths are split equally across columns, so 5 columns give "20.0000%" each.
        return ListReportData(
            title       = "LABA RUGI MULTI-BULAN",
            subtitle    = "Tahun $tahun",
            headers     = headers,
            rows        = rows,
            rowStyles   = styles,
            columnWidths = List(headers.size) { "%.4f%%".format(100.0 / headers.size) },
        )
    }

    // ═══════════════════════════════════════════════════════════
    // BUKU BESAR  →  tabel per akun dengan running balance
    // ═══════════════════════════════════════════════════════════

    fun bukuBesarToReportData(
        info        : BukuBesarInfo,
        periodeLabel: String,
    ): ListReportData {
        // Dates take their first 10 characters and are rearranged from year-month-day into
        // day-month-year. The footer shows the opening balance and the final balance, which is the
        // last item's running balance or the opening balance when there are no items.
        return ListReportData(
            title       = "BUKU BESAR - ${info.kodeAkun} ${info.namaAkun}",
            subtitle    = periodeLabel,
            headers     = listOf("Tanggal", "No. Jurnal", "Keterangan", "Debet", "Kredit", "Saldo"),
            rows        = info.items.map { item ->
                listOf(
                    item.tanggal.take(10)
                        .split("-").let { "${it[2]}-${it[1]}-${it[0]}" },
                    item.noTrx,
                    item.keterangan,
                    nf(item.debet),
                    nf(item.kredit),
                    nf(item.saldoBerjalan),
                )
            },
            footers     = listOf(
                "", "", "Saldo Awal: ${nf(info.saldoAwal)}",
                "", "",
                nf(info.items.lastOrNull()?.saldoBerjalan ?: info.saldoAwal),
            ),
        )
    }

    // ═══════════════════════════════════════════════════════════
    // JURNAL UMUM  →  tabel dikelompokkan per transaksi
    // ═══════════════════════════════════════════════════════════

    fun jurnalUmumToReportData(
        baris       : List<JurnalUmumBaris>,
        periodeLabel: String,
    ): ListReportData {
        val headers = listOf("Kode Akun", "Nama Akun", "Keterangan", "Debet", "Kredit")

        // kelompokkanJurnalUmum supplies groups of lines per transaction. Each group yields one
        // header row, taken from its first line, followed by one row per account line. A debit or
        // credit of exactly 0.0 shows as a blank cell. When the date does not split into three
        // parts, the raw tanggal is used.
        val rows = mutableListOf<List<String>>()

        // Kelompokkan per transaksi
        kelompokkanJurnalUmum(baris).forEach { group ->
            val first = group.first()

            // Header grup transaksi
            val tgl   = first.tanggal.take(10)
                .split("-").let { p -> if (p.size == 3) "${p[2]}-${p[1]}-${p[0]}" else first.tanggal }
            // The " · jenis" suffix is only appended when jenis is not blank.
            val jenis = if (first.jenis.isBlank()) "" else " · ${first.jenis}"
            // The header description is dropped when blank or when it equals jenis, so the same
            // text is not shown twice.
            val ketHead = if (first.keteranganHead.isBlank() || first.keteranganHead == first.jenis) "" else " — ${first.keteranganHead}"
            // The group header shows only the group's debit total, which goes into the Keterangan
            // column.
            val totalDebet = group.sumOf { it.debet }

            // Row header group: info trx di kolom Keterangan
            rows.add(listOf(
                "",
                "",
                "$tgl · ${first.noTrx}$jenis$ketHead (Total ${nf(totalDebet)})",
                "",
                "",
            ))

            // Baris akun
            group.forEach { b ->
                rows.add(listOf(
                    b.kodeAkun,
                    b.namaAkun,
                    b.keterangan,
                    if (b.debet  != 0.0) nf(b.debet)  else "",
                    if (b.kredit != 0.0) nf(b.kredit) else "",
                ))
            }
        }

        // Period totals are summed from the raw input lines, not from the formatted rows, and they
        // cover both debit and credit.
        val totalDebet  = baris.sumOf { it.debet }
        val totalKredit = baris.sumOf { it.kredit }

        return ListReportData(
            title         = "JURNAL UMUM",
            subtitle      = periodeLabel,
            headers       = headers,
            rows          = rows,
            footers       = listOf("", "", "TOTAL PERIODE", nf(totalDebet), nf(totalKredit)),
        )
    }
}

/**
 * Every numeric cell in this file is formatted through this single helper.
 */
private fun nf(v: Double) = formatReportNumber(v)

/** Percentage text, blank when there is no comparison base. */
private fun pctStr(p: Double?) = p?.let { "${nf(it)}%" } ?: ""

/** The number, or blank for a month without value. */
private fun nilaiAtauKosong(v: Double?) = v?.let { nf(it) } ?: ""
