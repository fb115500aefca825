package snr.keikopos.feature.laporan.stock.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import snr.keikopos.feature.laporan.stock.StokPerSupplierBaris
import snr.keikopos.feature.laporan.stock.gayaBarisStokSupplier
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.theme.KeikoTheme
import snr.keikopos.theme.garisLembut
import snr.keikopos.theme.isianLembut
import snr.keikopos.theme.isianSangatLembut
import snr.keikopos.theme.teksRedup

// Daftar stok per-supplier mode hp: satu kartu per barang — judul (nama, kode · satuan) + kolom nilai
// (HPP/Harga/Stok/Terjual/Nilai Order) + kolom editable Order + tombol Opname & + ke PO.
private val LEBAR_GARIS_STATUS = 3.dp

// Lebar kartu (dp) minimal agar kelima kolom nilai muat dalam satu baris.
internal const val NILAI_SEBARIS_MIN = 610

// ====== Fungsi murni: logika sortir/urut/kolom; dipakai Composable. ======

// Arah awal per kolom: teks (KODE/NAMA) naik, angka turun.
fun arahAwalUrut(kolom: StokUrut): Boolean =
    kolom == StokUrut.KODE || kolom == StokUrut.NAMA

// Urut daftar: kolom = kunci utama; tie-break NAMA↑ lalu KODE↑. urut null/ORDER = urut menurut order.
// Arah naik hanya dipakai kalau urut tidak null; selain itu dibalik.
fun urutkanBaris(
    rows: List<StokPerSupplierBaris>,
    urut: StokUrut?,
    naik: Boolean,
): List<StokPerSupplierBaris> {
    val dasar: Comparator<StokPerSupplierBaris> = when (urut) {
        // Sorting by ORDER and by null use the same key. They differ only in direction, because of
        // the rule below.
        null, StokUrut.ORDER -> compareBy { it.order }
        StokUrut.KODE -> compareBy { it.kode.lowercase() }
        StokUrut.NAMA -> compareBy { it.nama.lowercase() }
        StokUrut.HPP -> compareBy { it.hpp }
        StokUrut.HARGA -> compareBy { it.harga }
        StokUrut.STOK -> compareBy { it.stok }
        StokUrut.TERJUAL -> compareBy { it.terjual }
        StokUrut.NILAI_ORDER -> compareBy { it.nilaiOrder }
    }
    // With null the comparator is reversed whatever naik is, so an unsorted list shows the largest
    // order first. With a column chosen, naik=true keeps ascending and false reverses it.
    val arah = if (urut != null && naik) dasar else dasar.reversed()
    val thenBy = Comparator<StokPerSupplierBaris> { a, b ->
        val c = arah.compare(a, b)
        // The name tie-break is applied after the direction is set, so it always stays ascending
        // and case-insensitive, even when the main key is descending.
        if (c != 0) c else compareValues(a.nama.lowercase(), b.nama.lowercase())
    }
    return rows.sortedWith(Comparator { a, b ->
        val c = thenBy.compare(a, b)
        // The last tie-break compares kode case-sensitively. Rows that match on the key and on the
        // lowercased name still get a fixed order, so the list does not reorder between
        // recompositions.
        if (c != 0) c else compareValues(a.kode, b.kode)
    })
}

// Label dropdown: nama kolom + arah, mis. "Nilai Order ↓" / "Nama ↑".
fun labelUrut(urut: StokUrut, naik: Boolean): String =
    "${urut.label} ${if (naik) "↑" else "↓"}"

// Parse kembali label ter-render ke StokUrut lewat prefiks label kolom.
fun urutDariLabel(label: String): StokUrut? =
    StokUrut.entries.firstOrNull { label.startsWith(it.label) }

// Jumlah kolom nilai per baris berdasar lebar kartu (dp): 5, 3 atau 2.
fun kolomNilaiKartuPo(lebarKartuDp: Int): Int =
    when {
        // Bounds are inclusive. For example, 610 dp gives 5 columns, 609 or 400 give 3, and 399
        // gives 2. The five values are then chunked as [5], [3,2] or [2,2,1].
        lebarKartuDp >= NILAI_SEBARIS_MIN -> 5
        lebarKartuDp >= 400 -> 3
        else -> 2
    }

