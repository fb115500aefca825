package snr.keikopos.feature.laporan.custom

// ── Tokenizer ───────────────────────────────────────────────────────────────

internal data class Token(val jenis: JenisToken, val teks: String, val pos: Int)
