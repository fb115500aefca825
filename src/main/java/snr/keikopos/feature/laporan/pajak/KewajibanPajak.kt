package snr.keikopos.feature.laporan.pajak

/* ──────────────────────────────────────────────────────────────
   SETORAN & KOREKSI FISKAL
   ────────────────────────────────────────────────────────────── */

/** Satu kewajiban pajak dalam satu masa — kewajiban dihitung, sudah disetor, sisanya. */
data class KewajibanPajak(
    val jenis: JenisPajak,
    val kewajiban: Double,
    val disetor: Double,
    val sisa: Double,
    val status: StatusSetor,
    val jatuhTempoSetor: String, // batas setor
    val jatuhTempoLapor: String, // batas lapor
    val catatan: String = "",
)
