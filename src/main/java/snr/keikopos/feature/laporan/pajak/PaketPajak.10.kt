package snr.keikopos.feature.laporan.pajak

/** Panduan Pengisian: isi dinamis per status PKP, jenis SPT & metode PPh. */
fun bagianPanduan(pkp: Boolean, jenisSpt: JenisSpt = JenisSpt.MASA, metodePph: MetodePph = MetodePph.FINAL_UMKM): BagianPajak {
    // Each row must hold exactly three cells in the order of the headers (sheet, contents, use).
    // rowColors reads it[0] as the sheet name, so a shorter row would break that lookup.
    val rows = mutableListOf<List<String>>()
    rows += listOf("Identitas", "Nama, NPWP, alamat, bentuk WP, metode PPh, status PKP, masa", "Kop SPT & faktur pajak")
    rows += listOf("Penjualan per Metode", "Tunai / Non Tunai (per bank) / Kredit",
        "Rekap peredaran bruto")
    // Any jenisSpt other than MASA takes the annual branch. The two branches produce completely
    // separate sheet lists.
    if (jenisSpt == JenisSpt.MASA) {
        rows += listOf("Kewajiban Masa", "PPN kurang bayar, PPh 23, PPh Final + jatuh tempo setor/lapor",
            "Rangkuman setoran masa (kontrol, bukan lampiran)")
        rows += listOf("Penjualan Tunai / Non Tunai / Kredit", "Rincian tiap nota: tanggal, pembeli, cara bayar, DPP, PPN",
            "Bukti & dasar e-Faktur — Lampiran A-2 (per nota, bukan rekap)")
        rows += listOf("Rekap Harian Penjualan", "Per tanggal: jumlah nota, nilai, PPN",
            "Kontrol harian / dasar faktur digunggung")
        rows += listOf("Nota Retur Jual / Nota Retur Beli", "Retur per nota: tanggal, nilai, DPP, PPN",
            "Lampiran retur SPT Masa")
        // The four PPN rows are emitted only for PKP. A non-PKP taxpayer instead gets the
        // explanatory note added after both branches.
        if (pkp) {
            rows += listOf("PPN Keluaran", "DPP, DPP nilai lain, PPN tiap nota penjualan",
                "SPT Masa PPN — Lampiran A-2 (faktur) / A-5/A-9 (digunggung)")
            rows += listOf("PPN Masukan", "DPP, DPP nilai lain, PPN tiap nota pembelian",
                "SPT Masa PPN — Lampiran B-2")
            rows += listOf("Rekap PPN", "Keluaran neto - masukan neto",
                "SPT Masa PPN — Induk (kurang/lebih bayar)")
            rows += listOf("Kertas Kerja e-Faktur", "Per nota + kolom kosong NSFP, kode transaksi, status",
                "Isian faktur di Coretax (aplikasi tidak menerbitkan faktur)")
        }
        rows += listOf("PPh 23 Rekanan", "Potongan atas jasa rekanan",
            "SPT Masa PPh 23 — bukti potong")
        rows += listOf("PPh 23 Ekspedisi", "Potongan atas jasa ekspedisi",
            "SPT Masa PPh 23 — bukti potong")
        rows += listOf("Kontrol PPh 23", "Akun biaya jasa/sewa yang belum terlihat potongannya (PERLU DICEK)",
            "Kontrol kelengkapan bukti potong")
        // Any method other than FINAL_UMKM falls to the else branch. Such a method still gets a
        // warning row, which starts with "Catatan" and is therefore coloured "warn".
        if (metodePph == MetodePph.FINAL_UMKM) {
            rows += listOf("PPh Final UMKM", "0,5% x peredaran bruto per bulan (retur & neto)",
                "SPT Masa PPh Final (PP 20/2026)")
        } else {
            rows += listOf("Catatan metode", "Pembukuan: PPh Final bulanan tidak dihitung",
                "Gunakan SPT Masa PPh Final hanya bila memilih metode Final")
        }
        rows += listOf("Biaya Operasional", "Per akun biaya dari jurnal Proses Jurnal (rekap)",
            "Kertas kerja biaya masa — opsional")
        rows += listOf("Biaya Produksi", "Per SPK: overhead, titip rekanan, bahan (rekap)",
            "Kertas kerja HPP masa — opsional")
        rows += listOf("Penerimaan Piutang", "Tiap pembayaran piutang: customer, tunai/non tunai/bank, BG",
            "Kontrol kas masuk — opsional")
        rows += listOf("Pembayaran Hutang", "Tiap pembayaran hutang: supplier, tunai/non tunai/bank, BG",
            "Kontrol kas keluar — opsional")
        rows += listOf("Daftar Saldo Piutang", "Per nota yang masih bersisa: total, sudah dibayar s.d. akhir periode, sisa, jatuh tempo, umur hari",
            "Kontrol piutang akhir periode — opsional")
        rows += listOf("Daftar Saldo Hutang", "Per nota yang masih bersisa: total, sudah dibayar s.d. akhir periode, sisa, jatuh tempo, umur hari",
            "Kontrol hutang akhir periode — opsional")
        rows += listOf("Laba Rugi", "Pendapatan, HPP, biaya, laba bersih bulan itu",
            "Laporan keuangan masa — opsional")
        rows += listOf("Neraca", "Saldo aktiva & passiva akhir bulan",
            "Laporan keuangan masa — opsional")
        // This text describes the optional rows above it. Adding or removing one of them means
        // this wording must be updated to match.
        rows += listOf("Lampiran opsional",
            "Sembilan lampiran di atas diatur di dialog filter (checklist 'Lampiran tambahan'); empat yang per transaksi default MATI supaya file Excel tidak berat",
            "Mati = sheet benar-benar tidak dibuat dan query-nya tidak dijalankan")
    } else {
        rows += listOf("Penjualan per Bulan", "Per bulan: Tunai, Non Tunai, Kredit, Total, PPN",
            "Rekap peredaran bruto setahun (e-Statement)")
        // The annual branch has no else here. A PEMBUKUAN taxpayer gets the reminder row further
        // down instead, and any other method gets no method note at all.
        if (metodePph == MetodePph.FINAL_UMKM) {
            rows += listOf("PPh Final UMKM", "0,5% x peredaran bruto setahun (retur & neto)",
                "SPT Tahunan — Lampiran final (3B OP / 4 Badan)")
        }
        rows += listOf("Rekap Biaya per Akun", "Total biaya per akun, dipecah per bulan",
            "Koreksi fiskal / Lampiran 1")
        rows += listOf("Biaya Expedisi", "Ongkir pembelian + PPh 23 dipotong",
            "Biaya perolehan & bukti potong")
        rows += listOf("Penyesuaian Stok", "Per bulan: stock gain, stock loss, neto",
            "Koreksi persediaan / HPP fiskal")
        rows += listOf("Biaya Produksi", "Per bulan: overhead, titip rekanan, bahan (memo)",
            "Kertas kerja HPP (bukan angka SPT)")
        rows += listOf("Laba Rugi", "Pendapatan, HPP, biaya, laba bersih",
            "e-Statement / Lampiran 1")
        rows += listOf("Neraca", "Saldo aktiva & passiva akhir periode",
            "e-Statement / Lampiran 1")
        rows += listOf("Rekonsiliasi Fiskal", "Laba komersial + kandidat koreksi positif → laba fiskal → PKP",
            "Lampiran 1 / 1771-I (baris PPh terutang dikosongkan untuk konsultan)")
        rows += listOf("Harta & Utang", "Daftar harta & kewajiban + kolom kosong tahun perolehan",
            "Lampiran daftar harta/utang SPT Tahunan")
        // WP Pembukuan: ingatkan bahwa koreksi fiskal, penyusutan & PPh 25/29 belum dihitung otomatis.
        if (metodePph == MetodePph.PEMBUKUAN) {
            // The sheet name starts with "Catatan" so that it is highlighted like the other notes.
            rows += listOf("Catatan pembukuan", "Koreksi fiskal, penyusutan, PPh 25/29 belum dihitung otomatis",
                "Lengkapi di kertas kerja sebelum isi SPT Tahunan")
        }
    }
    val headers = listOf("Sheet", "Isi", "Dipakai untuk")
    // The non-PKP note is appended after every other row, so it always sits last in the MASA
    // sheet. It is limited to MASA because only that branch ever adds the PPN rows it refers to.
    if (!pkp && jenisSpt == JenisSpt.MASA) {
        rows += listOf("Catatan non-PKP", "PPN Keluaran/Masukan/Rekap PPN tidak dibuat",
            "WP non-PKP tidak memungut PPN — PPh Final & PPh 23 tetap berlaku")
    }
    return BagianPajak(
        nama = "Panduan Pengisian",
        headers = headers,
        rows = rows,
        // Baris berawalan "Catatan" (mis. "Catatan non-PKP") ditandai "warn".
        rowColors = rows.map { if (it[0].startsWith("Catatan")) "warn" else "" },
    )
}
