package snr.keikopos.feature.laporan.pajak

import kotlin.math.max
import snr.keikopos.feature.laporan.generator.formatReportNumber

/**
 * Logika murni SETOR PAJAK.
 *
 * Aturan:
 *  - Disetor = Σ setoran dengan (masa, jenis) sama.
 *  - Sisa = Kewajiban − Disetor (min 0). Status: NIHIL (kewajiban ~0 & belum disetor) /
 *    BELUM (0 disetor tapi ada kewajiban) / SEBAGIAN / LUNAS.
 *  - Kelebihan setor dicatat pada catatan ringkasan.
 *  - Jurnal setor: DEBET Akun Kewajiban Pajak · KREDIT Kas/Bank.
 */
object AturanSetorPajak {

    /** Toleransi pembulatan rupiah. */
    const val EPS = 0.01

    /**
     * Rounds to two decimals using half-even rounding, so 2.345 gives 2.34 and 2.355 gives 2.36.
     */
    fun bulat(v: Double): Double = Math.rint(v * 100.0) / 100.0

    // ---------- Tautan balik jurnal ↔ setor (jejak via Keterangan) ----------
    // Bentuk: "SETOR-PAJAK;<KODE_JENIS>;<kunci-masa>" — penanda deteksi & penelusuran, bukan nomor.
    const val AWALAN = "SETOR-PAJAK"

    // Penanda sisip pada Keterangan JURNAL SETOR.
    // Bentuk: "SETOR-PAJAK;<KODE_JENIS>;<kunci-masa>"
    fun tandaKeterangan(jenis: JenisPajak, masa: PeriodeSetor): String =
        "$AWALAN;${jenis.kode};${masa.kunci}"

    /** Keterangan TAMPILAN untuk baris jurnal HEAD setor. */
    fun keteranganHead(jenis: JenisPajak, masa: PeriodeSetor, ntpn: String): String {
        // A blank or whitespace-only NTPN leaves the NTPN segment out entirely.
        val n = ntpn.trim()
        val base = "Setor Pajak; ${jenis.label}; ${masa.kunci}"
        return if (n.isBlank()) base else "$base; NTPN $n"
    }

    /** Urai penanda → (jenis, masa). Toleran; null bila bukan entri setor-pajak. */
    fun uraiKeterangan(keterangan: String): Pair<JenisPajak, PeriodeSetor>? {
        // Parts are taken by position: prefix, then type code, then period key; any extra parts
        // are ignored here.
        val bag = keterangan.split(";")
        if (bag.size < 3) return null
        // Both sides go through the same normalisation, so case or spacing differences in the
        // prefix still match.
        if (!normalkan(bag[0]).startsWith(normalkan(AWALAN))) return null
        // The code is tried first and the label second, so markers written with either form parse.
        val jenis = JenisPajak.dariKode(bag[1]) ?: JenisPajak.dariLabel(bag[1]) ?: return null
        val masa = PeriodeSetor.dariKunci(bag[2]) ?: return null
        return jenis to masa
    }

    /** NTPN dari Keterangan (bagian "NTPN <nilai>"); kosong bila tidak ada. */
    fun uraiNtpn(keterangan: String): String {
        val bag = keterangan.split(";")
        if (bag.size < 3) return ""
        if (!normalkan(bag[0]).startsWith(normalkan(AWALAN))) return ""
        // Scanning from the end means the last NTPN segment wins if several are present.
        for (p in bag.reversed()) {
            val t = p.trim()
            // Drops the four-letter "NTPN" word; "NTPN 123" gives "123".
            if (t.startsWith("NTPN", ignoreCase = true)) return t.substring(4).trim()
        }
        return ""
    }

