package snr.keikopos.feature.laporan.custom

/**
 * Konteks evaluasi sebuah [Ekspresi]: satu baris (untuk rumus per-baris) atau
 * satu grup (seluruh baris dalam grup, untuk agregasi).
 */
internal sealed class Lingkup {
    /**
     * Each row maps column names to values, so a per-row formula looks up columns by key.
     */
    data class Baris(val nilai: Map<String, NilaiEkspresi>) : Lingkup()
    /**
     * The row list is kept in order, and aggregates fold over every row in it.
     */
    data class Grup(val baris: List<Map<String, NilaiEkspresi>>) : Lingkup()
}
