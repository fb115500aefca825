/*
 * Turns formula text for report columns into a token list, hands it to ParserEkspresi to build an
 * Ekspresi tree, and evaluates that tree against either one row of cell values or a group of rows.
 * Values are NilaiEkspresi: Num, Teks, or Kosong for empty. The helpers keNum and kondisi convert
 * them to a number or a truth value. Length, token-count and bracket-depth limits are enforced
 * during tokenising, before any parsing. The Lingkup variant decides whether a bare column
 * reference is allowed (row) or an aggregate is required (group). Every error is raised as
 * GalatEkspresi carrying one of the EXPR_* codes.
 */
package snr.keikopos.feature.laporan.custom

import snr.keikopos.feature.laporan.generator.formatReportNumber

/** Kode jenis error ekspresi. */
const val EXPR_PARSE = "EXPR_PARSE"
const val EXPR_UNKNOWN_ID = "EXPR_UNKNOWN_ID"
/**
 * In this file only the bracket-depth check in tokenisasi raises this code; every other error uses
 * EXPR_PARSE.
 */
const val EXPR_TOO_DEEP = "EXPR_TOO_DEEP"

/** Batas panjang, jumlah token, dan kedalaman kurung ekspresi. */
private const val MAKS_PANJANG = 500
private const val MAKS_TOKEN = 200
/**
 * Caps the running count of open '(' during tokenisasi, not the total number of brackets.
 */
internal const val MAKS_KURUNG = 32

/** Fungsi agregat — hanya sah pada kolom turunan lingkup GRUP. */
val FUNSI_AGGREGAT = setOf("SUM", "COUNT", "AVG", "MIN", "MAX")
@JvmField
internal val NAMA_FUNGSI = FUNSI_AGGREGAT + setOf("ROUND", "IF")
@JvmField
internal val KATA_OPERATOR = setOf("AND", "OR", "NOT")
/**
 * Two-character symbols are tried before single ones, so "<=" stays one token instead of "<"
 * followed by "=".
 */
private val SIMBOL_DUA_HURUF = setOf("<=", ">=", "==", "!=", "&&", "||")
private val SIMBOL_SATU_HURUF = "+-*/(),<>=!"
/**
 * Matches an optional minus, a zero and another digit, e.g. "007" or "-05", but not "0", "0.5" or
 * "10".
 */
private val POLA_ANGKA_AWAL_NOL = Regex("^-?0\\d")

/** Nilai mentah sel (parse sesuai tipe render); gagal parse → [NilaiEkspresi.Teks]. */
fun nilaiMentah(tipe: KolomTipe, teks: String): NilaiEkspresi {
    // Whitespace-only text also counts as blank and becomes Kosong whatever the column type.
    if (teks.isBlank()) return NilaiEkspresi.Kosong
    return when (tipe) {
        KolomTipe.UANG, KolomTipe.QTY -> {
            // Angka berawal nol tetap teks agar nol di depan terjaga.
            if (POLA_ANGKA_AWAL_NOL.containsMatchIn(teks)) NilaiEkspresi.Teks(teks)
            else teks.toDoubleOrNull()?.let { NilaiEkspresi.Num(it) } ?: NilaiEkspresi.Teks(teks)
        }
        KolomTipe.TEKS, KolomTipe.TANGGAL -> NilaiEkspresi.Teks(teks)
    }
}

/** Nilai numerik; Teks tak-angka dan [NilaiEkspresi.Kosong] → 0. */
private fun keNum(n: NilaiEkspresi): Double = when (n) {
    is NilaiEkspresi.Num -> n.nilai
    is NilaiEkspresi.Teks -> n.nilai.toDoubleOrNull() ?: 0.0
    // Kosong and non-numeric Teks such as "abc" both count as 0.0 in arithmetic.
    NilaiEkspresi.Kosong -> 0.0
}

/** Truth AND/OR/NOT/IF: Num ≠ 0, Teks non-empty, Kosong → false. */
private fun kondisi(n: NilaiEkspresi): Boolean = when (n) {
    is NilaiEkspresi.Num -> n.nilai != 0.0
    is NilaiEkspresi.Teks -> n.nilai.isNotEmpty()
    // Only the representation matters, so Teks("0") is true because it is non-empty, while
    // Num(0.0) is false.
    NilaiEkspresi.Kosong -> false
}

