package snr.keikopos.feature.laporan.pajak

import kotlin.math.abs

// ============================================================
// Susun: PEMBANTU TAMPILAN
// ============================================================

// Urutan kategori metode pembayaran di laporan; metode lain masuk "Lain-lain".
private val URUTAN_METODE = listOf("Tunai", "Non Tunai")

/** Penjualan per metode pembayaran; kategori "Non Tunai" dirinci per bank. */
fun bagianPenjualanPerMetode(
    baris: List<BarisPenjualanMetode>,
    fmt: (Double) -> String
): BagianPajak {
    data class Kategori(val nama: String, val isi: List<BarisPenjualanMetode>) {
        val nota get() = isi.sumOf { it.jumlahNota }
        val nilai get() = isi.sumOf { it.nilai }
        val ppn get() = isi.sumOf { it.ppn }
    }
    // Every row lands in exactly one category, so the category rows add up to the TOTAL row.
    val urut = URUTAN_METODE.map { nama -> Kategori(nama, baris.filter { it.metode == nama }) } +
            Kategori("Lain-lain", baris.filter { it.metode !in URUTAN_METODE })
    val rows = mutableListOf<List<String>>()
    val gaya = mutableListOf<String>()
    urut.filter { it.isi.isNotEmpty() }.forEach { k ->
        rows += listOf(k.nama, "", k.nota.toString(), fmt(k.nilai), fmt(k.ppn))
        gaya += "total"
        // A single bank row would only repeat the category row, so detail needs at least two.
        if (k.nama == "Non Tunai" && k.isi.size > 1) {
            k.isi.sortedBy { it.bank }.forEach { b ->
                rows += listOf("", "   " + b.bank.ifBlank { "Bank tidak dicatat" },
                    b.jumlahNota.toString(), fmt(b.nilai), fmt(b.ppn))
                gaya += ""
            }
        }
    }
    return BagianPajak(
        judul  = "Penjualan per Metode",
        header = listOf("Metode", "Bank / EDC", "Jml Nota", "Nilai", "PPN"),
        baris  = rows,
        total  = listOf("TOTAL", "", baris.sumOf { it.jumlahNota }.toString(),
            fmt(baris.sumOf { it.nilai }), fmt(baris.sumOf { it.ppn })),
        gaya   = gaya
    )
}

/** Rekap PPN keluaran/masukan beserta kontrol terhadap saldo akun Hutang PPN. */
fun bagianRekapPpn(r: RekapPpn, fmt: (Double) -> String): BagianPajak {
    // A gap within 0.5 is treated as a match, so rounding leftovers below half a unit raise no
    // warning.
    val selisihKontrol = putaran2(r.saldoHutangPpn - r.kurangBayar)
    return BagianPajak(
        judul  = "Rekap PPN",
        header = listOf("Uraian", "Nominal"),
        baris  = listOf(
            listOf("PPN Keluaran", fmt(r.keluaran)),
            listOf("Retur Keluaran (−)", fmt(r.returKeluaran)),
            listOf("PPN Keluaran Neto", fmt(r.keluaranNeto)),
            listOf("PPN Masukan", fmt(r.masukan)),
            listOf("Retur Masukan (−)", fmt(r.returMasukan)),
            listOf("PPN Masukan Neto", fmt(r.masukanNeto)),
            listOf("PPN Kurang / Lebih Bayar", fmt(r.kurangBayar)),
            listOf("Saldo akun Hutang PPN (kontrol)", fmt(r.saldoHutangPpn))
        ),
        total  =
            if (abs(selisihKontrol) > 0.5)
                listOf("Selisih saldo vs kurang bayar (cek jurnal PPN)", fmt(selisihKontrol))
            else listOf("Saldo akun cocok dengan kurang bayar", fmt(0.0)),
        gaya   = listOf("", "", "total", "", "", "total", "total",
            if (abs(selisihKontrol) > 0.5) "warn" else "")
    )
}

/**
 * Hitung PPh Final bulanan untuk satu tahun pajak.
 *
 * @param tarifPersen tarif dalam persen (0,5 = 0,5%).
 * @param batasBruto  batas omzet bruto setahun; bila dilewati, hasil ditandai melewatiBatas.
 */
fun hitungPphFinal(
    bulanan: List<OmzetBulan>,
    tarifPersen: Double = 0.5,
    batasBruto: Double = 4_800_000_000.0,
    masaTahunan: Boolean = true,
    omzetAgregat: Double = 0.0,    // omzet lain: ikut dihitung terhadap batasBruto, tidak dikenai PPh di sini
    pembebasanOp: Boolean = false  // true = omzet kumulatif s.d. batasOP tidak dikenai PPh
): PphFinal {
    // Bagian omzet kumulatif yang dibebaskan bila pembebasanOp aktif.
    val batasOP = 500_000_000.0

    // Pajak per bulan = omzet kena pajak kumulatif s.d. bulan ini dikurangi
    // s.d. bulan lalu, dikali tarif.
    var kumulatifNeto = 0.0
    var kenaSebelum = 0.0
    val perBulan = bulanan.map { o ->
        val nilai = o.neto
        val pajakBulan = if (pembebasanOp) {
            // Negative months can pull the running total down, but never below zero, so a later
            // month's omzet is first used to refill the exemption before any of it is taxed.
            kumulatifNeto = (kumulatifNeto + nilai).coerceAtLeast(0.0)
            val bebas = kumulatifNeto.coerceAtMost(batasOP)
            val kenaKumulatif = kumulatifNeto - bebas
            // A month that lowers the taxed cumulative amount gives no refund: the difference is
            // held at zero, while kenaSebelum still moves to the new lower level. Example with
            // batasOP 500,000,000: cumulative 450,000,000 then a 100,000,000 month gives kena
            // 50,000,000, so tax at 0.5% is 250,000.
            val kenaBulan = (kenaKumulatif - kenaSebelum).coerceAtLeast(0.0)
            kenaSebelum = kenaKumulatif
            putaran2(kenaBulan * tarifPersen / 100.0)
        } else {
            // Without the exemption each month stands alone, and a negative month pays zero and
            // does not offset other months.
            putaran2(nilai.coerceAtLeast(0.0) * tarifPersen / 100.0)
        }
        o to pajakBulan
    }
    // Unlike the tax, the bruto test keeps negative neto months and adds omzetAgregat, which
    // raises bruto but is never taxed here.
    val bruto = bulanan.sumOf { it.neto } + omzetAgregat
    return PphFinal(
        perBulan       = perBulan,
        totalSetahun   = putaran2(perBulan.sumOf { it.second }),
        melewatiBatas  = bruto > batasBruto,
        masaTahunan    = masaTahunan,
        persen         = tarifPersen,
        omzetAgregat   = omzetAgregat,
        pembebasanOp   = pembebasanOp
    )
}
