/*
 * Builds the tax package for a period as a list of named sheets and can write it to an xlsx file.
 * susunPaketPajak first loads the shared data once: sales, purchases, sales returns, expedition
 * and partner payments, the chart of accounts, the identity and PPh final per month. It then
 * registers sheet builders in display order, and the set depends on whether the profile is monthly
 * or annual and on its switches. The builders are lambdas that capture the shared data and run
 * only afterwards, one at a time, with progress reported before each. tulisPaketPajak wraps this
 * and hands the result to ListReportGenerator.
 */
package snr.keikopos.feature.laporan.pajak

import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.first
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.laporan.generator.ListReportGenerator
import snr.keikopos.feature.laporan.generator.defaultReportDir
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.shared.pajak.nilaiPenjualanNota
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils

/** Identitas paket: data perusahaan plus setelan "pajak.npwp" dan "pajak.tarifPpn" (bawaan 12). */
suspend fun muatIdentitasPajak(profil: ProfilPajak, dari: String, sampai: String): IdentitasPajak {
    // A missing current company leaves the name, address and phone as empty strings.
    val p = SessionManager.getInstance().getCurrentPerusahaan()
    val setelan = AppSettingService()
    // tarifPpnPersen falls back to 12.0 when the setting is absent and also when it is not a
    // number.
    return IdentitasPajak(
        naPer = p?.naPer.orEmpty(), npwp = setelan.getItem("pajak.npwp").orEmpty(),
        alamat = p?.alamat.orEmpty(), tlp = p?.tlp.orEmpty(), pkp = profil.pkp,
        tarifPpnPersen = setelan.getItem("pajak.tarifPpn")?.toDoubleOrNull() ?: 12.0,
        periode = labelMasaPajak(dari, sampai), dicetak = DateTimeUtils.currentDateTimeString,
        bentukWp = profil.bentukWp.label, metodePph = profil.metodePph.label,
        omzetAgregat = profil.omzetAgregat, pembebasanOp = profil.pembebasanOp,
    )
}

/**
 * Susun paket pajak [dari]..[sampai] menurut [profil]: tiap sheet yang punya pembangun dimuat dari
 * database (sheet opsional hanya bila saklarnya nyala), tiap langkah dilaporkan ke [progres].
 */
