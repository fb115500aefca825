package snr.keikopos.feature.laporan.pajak

import kotlinx.coroutines.flow.firstOrNull
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.HutangExpedisiEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.db.entities.ProductionPaymentEntity
import snr.keikopos.feature.laporan.helper.toEpochMillis
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.shared.laporan.SumberDataProduksi
import snr.keikopos.shared.pajak.nilaiPenjualanNota
import snr.keikopos.shared.repository.RepositorySwitcher

/**
 * Loader layar Todo Setor Pajak. Memadukan beberapa sumber menjadi daftar
 * [BarisKewajibanLayar] per [JenisPajak] untuk satu [PeriodeSetor]:
 *  - jurnal setoran yang dikenali lewat [AturanSetorPajak],
 *  - daftar gaji (PPh 21),
 *  - ProductionPayment (PPh 23 rekanan) dan HutangExpedisi (PPh 23 ekspedisi),
 *  - penjualan/pembelian/retur untuk PPN dan PPh Final.
 *
 * Murni suspend, tanpa Compose. Tahan-banting per sumber: sumber gagal dibaca → dicatat ke
 * log dan diperlakukan kosong, bukan mematikan layar.
 */
private const val LOG_PREFIX = "[MuatKewajibanPajak] "
/**
 * Appended to the end date so a string comparison covers the whole last day, e.g. "...-31
 * 23:59:59" >= "...-31 14:00:00".
 */
private const val AKHIR_HARI = " 23:59:59"

private fun functionCode(jenis: JenisPajak): String = when (jenis) {
    JenisPajak.PPN -> "HUTANG_PPN"
    JenisPajak.PPH21 -> "HUTANG_PPH21"
    // Both PPh 23 types share one function code, so they also share the same liability account.
    JenisPajak.PPH23_REKANAN, JenisPajak.PPH23_EKSPEDISI -> "HUTANG_PPH23"
    JenisPajak.PPH_FINAL -> "BY_PPH_FINAL"
    JenisPajak.PPH25 -> "UANG_MUKA_PAJAK"
}

/**
 * Fallback used when connected_account has no code or cannot be read.
 */
private fun fallbackKodeAkun(jenis: JenisPajak): String = when (jenis) {
    JenisPajak.PPN -> "2221021001"
    JenisPajak.PPH21 -> "2221021003"
    JenisPajak.PPH23_REKANAN, JenisPajak.PPH23_EKSPEDISI -> "2221021004"
    JenisPajak.PPH_FINAL -> "5531011004"
    JenisPajak.PPH25 -> "1111091002"
}

/**
 * Every source is read once before the loop; a failed source is already an empty list here, so
 * each JenisPajak still produces one row.
 */
suspend fun muatKewajibanPajak(
    switcher: RepositorySwitcher,
    masa: PeriodeSetor,
    profil: ProfilPajak,
): List<BarisKewajibanLayar> {
    val awal = masa.awalBulan
    val akhir = masa.akhirBulan
    // Batas akhir inklusif sampai akhir hari (string tanggal leksikografis).
    val batasAkhir = akhir + AKHIR_HARI
    val (dariMs, sampaiMs) = periodeSetoran(masa)

    // Sumber — tiap pemuatan tahan banting sendiri (gagal → daftar kosong).
    val jual = muatJualHeads(switcher, awal, akhir)
    val beli = muatBeliHeads(switcher, awal, akhir)
    val returJual = muatReturJual(switcher, awal, akhir)
    // bayarSemua is not filtered by date; the period is only enforced in
    // muatKewajibanPph23Rekanan.
    val bayarSemua = muatBayaranRekanan(switcher.sumberDataProduksi)
    val bayarExpedisi = muatBayaranExpedisi(switcher, awal, akhir)
    val jurnal = muatJurnal(switcher, dariMs, sampaiMs)
    val akun = loadAkunList(switcher)

    return JenisPajak.values().map { jenis ->
        val (kewajiban, catatan) = when (jenis) {
            JenisPajak.PPN -> muatKewajibanPpn(awal, akhir, jual, beli, profil)
            JenisPajak.PPH21 -> muatKewajibanPph21(switcher, masa)
            JenisPajak.PPH23_REKANAN -> muatKewajibanPph23Rekanan(awal, batasAkhir, bayarSemua)
            JenisPajak.PPH23_EKSPEDISI -> muatKewajibanExpedisi(bayarExpedisi)
            JenisPajak.PPH_FINAL -> muatKewajibanPphFinal(profil, jual, returJual, masa)
            // Angsuran PPh 25 ditetapkan konsultan; layar ini hanya mencatat setoran.
            JenisPajak.PPH25 -> 0.0 to CATATAN_PPH25
        }
        // Deposits of every tax type are passed in; AturanSetorPajak.ringkas is what separates
        // them by type.
        val setor = jurnal.mapNotNull(::headKeSetoran)
        val ringkas = AturanSetorPajak.ringkas(jenis, kewajiban, setor, masa)
        // muatAkun runs once per JenisPajak, and each call reads connected_account again.
        val (kodeAkun, namaAkun, akunAda) = muatAkun(switcher, jenis, akun)
        BarisKewajibanLayar(
            // The loader's note (why the liability is zero, or why it failed to load) comes first.
            ringkas.copy(catatan = listOf(catatan, ringkas.catatan).filter { it.isNotBlank() }.distinct().joinToString(" · ")),
            kodeAkun,
            namaAkun,
            akunAda,
        )
    }
}