// Label + nilai tampil (ribuan) tiap kolom angka, berurutan HPP/Harga/Stok/Terjual/Nilai Order.
private fun nilaiKartuPo(b: StokPerSupplierBaris): List<Pair<String, String>> =
    listOf(
        "HPP" to formatThousandSeparator(b.hpp),
        "Harga" to formatThousandSeparator(b.harga),
        "Stok" to formatThousandSeparator(b.stok),
        "Terjual" to formatThousandSeparator(b.terjual),
        "Nilai Order" to formatThousandSeparator(b.nilaiOrder),
    )

@Composable
fun StokSupplierCardList(
    rows: List<StokPerSupplierBaris>,
    urut: StokUrut,
    naik: Boolean,
    onSort: (StokUrut) -> Unit,
    onOpname: (String) -> Unit,
    onAddToPo: (StokPerSupplierBaris) -> Unit,
    // Draft teks pesan per kode barang + callback edit-nya. Default = kosong / no-op.
    orderDraft: Map<String, String> = emptyMap(),
    onEditOrder: (String, String) -> Unit = { _, _ -> },
) {
    // Label opsi dropdown dihitung ulang hanya saat (urut, naik) berubah. Kolom aktif = arah aktif,
    // kolom lain = arah awalnya.
    val opsiUrut = remember(urut, naik) {
        // Only the active column shows the current arrow. Every other column shows its default
        // direction, so picking it reads as starting at that default. The caller of onSort decides
        // the actual direction.
        StokUrut.entries.map { k -> labelUrut(k, if (k == urut) naik else arahAwalUrut(k)) }
    }
    // Label terpilih diurai kembali ke kolom; label yang tak dikenal diabaikan.
    val onPick = remember(onSort) {
        { labelDipilih: String ->
            val dipilih = urutDariLabel(labelDipilih)
            // Only the column is passed back. The arrow in the picked label is dropped, so
            // flipping the direction is left to onSort.
            if (dipilih != null) onSort(dipilih)
        }
    }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
            verticalAlignment = Alignment.CenterVertically) {
            val labelTerpilih = labelUrut(urut, naik)
            CustomExposedDropdown(
                value = labelTerpilih,
                label = "Urutkan",
                options = opsiUrut,
                onValueChange = onPick,
                modifier = Modifier.weight(1f),
                tooltipText = "Urutkan daftar barang. Pilih kolom yang sama sekali lagi untuk membalik arah (\u2191 terkecil dulu / \u2193 terbesar dulu).",
            )
            Text("${rows.size} barang", style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
        // Lebar kartu (dp) diukur dari ruang yang tersisa untuk daftar; menentukan jumlah kolom nilai.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // The width is truncated to whole dp before the column count is chosen. For example,
            // 609.9 dp counts as 609 and gives 3 columns.
            val lebarKartuDp = maxWidth.value.toInt()
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
            ) {
                // kode is the item key and must be unique within rows, because LazyColumn rejects
                // duplicate keys. It also keys the draft lookup and the callbacks below.
                items(rows, key = { it.kode }) { b ->
                    StokSupplierCard(
                        b = b,
                        lebarKartuDp = lebarKartuDp,
                        draft = orderDraft[b.kode],
                        onEditOrder = { nilai -> onEditOrder(b.kode, nilai) },
                        onOpname = { onOpname(b.kode) },
                        onAddToPo = { onAddToPo(b) },
                    )
                }
            }
        }
    }
}

