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
    /**
     * The three flags only compare the enum fields, so they follow copy() changes at once;
     * finalUmkm adds one step to hitungTotalRencana in both branches.
     */
    val finalUmkm: Boolean get() = metodePph == MetodePph.FINAL_UMKM
    val masa: Boolean get() = jenisSpt == JenisSpt.MASA
    val op: Boolean get() = bentukWp == BentukWp.ORANG_PRIBADI
}
