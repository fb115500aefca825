package snr.keikopos.feature.laporan.custom

/** Melemparkan bila join menghasilkan > [batas] baris (guardrail ukuran). */
class GabungTerlaluBesarException(val batas: Int) :
    IllegalStateException("GABUNG_TERLALU_BESAR: hasil join melebihi $batas baris")