suspend fun susunPaketPajak(
    switcher: RepositorySwitcher,
    dari: String,
    sampai: String,
    profil: ProfilPajak,
    progres: (ProgresPajak) -> Unit = {},
): PaketPajak {
    val (d, s) = periodePajak(dari, sampai)
    // akhir keeps the first ten characters of s, the date part. It is used for date-only
    // comparisons in dalam and bulanDalam, for the balance sheet, and for the aging in barisSaldo,
    // which parses it with LocalDate.
    val akhir = s.take(10)
    val fmt: (Double) -> String = ::formatReportNumber
    val lap = switcher.sumberDataLaporan
    val jual = lap.jualHeads(d, s)
    val beli = lap.beliHeads(d, s)
    val returJual = switcher.sumberDataMutasiStok.returJualPeriode(d, s)
    val expedisi = lap.bayarExpedisiPeriode(d, s)
    // Partner payments are kept only when their date part lies in d..akhir and their PPh 23
    // exceeds 0.001, so zero or near-zero withholding is dropped.
    val rekanan = switcher.sumberDataProduksi.bayarSemua().filter { dalam(it.tanggal, d, akhir) && it.pph23 > 0.001 }
    val akun = switcher.coARepository.getAllAkun().first()
    val identitas = muatIdentitasPajak(profil, d, akhir)
    val bulan = bulanDalam(d, akhir)
    // For each month "yyyy-MM", the notes whose date starts with that month give a count, summed
    // nilaiNota and summed return DPP. The month number is the last two characters, so "2024-03"
    // gives 3. The exemption is passed only when both pembebasanOp and op are on.
    val pphFinal = hitungPphFinal(
        bulan.map { b ->
            val n = jual.filter { it.tanggal.orEmpty().startsWith(b) }
            OmzetBulan(b.takeLast(2).toInt(), n.size, n.sumOf(::nilaiNota),
                returJual.filter { it.tanggal.orEmpty().startsWith(b) }.sumOf(::dppRetur))
        },
        masaTahunan = !profil.masa,
        omzetAgregat = profil.omzetAgregat,
        pembebasanOp = profil.pembebasanOp && profil.op,
    )
    // Builders are only stored here and nothing inside them runs until the final loop. The order
    // of the tambah calls is the sheet order.
    val langkah = mutableListOf<Pair<String, suspend () -> BagianPajak>>()
    fun tambah(nama: String, buat: suspend () -> BagianPajak) { langkah += nama to buat }

    tambah("Panduan Pengisian") { bagianPanduan(profil.pkp, profil.jenisSpt, profil.metodePph) }
    tambah("Identitas") { bagianIdentitas(identitas) }
    // Notes are grouped by method plus bank, and the bank is kept only for Non Tunai. All Tunai
    // notes therefore form one row, and all Kredit notes form one row, whatever bank they carry.
    tambah("Penjualan per Metode") {
        bagianPenjualanPerMetode(
            jual.groupBy { metodeNota(it) to if (metodeNota(it) == "Non Tunai") it.bank.orEmpty() else "" }
                .map { (k, n) -> BarisPenjualanMetode(k.first, k.second, n.size, n.sumOf(::nilaiNota), n.sumOf { it.ppnAmount ?: 0.0 }) },
            fmt,
        )
    }
    if (profil.masa) {
        // The month and year used for PPh 21, recorded payments and the sheet heading come from
        // the start date alone; for example, d "2024-03-01" gives month 3, year 2024. The PPN and
        // PPh 23 sums still cover the whole period.
        val masa = PeriodeSetor(d.substring(5, 7).toInt(), d.take(4).toInt())
        tambah("Kewajiban Masa") {
            val (pph21, catatan21) = muatKewajibanPph21(switcher, masa)
            val k = KewajibanMasa(
                profil.pkp, profil.finalUmkm,
                ppnKeluaran = jual.sumOf { it.ppnAmount ?: 0.0 }, ppnMasukan = beli.sumOf { it.ppnAmount ?: 0.0 },
                pph23Rekanan = rekanan.sumOf { it.pph23 }, pph23Ekspedisi = expedisi.sumOf { it.pph23 },
                pphFinal = pphFinal.total, setoran = muatSetoranPajak(switcher, masa), pph21 = pph21, catatanPph21 = catatan21,
            )
            bagianKewajibanMasa(k, masa.bulan, masa.tahun, fmt)
        }
        if (profil.pkp) tambah("Rekap PPN") {
            val kodePpn = akunPajakDefault(switcher, JenisPajak.PPN)
            // The PPN account balance is read from the balance sheet at akhir, and is 0.0 when the
            // default PPN account has no row there.
            val saldo = switcher.jurnalRepository.neraca(akhir).firstOrNull { it.kodeAkun == kodePpn }?.saldo ?: 0.0
            bagianRekapPpn(
                RekapPpn(jual.sumOf { it.ppnAmount ?: 0.0 }, returJual.sumOf { it.ppnAmount ?: 0.0 }, beli.sumOf { it.ppnAmount ?: 0.0 }, 0.0, saldo),
                fmt,
            )
        }
        tambah("Rekap Pembeli & NPWP") {
            // NPWP is looked up by customer code, and codes with no customer entry get an empty
            // NPWP.
            val npwp = switcher.customerRepository.getCustomerList().associate { it.kode to it.npwp.orEmpty() }
            // Notes are grouped by customer code, and the display name is taken from the group's
            // first note.
            bagianRekapPembeli(
                jual.groupBy { it.customer.orEmpty() }.map { (kode, n) ->
                    BarisPembeli(kode, n.first().namaCustomer.orEmpty(), npwp[kode].orEmpty(), n.size, n.sumOf(::nilaiNota), n.sumOf { it.ppnAmount ?: 0.0 })
                },
                profil.pkp, fmt,
            )
        }
        tambah("PPh 23 Rekanan") {
            val spk = switcher.sumberDataProduksi.spkSemua().associateBy { it.noSpk }
            val mitra = switcher.sumberDataProduksi.rekananSemua().associateBy { it.id }
            // Each payment is traced SPK → rekananId → partner. If the SPK or the partner is not
            // found, the name is "-", the NPWP is empty and rekananTeridentifikasi is false.
            bagianPph23(
                rekanan.map { b ->
                    val m = spk[b.noSpk]?.rekananId?.let { mitra[it] }
                    BarisPph23(b.tanggal.orEmpty(), b.noSpk, m?.nama ?: "-", b.jumlah, tarif(b.pph23, b.jumlah), b.pph23,
                        npwp = m?.npwp.orEmpty(), rekananTeridentifikasi = m != null)
                },
                fmt,
            )
        }
        tambah("PPh 23 Ekspedisi") {
            bagianPph23Ekspedisi(
                expedisi.map {
                    BarisPph23Ekspedisi(it.tanggal.orEmpty(), it.namaExpedisi.orEmpty(), it.noNota.orEmpty(), it.jumlah,
                        tarif(it.pph23, it.jumlah), it.pph23, npwp = it.npwp.orEmpty())
                },
                fmt,
            )
        }
        tambah("Kontrol PPh 23") {
            // Expense lines whose account name contains "jasa" or "sewa", in any letter case, are
            // listed next to the total PPh 23 withheld from partners and expeditions.
            bagianKontrolPph23(
                muatBiaya(switcher, d, s, akun).filter { b -> listOf("jasa", "sewa").any { it in b.namaAkun.lowercase() } }
                    .map { BarisKontrolPph23(it.tanggal, it.noJurnal, it.namaAkun, it.keterangan, it.lawan, it.jumlah) },
                rekanan.sumOf { it.pph23 } + expedisi.sumOf { it.pph23 }, fmt,
            )
        }
        if (profil.finalUmkm) tambah("PPh Final UMKM") { bagianPphFinal(pphFinal, fmt) }
        if (profil.opsi.biayaOperasional) tambah("Biaya Operasional") { bagianBiaya(muatBiaya(switcher, d, s, akun), fmt) }
        if (profil.opsi.biayaProduksi) tambah("Biaya Produksi") {
            // For each production column, the count is the number of entries carrying that column
            // and the amount is their rounded sum.
            val sumber = muatBiayaProduksi(switcher, d, akhir)
            bagianRekapAgregat("Biaya Produksi", KOLOM_PRODUKSI.map { k ->
                sumber.mapNotNull { it.second[k] }.let { RekapAgregat(k, it.size, putaran2(it.sum())) }
            }, fmt)
        }
        if (profil.opsi.penerimaanPiutang) tambah("Penerimaan Piutang") {
            bagianPembayaran("Penerimaan Piutang", "Customer", lap.daftarPiutang(d, s).map {
                // A missing payment becomes 0.0, and a missing customer name falls back to the
                // customer code.
                BarisPembayaran(it.tanggal.orEmpty(), it.noTrx, it.namaCustomer ?: it.customer.orEmpty(),
                    it.bayar ?: 0.0, 0.0, "", it.bayar ?: 0.0, it.keterangan.orEmpty())
            }, fmt)
        }
        if (profil.opsi.saldoPiutang) tambah("Daftar Saldo Piutang") {
            // Only notes with an outstanding balance above 0.01 are listed, aged up to akhir.
            bagianDaftarSaldo("Daftar Saldo Piutang", "Customer", lap.jualHeads(null, s).filter { (it.sisa ?: 0.0) > 0.01 }.map {
                barisSaldo(it.tanggal, it.noTrx, it.namaCustomer ?: it.customer, it.total, it.sisa ?: 0.0, it.jTempo, akhir)
            }, fmt)
        }
        if (profil.opsi.saldoHutang) tambah("Daftar Saldo Hutang") {
            bagianDaftarSaldo("Daftar Saldo Hutang", "Supplier", lap.beliHeads("", s).filter { (it.sisa ?: 0.0) > 0.01 }.map {
                barisSaldo(it.tanggal, it.noTrx, it.namaSupplier ?: it.supplier, it.total, it.sisa ?: 0.0, it.jTempo, akhir)
            }, fmt)
        }
        if (profil.opsi.labaRugi) tambah("Laba Rugi") { bagianLabaRugi(switcher.jurnalRepository.labaRugi(d, akhir), fmt) }
        if (profil.opsi.neraca) tambah("Neraca") { bagianNeraca(switcher.jurnalRepository.neraca(akhir), fmt) }
    } else {
        // Annual branch: month-by-month recaps over bulan, financial statements and a fiscal
        // reconciliation.
        tambah("Penjualan per Bulan") {
            bagianPenjualanPerBulan(bulan.map { b ->
                val n = jual.filter { it.tanggal.orEmpty().startsWith(b) }
                // Sums nilaiNota of this month's notes whose metodeNota equals m.
                fun metode(m: String) = n.filter { metodeNota(it) == m }.sumOf(::nilaiNota)
                BarisPenjualanBulan(b, n.size, metode("Tunai"), metode("Non Tunai"), metode("Kredit"), n.sumOf { it.ppnAmount ?: 0.0 })
            }, fmt)
        }
        if (profil.finalUmkm) tambah("PPh Final UMKM") { bagianPphFinal(pphFinal, fmt) }
        tambah("Rekap Biaya per Akun") { bagianRekapBiayaPerAkun(muatBiaya(switcher, d, s, akun), bulan, fmt) }
        tambah("Biaya Expedisi") {
            // Purchase biayaPerolehan goes to Ongkir Pembelian and expedition PPh 23 goes to PPh
            // 23 Dipotong, both summed per month by rekapBulan.
            bagianRekapPerBulan("Biaya Expedisi", listOf("Ongkir Pembelian", "PPh 23 Dipotong"), rekapBulan(
                beli.map { it.tanggal to mapOf("Ongkir Pembelian" to (it.biayaPerolehan ?: 0.0)) } +
                    expedisi.map { it.tanggal to mapOf("PPh 23 Dipotong" to it.pph23) },
            ), fmt)
        }
        tambah("Penyesuaian Stok") {
            bagianRekapPerBulan("Penyesuaian Stok", listOf("Stock Gain", "Stock Loss", "Neto"), rekapBulan(
                switcher.sumberDataMutasiStok.opnamePeriode(d, s).map {
                    // The opname value is difference × HPP, rounded. A positive value counts as
                    // gain and a negative one as loss, shown as a positive number; for example,
                    // difference -3 at HPP 1500 gives Gain 0, Loss 4500, Neto -4500.
                    val n = putaran2((it.selisih ?: 0.0) * (it.hpp ?: 0.0))
                    it.tanggal to mapOf("Stock Gain" to n.coerceAtLeast(0.0), "Stock Loss" to (-n).coerceAtLeast(0.0), "Neto" to n)
                },
            ), fmt)
        }
        tambah("Biaya Produksi") {
            bagianRekapPerBulan("Biaya Produksi", KOLOM_PRODUKSI, rekapBulan(muatBiayaProduksi(switcher, d, akhir)), fmt)
        }
        tambah("Laba Rugi") { bagianLabaRugi(switcher.jurnalRepository.labaRugi(d, akhir), fmt) }
        tambah("Neraca") { bagianNeraca(switcher.jurnalRepository.neraca(akhir), fmt) }
        tambah("Rekonsiliasi Fiskal") {
            val lr = switcher.jurnalRepository.labaRugi(d, akhir)
            val kodeFinal = akunPajakDefault(switcher, JenisPajak.PPH_FINAL)
            // Expense items posted to the default PPh final account with a positive amount become
            // positive fiscal corrections on top of net profit.
            val koreksi = lr.biayaItems.filter { it.kodeAkun == kodeFinal && it.nominal > 0.0 }
                .map { KoreksiFiskal(it.namaAkun, it.nominal, "PPh bukan pengurang penghasilan (Pasal 9 UU PPh)") }
            bagianRekonsiliasiFiskal(RekonsiliasiFiskal(lr.labaBersih.current, koreksiPositif = koreksi), fmt)
        }
        tambah("Harta & Utang") { bagianHartaUtang(switcher.jurnalRepository.neraca(akhir), fmt) }
    }
    // Builders run one after another in registration order. Progress is sent before each one with
    // a 1-based index and the total, so the third of twelve sheets reports 3 and 12.
    val bagian = langkah.mapIndexed { i, (nama, buat) ->
        progres(ProgresPajak(nama, i + 1, langkah.size))
        buat()
    }
    // trim drops the trailing space when the company name is empty.
    return PaketPajak("Paket Pajak ${identitas.naPer}".trim(), identitas.periode, bagian)
}

