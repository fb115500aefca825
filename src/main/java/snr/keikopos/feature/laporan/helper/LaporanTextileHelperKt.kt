@file:JvmName("LaporanTextileHelperKt")

package snr.keikopos.feature.laporan.helper

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper

// Maps each unit id to its outsourced-unit info: the latest SPK that used the unit,
// its send date, the rekanan's name, and whether the SPK still has no result.
private fun petaTitipUnit(unitIds: Set<String>): Map<String, InfoTitipUnit> {
    // Skips four blocking loads when there is nothing to look up.
    if (unitIds.isEmpty()) return emptyMap()
    return try {
        val src = DatabaseHelper.sumberDataProduksi

        val bahanStates = runBlocking { src.bahanSemua() }
            .filter { it.unitId != null && it.unitId in unitIds }   // hanya yang relevan

        // Loads every SPK, rekanan and hasil row, not just those for unitIds; only bahan rows are
        // narrowed.
        val spkMap  = runBlocking { src.spkSemua() }.associateBy { it.noSpk }
        val rekaMap = runBlocking { src.rekananSemua() }.associateBy { it.id }

        // noSpk yang sudah ada hasilnya → tidak masih jalan
        val spkAdaHasil = runBlocking { src.hasilSemua() }
            .filter { it.qty > 0 }
            .map    { it.noSpk }
            .toSet()

        // 1 unit bisa punya lebih dari 1 SPK — ambil SPK terakhir
        bahanStates
            .groupBy { it.unitId!! }
            .mapValues { (_, bahans) ->
                val spk = bahans
                    .mapNotNull { spkMap[it.noSpk] }
                    .sortedByDescending { it.tglKirim ?: "" }
                    .firstOrNull()
                    ?: return@mapValues InfoTitipUnit("", "", "", false)

                // Reached only when some row's noSpk has a matching SPK; units whose rows all miss
                // spkMap get blank fields and masihJalan false. Sorting compares tglKirim as
                // strings, null counting as "".
                InfoTitipUnit(
                    noSpk     = spk.noSpk,
                    tglKirim  = spk.tglKirim ?: "",
                    rekanan   = spk.rekananId?.let { rekaMap[it]?.nama } ?: "",
                    masihJalan = spk.noSpk !in spkAdaHasil
                )
            }
    } catch (e: Exception) {
        // Any failure from a source call yields an empty map, so the caller sees no unit as
        // outsourced.
        println("[LaporanTextile] petaTitipUnit: ${e.message}")
        emptyMap()
    }
}
