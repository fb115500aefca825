package snr.keikopos.feature.laporan.custom

/**
 * Hasil evaluasi sebuah [Ekspresi]: kosong (null), angka, atau teks.
 */
sealed class NilaiEkspresi {
    /**
     * Kosong is a single shared instance, so all empty values compare equal.
     */
    object Kosong : NilaiEkspresi()
    data class Num(val nilai: Double) : NilaiEkspresi()
    data class Teks(val nilai: String) : NilaiEkspresi()
}