/** Tampilan nilai turunan: Kosong → "", Teks → teks, Num → formatReportNumber. */
fun tampilNilai(n: NilaiEkspresi, tipe: KolomTipe): String = when (n) {
    NilaiEkspresi.Kosong -> ""
    is NilaiEkspresi.Teks -> n.nilai
    is NilaiEkspresi.Num -> when (tipe) {
        KolomTipe.UANG, KolomTipe.QTY -> formatReportNumber(n.nilai)
        KolomTipe.TEKS, KolomTipe.TANGGAL -> formatReportNumber(n.nilai)
    }
}

// ---- Tokenizer ----

private fun tokenisasi(sumber: String): List<Token> {
    // The raw character count is checked before scanning, so spaces count toward the limit.
    if (sumber.length > MAKS_PANJANG) {
        throw GalatEkspresi(EXPR_PARSE, "ekspresi terlalu panjang (${sumber.length} > $MAKS_PANJANG karakter)")
    }
    val hasil = mutableListOf<Token>()
    var i = 0
    while (i < sumber.length) {
        val c = sumber[i]
        when {
            c.isWhitespace() -> i++
            // String literal: "..." dengan backslash meloloskan karakter berikutnya.
            c == '"' -> {
                val mulai = i
                // Skips the opening quote; the token's position stays at mulai, the quote itself.
                i++
                val sb = StringBuilder()
                var tertutup = false
                while (i < sumber.length) {
                    val ch = sumber[i]
                    when {
                        // A backslash copies the next character literally, so \" and \\ become "
                        // and \. A lone backslash at the very end falls to the else branch, so the
                        // loop ends without a closing quote and the error below is raised.
                        ch == '\\' && i + 1 < sumber.length -> {
                            sb.append(sumber[i + 1])
                            i += 2
                        }
                        ch == '"' -> {
                            tertutup = true
                            i++
                            break
                        }
                        else -> {
                            sb.append(ch)
                            i++
                        }
                    }
                }
                if (!tertutup) throw GalatEkspresi(EXPR_PARSE, "string tidak tertutup pada posisi $mulai")
                hasil += Token(JenisToken.TEKS, sb.toString(), mulai)
            }
            // Angka: diawali digit, berisi digit dan paling banyak satu '.'.
            c.isDigit() -> {
                val mulai = i
                // Scans greedily over digits and dots, so "1.2.3" is rejected below while "5."
                // passes here as the text "5.". A leading minus is not part of the number; it
                // comes out as a separate symbol.
                while (i < sumber.length && (sumber[i].isDigit() || sumber[i] == '.')) i++
                val teks = sumber.substring(mulai, i)
                if (teks.count { it == '.' } > 1) {
                    throw GalatEkspresi(EXPR_PARSE, "angka tidak sah '$teks' pada posisi $mulai")
                }
                hasil += Token(JenisToken.ANGKA, teks, mulai)
            }
            // Identifier/fungsi/keyword: huruf atau '_' lalu huruf, digit, atau '_'.
            c.isLetter() || c == '_' -> {
                val mulai = i
                // AND, OR, NOT and function names also come out as NAMA tokens, identical to
                // column names at this stage.
                while (i < sumber.length && (sumber[i].isLetterOrDigit() || sumber[i] == '_')) i++
                hasil += Token(JenisToken.NAMA, sumber.substring(mulai, i), mulai)
            }
            else -> {
                // The substring is clamped at the end of the source, so a final character yields a
                // one-character string.
                val dua = sumber.substring(i, minOf(i + 2, sumber.length))
                when {
                    dua in SIMBOL_DUA_HURUF -> {
                        hasil += Token(JenisToken.SIMBOL, dua, i)
                        i += 2
                    }
                    c in SIMBOL_SATU_HURUF -> {
                        hasil += Token(JenisToken.SIMBOL, c.toString(), i)
                        i++
                    }
                    else -> throw GalatEkspresi(EXPR_PARSE, "karakter tak dikenal '$c' pada posisi $i")
                }
            }
        }
    }
    // Cap kedalaman kurung.
    var kedalaman = 0
    // Walks the finished tokens once: each "(" raises the depth and each ")" lowers it. For
    // example, "((a))" peaks at 2 and would fail only past MAKS_KURUNG.
    hasil.forEach { t ->
        if (t.jenis == JenisToken.SIMBOL) {
            when (t.teks) {
                "(" -> if (++kedalaman > MAKS_KURUNG) {
                    throw GalatEkspresi(
                        EXPR_TOO_DEEP,
                        "kurung bersarang lebih dari $MAKS_KURUNG (posisi ${t.pos})"
                    )
                }
                ")" -> kedalaman--
            }
        }
    }
    // The token count is checked after the depth check, so an over-deep expression reports
    // EXPR_TOO_DEEP even when it also has too many tokens.
    if (hasil.size > MAKS_TOKEN) {
        throw GalatEkspresi(EXPR_PARSE, "ekspresi terlalu banyak token (${hasil.size} > $MAKS_TOKEN)")
    }
    return hasil
}

