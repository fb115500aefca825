@file:JvmName("ProfilPajakKt")

package snr.keikopos.feature.laporan.pajak

/**
 * Perkiraan jumlah langkah ekspor menurut profil pajak.
 */
fun hitungTotalRencana(profil: ProfilPajak, pkp: Boolean, adaPerHari: Boolean,
    adaReturJual: Boolean, adaReturBeli: Boolean): Int = when {
    // The annual branch ignores pkp, adaPerHari, the return flags and every opsi field; for
    // example, final UMKM gives 4+1+3+1+2+2 = 13.
    !profil.masa -> {
        var t = 4 +
            (if (profil.finalUmkm) 1 else 0) +
            3 + 1 + 2 + 2
        t
    }
    else -> {
        // Monthly base is 6+1+3 = 10; with pkp plus all three data flags it is 18, and each true
        // opsi field adds one more.
        var t = 6 + (if (adaPerHari) 1 else 0) + (if (adaReturJual) 1 else 0) + (if (adaReturBeli) 1 else 0) +
            (if (pkp) 5 else 0) + 1 + 3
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
