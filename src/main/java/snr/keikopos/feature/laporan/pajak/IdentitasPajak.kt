package snr.keikopos.feature.laporan.pajak

/**
 * Identitas dokumen pajak.
 *
 * [bentukWp], [metodePph], [omzetAgregat] dan [pembebasanOp] bernilai default
 * kosong/nol/false bila tidak diisi.
 */
data class IdentitasPajak(
    val naPer: String,
    val npwp: String,
    val alamat: String,
    val tlp: String,
    val pkp: Boolean,
    val tarifPpnPersen: Double,
    val periode: String,
    val dicetak: String,
    val bentukWp: String = "",
    val metodePph: String = "",
    val omzetAgregat: Double = 0.0,
    val pembebasanOp: Boolean = false
)