suspend fun muatSetoranPajak(
    switcher: RepositorySwitcher,
    masa: PeriodeSetor,
): List<SetoranPajak> {
    val (dariMs, sampaiMs) = periodeSetoran(masa)
    val jurnal = muatJurnal(switcher, dariMs, sampaiMs)
    // The journal range covers two months, so only deposits tagged for this period are kept;
    // deposits for the previous period that were posted this month are dropped.
    return jurnal.mapNotNull { head -> headKeSetoran(head)?.takeIf { it.masa == masa } }
}

private const val CATATAN_NON_PKP = "Non-PKP: tidak ada PPN"
private const val CATATAN_PPH21_KOSONG = "Belum ada daftar gaji untuk masa ini (Transaksi → Gaji)"
private const val CATATAN_PPH_FINAL = "PPh FINAL UMKM tidak dipilih (finalUmkm = false)"
private const val CATATAN_PPH25 = "Angsuran PPh 25 ditetapkan konsultan — layar ini mencatat setorannya."

private fun muatKewajibanPpn(
    awal: String,
    akhir: String,
    jual: List<JualHeadEntity>,
    beli: List<BeliHeadEntity>,
    profil: ProfilPajak,
): Pair<Double, String> {
    if (!profil.pkp) return 0.0 to CATATAN_NON_PKP
    // PPN keluaran − PPN masukan.
    val keluaran = jual.sumOf { it.ppnAmount ?: 0.0 }
    val masukan = beli.sumOf { it.ppnAmount ?: 0.0 }
    // The result can be negative when input VAT exceeds output VAT; the value is passed on
    // unclamped.
    return (keluaran - masukan) to ""
}

private fun muatKewajibanPph23Rekanan(
    awal: String,
    akhir: String,
    bayar: List<ProductionPaymentEntity>,
): Pair<Double, String> =
    bayar
        .filter { it.pph23 > 0.001 && (it.tanggal ?: "").let { t -> t >= awal && t <= akhir } }
        .sumOf { it.pph23 } to ""

private fun muatKewajibanExpedisi(bayar: List<HutangExpedisiEntity>): Pair<Double, String> =
    bayar.sumOf { it.pph23 } to ""

/** Kewajiban PPh 21 dari daftar gaji masa ini (repository Penggajian). Null → "belum ada daftar
 *  gaji" + arahkan ke Transaksi → Gaji; pph nol (daftar gaji ada tapi tanpa potongan PPh 21)
 *  → catatan jelas alasannya, bukan diam-diam nol. Gagal dimuat → 0 dengan pesan galatnya. */
suspend fun muatKewajibanPph21(
    switcher: RepositorySwitcher,
    masa: PeriodeSetor,
): Pair<Double, String> {
    val daftar = try {
        switcher.penggajianRepository.gajiByPeriode(masa.kunci)
    } catch (t: Throwable) {
        println(LOG_PREFIX + " gagal memuat daftar gaji ${masa.kunci}: ${t.message}")
        return 0.0 to "PPh 21 gagal dimuat (daftar gaji ${masa.kunci}): ${t.message}"
    }
        ?: return 0.0 to CATATAN_PPH21_KOSONG
    val total = daftar.totalPph ?: 0.0
    // The 0.001 threshold absorbs Double rounding; a payroll with no PPh 21 gets an explanatory
    // note rather than a silent zero.
    return total to if (total <= 0.001) "Daftar gaji ${masa.kunci} tidak memuat potongan PPh 21" else ""
}

private suspend fun muatKewajibanPphFinal(
    profil: ProfilPajak,
    jual: List<JualHeadEntity>,
    returJual: List<ReturJualHeadModel>,
    masa: PeriodeSetor,
): Pair<Double, String> {
    if (!profil.finalUmkm) return 0.0 to CATATAN_PPH_FINAL
    val omzet = OmzetBulan(
        bulan = masa.bulan,
        jumlahNota = jual.size,
        nilai = jual.sumOf {
            // Nilai penjualan per nota dari total, charge, PPN dan tipe PPN.
            nilaiPenjualanNota(
                totalJual = it.total,
                charge = it.charge ?: 0.0,
                ppnAmount = it.ppnAmount ?: 0.0,
                tipePpn = it.tipePpn,
            )
        },
        // DPP retur; tanpa DPP → nominal − PPN.
        retur = returJual.sumOf { it.dpp ?: ((it.nominal ?: 0.0) - (it.ppnAmount ?: 0.0)) },
    )
    val hasil = hitungPphFinal(
        bulanan = listOf(omzet),
        masaTahunan = false,
        omzetAgregat = profil.omzetAgregat,
        pembebasanOp = profil.pembebasanOp && profil.op,
    )
    return hasil.total to ""
}

/** Kode akun kewajiban (override connected_account, fallback kode bawaan) beserta nama akunnya
 *  di CoA dan penanda apakah akun itu ada. */
