package snr.keikopos.feature.laporan.custom.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CancellationException
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.dao.CustomReportDao
import snr.keikopos.db.entities.CustomReportEntity
import snr.keikopos.feature.laporan.custom.GalatSpec
import snr.keikopos.feature.laporan.custom.KertasSpec
import snr.keikopos.feature.laporan.custom.CustomReportSpec
import snr.keikopos.feature.laporan.custom.PeriodeSpec
import snr.keikopos.feature.laporan.custom.konteksDariSpec
import snr.keikopos.feature.laporan.custom.namaFilePratinjau
import snr.keikopos.feature.laporan.custom.parseSpecJson
import snr.keikopos.feature.laporan.custom.siapkanPratinjau
import snr.keikopos.feature.laporan.custom.specKeJson
import snr.keikopos.feature.laporan.custom.validasiSpec
import snr.keikopos.feature.laporan.generator.defaultReportDir
import snr.keikopos.global.ToastLevel
import snr.keikopos.util.DateTimeUtils

/**
 * Logika inti Builder Laporan Kustom (wizard "Buat Baru") + daftar laporan
 * tersimpan ([daftar]). [state] adalah SATU-SATUNYA sumber kebenaran draft wizard.
 *
 * [simpan] MEMVALIDASI spec lalu MENYIMPAN ke tabel `t_custom_report`;
 * [muatDaftar] / [hapusTemplate] / [muatTemplate] mengelola template tersimpan,
 * dan [htmlPratinjau] menyiapkan pratinjau satu template.
 *
 * ID laporan baru: `CR` + 2 karakter awal terminal_id + tanggal hari ini +
 * counter 4-dijit (lihat [buatIdBaru]).
 */
@OptIn(ExperimentalTime::class)
class CustomReportViewModel {

    /** Draft wizard — satu-satunya sumber data wizard. */
    var state by mutableStateOf(CustomReportState())
        private set

    /** Hasil validasi terakhir (galat gabungan validasi spec + nama + simpan). */
    var galat by mutableStateOf<List<GalatSpec>>(emptyList())
        private set
    var peringatan by mutableStateOf<List<String>>(emptyList())
        private set

    /** Pesan terakhir untuk pengguna — dikonsumsi lewat [konsumsiPesan]. */
    var pesan by mutableStateOf<String?>(null)
        private set
    var pesanLevel by mutableStateOf(ToastLevel.Info)
        private set

    var sedangSimpan by mutableStateOf(false)
        private set

    /** Id template yang SEDANG disunting (null = draft baru). */
    private var idEdit: String? = null

    /** Daftar template tersimpan — diisi [muatDaftar] dan dimuat ulang setelah hapus. */
    var daftar by mutableStateOf<List<CustomReportEntity>>(emptyList())
        private set

    var sedangMuatDaftar by mutableStateOf(false)
        private set

    /**
     * Id template yang SEDANG disiapkan pratinjaunya oleh [htmlPratinjau]
     * (null = tidak ada) — sekaligus penjaga re-entri [htmlPratinjau].
     */
    var idPratinjau by mutableStateOf<String?>(null)
        private set

    // --- navigasi wizard ---

    fun pindahLangkah(n: Int) {
        state = langkahKe(state, n)
    }

    fun lanjut() {
        // Moving forward is allowed only when bolehLanjut approves the current step. Moving
        // backward has no such check.
        if (bolehLanjut(state)) pindahLangkah(state.langkah + 1)
    }

    fun kembali() {
        pindahLangkah(state.langkah - 1)
    }

    fun konsumsiPesan() {
        pesan = null
    }

    // --- editor draft ---

    fun pilihDataset(id: String) {
        // Bersihkan galat/peringatan lama agar tidak terbawa ke dataset baru.
        state = saatDatasetBerubah(state, id)
        galat = emptyList()
        peringatan = emptyList()
    }

    /** Tambah sumber gabungan dari [datasetId] — [tambahSumberGabung]. */
    fun tambahSumber(datasetId: String) {
        state = tambahSumberGabung(state, datasetId)
    }

    fun hapusSumber(alias: String) {
        state = hapusSumberGabung(state, alias)
    }

    /** Atur link satu sumber — `kunciInduk`/`kunci`: kunci pengikat sumber ke induknya. */
    fun ubahLinkSumber(alias: String, kunciInduk: String?, kunci: String?) {
        state = ubahLinkSumber(state, alias, kunciInduk, kunci)
    }

    fun ubahNama(v: String) {
        state = state.copy(nama = v)
    }

    fun ubahKeterangan(v: String) {
        state = state.copy(keterangan = v)
    }

    fun ubahPublik(v: Boolean) {
        state = state.copy(publik = v)
    }

