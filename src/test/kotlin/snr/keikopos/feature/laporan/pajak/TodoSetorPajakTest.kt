package snr.keikopos.feature.laporan.pajak

import kotlin.io.path.createTempFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.shared.repository.RepositorySwitcher

class TodoSetorPajakTest {
    private val db: KeikoDatabase

    init {
        // The database path property is set first, before getInstance() is called on the next
        // line.
        System.setProperty("keikopos.db", createTempFile("setorpajak", ".db").toString())
        db = KeikoDatabase.getInstance()
    }

    @Test
    fun `todo setor pajak menampilkan kewajiban masa lalu setoran membuatnya LUNAS atau SEBAGIAN`() = runBlocking {
        db.execute("INSERT INTO t_akun (kode_akun, nama, nama_category, tipe) VALUES ('2221021001', 'Hutang PPN', 'PASSIVA', ''), ('2221021003', 'Hutang PPh 21', 'PASSIVA', ''), ('1111', 'Kas', 'AKTIVA', 'KAS')")
        // J0 falls in February, so its 99 of PPN stays out of March. J1's 110.000 less B1's 55.000
        // gives the expected PPN of 55.000.
        db.execute("INSERT INTO t_jual_head (no_trx, tanggal, total, ppn_amount, tipe_ppn) VALUES ('J1', '2025-03-05 10:00:00', 1110000, 110000, 'INCLUDE'), ('J0', '2025-02-28 10:00:00', 999, 99, 'INCLUDE')")
        db.execute("INSERT INTO t_beli_head (no_trx, tanggal, total, ppn_amount) VALUES ('B1', '2025-03-06 10:00:00', 555000, 55000)")
        db.execute("INSERT INTO t_production_payment (no_spk, tanggal, jumlah, pph23) VALUES ('SPK1', '2025-03-10 00:00:00', 1000000, 20000)")
        db.execute("INSERT INTO t_hutang_expedisi (no_trx, tanggal, nama_expedisi, jumlah, pph23) VALUES ('E1', '2025-03-11 00:00:00', 'JNE', 500000, 10000)")
        db.execute("INSERT INTO t_gaji_head (no_trx, periode) VALUES ('G1', '2025-03')")
        // The two payroll lines of period 2025-03 add up to a PPh 21 of 75.000 + 25.000 = 100.000.
        db.execute("INSERT INTO t_gaji_detail (no_trx, pph21) VALUES ('G1', 75000), ('G1', 25000)")
        val sw = RepositorySwitcher()
        val masa = PeriodeSetor(3, 2025)
        val profil = ProfilPajak(pkp = true)

        val awal = muatKewajibanPajak(sw, masa, profil).associateBy { it.ringkas.jenis }
        assertEquals(
            mapOf(JenisPajak.PPN to 55000.0, JenisPajak.PPH21 to 100000.0, JenisPajak.PPH23_REKANAN to 20000.0,
                JenisPajak.PPH23_EKSPEDISI to 10000.0, JenisPajak.PPH_FINAL to 5000.0, JenisPajak.PPH25 to 0.0),
            awal.mapValues { it.value.ringkas.kewajiban },
        )
        assertEquals(StatusSetor.BELUM, awal.getValue(JenisPajak.PPN).ringkas.status)
        assertEquals("Hutang PPN", awal.getValue(JenisPajak.PPN).namaAkun)

        // single() needs exactly one cash or bank account, and Kas, with tipe KAS, is the only one
        // seeded.
        val kas = muatAkunKasBank(sw).single()
        simpanSetoranPajak(awal.getValue(JenisPajak.PPN), masa, 55000.0, "NTPN1", kas, "2025-04-10")
        // Paying 40.000 of the 100.000 PPh 21 leaves 60.000 and a SEBAGIAN status, while PPN is
        // paid in full.
        simpanSetoranPajak(awal.getValue(JenisPajak.PPH21), masa, 40000.0, "", kas, "2025-04-10")

        val sesudah = muatKewajibanPajak(sw, masa, profil).associateBy { it.ringkas.jenis }
        assertEquals(StatusSetor.LUNAS, sesudah.getValue(JenisPajak.PPN).ringkas.status)
        assertEquals(StatusSetor.SEBAGIAN, sesudah.getValue(JenisPajak.PPH21).ringkas.status)
        assertEquals(60000.0, sesudah.getValue(JenisPajak.PPH21).ringkas.sisa)
        // Journal head 1 is the PPN deposit, the first journal written to the fresh database:
        // Hutang PPN is debited and Kas credited for 55.000.
        assertEquals(
            listOf(Triple("2221021001", 55000.0, 0.0), Triple("1111", 0.0, 55000.0)),
            db.query("SELECT kode_akun, debet, kredit FROM t_jurnal_detail WHERE head_id = 1 ORDER BY idx") {
                Triple(it.getString(1), it.getDouble(2), it.getDouble(3))
            },
        )
    }
}
