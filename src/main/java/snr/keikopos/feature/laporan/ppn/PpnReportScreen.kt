package snr.keikopos.feature.laporan.ppn

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.batasDari
import snr.keikopos.db.batasSampai
import snr.keikopos.global.desktop.DesktopLayarPeriode

/** Jenis laporan PPN: keluaran dari nota penjualan, masukan dari nota pembelian. */
enum class PpnReportType { KELUARAN, MASUKAN }

/** Satu nota ber-PPN; [ppnRate] dalam persen. */
data class PpnReportRow(
    val noTrx: String,
    val tanggal: String,
    val lawanTransaksi: String,
    val dpp: Double,
    val ppnRate: Double,
    val ppnAmount: Double,
)

/**
 * Nota periode ini yang membawa PPN (t_jual_head untuk KELUARAN, t_beli_head untuk MASUKAN).
 * Total nota sudah termasuk PPN: DPP = total − PPN, tarif = PPN / DPP × 100.
 */
suspend fun muatPpn(type: PpnReportType, dari: String, sampai: String): List<PpnReportRow> {
    /**
     * The shared WHERE suffix works for either table. Deleted notes and notes whose ppn_amount is
     * 0 are left out, and BETWEEN includes both bounds.
     */
    val sql = when (type) {
        // An empty nama_customer counts as missing, so the customer code is used, then "".
        PpnReportType.KELUARAN -> "SELECT no_trx, tanggal, COALESCE(NULLIF(nama_customer, ''), customer, '') AS lawan, total, ppn_amount FROM t_jual_head"
        PpnReportType.MASUKAN -> "SELECT no_trx, tanggal, COALESCE(NULLIF(nama_supplier, ''), supplier, '') AS lawan, total, ppn_amount FROM t_beli_head"
    } + " WHERE is_deleted = 0 AND ppn_amount <> 0 AND tanggal BETWEEN ? AND ? ORDER BY tanggal, no_trx"
    return KeikoDatabase.getInstance().query(sql, batasDari(dari), batasSampai(sampai)) { rs ->
        val ppn = rs.getDouble("ppn_amount")
        // Total already includes PPN. For example, total 111 and ppn 11 give DPP 100 and a rate of
        // 11%.
        val dpp = rs.getDouble("total") - ppn
        // A DPP of 0 gives a rate of 0 instead of dividing by it.
        PpnReportRow(rs.getString("no_trx"), rs.getString("tanggal"), rs.getString("lawan"), dpp, if (dpp != 0.0) ppn / dpp * 100 else 0.0, ppn)
    }
}

/** Laporan PPN keluaran/masukan: periode, lalu [PpnDesktopGrid]. */
@Composable
fun PpnReportScreen(type: PpnReportType, onBackClick: () -> Unit) {
    DesktopLayarPeriode(
        judul = if (type == PpnReportType.KELUARAN) "PPN Keluaran" else "PPN Masukan",
        onBackClick = onBackClick,
        muat = { dari, sampai -> muatPpn(type, dari, sampai) },
    ) { PpnDesktopGrid(it, Modifier.fillMaxSize()) }
}