    /** Tandai kolom dipilih ([tambahKolom]); key kosong diabaikan. */
    fun tambahKolomDipilih(key: String) {
        if (key.isNotBlank()) state = tambahKolom(state, key)
    }

    fun toggleAktif(key: String) {
        // An unknown key returns without changing state.
        val nilaiBaru = state.kolom.firstOrNull { it.key == key }?.aktif?.not() ?: return
        state = ubahAktifKolom(state, key, nilaiBaru)
    }

    /** Atur agregasi kolom (null = tanpa agregasi). */
    fun ubahAgregasiKolom(key: String, agregasi: String?) {
        state = ubahAgregasi(state, key, agregasi)
    }

    fun geserKolom(key: String, naik: Boolean) {
        val indeks = state.kolom.indexOfFirst { it.key == key }
        // An unknown key leaves the column order unchanged.
        if (indeks < 0) return
        state = pindahKolom(state, indeks, if (naik) indeks - 1 else indeks + 1)
    }

    fun hapusKolomDipilih(key: String) {
        state = hapusKolom(state, key)
    }

    fun ubahPeriodeDari(v: String) {
        state = ubahPeriode(state, v, state.periode.sampai)
    }

    fun ubahPeriodeSampai(v: String) {
        state = ubahPeriode(state, state.periode.dari, v)
    }

    fun tambahFilterDipilih(key: String) {
        if (key.isNotBlank()) state = tambahFilter(state, key)
    }

    fun ubahFilterOpKolom(key: String, op: String) {
        state = ubahFilterOp(state, key, op)
    }

    fun ubahFilterNilaiKolom(key: String, nilai: String) {
        state = ubahFilterNilai(state, key, nilai)
    }

    fun ubahFilterNilai2Kolom(key: String, nilai2: String) {
        state = ubahFilterNilai2(state, key, nilai2)
    }

    fun hapusFilterDipilih(key: String) {
        state = hapusFilter(state, key)
    }

    /** Toggle GROUP BY untuk satu kolom ([toggleGrup]). */
    fun toggleGrupKolom(key: String) {
        state = toggleGrup(state, key)
    }

    /** Tambah urutan sort untuk satu kolom ([tambahSort]); key kosong diabaikan. */
    fun tambahSortDipilih(key: String) {
        if (key.isNotBlank()) state = tambahSort(state, key)
    }

    fun ubahArahSortKolom(key: String, arah: String) {
        state = ubahArahSort(state, key, arah)
    }

    fun hapusSortDipilih(key: String) {
        state = hapusSort(state, key)
    }

    // --- kertas cetak ---

    fun ubahUkuranKertas(v: String) {
        state = ubahKertas(state, v)
    }

    fun ubahOrientasiKertas(v: String) {
        state = ubahOrientasi(state, v)
    }

    // --- simpan & muat template ---

    /**
     * Simpan draft sebagai row `t_custom_report`. Galat (spec tak valid, nama
     * kosong, nama bentrok) => simpan ditolak; peringatan tidak menghalangi.
     * Return true kalau berhasil.
     *
     * Cek keunikan nama mengecualikan template yang sedang disunting ([idEdit]),
     * jadi sunting tanpa rename tidak dianggap bentrok dengan dirinya sendiri.
     */
    suspend fun simpan(): Boolean {
        // Re-entry guard. A concurrent call returns false without touching galat, peringatan or
        // pesan.
        if (sedangSimpan) return false
        pesan = null
        val spec = specDari(state)
        val hasilValidasi = validasiSpec(spec)
        val namaTrim = state.nama.trim()
        val galatNama = buildList {
            // The name is trimmed first, so a name made only of spaces counts as empty.
            if (namaTrim.isEmpty()) add(GalatSpec("NAMA_KOSONG", "Nama laporan belum diisi"))
        }
        // Errors from the spec and from the name are reported together, so one attempt shows all
        // of them.
        val galatGabung = hasilValidasi.galat + galatNama
        galat = galatGabung
        peringatan = hasilValidasi.peringatan
        if (galatGabung.isNotEmpty()) return false

        // The flag is set only after local validation, so the early returns above never leave it
        // stuck at true. The finally block clears it on every later path.
        sedangSimpan = true
        try {
            val dao = DatabaseHelper.database.customReportDao()
            val templateBentrok = RepositoryHelper.customReportRepository
                .getTemplateByNama(namaTrim)
                ?.takeIf { it.id != idEdit }
            if (templateBentrok != null) {
                // This is appended to galat rather than replacing it. Validation has already
                // passed, so galat is empty here, and the clash becomes the only error.
                galat = galat + GalatSpec(
                    "NAMA_BENTROK",
                    "Nama \"$namaTrim\" sudah dipakai laporan lain — ganti nama dulu",
                )
                pesanLevel = ToastLevel.Warning
                return false
            }

            // Saat menyunting, baris lama dipakai untuk mempertahankan tanggal buat
            // dan data sinkronnya; id baru hanya dibuat untuk draft baru.
            val lama = idEdit?.let { RepositoryHelper.customReportRepository.getTemplate(it) }
            // The new id is written back to idEdit, so a second simpan on the same draft updates
            // this row instead of creating another one.
            val id = idEdit ?: buatIdBaru(dao).also { idEdit = it }
            val kini = DateTimeUtils.currentDateTimeString

            dao.upsert(
                CustomReportEntity(
                    id,
                    namaTrim,
                    spec.datasetId,
                    specKeJson(spec),
                    state.keterangan.trim().ifBlank { null },
                    if (state.publik) 1 else 0,
                    SessionManager.getInstance().userId,
                    lama?.created ?: kini,
                    kini,
                    // row_version = timestamp epoch-ms lewat Clock.System (kotlin.time).
                    Clock.System.now().toEpochMilliseconds(),
                    0,
                    0,
                    // server_id/sync_error = pertahankan nilai baris lama; baru -> null.
                    lama?.serverId,
                    lama?.syncError,
                ),
            )
            pesan = "Template \"$namaTrim\" tersimpan."
            pesanLevel = ToastLevel.Success
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("[CustomReport] simpan gagal: ${e.message}")
            galat = galat + GalatSpec("SIMPAN_GAGAL", "Gagal menyimpan template: ${e.message}")
            pesan = "Gagal menyimpan template."
            pesanLevel = ToastLevel.Danger
            return false
        } finally {
            sedangSimpan = false
        }
    }

