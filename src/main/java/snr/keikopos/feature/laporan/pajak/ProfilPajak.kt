/*
 * Holds a taxpayer profile whose defaults are masa SPT, individual taxpayer and final UMKM, and
 * reads the derived flags from its enums. hitungTotalRencana then counts export steps: non-masa
 * profiles get a fixed count, while masa profiles add steps for available data, PKP status and
 * each enabled OpsiLampiran flag.
 */
package snr.keikopos.feature.laporan.pajak

/** Profil wajib pajak yang menentukan cakupan laporan pajak. */
data class ProfilPajak(
    val jenisSpt: JenisSpt = JenisSpt.MASA,
    val bentukWp: BentukWp = BentukWp.ORANG_PRIBADI,
    val metodePph: MetodePph = MetodePph.FINAL_UMKM,
    val pkp: Boolean = false,
    val omzetAgregat: Double = 0.0,
    val pembebasanOp: Boolean = false,
    /** Skema pajak PPN toko. */
    val skemaPpn: SkemaPpn = SkemaPpn.NILAI_LAIN_11_12,
    val opsi: OpsiLampiran = OpsiLampiran(),
) {
    val finalUmkm: Boolean get() = metodePph == MetodePph.FINAL_UMKM
    val masa: Boolean get() = jenisSpt == JenisSpt.MASA
    val op: Boolean get() = bentukWp == BentukWp.ORANG_PRIBADI
}

/**
 * Perkiraan jumlah langkah ekspor menurut profil pajak.
 */
fun hitungTotalRencana(profil: ProfilPajak, pkp: Boolean, adaPerHari: Boolean,
    adaReturJual: Boolean, adaReturBeli: Boolean): Int = when {
    // Gives 12 steps, or 13 when finalUmkm.
    !profil.masa -> 4 +
        (if (profil.finalUmkm) 1 else 0) +
        3 + 1 + 2 + 2
    else -> {
        // The base is 10. For example, adaPerHari plus the pkp argument (not profil.pkp) gives 10
        // + 1 + 5 = 16.
        var t = 6 + (if (adaPerHari) 1 else 0) + (if (adaReturJual) 1 else 0) + (if (adaReturBeli) 1 else 0) +
            (if (pkp) 5 else 0) + 1 + 3
        // Each true flag below adds exactly one step.
        if (profil.finalUmkm) t++
        if (profil.opsi.biayaOperasional) t++
        if (profil.opsi.biayaProduksi) t++
        if (profil.opsi.penerimaanPiutang) t++
        if (profil.opsi.pembayaranHutang) t++
        if (profil.opsi.saldoPiutang) t++
        if (profil.opsi.saldoHutang) t++
        if (profil.opsi.hutangExpedisi) t++
        if (profil.opsi.labaRugi) t++
        if (profil.opsi.neraca) t++
        t
    }
}
