/*
 * Builds the production order (SPK) list report. It loads every order, filters them by the given
 * criteria, and turns each remaining order into a report group. Each group has header lines,
 * material and overhead detail rows, and a subtotal. It then adds up the grand totals. Every
 * lookup source is read once and keyed by code, id or order number, so assembling each order needs
 * only map lookups. The repository calls run inside runBlocking, so the caller's thread waits
 * until the report is built.
 */
package snr.keikopos.feature.laporan.produksi

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.produksi.ProductionLabels

/**
 * An empty string for any filter turns that filter off. The date bounds are inclusive and compared
 * as plain strings. An order with no tanggal counts as "". That empty date fails any non-empty
 * dari, but it passes a sampai-only filter, because "" sorts before every other string.
 */
fun buildLaporanSpk(
    selectedStatus: String,
    selectedBarang: String,
    selectedLokasi: String,
    selectedTipeProduksi: String,
    dari: String,
    sampai: String,
    labels: ProductionLabels
): ListReportData {
    // The whole body runs in this blocking scope, so the returned ListReportData is complete
    // before the function returns.
    return runBlocking {
        val sumberProduksi = RepositoryHelper.sumberDataProduksi
        val produkRepo = RepositoryHelper.barangRepository
        val varianRepo = RepositoryHelper.barangVarianRepository

        val spkList = sumberProduksi.spkSemua()
            .filter { spk ->
                (selectedStatus.isEmpty() || spk.status == selectedStatus) &&
                (selectedBarang.isEmpty() || spk.kodeProduk == selectedBarang) &&
                (selectedLokasi.isEmpty() || spk.lokasi == selectedLokasi) &&
                (selectedTipeProduksi.isEmpty() || spk.tipeProduksi == selectedTipeProduksi) &&
                (dari.isEmpty() || (spk.tanggal ?: "") >= dari) &&
                (sampai.isEmpty() || (spk.tanggal ?: "") <= sampai)
            }

        // associateBy keeps the last entry for a duplicate key, so two items with the same kode
        // resolve to whichever was listed later.
        val barangMap = produkRepo.getBarangList().associateBy { it.kode }
        val varianMap = varianRepo.getSemua().associateBy { it.id }
        val rekananMap = sumberProduksi.rekananSemua().associateBy { it.id }
        // groupBy keeps every row per order number. An order with no rows has no key here, so the
        // lookups below fall back to emptyList().
        val bahanBySpk = sumberProduksi.bahanSemua().groupBy { it.noSpk }
        val overheadBySpk = sumberProduksi.overheadSemua().groupBy { it.noSpk }
        val planBySpk = sumberProduksi.planSemua().groupBy { it.noSpk }
        val hasilBySpk = sumberProduksi.hasilSemua().groupBy { it.noSpk }

        val groups = spkList.map { spk ->
            val produkNama = barangMap[spk.kodeProduk]?.nama ?: spk.kodeProduk
            val bahan = bahanBySpk[spk.noSpk] ?: emptyList()
            // Material rows
            val bahanTotal = bahan.sumOf { it.qty * (barangMap[it.kodeBahan]?.hpp ?: 0.0) }
            val bahanQty = bahan.sumOf { it.qty }
            val matRows = bahan.map { b ->
                val kodeB = b.kodeBahan.take(15)
                val namaBase = barangMap[b.kodeBahan]?.nama ?: b.kodeBahan
                // The variant suffix shows nilai1 and nilai2 in parentheses. For example, "Merah"
                // and "L" give " (Merah / L)". A missing or unknown varianId, or a blank label,
                // adds nothing.
                val namaVariantLabel = if (b.varianId != null) {
                    val v = varianMap[b.varianId]
                    if (v != null) {
                        val label = buildString {
                            append(v.nilai1 ?: "")
                            if (v.nilai2 != null) append(" / ${v.nilai2}")
                        }
                        if (label.isNotBlank()) " ($label)" else ""
                    } else ""
                } else ""
                val namaB = "$namaBase$namaVariantLabel"
                val hpp = barangMap[b.kodeBahan]?.hpp ?: 0.0
                val subtotal = b.qty * hpp
                listOf(kodeB, namaB, formatReportNumber(b.qty), b.satuan ?: "", formatReportNumber(hpp), formatReportNumber(subtotal))
            }
            // Overhead rows
            val overhead = overheadBySpk[spk.noSpk] ?: emptyList()
            val overheadTotal = overhead.sumOf { it.biaya }
            // Each overhead row fills only the name and total columns, so it still lines up with
            // the six detail headers.
            val ovhRows = overhead.map { o ->
                listOf("", o.nama, "", "", "", formatReportNumber(o.biaya))
            }
            val allRows = matRows + ovhRows
            val biayaTotal = bahanTotal + overheadTotal
            // Unit cost is the total cost divided by finished units. For example, 90000 material
            // plus 10000 overhead over 50 finished units gives 2000. With zero finished units it
            // is 0, and the HPP/Unit header line is then left out.
            val hppUnit = if (spk.qtySelesai > 0) (bahanTotal + overheadTotal) / spk.qtySelesai else 0.0
            // Known status codes are shown as Indonesian labels. Any other status string appears
            // unchanged.
            val statusText = when(spk.status) {
                "OPEN" -> "BUKA"
                "IN_PROGRESS" -> "PROSES"
                "COMPLETED" -> "SELESAI"
                "CANCELLED" -> "BATAL"
                else -> spk.status
            }
            // Any tipeProduksi other than "TITIP" is shown as IN_HOUSE.
            val tipeText = if (spk.tipeProduksi == "TITIP") "TITIP" else "IN_HOUSE"
            // A partner is shown only for TITIP orders. If its id is not found in rekananMap, the
            // raw id is printed instead.
            val rekananText = if (spk.tipeProduksi == "TITIP") {
                val rid = spk.rekananId
                if (rid.isNullOrBlank()) "" else (rekananMap[rid]?.nama ?: rid)
            } else ""
            val header1 = buildList<String> {
                add("No.SPK: ${spk.noSpk}")
                add("Tgl: ${spk.tanggal ?: ""}")
                add("Tipe: $tipeText")
                if (rekananText.isNotBlank()) add("Rekanan: $rekananText")
                if (!spk.tglKirim.isNullOrBlank()) add("Kirim: ${spk.tglKirim}")
                if (!spk.tglTerima.isNullOrBlank()) add("Terima: ${spk.tglTerima}")
                if (!spk.tglMulai.isNullOrBlank()) add("Mulai: ${spk.tglMulai}")
                if (!spk.tglSelesai.isNullOrBlank()) add("Selesai: ${spk.tglSelesai}")
                // Separator between the order header and the product details
                add("|")
            }
            val header2 = buildList<String> {
                val plans = planBySpk[spk.noSpk] ?: emptyList()
                if (plans.isNotEmpty()) {
                    // Plans are numbered from 1 in list order, for example "Produk 1: Kaos (100)
                    // [Merah / L]".
                    plans.forEachIndexed { idx, plan ->
                        val prodNama = barangMap[plan.kodeProduk]?.nama ?: plan.kodeProduk
                        val varian = plan.varianId?.let { varianMap[it] }
                        val varianLabel = varian?.let {
                            buildString {
                                append(it.nilai1 ?: "")
                                if (it.nilai2 != null) append(" / ${it.nilai2}")
                            }
                        }
                        add(buildString {
                            append("Produk ${idx + 1}: $prodNama (${formatReportNumber(plan.qtyRencana)})")
                            if (!varianLabel.isNullOrBlank()) append(" [$varianLabel]")
                        })
                    }
                } else {
                    // When an order has no plan rows, the header falls back to the order's own
                    // product name.
                    add("Produk: $produkNama")
                }
                val hasilList = hasilBySpk[spk.noSpk] ?: emptyList()
                if (hasilList.isNotEmpty()) {
                    hasilList.forEachIndexed { idx, hasil ->
                        val hNama = barangMap[hasil.kodeProduk]?.nama ?: hasil.kodeProduk
                        val hVarian = hasil.varianId?.let { varianMap[it] }
                        val hVarianLabel = hVarian?.let {
                            buildString {
                                append(it.nilai1 ?: "")
                                if (it.nilai2 != null) append(" / ${it.nilai2}")
                            }
                        }
                        add(buildString {
                            append("Hasil ${idx + 1}: $hNama (${formatReportNumber(hasil.qty)})")
                            // The failed quantity is appended only when it is positive.
                            if (hasil.qtyGagal > 0) append(" Gagal:${formatReportNumber(hasil.qtyGagal)}")
                            if (!hVarianLabel.isNullOrBlank()) append(" [$hVarianLabel]")
                        })
                    }
                }
                add("Rencana: ${formatReportNumber(spk.qtyRencana)}")
                add("Hasil: ${formatReportNumber(spk.qtySelesai)}")
                if (spk.qtyGagal > 0) add("Gagal: ${formatReportNumber(spk.qtyGagal)}")
                if (spk.qtySelesai > 0) add("HPP/Unit: ${formatReportNumber(hppUnit)}")
                add("Status: $statusText")
                if (!spk.keterangan.isNullOrBlank()) add("Ket: ${spk.keterangan}")
                if (!spk.lokasi.isNullOrBlank()) add("Lokasi: ${spk.lokasi}")
                add("Biaya: ${formatReportNumber(biayaTotal)}")
            }
            // Each group is paired with its material quantity and total cost. This lets the grand
            // totals be summed as numbers rather than parsed back from formatted strings.
            ReportGroup(
                headData = header1 + header2,
                detailHeaders = listOf("Kode", "Nama Bahan", "Qty", "Sat", "HPP", "Total"),
                detailRows = allRows,
                subtotalRow = listOf(
                    "",
                    "Total",
                    formatReportNumber(bahanQty),
                    "",
                    "",
                    formatReportNumber(biayaTotal)
                )
            ) to (bahanQty to biayaTotal)
        }
        // Grand totals summed from each group's material qty and cost
        val totalQty = groups.sumOf { it.second.first }
        // The grand cost sums each group's biayaTotal, so it includes overhead.
        val totalBiaya = groups.sumOf { it.second.second }
        // The report title takes the SPK wording from labels. The footer keeps the same six-column
        // layout as the detail rows.
        ListReportData(
            "DAFTAR ${labels.spk}",
            "",
            footers = listOf("GRAND TOTAL", "", formatReportNumber(totalQty), "", "", formatReportNumber(totalBiaya)),
            groups = groups.map { it.first }
        )
    }
}
