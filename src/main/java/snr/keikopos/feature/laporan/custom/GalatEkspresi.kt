package snr.keikopos.feature.laporan.custom

/**
 * Galat pengurai/evaluasi ekspresi. Pesan exception berbentuk "[kode]: [pesan]".
 */
class GalatEkspresi(val kode: String, val pesan: String) : IllegalArgumentException("$kode: $pesan")