// Kartu dengan warna isi per status dan strip status di tepi kiri.
@Composable
private fun KartuStokSupplier(
    warnaKartu: Color,
    warnaStatus: Color,
    isi: @Composable () -> Unit,
) {
    CommonSurfaceCard(
        modifier = Modifier.fillMaxWidth(),
        containerColor = warnaKartu,
    ) {
        // Garis status digambar sebagai strip selebar LEBAR_GARIS_STATUS di tepi kiri, hanya kalau ada
        // warna status.
        Box(
            modifier = Modifier.fillMaxWidth().drawBehind {
                // A transparent status means the plain style, so no strip is drawn and no width is
                // reserved. The padding is the same either way.
                if (warnaStatus != Color.Transparent) {
                    // Converted inside the draw scope so the 3 dp strip follows screen density.
                    // Its height is the full card height.
                    val lebarPx = LEBAR_GARIS_STATUS.toPx()
                    drawRect(
                        color = warnaStatus,
                        size = Size(lebarPx, size.height),
                    )
                }
            }.padding(CommonUiDimens.spacingSm),
            contentAlignment = Alignment.TopStart,
        ) {
            isi()
        }
    }
}

// Satu kartu barang mode hp: judul, lalu baris-baris kolom nilai; baris terakhir ditutup kolom Order
// dan tombol aksi.
@Composable
internal fun StokSupplierCard(
    b: StokPerSupplierBaris,
    lebarKartuDp: Int,
    draft: String?,
    onEditOrder: (String) -> Unit,
    onOpname: () -> Unit,
    onAddToPo: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // gaya comes back as a plain string. Values other than danger, ok and warn fall to the surface
    // color with no status strip.
    val gaya = gayaBarisStokSupplier(order = b.order, stok = b.stok, terjual = b.terjual)
    val warnaKartu = when (gaya) {
        "danger" -> isianLembut(cs.errorContainer)
        "ok" -> isianSangatLembut(cs.primaryContainer)
        "warn" -> isianLembut(cs.tertiaryContainer)
        else -> cs.surface
    }
    val warnaStatus = when (gaya) {
        "danger" -> cs.error
        "ok" -> cs.primary
        "warn" -> cs.tertiary
        else -> Color.Transparent    // tanpa garis status
    }
    val warnaAksi = teksRedup(cs.onSurfaceVariant)
    KartuStokSupplier(warnaKartu = warnaKartu, warnaStatus = warnaStatus) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)
        ) {
            JudulBarang(b = b, modifier = Modifier.fillMaxWidth())
            // Kolom nilai dipecah per baris sesuai jumlah kolom yang muat di lebar kartu.
            val baris = nilaiKartuPo(b).chunked(kolomNilaiKartuPo(lebarKartuDp))
            baris.forEachIndexed { i, isi ->
                val akhir = i == baris.lastIndex
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    isi.forEach { (l, n) ->
                        KolomNilai(l, n, tebal = l == "Nilai Order" && b.nilaiOrder > 0,
                            modifier = Modifier.weight(1f))
                    }
                    // Baris terakhir: Order + aksi; baris lain yang tidak penuh diisi spacer agar kolom rata.
                    if (akhir) {
                        // The Order input and the action buttons always go on the last row. With 5
                        // columns that is the only row, which then carries five weighted values
                        // plus a fixed 104 dp input and two 30 dp buttons.
                        KolomOrderInput(b = b, draft = draft, onEdit = onEditOrder, modifier = Modifier.width(104.dp), labelSebaris = true)
                        AksiKartu(b = b, warnaAksi = warnaAksi, onOpname = onOpname, onAddToPo = onAddToPo)
                    } else {
                        repeat(kolomNilaiKartuPo(lebarKartuDp) - isi.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

// JUDUL: nama barang (atau kode kalau nama kosong), di bawahnya kode · satuan.
@Composable
private fun JudulBarang(b: StokPerSupplierBaris, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        // A blank name falls back to kode, so the title line is never empty.
        Text(b.nama.ifBlank { b.kode }, style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Blank parts are dropped before joining, so a missing satuan leaves just the kode with no
        // trailing separator.
        Text(listOf(b.kode, b.satuan).filter { it.isNotBlank() }.joinToString(" · "),
            style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// Dua tombol ikon aksi: Opname dan Tambah ke PO.
@Composable
private fun AksiKartu(
    b: StokPerSupplierBaris,
    warnaAksi: Color,
    onOpname: () -> Unit,
    onAddToPo: () -> Unit,
) {
    CustomIconButton(
        icon = Icons.Outlined.Edit, onClick = onOpname,
        contentDescription = "Opname", tint = warnaAksi, sizeDp = 30.dp,
        tooltip = "Buka stock opname ${b.kode}",
    )
    CustomIconButton(
        icon = Icons.Filled.AddCircle, onClick = onAddToPo,
        contentDescription = "Tambah ke PO", tint = warnaAksi, sizeDp = 30.dp,
        tooltip = "Tambah ke Purchase Order (pesan ${formatThousandSeparator(if (b.order > 0) b.order else 1.0)})",
    )
}

// Kolom order: label "Order" lalu input qty pesan; labelSebaris menaruh label di kiri input.
@Composable
private fun KolomOrderInput(
    b: StokPerSupplierBaris,
    draft: String?,
    onEdit: (String) -> Unit,
    modifier: Modifier = Modifier,
    labelSebaris: Boolean = false,   // label "Order" sebaris di kiri input
) {
    val cs = MaterialTheme.colorScheme
    Column(modifier = modifier) {
        if (labelSebaris) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Order", style = MaterialTheme.typography.labelSmall, color = cs.onSurfaceVariant,
                    maxLines = 1)
                // The input takes the width left after the "Order" label inside the fixed 104 dp
                // column.
                OrderInput(b = b, draft = draft, onEdit = onEdit, modifier = Modifier.weight(1f))
            }
        } else {
            Text("Order (qty pesan)", style = MaterialTheme.typography.labelSmall,
                color = cs.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            OrderInput(b = b, draft = draft, onEdit = onEdit, modifier = Modifier.fillMaxWidth())
        }
    }
}

// Kolom nilai: label kecil + nilai angka tabular (tnum); nilai tebal berwarna primary.
@Composable
private fun KolomNilai(label: String, nilai: String, tebal: Boolean, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    Column(modifier = modifier) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = cs.onSurfaceVariant,
            maxLines = 1)
        Text(nilai, style = MaterialTheme.typography.bodySmall.copy(fontFeatureSettings = "tnum"),
            color = if (tebal) cs.primary else cs.onSurface,
            fontWeight = if (tebal) FontWeight.Bold else FontWeight.Normal, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
    }
}

// Input qty pesan: BasicTextField berbingkai. Saat fokus menampilkan draft (atau qty murni),
// saat tidak fokus menampilkan qty berformat ribuan. Hanya digit, ',' dan '.' yang diteruskan.
@Composable
private fun OrderInput(b: StokPerSupplierBaris, draft: String?, onEdit: (String) -> Unit, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    val garis = KeikoTheme.extraColors.surfaceBorder
    var fokus by remember { mutableStateOf(false) }
    // Unfocused, the field ignores the draft and shows the formatted b.order. Focused, it shows
    // the draft, or the plain quantity while no draft exists yet.
    val teksTampil = if (fokus) draft ?: qtyMurni(b.order) else formatThousandSeparator(b.order)
    BasicTextField(
        value = teksTampil,
        onValueChange = { baru -> onEdit(baru.filter { ch -> ch.isDigit() || ch == ',' || ch == '.' })  },
        modifier = modifier
            .border(1.dp, garisLembut(garis), RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .onFocusChanged { status ->
                if (status.isFocused && !fokus) onEdit(qtyMurni(b.order))  // saat mulai fokus, draft diisi qty murni
                // The draft is seeded before fokus flips, and only on the change from unfocused to
                // focused. Later focus events while already focused do not overwrite text being
                // typed.
                fokus = status.isFocused
            },
        textStyle = MaterialTheme.typography.bodySmall.copy(
            color = if (b.order > 0) cs.primary else cs.onSurface, fontWeight = FontWeight.Bold,
            fontFeatureSettings = "tnum", textAlign = TextAlign.End),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        cursorBrush = SolidColor(cs.primary),
        decorationBox = { isiTeks -> isiTeks() },
    )
}

/**
 * Whole numbers drop the ".0", so 5.0 becomes "5" while 2.5 stays "2.5". This keeps the editable
 * text free of thousand separators.
 */
private fun qtyMurni(q: Double): String =
    if (q == q.toLong().toDouble()) q.toLong().toString() else q.toString()
