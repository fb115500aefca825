/*
 * Turns journal head and detail records into the rows of a general journal report, then renders
 * them as a printable A4 HTML page. bangunJurnalUmum joins each non-deleted detail to its head by
 * id and sorts the result by date, transaction number and idx. kelompokkanJurnalUmum splits that
 * sorted list into runs that share noTrx and tanggal. buildJurnalUmumHtml does the grouping itself
 * and writes one tbody per group, then the period totals and a balance summary line. Grouping
 * compares only neighbouring rows, so the rows must already be sorted as bangunJurnalUmum sorts
 * them.
 */
package snr.keikopos.feature.laporan.html_builder

import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.feature.laporan.generator.formatReportNumber

// =============================================================================
// JURNAL UMUM
// Kelompokkan per jurnal (no_trx), tiap baris = 1 jurnal_detail (debet/kredit).
//   Baris kepala jurnal = ringkasan (tanggal · no jurnal · jenis · keterangan, total);
//   baris detail = Kode Akun | Nama Akun | Keterangan | Debet | Kredit
//     Kode Akun 13% · Nama Akun 29% · Keterangan 32% · Debet 13% · Kredit 13%
// =============================================================================

/**
 * Bangun baris Jurnal Umum dari jurnal_head + jurnal_detail (dengan nama akun),
 * urut tanggal → no_trx → idx. Detail yang terhapus atau tanpa head dilewati.
 */
fun bangunJurnalUmum(
    heads: List<JurnalHeadEntity>, details: List<JurnalDetailEntity>
): List<JurnalUmumBaris> {
    // Heads are looked up by id; if two heads share an id, associateBy keeps the last one.
    val peta = heads.associateBy { it.id }
    return details.asSequence()
        .filter { it.isDeleted == 0 }
        .mapNotNull { d ->
            val h = peta[d.headId] ?: return@mapNotNull null
            JurnalUmumBaris(
                noTrx = h.noTrx, tanggal = h.tanggal, jenis = h.jenisTrx,
                keteranganHead = h.keterangan, idx = d.idx,
                kodeAkun = d.kodeAkun, namaAkun = d.namaAkun,
                keterangan = d.keterangan, debet = d.debet, kredit = d.kredit,
            )
        }
        .sortedWith(compareBy({ it.tanggal }, { it.noTrx }, { it.idx }))
        .toList()
}

/** Kelompokkan baris (sudah terurut per jurnal) jadi grup per noTrx+tanggal. */
fun kelompokkanJurnalUmum(baris: List<JurnalUmumBaris>): List<List<JurnalUmumBaris>> {
    // Finished groups are collected here, while sekarang holds the group still being filled.
    val hasil = mutableListOf<MutableList<JurnalUmumBaris>>()
    var sekarang = mutableListOf<JurnalUmumBaris>()
    for (b in baris) {
        val prev = sekarang.lastOrNull()
        // A row joins the open group only if both noTrx and tanggal match the previous row.
        // Because only neighbours are compared, rows A, A, B, A produce three groups: [A, A], [B],
        // [A].
        val sama = prev != null && prev.noTrx == b.noTrx && prev.tanggal == b.tanggal
        // The open group is closed only when it is non-empty, so the first row never produces an
        // empty group.
        if (!sama && sekarang.isNotEmpty()) { hasil.add(sekarang); sekarang = mutableListOf() }
        sekarang.add(b)
    }
    // This adds the last open group; on empty input nothing is added and the result is an empty
    // list.
    if (sekarang.isNotEmpty()) hasil.add(sekarang)
    return hasil
}

