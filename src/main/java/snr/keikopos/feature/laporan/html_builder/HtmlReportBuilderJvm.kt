/*
 * Builds a complete standalone HTML report page as one string, with local-time helpers for the
 * current year and a print timestamp. buildReportHtml picks the @page size, writes fixed CSS, and
 * emits the header blocks escaped through escHtml. It then inserts the caller's table markup
 * unchanged, stamps the print time from getCurrentDateTime, and appends a column-resize script.
 */
package snr.keikopos.feature.laporan.html_builder

import java.time.LocalDateTime
import java.time.Year
import java.time.format.DateTimeFormatter
import snr.keikopos.feature.laporan.generator.ReportPaper

// ================= DATE & TIME (JVM) =================

internal fun getCurrentYear(): Int =
    Year.now().value

/**
 * Reads the system clock in the default time zone, so the stamp follows the device's zone and
 * stops at whole minutes.
 */
internal fun getCurrentDateTime(): String =
    LocalDateTime
        .now()
        .format(
            DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")
        )

// ================= HTML PAGE SHELL =================

/** Escapes & < > " for HTML text and attribute values. */
fun escHtml(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/**
 * The page every report shares: company block, title, subtitle and info lines above [tableHtml],
 * the report CSS, the page size (from [paper], else landscape when [isLandscape] or [landscape])
 * and a script that lets the user drag the width of `table.resizable` columns.
 */
fun buildReportHtml(
    title: String,
    subtitle: String,
    tableHtml: String,
    companyName: String = "",
    companyAddress: String = "",
    companyPhone: String = "",
    isLandscape: Boolean = false,
    landscape: Boolean = false,
    infoBlocks: List<String> = emptyList(),
    paper: ReportPaper? = null,
): String {
    // A non-null paper overrides both flags; for example, widthMm 80 and heightMm 200 give
    // size:80mm 200mm. Without paper, either flag alone selects A4 landscape.
    val halaman = paper?.let { "${it.widthMm}mm ${it.heightMm}mm" }
        ?: if (isLandscape || landscape) "A4 landscape" else "A4 portrait"
    return buildString {
        append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/><title>${escHtml(title)}</title><style>")
        append("@page{size:$halaman;margin:8mm;}")
        append("body{font-family:'Segoe UI',Arial,sans-serif;font-size:10pt;color:#222;margin:8px;}")
        append(".co{font-size:12pt;font-weight:bold;}.addr,.info{font-size:9pt;color:#555;}")
        append("h1{font-size:14pt;margin:8px 0 2px 0;color:#1a237e;}.sub{font-size:10pt;margin-bottom:6px;}")
        append("table{border-collapse:collapse;width:100%;margin-bottom:6px;}")
        append("th,td{border:1px solid #999;padding:2px 4px;vertical-align:top;}th{background:#e8eaf6;}")
        // Resizable headers need position:relative so that the script's absolutely placed drag
        // handle sits at each header's right edge.
        append("table.fixed{table-layout:fixed;}.resizable th{position:relative;}")
        append(".right{text-align:right;}.wrap{white-space:normal;word-break:break-word;}")
        append(".head-tbl td{border:none;padding:1px 8px 1px 0;}td.b{font-weight:bold;}")
        append(".total-row td{font-weight:bold;background:#f5f5f5;}.detail-table{margin-left:12px;width:calc(100% - 12px);}")
        append("</style></head><body>")
        // Empty or whitespace-only company fields are skipped entirely, rather than producing
        // empty divs.
        if (companyName.isNotBlank()) append("<div class=\"co\">${escHtml(companyName)}</div>")
        if (companyAddress.isNotBlank()) append("<div class=\"addr\">${escHtml(companyAddress)}</div>")
        if (companyPhone.isNotBlank()) append("<div class=\"addr\">${escHtml(companyPhone)}</div>")
        append("<h1>${escHtml(title)}</h1>")
        if (subtitle.isNotBlank()) append("<div class=\"sub\">${escHtml(subtitle)}</div>")
        // Unlike the company fields, info entries are not filtered for blanks; each one, even an
        // empty one, becomes its own escaped div.
        infoBlocks.forEach { append("<div class=\"info\">${escHtml(it)}</div>") }
        // tableHtml is appended verbatim, so callers escape any cell text themselves, for example
        // with escHtml.
        append(tableHtml)
        // The timestamp records when the string was built, not when the page is later opened or
        // printed.
        append("<div class=\"info\">Dicetak: ${getCurrentDateTime()}</div>")
        // On mousedown the handle records the pointer x and the header width. Each mousemove then
        // sets the width to the start width plus pointer travel, until mouseup removes both
        // listeners. For example, a 120px header dragged 30px right becomes 150px.
        append(
            "<script>document.querySelectorAll('table.resizable th').forEach(function(th){" +
                "var g=document.createElement('span');g.style.cssText='position:absolute;right:0;top:0;width:5px;height:100%;cursor:col-resize';" +
                "th.appendChild(g);g.addEventListener('mousedown',function(e){var x=e.pageX,w=th.offsetWidth;" +
                "function mv(ev){th.style.width=(w+ev.pageX-x)+'px';}" +
                "function up(){document.removeEventListener('mousemove',mv);document.removeEventListener('mouseup',up);}" +
                "document.addEventListener('mousemove',mv);document.addEventListener('mouseup',up);e.preventDefault();});});</script>"
        )
        append("</body></html>")
    }
}
