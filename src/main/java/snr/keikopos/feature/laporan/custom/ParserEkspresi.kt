/*
 * Turns a token list into an Ekspresi tree by recursive descent, with one method per precedence
 * level that calls the next, tighter level for its operands. All methods share one cursor, pos,
 * which only moves forward as tokens are consumed, and kurung tracks how deeply parentheses are
 * currently open. parse is the entry point because only it checks, after the OR level returns,
 * that no tokens are left over. Every error is thrown as GalatEkspresi with a code, and because
 * the cursor is never reset, an instance serves a single parse.
 */
package snr.keikopos.feature.laporan.custom

/**
 * Recursive-descent parser: token list → [Ekspresi] AST.
 *   OR / AND > perbandingan > + - > * / > unary(NOT, -) > primary
 * Identifier yang tak ada di [dikenal] = galat sebelum eksekusi (EXPR_UNKNOWN_ID).
 * Kata operator tak boleh jadi nama kolom.
 */
internal class ParserEkspresi(
    private val token: List<Token>,
    private val dikenal: Set<String>,
) {
    /**
     * Index of the next unread token; it may equal token.size, where sekarang returns null.
     */
    private var pos = 0
    private var kurung = 0

    private fun sekarang(): Token? = token.getOrNull(pos)

    private fun galat(kode: String, pesan: String, posisi: Int? = null): Nothing =
        throw GalatEkspresi(kode, if (posisi != null) "$pesan (posisi $posisi)" else pesan)

    /**
     * Consumes the current token only on an exact text match, so callers can test for an optional
     * "(", ")" or "," in one step; at the end of input it returns false.
     */
    private fun makan(teks: String): Boolean {
        val t = sekarang() ?: return false
        if (t.teks == teks) { pos++; return true }
        return false
    }

    fun parse(): Ekspresi {
        val e = parseOr()
        // A leftover token means parsing stopped early; for example, "a b" parses a and then
        // reports b here.
        sekarang()?.let { galat("EXPR_PARSE", "token berlebih '${it.teks}'", it.pos) }
        return e
    }

    private fun parseOr(): Ekspresi {
        var kiri = parseAnd()
        // The loop builds left-associative chains, so a OR b OR c becomes OR(OR(a, b), c).
        while (sekarang()?.teks.let { it == "OR" || it == "||" }) {
            pos++
            kiri = Ekspresi.Binair("OR", kiri, parseAnd())
        }
        return kiri
    }

    private fun parseAnd(): Ekspresi {
        var kiri = parseCmp()
        while (sekarang()?.teks.let { it == "AND" || it == "&&" }) {
            pos++
            kiri = Ekspresi.Binair("AND", kiri, parseCmp())
        }
        return kiri
    }

    private fun parseCmp(): Ekspresi {
        val kiri = parseAdd()
        val t = sekarang()?.teks
        // A comparison is taken at most once, with no loop, so in "a < b < c" the second "<" stays
        // unread and parse reports it as an extra token.
        if (t != null && (t == "=" || t == "==" || t == "!=" || t == "<" || t == "<=" || t == ">" || t == ">=")) {
            pos++
            val op = if (t == "=") "==" else t
            return Ekspresi.Binair(op, kiri, parseAdd())
        }
        return kiri
    }

    private fun parseAdd(): Ekspresi {
        var kiri = parseMul()
        while (true) {
            val t = sekarang()?.teks ?: break
            if (t != "+" && t != "-") break
            // Because the result is folded into kiri, 10 - 3 - 2 gives (10 - 3) - 2 = 5.
            pos++
            kiri = Ekspresi.Binair(t, kiri, parseMul())
        }
        return kiri
    }

    private fun parseMul(): Ekspresi {
        var kiri = parseUnary()
        while (true) {
            val t = sekarang()?.teks ?: break
            if (t != "*" && t != "/") break
            pos++
            kiri = Ekspresi.Binair(t, kiri, parseUnary())
        }
        return kiri
    }

    private fun parseUnary(): Ekspresi {
        val t = sekarang()?.teks
        // The recursion allows stacked prefixes: "--x" becomes Negasi(Negasi(x)), and "-a * b"
        // becomes Negasi(a) * b because unary binds tighter than *.
        if (t == "-") { pos++; return Ekspresi.Negasi(parseUnary()) }
        if (t?.uppercase() == "NOT") { pos++; return Ekspresi.Tidak(parseUnary()) }
        return parsePrimary()
    }

    private fun parsePrimary(): Ekspresi {
        val t = sekarang() ?: galat("EXPR_PARSE", "ekspresi berakhir terlalu cepat")
        // kurung
        if (t.teks == "(" && t.jenis == JenisToken.SIMBOL) {
            // kurung is increased before the check, so the first "(" that takes the depth past
            // MAKS_KURUNG fails with EXPR_TOO_DEEP.
            pos++; kurung++
            if (kurung > MAKS_KURUNG) galat("EXPR_TOO_DEEP", "kurung bersarang lebih dari 32", t.pos)
            val e = parseOr()
            if (!makan(")")) galat("EXPR_PARSE", "kurung tutup tidak ada", t.pos)
            // The depth is decreased only after the matching ")" is consumed, which keeps sibling
            // groups such as "(a) + (b)" at depth 1 each.
            kurung--
            return e
        }
        // angka
        if (t.jenis == JenisToken.ANGKA) {
            pos++
            return Ekspresi.Angka(t.teks.toDouble())
        }
        // teks
        if (t.jenis == JenisToken.TEKS) {
            pos++
            return Ekspresi.Teks(t.teks)
        }
        // nama: fungsi / kata operator / kolom
        if (t.jenis == JenisToken.NAMA) {
            pos++
            val nama = t.teks
            val atas = nama.uppercase()
            // fungsi
            if (atas in NAMA_FUNGSI) {
                if (!makan("(")) galat("EXPR_PARSE", "fungsi $atas harus diikuti '('", t.pos)
                // A null entry stands for "*" in COUNT(*).
                val arg = mutableListOf<Ekspresi?>()
                if (!makan(")")) {
                    do {
                        // COUNT(*) → argumen null
                        val s = sekarang()
                        if (s?.teks == "*") {
                            pos++
                            if (atas != "COUNT") galat("EXPR_PARSE", "bintang '*' hanya sah di argumen COUNT", t.pos)
                            arg.add(null)
                        } else {
                            arg.add(parseOr())
                        }
                    } while (makan(","))
                    // Once the comma loop ends, only ")" is accepted; "SUM(a b" fails here and
                    // names b.
                    if (!makan(")")) galat("EXPR_PARSE", "diharapkan ',' atau ')' tetapi dapat ${sekarang()?.teks ?: "akhir ekspresi"}", sekarang()?.pos)
                }
                // "SUM()" reaches this check with an empty list, because its ")" was consumed
                // above.
                if (arg.isEmpty()) galat("EXPR_PARSE", "fungsi $atas butuh minimal 1 argumen", t.pos)
                if (atas == "ROUND" && arg.size > 2) galat("EXPR_PARSE", "ROUND menerima 1 atau 2 argumen", t.pos)
                if (atas == "IF" && arg.size != 3) galat("EXPR_PARSE", "IF membutuhkan 3 argumen", t.pos)
                return Ekspresi.Fungsi(atas, arg)
            }
            // kata operator tanpa operand = galat jelas
            if (atas in KATA_OPERATOR) {
                galat("EXPR_PARSE", "operator '$atas' tanpa operand", t.pos)
            }
            // nama huruf besar diikuti '(' dianggap fungsi yang tidak dikenal
            if (nama == atas && sekarang()?.teks == "(") {
                galat("EXPR_PARSE", "fungsi '$nama' tidak dikenal (hanya ${NAMA_FUNGSI.sorted().joinToString(", ")})", t.pos)
            }
            // Names are checked against dikenal while parsing, so an unknown column fails before
            // any evaluation, and the error message gives no position.
            if (nama !in dikenal) {
                galat("EXPR_UNKNOWN_ID", "kolom '$nama' tidak ada di dataset ini dan bukan kolom turunan")
            }
            return Ekspresi.Kolom(nama)
        }
        galat("EXPR_PARSE", "token tak terduga '${t.teks}'", t.pos)
    }
}