    /**
     * Muat template tersimpan ke [state] untuk disunting. Spec di-parse ulang dari
     * `spec_json` lewat [parseSpecJson]; bagian yang tidak ada jatuh ke default
     * wizard ([PeriodeSpec] kosong, [KertasSpec] default). Kolom diurutkan menurut
     * `urutan`.
     *
     * Spec yang tak terbaca dilaporkan lewat [pesan] tanpa mengubah draft.
     */
    fun muatTemplate(entity: CustomReportEntity) {
        val spec = try {
            parseSpecJson(entity.specJson)
        } catch (e: Exception) {
            println("[CustomReport] spec ${entity.id} tidak terbaca: ${e.message}")
            pesan = "Template \"${entity.nama}\" tidak terbaca — spec-nya rusak."
            pesanLevel = ToastLevel.Danger
            return
        }

        // idEdit and state are replaced only after parsing succeeds. A corrupt spec leaves the
        // current draft and its edit target unchanged.
        idEdit = entity.id
        state = CustomReportState(
            langkah = 1,
            datasetId = spec.datasetId,
            sumber = spec.sumber,
            nama = entity.nama,
            keterangan = entity.keterangan.orEmpty(),
            kolom = rapikanUrutan(spec.kolom.sortedBy { it.urutan }),
            filterKolom = spec.filter?.kolom ?: emptyList(),
            periode = spec.filter?.periode ?: PeriodeSpec(),
            groupBy = spec.groupBy,
            sort = spec.sort,
            kertas = spec.kertas ?: KertasSpec(),
            publik = entity.publik == 1,
        )
        // Bersihkan galat/peringatan/pesan dari draft sebelumnya.
        galat = emptyList()
        peringatan = emptyList()
        pesan = null
    }

    /**
     * ID laporan baru: `CR` + 2 karakter awal terminal_id + tanggal hari ini
     * (tanpa dua dijit abad & tanda `-`) + counter 4-dijit. Counter = akhiran
     * terbesar di antara id lokal yang berawalan `prefix` dan panjangnya
     * `prefix` + 4, ditambah 1.
     */
    private suspend fun buatIdBaru(dao: CustomReportDao): String {
        // currentDateString is cut from index 2 and its dashes are dropped, so a yyyy-MM-dd value
        // becomes yyMMdd. The id counter then restarts for each terminal prefix and day.
        val tgl = DateTimeUtils.currentDateString.substring(2).replace("-", "")
        // Only the first two characters of the trimmed terminal id are used. A shorter terminal id
        // gives a shorter prefix, and the length filter below still matches it because it is
        // measured from the prefix.
        val terminal = SessionManager.getInstance().terminalId.trim().take(2)
        val prefix = "CR$terminal$tgl"
        // Every local row is scanned. Ids that are longer or shorter than prefix + 4, or whose
        // suffix is not numeric, are ignored. With no match the counter is 0, so the first id of
        // the day ends in 0001.
        val counter = dao.selectAfter(0)
            .mapNotNull { it.id }
            .filter { it.startsWith(prefix) && it.length == prefix.length + 4 }
            .mapNotNull { it.substring(prefix.length).toIntOrNull() }
            .maxOrNull() ?: 0
        // The suffix is padded to 4 digits. For example, with the largest existing suffix 0041 the
        // new id ends in 0042.
        return prefix + (counter + 1).toString().padStart(4, '0')
    }

