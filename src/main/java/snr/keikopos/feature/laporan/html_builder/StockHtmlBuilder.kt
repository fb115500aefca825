/*
 * Turns lists of v_BarangModel into printable HTML stock reports. buildLembarPerhitunganStokHtml
 * filters and sorts goods, flattens them into one sequence of jenis-title rows and item rows, cuts
 * that sequence into sheets of two side-by-side 47-row tables, and wraps everything in its own
 * full HTML page with inline CSS and the column-width script from skripAturLebarLembarHitung. That
 * script runs in the browser, keeps every table's colgroup widths in step and remembers them in
 * localStorage. buildStockHtml instead groups goods by product type and jenis through
 * UrutanKelompokProduk, writes one table per group and hands the result to buildReportHtml.
 */
package snr.keikopos.feature.laporan.html_builder

import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.models.v_BarangModel

/**
 * Jumlah baris per tabel (kolom kiri atau kanan) pada satu lembar hitung stok.
 */
private const val BARIS_PER_TABEL_HITUNG_STOK = 47

/**
 * Lembar hitung stok untuk hitung fisik stok opname, berlembar A4 portrait.
 *
 * Barang dengan stocked=0 tidak ikut. Barang diurutkan per jenis, lalu nama, lalu kode; setiap
 * pergantian jenis diberi baris judul jenis. Tiap lembar berisi dua tabel berdampingan
 * (kiri-kanan) masing-masing [BARIS_PER_TABEL_HITUNG_STOK] baris; baris yang tidak terisi
 * dicetak kosong.
 *
 * Lebar kolom bisa diatur di layar lewat skrip [skripAturLebarLembarHitung]; panel pengaturnya
 * tidak ikut tercetak.
 *
 * @param jenisNamaMap Map kode jenis ke nama jenis (misal "B1" → "Sayuran").
 * @param tampilkanLokasi Jika true, cetak kolom LOK di samping Satuan.
 */
