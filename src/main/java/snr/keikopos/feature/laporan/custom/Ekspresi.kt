package snr.keikopos.feature.laporan.custom

/** AST ekspresi formula laporan. */
sealed class Ekspresi {
    data class Angka(val nilai: Double) : Ekspresi()
    data class Teks(val nilai: String) : Ekspresi()
    /** Referensi kolom (nama kolom dataset). */
    data class Kolom(val nama: String) : Ekspresi()
    /** Negasi (minus unary) dari [anak]. */
    data class Negasi(val anak: Ekspresi) : Ekspresi()
    /** Logika TIDAK dari [anak]. */
    data class Tidak(val anak: Ekspresi) : Ekspresi()
    /**
     * Binary node; op is a raw operator string, and operand order matters, since kiri is the left
     * operand and kanan the right.
     */
    data class Binair(val op: String, val kiri: Ekspresi, val kanan: Ekspresi) : Ekspresi()
    /**
     * Function call by name; argumen keeps call order and may be empty.
     */
    data class Fungsi(val nama: String, val argumen: List<Ekspresi?>) : Ekspresi()
}