/** Susun paket pajak lalu tulis ke [defaultReportDir] sebagai .xlsx; mengembalikan path file. */
suspend fun tulisPaketPajak(
    switcher: RepositorySwitcher,
    dari: String,
    sampai: String,
    profil: ProfilPajak,
    progres: (ProgresPajak) -> Unit = {},
): String {
    val paket = susunPaketPajak(switcher, dari, sampai, profil, progres)
    val path = File(defaultReportDir, "Paket_Pajak_${dari.take(10)}_${sampai.take(10)}.xlsx").path
    ListReportGenerator().generateXlsxSheets(paket.keLaporan(), path)
    return path
}

/**
 * These names serve both as the column list for the production sheets and as the map keys written
 * by muatBiayaProduksi, so the two must stay identical.
 */
private val KOLOM_PRODUKSI = listOf("Overhead", "Titip Rekanan", "Bahan")

/** Tunai, Non Tunai, atau Kredit (nota yang masih bersisa). */
private fun metodeNota(h: JualHeadEntity): String = when {
    (h.sisa ?: 0.0) > 0.01 -> "Kredit"
    (h.nonTunai ?: 0.0) > 0.0 -> "Non Tunai"
    else -> "Tunai"
}

/**
 * A null charge or PPN is passed as 0.0.
 */