    // --- daftar laporan tersimpan ---

    /**
     * Muat daftar template untuk [daftar]. Dipanggil eksplisit oleh caller;
     * kegagalan dilaporkan lewat [pesan].
     */
    suspend fun muatDaftar() {
        // A call made while a load is running returns immediately and leaves daftar as it is.
        if (sedangMuatDaftar) return
        sedangMuatDaftar = true
        try {
            // On failure daftar keeps its previous contents; only pesan reports the error.
            daftar = RepositoryHelper.customReportRepository.getTemplates()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("[CustomReport] muat daftar gagal: ${e.message}")
            pesan = "Gagal memuat daftar template: ${e.message}"
            pesanLevel = ToastLevel.Danger
        } finally {
            sedangMuatDaftar = false
        }
    }

    /**
     * Hapus template lewat helper shared `hapusTemplate`, lalu muat ulang [daftar]
     * supaya langsung konsisten. Kalau template itu sedang disunting, [idEdit]
     * dilepas sehingga simpan berikutnya membuat id baru.
     */
    suspend fun hapusTemplate(entity: CustomReportEntity) {
        try {
            snr.keikopos.feature.laporan.custom.hapusTemplate(
                DatabaseHelper.database.customReportDao(),
                entity,
                Clock.System.now().toEpochMilliseconds(),
            )
            // Releasing idEdit makes the next simpan create a fresh id instead of upserting the
            // deleted id.
            if (idEdit == entity.id) idEdit = null
            // Reloading after deletion keeps daftar in line with the table. If the reload throws,
            // the deletion has already happened, but the message reports failure.
            daftar = RepositoryHelper.customReportRepository.getTemplates()
            pesan = "Template \"${entity.nama}\" dihapus."
            pesanLevel = ToastLevel.Success
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("[CustomReport] hapus template ${entity.id} gagal: ${e.message}")
            pesan = "Gagal menghapus template \"${entity.nama}\": ${e.message}"
            pesanLevel = ToastLevel.Danger
        }
    }

    /**
     * Bangun pratinjau HTML dari satu template tersimpan. Spec diambil dari
     * [specCetak] kalau ada, kalau tidak di-parse dari `spec_json`; lalu
     * [validasiSpec] + [konteksDariSpec] (data perusahaan aktif) + [siapkanPratinjau]
     * (file di [defaultReportDir]).
     *
     * Validasi gagal atau error -> `null` + [galat]/[pesan]. Panggilan selagi
     * pratinjau lain berjalan ([idPratinjau] terisi) langsung mengembalikan `null`.
     */
    suspend fun htmlPratinjau(
        entity: CustomReportEntity,
        specCetak: CustomReportSpec? = null,
    ): String? {
        // Only one preview runs at a time. The second caller gets null with galat and pesan
        // untouched, which looks the same to it as a failed preview.
        if (idPratinjau != null) return null
        // The id is set before any suspend point, and the finally block always clears it,
        // including on early returns.
        idPratinjau = entity.id
        // Bersihkan jejak validasi lama sebelum pratinjau baru.
        galat = emptyList()
        peringatan = emptyList()
        try {
            // A spec passed by the caller takes precedence over the stored spec_json, so an
            // unsaved spec can be previewed.
            val spec = specCetak ?: parseSpecJson(entity.specJson)
            val hasil = validasiSpec(spec)
            // Warnings are published even when errors then block the preview.
            peringatan = hasil.peringatan
            if (hasil.galat.isNotEmpty()) {
                galat = hasil.galat
                pesan = "Template \"${entity.nama}\" perlu diperbaiki dulu."
                pesanLevel = ToastLevel.Warning
                return null
            }

            val periode = spec.filter?.periode
            // With no active company, the context gets empty strings for its name, address and
            // phone.
            val perusahaan = SessionManager.getInstance().getCurrentPerusahaan()
            return siapkanPratinjau(
                spec,
                periode?.dari,
                periode?.sampai,
                defaultReportDir,
                namaFilePratinjau(entity),
                konteksDariSpec(
                    spec,
                    perusahaan?.naPer.orEmpty(),
                    perusahaan?.alamat.orEmpty(),
                    perusahaan?.tlp.orEmpty(),
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("[CustomReport] pratinjau ${entity.id} gagal: ${e.message}")
            galat = listOf(
                GalatSpec("PRATINJAU_GAGAL", "Gagal menyiapkan pratinjau: ${e.message}"),
            )
            pesan = "Gagal menampilkan template \"${entity.nama}\"."
            pesanLevel = ToastLevel.Danger
            return null
        } finally {
            idPratinjau = null
        }
    }
}
