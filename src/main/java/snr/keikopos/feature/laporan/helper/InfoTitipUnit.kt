package snr.keikopos.feature.laporan.helper

/** Info nota titip unit: nomor SPK, tanggal kirim, rekanan, dan apakah belum ada hasil. */
internal data class InfoTitipUnit(
    val noSpk: String,
    val tglKirim: String,
    val rekanan: String,
    val belumAdaHasil: Boolean,
)
