/*
 * Immutable column definition holding a key, label, KolomTipe and bolehAgregasi flag, with
 * equality by value.
 */
package snr.keikopos.feature.laporan.custom

data class KolomDef(
    val key: String,
    val label: String,
    val tipe: KolomTipe,
    val bolehAgregasi: Boolean,
)