private fun nilaiNota(h: JualHeadEntity): Double =
    nilaiPenjualanNota(h.total, h.charge ?: 0.0, h.ppnAmount ?: 0.0, h.tipePpn)

/** DPP retur; tanpa DPP → nominal − PPN. */
private fun dppRetur(r: ReturJualHeadModel): Double = r.dpp ?: ((r.nominal ?: 0.0) - (r.ppnAmount ?: 0.0))

/**
 * Gives PPh as a rounded percentage of the gross amount; for example, 200 on 10000 gives 2.0. A
 * gross amount of zero or less gives 0.0 instead of dividing.
 */
private fun tarif(pph: Double, bruto: Double): Double = if (bruto > 0.0) putaran2(pph / bruto * 100.0) else 0.0

/** Tanggal [tanggal] (bagian tanggalnya) di dalam [dari]..[sampai]. */
private fun dalam(tanggal: String?, dari: String, sampai: String): Boolean =
    tanggal.orEmpty().take(10).let { it >= dari && it <= sampai }

/** Bulan "yyyy-MM" dari [dari] sampai [sampai]. */
private fun bulanDalam(dari: String, sampai: String): List<String> =
    generateSequence(YearMonth.parse(dari.take(7))) { it.plusMonths(1) }
        .takeWhile { it <= YearMonth.parse(sampai.take(7)) }.map { it.toString() }.toList()

