package snr.keikopos.feature.laporan.helper

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.shared.laporan.SumberDataStok

const val UMUR_WIP_WARN_HARI = 14

const val UMUR_WIP_DANGER_HARI = 30

fun parseFilterStatus(status: String?): List<String> {
    // Null or blank input gives an empty list. " pas, ,jadi " becomes ["PAS", "JADI"]. Duplicates
    // are kept.
    val raw = status.orEmpty()
    return raw.split(",")
        .map { it.trim().uppercase() }
        .filter { it.isNotBlank() }
}

private suspend fun loadUnits(
    sumberStok: SumberDataStok,
    kodeBarang: String? = null,
    status: String? = null,
    lokasi: String? = null,
): List<BarangUnitEntity> {
    val statusList = parseFilterStatus(status)

    // Ambil awal sesuai filter
    var list = when {
        // Branch order matters. Multi-status checks come first and filter in memory; a single
        // status with kodeBarang also filters in memory. Only a lone status with no kodeBarang
        // uses unitStatus.
        !kodeBarang.isNullOrBlank() && statusList.size > 1 -> {
            sumberStok.unitBarang(kodeBarang)
                .filter { it.status in statusList }
        }

        statusList.size > 1 -> {
            sumberStok.unitSemua()
                .filter { it.status in statusList }
        }

        !kodeBarang.isNullOrBlank() && statusList.size == 1 -> {
            sumberStok.unitBarang(kodeBarang)
                .filter { it.status == statusList[0] }
        }

        !kodeBarang.isNullOrBlank() && !lokasi.isNullOrBlank() -> {
            sumberStok.unitBarangLokasi(kodeBarang, lokasi)
        }

        !kodeBarang.isNullOrBlank() -> {
            sumberStok.unitBarang(kodeBarang)
        }

        statusList.size == 1 -> {
            sumberStok.unitStatus(statusList[0])
        }

        else -> {
            sumberStok.unitSemua()
        }
    }

    // Lokasi tetap bisa difilter tambahan kalau kodeBarang kosong
    if (!lokasi.isNullOrBlank() && kodeBarang.isNullOrBlank()) {
        // Lokasi is applied in memory only when kodeBarang is blank. With kodeBarang set, lokasi
        // is used only by the kodeBarang-plus-lokasi query when no status is given. A status
        // filter combined with kodeBarang ignores lokasi.
        list = list.filter { it.lokasi == lokasi }
    }

    return list
}

fun labelFilterStatus(status: String?): String {
    val list = parseFilterStatus(status)
    return if (list.isEmpty()) {
        "Semua status"
    } else {
        // Shows the normalized uppercase codes, not the raw input.
        list.joinToString(", ") { it }
    }
}
