package snr.keikopos.services

import androidx.compose.runtime.Composable
import java.io.File
import snr.keikopos.feature.laporan.HtmlReportViewer

@Composable
actual fun ReportViewer(reportUrl: String, onDismiss: () -> Unit) {
    val trimmedUrl = reportUrl.trim()
    // The "<!doctype" check is already covered by the ignoreCase "<!DOCTYPE" test.
    val isHtml = trimmedUrl.startsWith("<html", ignoreCase = true) ||
                 trimmedUrl.startsWith("<!DOCTYPE", ignoreCase = true) ||
                 trimmedUrl.startsWith("<!doctype", ignoreCase = true)

    if (isHtml) {
        HtmlReportViewer(html = trimmedUrl, onDismiss = onDismiss)
        return
    }

    // The check uses the untrimmed string, so a path with trailing whitespace falls through to the
    // fallback; the check is case-sensitive, so ".HTML" also falls through.
    if (reportUrl.endsWith(".html")) {
        val htmlContent = try {
            File(reportUrl).readText()
        } catch (e: Exception) {
            reportUrl
        }
        HtmlReportViewer(html = htmlContent, onDismiss = onDismiss)
        return
    }

    // Fallback: tampilkan HTML placeholder dengan URL
    val fallbackHtml = "<html><body style=\"font-family:sans-serif;padding:24px\">" +
        "<p>Laporan tidak bisa ditampilkan \u2014 format tidak dikenal.</p>" +
        "<p>${trimmedUrl.take(120)}</p></body></html>"
    HtmlReportViewer(html = fallbackHtml, onDismiss = onDismiss)
}