/**
 * Paid is total minus remaining. Age is the number of days from the note date to akhir, so
 * 2024-01-15 to 2024-03-31 gives 76, and it is 0 when the date is null.
 */
private fun barisSaldo(tanggal: String?, noTrx: String, pihak: String?, total: Double, sisa: Double, jTempo: String?, akhir: String) =
    BarisSaldo(
        tanggal.orEmpty(), noTrx, pihak.orEmpty(), total, total - sisa, sisa, jTempo.orEmpty().take(10),
        tanggal?.let { ChronoUnit.DAYS.between(LocalDate.parse(it.take(10)), LocalDate.parse(akhir)).toInt() } ?: 0,
    )

/** Rekap per bulan: nilai per kolom tiap baris sumber (tanggal, nilai) dijumlah ke bulan "yyyy-MM"-nya. */
private fun rekapBulan(sumber: List<Pair<String?, Map<String, Double>>>): List<BarisRekapBulan> =
    sumber.groupBy { it.first.orEmpty().take(7) }.map { (b, isi) ->
        BarisRekapBulan(b, isi.flatMap { it.second.entries }.groupBy({ it.key }, { it.value }).mapValues { putaran2(it.value.sum()) }, isi.size)
    }

/** Baris jurnal akun BIAYA periode ini (jurnal tidak dihapus); lawan = akun lain di jurnal yang sama. */
private suspend fun muatBiaya(switcher: RepositorySwitcher, dari: String, sampai: String, akun: List<AkunEntity>): List<BarisBiaya> {
    val peta = PetaAkun(akun.associate { it.kodeAkun to it.nama.orEmpty() }, akun.associate { it.kodeAkun to it.namaCategory })
    // Only heads with isDeleted 0 are kept. A detail survives only if its own flag is 0 and its
    // head was kept.
    val head = switcher.jurnalRepository.getHeads(dari, sampai).filter { it.isDeleted == 0 }.associateBy { it.id }
    val detail = switcher.jurnalRepository.getDetails(dari, sampai).filter { it.isDeleted == 0 && it.headId in head }
    val perHead = detail.groupBy { it.headId }
    // Only lines whose account category is BIAYA, in any case, are returned. A blank description
    // falls back to the head's. lawan joins the labels of the other accounts in the same journal.
    // The amount is debit minus credit, so a credit to an expense shows as negative.
    return detail.filter { peta.kategoriAkun(it.kodeAkun).equals("BIAYA", ignoreCase = true) }.map { b ->
        val h = head.getValue(b.headId)
        BarisBiaya(
            h.tanggal, h.noTrx, b.kodeAkun, b.namaAkun, b.keterangan.ifBlank { h.keterangan },
            perHead.getValue(b.headId).filter { it.kodeAkun != b.kodeAkun }.joinToString(", ") { peta.label(it.kodeAkun) },
            b.debet - b.kredit,
        )
    }
}

/** Biaya produksi periode: overhead (tanggal SPK), bayar jasa rekanan, bahan (qty × HPP barang). */
private suspend fun muatBiayaProduksi(switcher: RepositorySwitcher, dari: String, sampai: String): List<Pair<String?, Map<String, Double>>> {
    val p = switcher.sumberDataProduksi
    val spk = p.spkSemua().associateBy { it.noSpk }
    // Items without an HPP count as 0.0, so their material cost is 0.
    val hpp = switcher.barangRepository.getBarangList().associate { it.kode to (it.hpp ?: 0.0) }
    // Overhead takes its date from its SPK, while payments and materials use their own dates. All
    // entries are then filtered to dari..sampai by date part.
    return (
        p.overheadSemua().map { spk[it.noSpk]?.tanggal to mapOf("Overhead" to it.biaya) } +
            p.bayarSemua().map { it.tanggal to mapOf("Titip Rekanan" to it.jumlah) } +
            p.bahanSemua().map { it.tanggal to mapOf("Bahan" to it.qty * (hpp[it.kodeBahan] ?: 0.0)) }
        ).filter { dalam(it.first, dari, sampai) }
}