fun buildLembarPerhitunganStokHtml(
    subtitle: String,
    items: List<v_BarangModel>,
    infoBlocks: List<String> = emptyList(),
    companyName: String = "",
    companyAddress: String = "",
    companyPhone: String = "",
    jenisNamaMap: Map<String, String> = emptyMap(),
    tampilkanLokasi: Boolean = false
): String {
    // Goods with a null stocked flag count as stocked and stay in; only an explicit 0 drops them.
    // Null jenis and nama sort as empty strings, so goods without a jenis come first, and kode
    // breaks ties between equal names.
    val itemsHitung = items
        .filter { (it.stocked ?: 1) != 0 }
        .sortedWith(compareBy({ it.jenis ?: "" }, { it.nama ?: "" }, { it.kode }))
    // Category titles take up table rows just like goods, so a title uses one of the 47 rows of a
    // column. When a category runs past the end of a column, its title is not repeated at the top
    // of the next column.
    val baris = buildList {
        // Starts as null rather than empty, so the first item always counts as a change of jenis,
        // even when its jenis is blank.
        var jenisSebelum: String? = null
        for (item in itemsHitung) {
            val kodeJenis = item.jenis ?: ""
            if (kodeJenis != jenisSebelum) {
                jenisSebelum = kodeJenis
                // Goods with a blank jenis still reset the tracker but get no title row. A code
                // missing from jenisNamaMap is printed as the raw code.
                if (kodeJenis.isNotBlank()) {
                    add(BarisLembarHitung.Judul(jenisNamaMap[kodeJenis] ?: kodeJenis))
                }
            }
            add(BarisLembarHitung.Item(item))
        }
    }
    // 94 baris per lembar = 2 kolom × 47 baris.
    val lembarBarangList = baris.chunked(94).ifEmpty { listOf(emptyList()) }
    // Both variants sum to 100 percent (18+52+9+9+12 and 20+58+10+12). The script treats these
    // colgroup widths as the defaults that its Auto button restores.
    val headerCols = if (tampilkanLokasi) listOf(
        "Kode" to "18%",
        "Nama" to "52%",
        "Satuan" to "9%",
        "LOK" to "9%",
        "Stok" to "12%"
    ) else listOf(
        "Kode" to "20%",
        "Nama" to "58%",
        "Satuan" to "10%",
        "Stok" to "12%"
    )

    // Each chunk becomes one sheet, and an empty item list still yields one blank sheet. With 100
    // rows the chunks hold 94 and 6. The second sheet then has 6 filled rows in the left table, 41
    // blank rows below them and an entirely blank right table, and its subtitle ends with
    // "Lanjutan 2".
    val body = buildString {
        lembarBarangList.forEachIndexed { idxLembar, lembarItems ->
            val kolomKiri = lembarItems.take(BARIS_PER_TABEL_HITUNG_STOK)
            // The left table takes the first 47 rows of the chunk and the right table takes the
            // rest, which is at most 47 because chunks hold 94.
            val kolomKanan = lembarItems.drop(BARIS_PER_TABEL_HITUNG_STOK)

            append("<div class=\"sheet\">")
            append("<div class=\"hdr\">")
            // Company name, address and phone appear only when non-blank. Address and phone are
            // joined by a middle dot, so either can appear alone.
            if (companyName.isNotBlank()) append("<div class=\"co\">${escHtml(companyName)}</div>")
            val alamat = listOfNotNull(companyAddress.takeIf { it.isNotBlank() }, companyPhone.takeIf { it.isNotBlank() })
            if (alamat.isNotEmpty()) append("<div class=\"addr\">${escHtml(alamat.joinToString(" · "))}</div>")
            append("<div class=\"ttl\">LEMBAR HITUNG STOK</div>")
            // Combines the subtitle, every info block and, from the second sheet on, a one-based
            // continuation label. The first sheet has index 0 and gets no label.
            val keterangan = buildList {
                if (subtitle.isNotBlank()) add(subtitle)
                addAll(infoBlocks)
                if (idxLembar > 0) add("Lanjutan ${idxLembar + 1}")
            }.joinToString(" · ")
            if (keterangan.isNotBlank()) append("<div class=\"sub\">${escHtml(keterangan)}</div>")
            append("</div>")

            append("<div class=\"kolom\">")
            // Both tables of a sheet get the same colgroup and headers. The script relies on this
            // when it copies widths read from the first table to all tables.
            listOf(kolomKiri, kolomKanan).forEach { kolomItems ->
                // Kelas "resizable" dipakai skrip pengatur lebar; lebar kolom diatur lewat colgroup.
                append("<table class=\"resizable\" data-lembar=\"1\"><colgroup>")
                headerCols.forEach { (_, lebar) -> append("<col style=\"width:$lebar\">") }
                append("</colgroup><thead><tr>")
                headerCols.forEach { (judul, _) -> append("<th>${escHtml(judul)}</th>") }
                append("</tr></thead><tbody>")
                // Always emits exactly 47 rows, whatever the content, so every table has the same
                // height. Rows past the end of the column's list are printed blank.
                for (i in 0 until BARIS_PER_TABEL_HITUNG_STOK) {
                    val b = kolomItems.getOrNull(i)
                    append("<tr>")
                    when (b) {
                        // Blank rows repeat one empty cell per header column, so both the four-
                        // and five-column layouts stay aligned.
                        null -> repeat(headerCols.size) { append("<td>&nbsp;</td>") }
                        is BarisLembarHitung.Judul -> {
                            // A title row spans all columns, using headerCols.size whether or not
                            // the LOK column is shown.
                            append("<td class=\"jenis\" colspan=\"${headerCols.size}\">")
                            append(escHtml(b.namaJenis))
                            append("</td>")
                        }
                        is BarisLembarHitung.Item -> {
                            val item = b.barang
                            append("<td>${escHtml(item.kode)}</td>")
                            append("<td>${escHtml(item.nama ?: "")}</td>")
                            append("<td>${escHtml(item.satuan ?: "")}</td>")
                            if (tampilkanLokasi) {
                                append("<td>${escHtml(item.lokasi ?: "")}</td>")
                            }
                            // The Stok column gets an empty, tinted cell; the stored stok value is
                            // not printed on this sheet.
                            append("<td class=\"fisik\">&nbsp;</td>")
                        }
                    }
                    append("</tr>")
                }
                append("</tbody></table>")
            }
            append("</div>")
            append("</div>")
        }
    }

    // Unlike buildStockHtml, this page is assembled here in full, carrying the A4 portrait page
    // rule, the two-column layout CSS and the width script.
    return buildString {
        append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/>")
        append("<title>LEMBAR HITUNG STOK FISIK</title>")
        append("<style>")
        append("@page{size:A4 portrait;margin:10mm;}")
        append("*{box-sizing:border-box;}")
        append("body{font-family:'Segoe UI',Arial,sans-serif;font-size:8pt;margin:0;padding:0;color:#111;background:#e0e0e0;}")
        append(".sheet{background:white;width:100%;max-width:190mm;margin:6px auto;padding:2mm 0;box-shadow:0 2px 12px rgba(0,0,0,0.15);}")
        // Every sheet after the first starts on a new printed page.
        append(".sheet+.sheet{page-break-before:always;margin-top:6px;}")
        append(".hdr{text-align:center;border-bottom:1.5px solid #1a237e;padding-bottom:1mm;margin-bottom:1.5mm;}")
        append(".hdr .co{font-size:10pt;font-weight:bold;color:#1a237e;}")
        append(".hdr .addr{font-size:7pt;color:#555;}")
        append(".hdr .ttl{font-size:11pt;font-weight:bold;color:#1a237e;margin-top:0.5mm;}")
        append(".hdr .sub{font-size:7.5pt;color:#666;}")
        append(".kolom{display:flex;gap:8mm;align-items:flex-start;}")
        append(".kolom table{width:calc(50% - 4mm);border-collapse:collapse;table-layout:fixed;}")
        // Cells never wrap, and long text is cut with an ellipsis, so every row keeps its fixed
        // height and the 47-row tables stay the same size.
        append("th,td{border:1px solid #999;padding:0.4mm 1mm;height:5.2mm;vertical-align:middle;white-space:nowrap;overflow:hidden;text-overflow:ellipsis;}")
        append("th{background:#eef3fb;font-size:7.5pt;color:#1a237e;height:5mm;text-align:left;}")
        append("td.fisik{background:#fffdf5;}")
        append("td.jenis{background:#dde7f7;font-weight:bold;color:#1a237e;font-size:8pt;}")
        // Tambahan di bawah ini = pengatur lebar kolom (skripAturLebarLembarHitung).
        append("table.resizable th.rz{position:relative;cursor:col-resize;}")
        append("table.resizable th.rz::after{content:'';position:absolute;top:0;right:0;width:4px;height:100%;border-right:1px dashed rgba(26,35,126,.35);}")
        // During a drag the script adds rzAktif to body, which blocks text selection and keeps the
        // resize cursor even when the pointer leaves the header.
        append("body.rzAktif{-webkit-user-select:none;user-select:none;cursor:col-resize;}")
        // The panel and its buttons carry the ctrl class, so they show on screen but are hidden in
        // print.
        append(".ctrl{display:block;}@media print{.ctrl{display:none!important;}}")
        append("</style></head><body>")
        append(body)
        // The script reads its default widths from the first table's colgroup before applying any
        // stored widths. Auto therefore restores the percentages written above, not the saved
        // ones.
        append(skripAturLebarLembarHitung())
        append("</body></html>")
    }
}