// ---- Parser ----

/**
 * Parse ekspresi dengan validasi identifier terhadap [dikenal]. Lempar [GalatEkspresi] bila ekspresi tak sah.
 */
fun parseEkspresi(teks: String, dikenal: Set<String>): Ekspresi =
    ParserEkspresi(tokenisasi(teks), dikenal).parse()

/** Set nama kolom yang dirujuk ekspresi. */
fun identifikasiEkspresi(e: Ekspresi): Set<String> = when (e) {
    is Ekspresi.Kolom -> setOf(e.nama)
    is Ekspresi.Fungsi -> e.argumen.filterNotNull().flatMap { identifikasiEkspresi(it) }.toSet()
    is Ekspresi.Negasi -> identifikasiEkspresi(e.anak)
    is Ekspresi.Tidak -> identifikasiEkspresi(e.anak)
    is Ekspresi.Binair -> identifikasiEkspresi(e.kiri) + identifikasiEkspresi(e.kanan)
    else -> emptySet()
}

/** Ekspresi mengandung fungsi agregat. */
fun adaFungsiAgregat(e: Ekspresi): Boolean = when (e) {
    is Ekspresi.Fungsi -> e.nama in FUNSI_AGGREGAT || e.argumen.filterNotNull().any { adaFungsiAgregat(it) }
    is Ekspresi.Negasi -> adaFungsiAgregat(e.anak)
    is Ekspresi.Tidak -> adaFungsiAgregat(e.anak)
    is Ekspresi.Binair -> adaFungsiAgregat(e.kiri) || adaFungsiAgregat(e.kanan)
    else -> false
}

// ---- Evaluator ----

/** Evaluasi ekspresi baris — [Ekspresi.Kolom] = nilai sel baris. */
fun evaluasiBaris(e: Ekspresi, baris: Map<String, NilaiEkspresi>): NilaiEkspresi =
    evaluasi(e, Lingkup.Baris(baris))

/** Evaluasi ekspresi grup — fungsi agregat memakai baris anggota grup; kolom berdiri sendiri tidak sah. */
fun evaluasiGrup(e: Ekspresi, baris: List<Map<String, NilaiEkspresi>>): NilaiEkspresi =
    evaluasi(e, Lingkup.Grup(baris))

/**
 * An empty string literal evaluates to Kosong. A column missing from the row map also gives
 * Kosong. Negation goes through keNum, so -"abc" gives Num(-0.0). NOT always returns Num(1.0) or
 * Num(0.0).
 */
private fun evaluasi(e: Ekspresi, l: Lingkup): NilaiEkspresi = when (e) {
    is Ekspresi.Angka -> NilaiEkspresi.Num(e.nilai)
    is Ekspresi.Teks -> if (e.nilai.isEmpty()) NilaiEkspresi.Kosong else NilaiEkspresi.Teks(e.nilai)
    is Ekspresi.Kolom -> when (l) {
        is Lingkup.Baris -> l.nilai[e.nama] ?: NilaiEkspresi.Kosong
        is Lingkup.Grup -> throw GalatEkspresi(
            EXPR_PARSE,
            "kolom '${e.nama}' berdiri sendiri di lingkup GRUP — bungkus dengan fungsi agregat"
        )
    }
    is Ekspresi.Negasi -> NilaiEkspresi.Num(-keNum(evaluasi(e.anak, l)))
    is Ekspresi.Tidak -> NilaiEkspresi.Num(if (kondisi(evaluasi(e.anak, l))) 0.0 else 1.0)
    is Ekspresi.Binair -> evaluasiBinair(e, l)
    is Ekspresi.Fungsi -> evaluasiFungsi(e, l)
}

/**
 * AND and OR always return Num 1 or 0, never the operand itself. Any other operator evaluates both
 * sides before checking.
 */
