package snr.keikopos.feature.laporan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import javax.swing.JEditorPane
import javax.swing.JScrollPane

/**
 * (?is) makes the match case-insensitive and lets "." cross newlines, so multi-line style blocks
 * match. The lazy ".*?" stops at the first closing tag, so each block matches separately.
 */
private val blokGaya = Regex("(?is)<style.*?</style>")

/** The Swing HTML kit prints a <style> block inside <body> as text, so such blocks move into <head>. */
private fun gayaKeHead(html: String): String {
    // Only the text from the first "<body" onward is searched. Without that tag the document is
    // returned unchanged.
    val i = html.indexOf("<body")
    if (i < 0) return html
    val gaya = blokGaya.findAll(html.substring(i)).joinToString("") { it.value }
    // The collected blocks are inserted before "</head>" in the part ahead of the body and removed
    // from the body. If that part has no "</head>", the blocks are not kept anywhere.
    return html.substring(0, i).replace("</head>", "$gaya</head>") + html.substring(i).replace(blokGaya, "")
}

/** Shows a whole HTML document in a window of its own; "Tutup" or closing the window calls [onDismiss]. */
@Composable
fun HtmlReportViewer(html: String, onDismiss: () -> Unit) {
    DialogWindow(
        onCloseRequest = onDismiss,
        title = "Laporan",
        state = rememberDialogState(size = DpSize(1100.dp, 750.dp)),
    ) {
        Column(Modifier.fillMaxSize()) {
            // With no update block, the pane text is set only when the factory first builds the
            // panel.
            SwingPanel(
                factory = {
                    val pane = JEditorPane().apply {
                        contentType = "text/html"
                        isEditable = false
                        // The meta charset tag would make the HTML kit reload the text; it is plain UTF-8 already.
                        putClientProperty("IgnoreCharsetDirective", true)
                    }
                    pane.text = gayaKeHead(html)
                    pane.caretPosition = 0
                    JScrollPane(pane)
                },
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End) {
                Button(onClick = onDismiss) { Text("Tutup") }
            }
        }
    }
}
