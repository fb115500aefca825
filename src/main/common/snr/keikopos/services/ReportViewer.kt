package snr.keikopos.services

import androidx.compose.runtime.Composable

/** Shows a report: inline HTML, a path to an .html file, or a placeholder for anything else. */
@Composable
expect fun ReportViewer(reportUrl: String, onDismiss: () -> Unit)