private fun evaluasiBinair(e: Ekspresi.Binair, l: Lingkup): NilaiEkspresi {
    // Short-circuit: operan kanan tak dievaluasi bila kiri menentukan.
    if (e.op == "AND") {
        if (!kondisi(evaluasi(e.kiri, l))) return NilaiEkspresi.Num(0.0)
        return NilaiEkspresi.Num(if (kondisi(evaluasi(e.kanan, l))) 1.0 else 0.0)
    }
    if (e.op == "OR") {
        if (kondisi(evaluasi(e.kiri, l))) return NilaiEkspresi.Num(1.0)
        return NilaiEkspresi.Num(if (kondisi(evaluasi(e.kanan, l))) 1.0 else 0.0)
    }
    val a = evaluasi(e.kiri, l)
    val b = evaluasi(e.kanan, l)
    // In arithmetic only both sides Kosong gives Kosong; one empty side counts as 0, so Kosong + 5
    // is Num(5). Comparisons go to banding, so Kosong == Kosong is 1.
    if (a is NilaiEkspresi.Kosong && b is NilaiEkspresi.Kosong && e.op in setOf("+", "-", "*", "/")) return NilaiEkspresi.Kosong
    // Arithmetic converts each side with keNum, so Teks("3") + 2 gives Num(5) and Teks("x") + 2
    // gives Num(2).
    return when (e.op) {
        "+" -> NilaiEkspresi.Num(keNum(a) + keNum(b))
        "-" -> NilaiEkspresi.Num(keNum(a) - keNum(b))
        "*" -> NilaiEkspresi.Num(keNum(a) * keNum(b))
        "/" -> {
            // A zero divisor, including Kosong or non-numeric text, gives Kosong, so 5 / Kosong
            // yields Kosong rather than an error.
            val penyebut = keNum(b)
            if (penyebut == 0.0) NilaiEkspresi.Kosong
            else {
                // Overflow such as 1e308 / 1e-10 gives infinity, which becomes Kosong below.
                val hasil = keNum(a) / penyebut
                // Hasil tak hingga → Kosong, bukan Num(∞).
                if (hasil.isFinite()) NilaiEkspresi.Num(hasil) else NilaiEkspresi.Kosong
            }
        }
        "==", "!=", "<", ">", "<=", ">=" -> NilaiEkspresi.Num(if (banding(e.op, a, b)) 1.0 else 0.0)
        else -> throw GalatEkspresi(EXPR_PARSE, "operator '${e.op}' tidak dikenal")
    }
}

/**
 * Compares numbers with numbers and text with text. Teks compares by String.compareTo, so "10" <
 * "9" is true. Teks("5") against Num(5) throws instead of converting either side.
 */
private fun banding(op: String, a: NilaiEkspresi, b: NilaiEkspresi): Boolean {
    // Sisi Kosong menjadi Teks("") bila lawannya Teks, selain itu Num(0).
    val aa = if (a is NilaiEkspresi.Kosong) {
        // For example, Kosong < Teks("a") becomes "" < "a", which is true; Kosong == Num(0) is
        // also true.
        if (b is NilaiEkspresi.Teks) NilaiEkspresi.Teks("") else NilaiEkspresi.Num(0.0)
    } else a
    val bb = if (b is NilaiEkspresi.Kosong) {
        if (a is NilaiEkspresi.Teks) NilaiEkspresi.Teks("") else NilaiEkspresi.Num(0.0)
    } else b
    return when {
        aa is NilaiEkspresi.Num && bb is NilaiEkspresi.Num -> {
            val x = aa.nilai
            val y = bb.nilai
            when (op) {
                "==" -> x == y
                "!=" -> x != y
                "<" -> x < y
                ">" -> x > y
                "<=" -> x <= y
                ">=" -> x >= y
                else -> false
            }
        }
        aa is NilaiEkspresi.Teks && bb is NilaiEkspresi.Teks -> {
            val x = aa.nilai
            val y = bb.nilai
            when (op) {
                "==" -> x == y
                "!=" -> x != y
                "<" -> x.compareTo(y) < 0
                ">" -> x.compareTo(y) > 0
                "<=" -> x.compareTo(y) <= 0
                ">=" -> x.compareTo(y) >= 0
                else -> false
            }
        }
        else -> throw GalatEkspresi(EXPR_PARSE, "perbandingan campur tipe angka vs teks tidak didukung")
    }
}

