package snr.keikopos.feature.laporan.stock.ui

/**
 * Helper export Excel Purchase Order.
 * Konten sheet header+item+total disusun oleh [PoXlsxRows].
 */
fun poExportFileName(poNumber: String): String = "PurchaseOrder-$poNumber.xlsx"

/** Pola format angka untuk Excel: bulat tanpa desimal, selain itu desimal max 2 digit. */
fun formatAngkaXlsx(v: Double): String =
    if (v == v.toLong().toDouble()) "#,##0" else "#,##0.##"