    /**
     * JATUH TEMPO informatif per jenis (untuk masa pajak tertentu): (setor, lapor),
     * mis. ("10 Jun 2026", "20 Jun 2026").
     */
    fun jatuhTempo(jenis: JenisPajak, masa: PeriodeSetor): Pair<String, String> {
        // Tanggal jatuh tempo berada di bulan MASA BERIKUTNYA.
        val mb = masa.berikutnya()
        val bln = namaBulan(mb.bulan); val th = mb.tahun
        return when (jenis) {
            JenisPajak.PPN       -> "Akhir $bln $th" to "Akhir $bln $th"
            JenisPajak.PPH21     -> "10 $bln $th" to "20 $bln $th"        // disetor 10, lapor s.d. 20
            JenisPajak.PPH23_REKANAN, JenisPajak.PPH23_EKSPEDISI -> "10 $bln $th" to "20 $bln $th"
            JenisPajak.PPH25     -> "15 $bln $th" to "—"                   // angsuran bulanan
            JenisPajak.PPH_FINAL -> "15 $bln $th" to "20 $bln $th"
        }
    }

    /**
     * Months outside 1–12 yield "?" instead of throwing.
     */
    fun namaBulan(bulan: Int): String = DAFTAR_BULAN.getOrElse(bulan - 1) { "?" }

    /** Nama bulan Januari..Desember (sama dengan [snr.keikopos.feature.laporan.pajak.namaBulan]). */
    val DAFTAR_BULAN: List<String> = (1..12).map { snr.keikopos.feature.laporan.pajak.namaBulan(it) }

    /** Teks rupiah, mis. "Rp 1.500". */
    fun uang(v: Double): String = "Rp ${formatReportNumber(v)}"

    // ---------- Status & sisa ----------
    /**
     * Ringkasan utk (masa, jenis). [setoran] disaring menurut masa & jenis yang sama.
     */
    fun ringkas(
        jenis: JenisPajak,
        kewajiban: Double,
        setoran: List<SetoranPajak>,
        masa: PeriodeSetor,
    ): KewajibanPajak {
        val kw = bulat(kewajiban)
        val disetor = bulat(
            setoran.filter { it.masa == masa && it.jenis == jenis }.sumOf { it.jumlah },
        )
        // Overpayment is clamped to zero here; the excess is reported in the note instead.
        val sisa = bulat(max(0.0, kw - disetor))
        // Order matters: NIHIL must be tested before BELUM, otherwise a zero obligation with
        // nothing paid would show as unpaid.
        val status = when {
            kw <= EPS && disetor <= EPS -> StatusSetor.NIHIL
            disetor <= EPS -> StatusSetor.BELUM
            sisa <= EPS -> StatusSetor.LUNAS
            else -> StatusSetor.SEBAGIAN
        }
        val cat = buildList {
            // Only overpayments beyond the rounding tolerance are noted, so sub-cent noise is not
            // reported.
            if (disetor > kw + EPS) add("Kelebihan setor ${uang(disetor - kw)}")
            if (jenis == JenisPajak.PPH25) add("Angsuran PPh 25 ditetapkan konsultan — layar ini mencatat setorannya.")
        }.joinToString(" · ")
        val (jtSetor, jtLapor) = jatuhTempo(jenis, masa)
        return KewajibanPajak(jenis, kw, disetor, sisa, status, jtSetor, jtLapor, cat)
    }

    // ---------- Pola jurnal SETOR PAJAK ----------
    /** Baris jurnal setor (debet akun kewajiban pajak · kredit kas/bank). */
    fun barisJurnal(
        akunPajak: String, namaAkunPajak: String,
        akunKasBank: String, namaKasBank: String,
        jumlah: Double, jenis: JenisPajak, masa: PeriodeSetor, ntpn: String,
    ): List<BarisJurnalSetor> {
        val j = bulat(jumlah)
        // A zero or negligible amount produces no journal lines at all, rather than an empty
        // debit/credit pair.
        if (j <= EPS) return emptyList()
        val ket = "Setor ${jenis.label} ${masa.kunci}" +
            if (ntpn.isBlank()) "" else " · NTPN ${ntpn.trim()}"
        return listOf(
            BarisJurnalSetor(akunPajak, namaAkunPajak, j, 0.0, ket),
            BarisJurnalSetor(akunKasBank, namaKasBank, 0.0, j, "Kas/Bank setoran pajak"),
        )
    }
}