private fun evaluasiFungsi(e: Ekspresi.Fungsi, l: Lingkup): NilaiEkspresi = when (e.nama) {
    "IF" -> {
        // A null argument stands for '*', per the error text. Only the chosen branch is evaluated,
        // so the other branch cannot raise an error.
        val k = e.argumen[0] ?: throw GalatEkspresi(EXPR_PARSE, "IF: argumen ke-1 tidak boleh '*'")
        if (kondisi(evaluasi(k, l))) evaluasi(argWajib(e, 1), l) else evaluasi(argWajib(e, 2), l)
    }
    "ROUND" -> {
        // ROUND uses Math.rint, which rounds halves to even: ROUND(2.5) gives 2, ROUND(3.5) gives
        // 4, and ROUND(1.25, 1) gives 12.5 → 12 → 1.2.
        val x = keNum(evaluasi(argWajib(e, 0), l))
        // Presisi dibatasi 0..10.
        val nDesimal = if (e.argumen.size > 1) keNum(evaluasi(argWajib(e, 1), l)).toInt().coerceIn(0, 10) else 0
        // Builds 10^n by repeated multiplication, with n at most 10.
        val fak = powersOfTen(nDesimal)
        val hasil = Math.rint(x * fak) / fak
        // A huge x times the factor can overflow to infinity, which becomes Kosong instead of
        // Num(∞).
        if (hasil.isFinite()) NilaiEkspresi.Num(hasil) else NilaiEkspresi.Kosong
    }
    in FUNSI_AGGREGAT -> {
        // Aggregates in row scope throw here. Because member rows are evaluated in row scope
        // below, a nested aggregate such as SUM(SUM(x)) also throws.
        val grup = l as? Lingkup.Grup
            ?: throw GalatEkspresi(EXPR_PARSE, "fungsi agregat ${e.nama} hanya sah pada kolom turunan lingkup GRUP")
        // COUNT returns the number of member rows without evaluating its argument, so a '*'
        // argument is accepted.
        if (e.nama == "COUNT") NilaiEkspresi.Num(grup.baris.size.toDouble())
        else {
            val arg = argWajib(e, 0)
            val nilai = grup.baris.map { evaluasi(arg, Lingkup.Baris(it)) }
            agregasiNilai(e.nama, nilai)
        }
    }
    else -> throw GalatEkspresi(EXPR_PARSE, "fungsi '${e.nama}' tidak dikenal")
}

/**
 * An index past the end and a null '*' argument produce the same error.
 */
private fun argWajib(e: Ekspresi.Fungsi, i: Int): Ekspresi =
    e.argumen.getOrNull(i) ?: throw GalatEkspresi(EXPR_PARSE, "${e.nama}: argumen ke-${i + 1} tidak boleh '*'")

private fun powersOfTen(n: Int): Double {
    var f = 1.0
    repeat(n) { f *= 10.0 }
    return f
}

/** Agregasi [nama] (SUM/COUNT/AVG/MIN/MAX) atas nilai-nilai grup. */
fun agregasiNilai(nama: String, nilai: List<NilaiEkspresi>): NilaiEkspresi {
    // Only Num values feed SUM, AVG and the numeric MIN/MAX. For [Num 2, Teks "x", Kosong], SUM is
    // 2 and AVG is 2/1 = 2.
    val angka = nilai.mapNotNull { (it as? NilaiEkspresi.Num)?.nilai }
    return when (nama) {
        "COUNT" -> NilaiEkspresi.Num(nilai.size.toDouble())
        "SUM" -> NilaiEkspresi.Num(angka.sum())
        "AVG" -> if (angka.isEmpty()) NilaiEkspresi.Kosong else NilaiEkspresi.Num(angka.sum() / angka.size)
        "MIN", "MAX" -> {
            // If every non-empty value is Num, MIN and MAX compare numbers. Otherwise all
            // non-empty values are rendered as text with tampilNilai and compared as strings, so a
            // mix of Num and Teks yields Teks.
            val terisi = nilai.filter { it !is NilaiEkspresi.Kosong }
            if (terisi.isEmpty()) NilaiEkspresi.Kosong
            else if (terisi.size == angka.size) NilaiEkspresi.Num(if (nama == "MIN") angka.min() else angka.max())
            else {
                val teks = terisi.map { tampilNilai(it, KolomTipe.TEKS) }
                NilaiEkspresi.Teks(if (nama == "MIN") teks.min() else teks.max())
            }
        }
        else -> throw GalatEkspresi(EXPR_PARSE, "fungsi agregat '$nama' tidak dikenal")
    }
}