fun buildJurnalUmumHtml(
    baris: List<JurnalUmumBaris>, periodeLabel: String,
    companyName: String = "", companyAddress: String = "", companyPhone: String = "",
): String {
    // The totals cover every row passed in, across all groups.
    val totalDebet = baris.sumOf { it.debet }
    val totalKredit = baris.sumOf { it.kredit }
    // A positive selisih means debit exceeds credit; a negative one means credit exceeds debit.
    val selisih = totalDebet - totalKredit
    // The 0.01 tolerance absorbs floating-point drift, so totals of 100.0 and 100.004 still count
    // as balanced.
    val seimbang = Math.abs(selisih) < 0.01

    // The groups are computed from baris as given, so unsorted input can split one journal into
    // several groups.
    val grup = kelompokkanJurnalUmum(baris)

    return buildString {
        append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/>\n")
        append("<style>\n")
        append("@page{size:A4 portrait;margin:8mm;}\n")
        append("*{box-sizing:border-box;}\n")
        append("body{font-family:'Segoe UI',Arial,sans-serif;font-size:9pt;margin:0;padding:0;color:#222;background:#e0e0e0;}\n")
        append(".paper{background:white;max-width:100%;width:194mm;margin:4px auto;padding:2mm 3mm;box-shadow:0 2px 12px rgba(0,0,0,0.15);border-radius:2px;}\n")
        append(".header{text-align:center;margin-bottom:4px;padding-bottom:2px;border-bottom:2px solid #1a237e;}\n")
        append(".header h1{font-size:13pt;font-weight:bold;margin:0;color:#1a237e;letter-spacing:.5px;}\n")
        append(".header .info{font-size:8pt;color:#555;margin-top:1px;}\n")
        append("table{width:100%;table-layout:fixed;border-collapse:collapse;margin-bottom:4px;}\n")
        append("th,td{border:1px solid #c5c9d8;padding:1.5px 3px;font-size:8pt;vertical-align:top;}\n")
        append("th{background:#e8eaf6;font-weight:bold;color:#1a237e;text-align:center;}\n")
        append(".right{text-align:right;}\n")
        append(".mono{font-family:Consolas,'Courier New',monospace;}\n")
        // Baris kepala jurnal (tanggal · no jurnal · jenis · keterangan, total)
        append(".head-row td{background:#eef1fb;color:#1a237e;border-top:1.6px solid #1a237e;}\n")
        append(".head-row .tgl{font-family:Consolas,'Courier New',monospace;}\n")
        append(".head-row .no{font-family:Consolas,'Courier New',monospace;font-weight:bold;}\n")
        append(".head-row .jenis{font-style:italic;color:#555;}\n")
        append(".head-row .kethead{font-weight:bold;}\n")
        append(".head-row .jml{text-align:right;font-weight:bold;color:#3b3f5c;}\n")
        // Baris detail (indentasi hanya di Keterangan)
        append(".detail .ket{padding-left:12px;color:#333;}\n")
        // Celah antar grup
        append(".gap td{border:none;height:3px;padding:0;background:transparent;}\n")
        // Total periode
        append(".total-row td{font-weight:bold;background:#e8eaf6;color:#1a237e;border-top:2px solid #1a237e;}\n")
        append(".balok{font-size:7.5pt;color:#2e7d32;text-align:center;background:#f1f8e9;border:1px solid #c8e6c9;padding:3px;}\n")
        append(".kosong{text-align:center;padding:14px;color:#666;font-style:italic;}\n")
        append("@media print{body{background:white;padding:0;}.paper{box-shadow:none;border-radius:0;margin:0;padding:0;width:auto;}}\n")
        append("</style></head><body><div class=\"paper\">\n")

        // HEADER
        append("<div class=\"header\"><h1>JURNAL UMUM</h1>\n")
        append("<div class=\"info\">${escHtml(periodeLabel)}</div>")
        if (companyName.isNotBlank()) append("<div class=\"info\">${escHtml(companyName)}</div>")
        if (companyAddress.isNotBlank()) append("<div class=\"info\">${escHtml(companyAddress)}</div>")
        if (companyPhone.isNotBlank()) append("<div class=\"info\">${escHtml(companyPhone)}</div>")
        append("</div>")

        // With no rows, the page ends right after the header with a notice, and no table or totals
        // are written.
        if (baris.isEmpty()) {
            append("<div class=\"kosong\">Tidak ada jurnal pada periode ini.</div>")
            append("</div></body></html>")
            return@buildString
        }

        append("<table>\n<thead><tr>\n")
        append("<th style=\"width:13%;\">Kode Akun</th>\n")
        append("<th style=\"width:29%;\">Nama Akun</th>\n")
        append("<th style=\"width:32%;\">Keterangan</th>\n")
        append("<th style=\"width:13%;\">Debet</th>\n")
        append("<th style=\"width:13%;\">Kredit</th>\n")
        append("</tr></thead>")

        // The index i is used only to put a spacer before every group except the first.
        grup.forEachIndexed { i, isiGrup ->
            val kepala = isiGrup.first()
            // The head row shows the sum of debits only; for a balanced journal this equals its
            // credit sum.
            val totalGrup = isiGrup.sumOf { it.debet }
            // Format tanggal dd-mm-yyyy (tanggal catatan: yyyy-mm-dd)
            val p = kepala.tanggal.take(10).split("-")
            // The first ten characters are split on "-" and reversed. If they do not form exactly
            // three parts, the full original string is shown unchanged.
            val tgl = if (p.size == 3) "${p[2]}-${p[1]}-${p[0]}" else kepala.tanggal

            // Celah kecil antar grup (selain grup pertama)
            if (i > 0) append("<tbody class=\"gap\"><tr><td colspan=\"5\"></td></tr></tbody>")
            append("<tbody>")
            // Baris kepala jurnal (bentang 3 kolom kiri + jumlah)
            append("<tr class=\"head-row\">")
            // The head summary spans the first three columns so the total can line up under Debet
            // and Kredit.
            append("<td colspan=\"3\">")
            append("<span class=\"tgl\">${escHtml(tgl)}</span> · ")
            append("<span class=\"no\">${escHtml(kepala.noTrx)}</span>")
            if (kepala.jenis.isNotBlank()) append(" · <span class=\"jenis\">${escHtml(kepala.jenis)}</span>")
            // The head description is left out when it is blank or identical to jenis, so the same
            // text is not shown twice.
            if (kepala.keteranganHead.isNotBlank() && kepala.keteranganHead != kepala.jenis)
                append(" — <span class=\"kethead\">${escHtml(kepala.keteranganHead)}</span>")
            append("</td>")
            append("<td colspan=\"2\" class=\"jml\">Total ${nf(totalGrup)}</td>")
            append("</tr>")
            // Tiap detail = baris sendiri
            for (b in isiGrup) {
                append("<tr class=\"detail\">")
                append("<td class=\"mono\">${escHtml(b.kodeAkun)}</td>")
                append("<td>${escHtml(b.namaAkun)}</td>")
                append("<td class=\"ket\">${escHtml(b.keterangan)}</td>")
                // Zero amounts become empty cells, so each line shows only the side it posts to.
                append("<td class=\"right\">${if (b.debet != 0.0) nf(b.debet) else ""}</td>")
                append("<td class=\"right\">${if (b.kredit != 0.0) nf(b.kredit) else ""}</td>")
                append("</tr>")
            }
            append("</tbody>")
        }

        // Total periode
        append("<tbody><tr class=\"total-row\">\n<td colspan=\"3\">TOTAL PERIODE</td>\n")
        append("<td class=\"right\">${nf(totalDebet)}</td>\n")
        append("<td class=\"right\">${nf(totalKredit)}</td>\n</tr></tbody></table>")

        // Only an unbalanced report shows the signed difference, formatted the same way as the
        // other amounts.
        val selTxt = if (seimbang) "✅ DEBET = KREDIT (seimbang)" else "❌ SELISIH ${nf(selisih)}"
        // The summary counts groups, not distinct noTrx values, along with the number of detail
        // rows.
        append("<div class=\"balok\">${selTxt} · ${grup.size} jurnal · ${baris.size} baris</div>")
        append("</div></body></html>")
    }
}

/**
 * All amounts on this page go through one shared report number formatter.
 */
private fun nf(v: Double) = formatReportNumber(v)
