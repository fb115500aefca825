/*
 * Picks the HTML for a report string and always passes it, with onDismiss, to HtmlReportViewer.
 * Inline markup is shown as is, a path ending in .html is read from disk, and anything else gets a
 * placeholder page.
 */
package snr.keikopos.services

import androidx.compose.runtime.Composable
import java.io.File
import snr.keikopos.feature.laporan.HtmlReportViewer

@Composable
actual fun ReportViewer(reportUrl: String, onDismiss: () -> Unit) {
    val trimmedUrl = reportUrl.trim()
    // Trimming first lets markup that starts with spaces or newlines still match, and the "<html"
    // prefix also matches tags with attributes.
    val isHtml = trimmedUrl.startsWith("<html", ignoreCase = true) ||
                 trimmedUrl.startsWith("<!DOCTYPE", ignoreCase = true) ||
                 trimmedUrl.startsWith("<!doctype", ignoreCase = true)

    if (isHtml) {
        HtmlReportViewer(html = trimmedUrl, onDismiss = onDismiss)
        // Returning here stops the later branches from adding a second viewer.
        return
    }

    // The check uses the trimmed string and ignores case, so ".HTML" is read as well.
    if (trimmedUrl.endsWith(".html", ignoreCase = true)) {
        // Any read failure, such as a missing file, becomes an error page with the exception
        // message instead of a throw.
        val htmlContent = try {
            File(trimmedUrl).readText()
        } catch (e: Exception) {
            "<html><body style=\"font-family:sans-serif;padding:24px\">" +
                "<p>Laporan tidak bisa dibaca \u2014 ${e.message}</p></body></html>"
        }
        HtmlReportViewer(html = htmlContent, onDismiss = onDismiss)
        return
    }

    // Fallback: tampilkan HTML placeholder dengan URL
    val fallbackHtml = "<html><body style=\"font-family:sans-serif;padding:24px\">" +
        "<p>Laporan tidak bisa ditampilkan \u2014 format tidak dikenal.</p>" +
        "<p>${trimmedUrl.take(120)}</p></body></html>"
    // Only the first 120 characters of the unrecognised string are shown.
    HtmlReportViewer(html = fallbackHtml, onDismiss = onDismiss)
}
