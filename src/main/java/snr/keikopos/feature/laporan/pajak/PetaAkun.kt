package snr.keikopos.feature.laporan.pajak

/** Pemetaan kode akun ke nama dan kategori. */
internal class PetaAkun(
    val nama: Map<String, String>,
    val kategori: Map<String, String> = emptyMap(),
) {
    /** Ambil kode akun saja dari teks berbentuk "kode - nama". */
    private fun bersih(kode: String?) = (kode ?: "").substringBefore(" - ").trim()

    fun label(kode: String?): String {
        val k = bersih(kode)
        if (k.isBlank()) return "-"
        // An unknown code is returned bare rather than dropped, and a blank code shows as "-".
        val n = nama[k] ?: return k
        return "$k - $n"
    }

    /**
     * The code is cleaned the same way as in label, so "kode - nama" input finds the same entry.
     */
    fun kategoriAkun(kode: String?): String? = kategori[bersih(kode)]
}