/**
 * Skrip pengatur lebar kolom lembar hitung: panel "Kolom/Lebar" + garis seret di tepi kanan
 * setiap judul kolom.
 *
 * Lebar diterapkan ke colgroup semua tabel "resizable" sekaligus. Sisa lebar kolom yang diubah
 * dibagikan proporsional ke kolom lain sehingga total tetap 100%, dengan lebar minimum 4% per
 * kolom. Lebar disimpan di localStorage dengan kunci dari kombinasi judul kolom; tombol "Auto"
 * mengembalikan lebar bawaan.
 */
private fun skripAturLebarLembarHitung(): String {
    // atur clamps the new width between 4 and 100 − 4×(N−1) percent, then spreads the difference
    // over the other columns. When widening, each other column gives way in proportion to its room
    // above 4 percent. For example, with widths 18, 52, 9, 9, 12 and column 0 set to 28, the room
    // is 48+5+5+8=66. The others become about 44.73, 8.24, 8.24 and 10.79, and the total stays
    // 100. When narrowing, the others grow in proportion to their own width. A drag converts
    // pixels into percent of the table width, so 20px on a 400px table adds 5 percent.
    return """<script>
document.addEventListener('DOMContentLoaded',function(){
var T=Array.prototype.slice.call(document.querySelectorAll('table.resizable'));
if(!T.length)return;
var K=Array.prototype.slice.call(T[0].querySelectorAll('thead th'));
var N=K.length;
if(!N)return;
var KEY='keiko.lembarhitung.kolom.v1|'+K.map(function(t){return t.textContent.trim();}).join('|');
function bacal(){var c=T[0].querySelector('colgroup').children,a=[];for(var i=0;i<N;i++){var w=parseFloat(c[i].style.width);a.push(isFinite(w)?w:100/N);}return a;}
var DEF=bacal(),AI=DEF.slice(),DR=null;
function lebarTabel(t){var w=t.getBoundingClientRect().width;return w>0?w:1;}
function normal(a){var s=0,i;for(i=0;i<a.length;i++)s+=a[i];if(!(s>0))return DEF.slice();var o=[];for(i=0;i<a.length;i++)o.push(a[i]*100/s);return o;}
function pasang(a){AI=a.slice();T.forEach(function(t){var cg=t.querySelector('colgroup');if(!cg||cg.children.length!==N)return;for(var i=0;i<N;i++){cg.children[i].style.width=a[i].toFixed(2)+'%';}});}
function simpan(){try{localStorage.setItem(KEY,JSON.stringify(AI));}catch(e){}}
function hapusSimpan(){try{localStorage.removeItem(KEY);}catch(e){}}
function isiPanel(){var i=parseInt(SEL.value,10);if(isNaN(i)||i<0||i>=N){VAL.value='';return;}VAL.value=Math.round(AI[i]/100*lebarTabel(T[0]));}
function atur(i,persen){var MIN=4,a=bacal(),b=a.slice(),j;
persen=Math.max(MIN,Math.min(persen,100-MIN*(N-1)));
var sisa=persen-a[i];b[i]=persen;
// Sisa lebar dibagikan ke kolom LAIN secara PROPORSIONAL (bukan menumpuk ke satu tetangga), dan
// total selalu tetap 100% supaya geometri A4 tidak berubah. Normalisasi ulang DILARANG: kolom yang
// sudah menyentuh batas 4% akan ikut menyusut lagi dan batasnya jebol.
if(sisa>0){var ruang=0;for(j=0;j<N;j++)if(j!==i&&b[j]>MIN)ruang+=b[j]-MIN;
if(ruang>0){var ambil=Math.min(sisa,ruang);for(j=0;j<N;j++){if(j===i)continue;var r=b[j]-MIN;if(r>0)b[j]-=ambil*r/ruang;}}}
else if(sisa<0){var tot=0;for(j=0;j<N;j++)if(j!==i)tot+=b[j];
if(tot>0){var beri=-sisa;for(j=0;j<N;j++){if(j===i)continue;b[j]+=beri*b[j]/tot;}}}
pasang(b);simpan();isiPanel();}
function mulai(th,e){e.preventDefault();DR={i:th.cellIndex,x:e.clientX,w:lebarTabel(th.closest('table')),a:bacal()};document.body.classList.add('rzAktif');}
document.addEventListener('mousemove',function(e){if(!DR)return;atur(DR.i,DR.a[DR.i]+(e.clientX-DR.x)/DR.w*100);});
document.addEventListener('mouseup',function(){DR=null;document.body.classList.remove('rzAktif');});
T.forEach(function(t){Array.prototype.slice.call(t.querySelectorAll('thead th')).forEach(function(th){
th.classList.add('rz');th.title='Tarik garis di tepi kanan judul = atur lebar kolom';
th.addEventListener('mousedown',function(e){mulai(th,e);});});});
var PN=document.createElement('div');PN.className='ctrl';
PN.style.cssText='max-width:190mm;margin:6px auto;background:#f0f0f0;border:1px solid #ddd;border-radius:4px;padding:4px 8px;display:flex;flex-wrap:wrap;gap:6px;align-items:center;font-size:9pt;font-family:Segoe UI,Arial,sans-serif;';
var L1=document.createElement('span');L1.textContent='Kolom:';PN.appendChild(L1);
var SEL=document.createElement('select');SEL.style.cssText='padding:2px 4px;font-size:9pt;';
SEL.appendChild(new Option('— pilih kolom —',''));
for(var c=0;c<N;c++)SEL.appendChild(new Option(K[c].textContent.trim(),''+c));
PN.appendChild(SEL);
var L2=document.createElement('span');L2.textContent='Lebar:';PN.appendChild(L2);
var VAL=document.createElement('input');VAL.type='number';VAL.min='24';VAL.step='5';VAL.style.cssText='width:70px;padding:2px 4px;font-size:9pt;';
PN.appendChild(VAL);
var L3=document.createElement('span');L3.textContent='px';PN.appendChild(L3);
var OK=document.createElement('button');OK.className='ctrl';OK.textContent='Terapkan';OK.style.cssText='padding:3px 10px;font-size:9pt;cursor:pointer;';
PN.appendChild(OK);
var RS=document.createElement('button');RS.className='ctrl';RS.textContent='Auto';RS.title='Kembali ke lebar bawaan lembar hitung';RS.style.cssText='padding:3px 10px;font-size:9pt;cursor:pointer;';
PN.appendChild(RS);
var PT=document.createElement('span');PT.textContent='atau tarik garis putus-putus di tepi kanan judul kolom';PT.style.cssText='color:#666;';
PN.appendChild(PT);
SEL.onchange=isiPanel;
OK.onclick=function(){var i=parseInt(SEL.value,10);if(isNaN(i)||i<0||i>=N){SEL.focus();return;}var px=parseFloat(VAL.value);if(!(px>0))return;atur(i,px/lebarTabel(T[0])*100);};
RS.onclick=function(){hapusSimpan();pasang(DEF);isiPanel();};
var SH=document.querySelector('.sheet');
if(SH&&SH.parentNode)SH.parentNode.insertBefore(PN,SH);else document.body.insertBefore(PN,document.body.firstChild);
var MUAT=null;try{MUAT=JSON.parse(localStorage.getItem(KEY)||'null');}catch(e){}
if(MUAT&&MUAT.length===N)pasang(normal(MUAT));
isiPanel();
});
</script>"""
}

