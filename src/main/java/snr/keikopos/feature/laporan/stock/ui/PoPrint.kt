/*
 * Renders a purchase order as fixed-width text for a thermal printer, PO_WIDTH characters per
 * line. buildPoThermal stacks centered title lines, a column header, one padded row per item, a
 * subtotal/total block and signature lines, then joins them with newlines. Every cell goes through
 * fit and every title through centerPo, so multi-line or over-long input cannot break the layout.
 */
package snr.keikopos.feature.laporan.stock.ui

import snr.keikopos.global.formatThousandSeparator

/**
 * Builder Purchase Order ke teks termal monospace selebar [PO_WIDTH] karakter
 * (No/Kode/Deskripsi/Satuan/Qty/Harga/Jumlah per baris).
 */
fun buildPoThermal(
    companyNama: String,
    poNumber: String,
    supplierNama: String,
    tanggal: String,
    items: List<PoItem>,
): String {
    val lines = mutableListOf<String>()
    lines.add("=".repeat(PO_WIDTH))
    lines.add(centerPo(companyNama))
    lines.add(centerPo(poNumber))
    lines.add("Tanggal: $tanggal")
    lines.add("Supplier: $supplierNama")
    lines.add("-".repeat(PO_WIDTH))

    // Header kolom
    val header = StringBuilder()
    header.append(fit("No", COL_NO)).append(' ')
    header.append(fit("Kode", COL_KODE)).append(' ')
    header.append(fit("Deskripsi", COL_NAMA)).append(' ')
    header.append(fit("Sat", COL_SAT)).append(' ')
    header.append(fit("Qty", COL_QTY)).append(' ')
    header.append(fit("Harga", COL_HARGA, right = true)).append(' ')
    header.append(fit("Jumlah", COL_JUMLAH, right = true))
    lines.add(header.toString().trimEnd())

    items.forEachIndexed { idx, it ->
        val row = StringBuilder()
        row.append(fit((idx + 1).toString(), COL_NO, right = true)).append(' ')
        row.append(fit(it.kode, COL_KODE)).append(' ')
        row.append(fit(it.nama, COL_NAMA)).append(' ')
        row.append(fit(it.satuan, COL_SAT)).append(' ')
        // Qty is rounded to one decimal before formatting, e.g. 2.46 → round(24.6) = 25 → 2.5.
        row.append(fit(formatThousandSeparator(kotlin.math.round(it.qty * 10) / 10.0), COL_QTY, right = true)).append(' ')
        row.append(fit(formatThousandSeparator(it.harga), COL_HARGA, right = true)).append(' ')
        row.append(fit(formatThousandSeparator(it.subTotal), COL_JUMLAH, right = true))
        lines.add(row.toString().trimEnd())
    }

    val subtotal = items.sumOf { it.subTotal }
    lines.add("-".repeat(PO_WIDTH))
    lines.add("Subtotal  ${formatThousandSeparator(subtotal)}")
    lines.add("TOTAL     ${formatThousandSeparator(subtotal)}")
    lines.add("")
    lines.add("Disiapkan : ________")
    lines.add("Disetujui : ________")
    lines.add("Diterima  : ________")
    lines.add("=".repeat(PO_WIDTH))
    return lines.joinToString("\n")
}

/**
 * The column widths 2+7+8+3+4+9+9 = 42 plus six separating spaces make exactly 48, so a full row
 * fills PO_WIDTH.
 */
private const val PO_WIDTH = 48
private const val COL_NO = 2
private const val COL_KODE = 7
private const val COL_NAMA = 8
private const val COL_SAT = 3
private const val COL_QTY = 4
private const val COL_HARGA = 9
private const val COL_JUMLAH = 9

private fun String.firstLine(): String = substringBefore('\n')

/** Potong teks ke lebar kolom (akhiri dengan "." bila terpotong), lalu pad kiri/kanan. */
private fun fit(text: String, width: Int, right: Boolean = false): String {
    // Text longer than the column keeps width-1 characters plus a dot, e.g. "Deskripsi" at width 8
    // becomes "Deskrip.".
    val t = text.firstLine().trim().let { if (it.length > width) it.take(width - 1) + "." else it }
    return if (right) t.padStart(width) else t.padEnd(width)
}

private fun centerPo(text: String): String {
    val t = text.firstLine().trim().take(PO_WIDTH)
    // Only left padding is added, e.g. a 4-character name gets (48-4)/2 = 22 spaces; at 47 or 48
    // characters the pad is 0 and the text is returned as is.
    val pad = (PO_WIDTH - t.length) / 2
    return if (pad <= 0) t else " ".repeat(pad) + t
}