private suspend fun muatAkun(
    switcher: RepositorySwitcher,
    jenis: JenisPajak,
    akun: List<AkunEntity>,
): Triple<String, String, Boolean> {
    val kodeAkun = akunPajakDefault(switcher, jenis)
    val target = try {
        akun.firstOrNull { it.kodeAkun == kodeAkun }
    } catch (t: Throwable) {
        println("$LOG_PREFIX gagal membaca CoA: ${t.message}")
        null
    }
    // When the account is not found, the name is empty and the flag is false; the code is still
    // returned so it can be displayed.
    return Triple(kodeAkun, target?.nama.orEmpty(), target != null)
}

/** Rentang jurnal setoran dalam epoch ms: awal masa sampai 23:59:59 hari terakhir masa berikutnya. */
private fun periodeSetoran(masa: PeriodeSetor): Pair<Long, Long> =
    toEpochMillis(masa.berikutnya().akhirBulan).let { sampaiHari ->
        toEpochMillis(masa.awalBulan) to sampaiHari + 86_399_000L
    }

/** Jurnal setoran → [SetoranPajak] bila keterangannya memuat penanda jenis & masa pajak;
 *  selain itu null. */
private fun headKeSetoran(head: JurnalHeadEntity): SetoranPajak? {
    // Any non-zero value counts as deleted.
    if (head.isDeleted != 0) return null // lewati jurnal terhapus (soft-delete)
    val (jenis, masa) = AturanSetorPajak.uraiKeterangan(head.keterangan) ?: return null
    return SetoranPajak(
        tanggal = head.tanggal.take(10),
        jenis = jenis,
        masa = masa,
        jumlah = head.nominal,
        ntpn = AturanSetorPajak.uraiNtpn(head.keterangan),
        noJurnal = head.noTrx,
    )
}

/** Kode akun pajak default: override connected_account bila ada dan tidak kosong, selain itu
 *  kode akun bawaan per [JenisPajak]. */
suspend fun akunPajakDefault(switcher: RepositorySwitcher, jenis: JenisPajak): String =
    (
        try {
            switcher.connectedAccountRepository.getByFunctionCode(functionCode(jenis))?.kodeAkun
        } catch (t: Throwable) {
            println("$LOG_PREFIX gagal membaca ConnectedAccount (${jenis.label}): ${t.message}")
            null
        }
        )?.takeIf { it.isNotBlank() } ?: fallbackKodeAkun(jenis)

private suspend fun muatJurnal(
    switcher: RepositorySwitcher,
    dariMs: Long,
    sampaiMs: Long,
): List<JurnalHeadEntity> =
    try { switcher.jurnalRepository.getHeadsByPeriod(dariMs, sampaiMs) } catch (t: Throwable) {
        println("$LOG_PREFIX gagal memuat jurnal ($dariMs..$sampaiMs): ${t.message}")
        emptyList()
    }

private suspend fun muatBeliHeads(switcher: RepositorySwitcher, dari: String, sampai: String): List<BeliHeadEntity> =
    try { switcher.sumberDataLaporan.beliHeads(dari, sampai) } catch (t: Throwable) {
        println("$LOG_PREFIX gagal memuat beliHeads ($dari..$sampai): ${t.message}")
        emptyList()
    }

private suspend fun muatJualHeads(switcher: RepositorySwitcher, dari: String, sampai: String): List<JualHeadEntity> =
    try { switcher.sumberDataLaporan.jualHeads(dari, sampai) } catch (t: Throwable) {
        println("$LOG_PREFIX gagal memuat jualHeads ($dari..$sampai): ${t.message}")
        emptyList()
    }

private suspend fun muatReturJual(
    switcher: RepositorySwitcher,
    dari: String,
    sampai: String,
): List<ReturJualHeadModel> =
    try { switcher.sumberDataMutasiStok.returJualPeriode(dari, sampai) } catch (t: Throwable) {
        println("$LOG_PREFIX gagal memuat returJualPeriode ($dari..$sampai): ${t.message}")
        emptyList()
    }

private suspend fun muatBayaranRekanan(sumber: SumberDataProduksi): List<ProductionPaymentEntity> =
    try { sumber.bayarSemua() } catch (t: Throwable) {
        println("$LOG_PREFIX gagal memuat bayarSemua: ${t.message}")
        emptyList()
    }

private suspend fun muatBayaranExpedisi(
    switcher: RepositorySwitcher,
    dari: String,
    sampai: String,
): List<HutangExpedisiEntity> =
    try { switcher.sumberDataLaporan.bayarExpedisiPeriode(dari, sampai) } catch (t: Throwable) {
        println("$LOG_PREFIX gagal memuat bayarExpedisiPeriode ($dari..$sampai): ${t.message}")
        emptyList()
    }

private suspend fun loadAkunList(switcher: RepositorySwitcher): List<AkunEntity> =
    try { switcher.coARepository.getAllAkun().firstOrNull().orEmpty() } catch (t: Throwable) {
        println("$LOG_PREFIX gagal memuat CoA: ${t.message}")
        emptyList()
    }