/**
 * Laporan stok opname biasa.
 *
 * @param jenisNamaMap Map kode jenis ke nama jenis (misal "B1" → "Sayuran").
 * @param perhitungan  Jika true, tampilkan kolom Stok beserta kolom Stok Fisik dan Selisih kosong
 *                     (tanpa HPP/Harga), dan barang dengan stocked=0 tidak ikut.
 */
fun buildStockHtml(
    title: String,
    subtitle: String,
    items: List<v_BarangModel>,
    showNilai: Boolean = false,
    jenisNamaMap: Map<String, String> = emptyMap(),
    perhitungan: Boolean = false,
    companyName: String = "",
    companyAddress: String = "",
    companyPhone: String = "",
    tampilkanLokasi: Boolean = false
): String {
    // A null status counts as active; only status 0 is excluded. In counting mode (perhitungan),
    // goods with stocked 0 are dropped too; in normal mode stocked is ignored.
    val sorted = items.filter { (it.status ?: 1) != 0 }
        .filter { !perhitungan || (it.stocked ?: 1) != 0 }   // stocked=0 tidak muncul di lembar hitung
        .sortedWith(compareBy({ it.nama ?: "" }, { it.kode })) // global sort: NAMA, fallback KODE
    // The goods are sorted by nama then kode before grouping. kelompokkan receives selectors for
    // product type and jenis. The loops below destructure its result as type keys paired with
    // (jenis key, goods) groups.
    val grouped = UrutanKelompokProduk.kelompokkan(
        sorted,
        tipeProduk = { it.tipeProduk },
        jenis = { it.jenis }
    )
    // Type keys not in this map are printed as they are.
    val labelTipe = mapOf(
        "BAHAN_BAKU"   to "BAHAN BAKU",
        "BARANG_JADI"  to "BARANG JADI",
        "PERSEDIAAN"   to "PERSEDIAAN"
    )
    // Counting-mode widths add up to 100 percent in both cases: 10+45+8+12+18+7 without LOK, and
    // 10+39+8+6+12+18+7 with it.
    val lebarNamaHitung = if (tampilkanLokasi) "39%" else "45%"
    val body = buildString {
        grouped.forEach { (tipeK, jenisGroups) ->
            val tipeLabel = labelTipe[tipeK] ?: tipeK
            append("<div style=\"margin-top:6px;font-weight:bold;font-size:10pt;color:#1a237e;\">TIPE PRODUK : ${escHtml(tipeLabel)}</div>")
            jenisGroups.forEach { (jenisK, prods) ->
                if (prods.isNotEmpty()) {
                    // A jenis code missing from jenisNamaMap leaves the name blank, so the heading
                    // ends with the code followed by a bare dash.
                    val namaJenis = jenisNamaMap[jenisK] ?: ""
                    append("<div style=\"margin:2px 0 2px 0px;font-weight:bold;font-size:10pt;color:#1a237e;\">JENIS : ${escHtml(jenisK)} - ${escHtml(namaJenis)}</div>")
                    append("<table class=\"resizable\"><thead><tr>")
                    append("<th style=\"width:10%\">Kode</th>")
                    if (perhitungan) {
                        append("<th style=\"width:$lebarNamaHitung\">Nama</th>")
                        append("<th style=\"width:8%\">Sat</th>")
                        if (tampilkanLokasi) append("<th style=\"width:6%\">LOK</th>")
                        append("<th style=\"width:12%\" class=\"right\">Stok</th>")
                        append("<th style=\"width:18%\">Stok Fisik</th>")
                        append("<th style=\"width:7%\">Selisih</th>")
                    } else {
                        // Normal-mode widths total 85 percent and reach 100 only when the 15
                        // percent Nilai column is added.
                        append("<th style=\"width:40%\">Nama</th>")
                        append("<th style=\"width:7%\">Sat</th>")
                        append("<th style=\"width:10%\" class=\"right\">HPP</th>")
                        append("<th style=\"width:10%\" class=\"right\">Harga</th>")
                        append("<th style=\"width:8%\" class=\"right\">Stok</th>")
                        if (showNilai) append("<th style=\"width:15%\" class=\"right\">Nilai</th>")
                    }
                    append("</tr></thead><tbody>")
                    prods.forEach { p ->
                        val nilai = (p.hpp ?: 0.0) * (p.stok ?: 0.0)
                        append("<tr>")
                        append("<td>${escHtml(p.kode)}</td>")
                        append("<td>${escHtml(p.nama ?: "")}</td>")
                        append("<td>${escHtml(p.satuan ?: "")}</td>")
                        // The LOK cell sits after Sat and before Stok, matching the header order.
                        // It exists only in counting mode, so tampilkanLokasi has no effect in
                        // normal mode.
                        if (perhitungan && tampilkanLokasi) append("<td>${escHtml(p.lokasi ?: "")}</td>")
                        // In counting mode HPP, Harga and Nilai are never printed. The row carries
                        // stok followed by empty Stok Fisik and Selisih cells, matching the seven-
                        // or six-column header.
                        if (perhitungan) {
                            append("<td class=\"right\">${formatReportNumber(p.stok ?: 0.0)}</td>")
                            append("<td></td>")
                            append("<td></td>")
                        } else {
                            append("<td class=\"right\">${formatReportNumber(p.hpp ?: 0.0)}</td>")
                            append("<td class=\"right\">${formatReportNumber(p.harga ?: 0.0)}</td>")
                            append("<td class=\"right\">${formatReportNumber(p.stok ?: 0.0)}</td>")
                            if (showNilai) append("<td class=\"right\">${formatReportNumber(nilai)}</td>")
                        }
                        append("</tr>")
                    }
                    append("</tbody></table>")
                }
            }
        }
    }
    // The group tables go to buildReportHtml as tableHtml, together with the title, subtitle and
    // company details, and its result is returned unchanged.
    return buildReportHtml(
        title = title,
        subtitle = subtitle,
        tableHtml = body,
        companyName = companyName,
        companyAddress = companyAddress,
        companyPhone = companyPhone
    )
}
