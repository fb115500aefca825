package snr.keikopos.db.entities

/** One employee's pay in a payroll run (t_gaji_detail). */
data class GajiDetailEntity(
    val karyawanId: String? = null,
    val namaKaryawan: String? = null,
    val nik: String? = null,
    val npwp: String? = null,
    val jabatan: String? = null,
    val bruto: Double? = null,
    val tunjangan: Double? = null,
    val potongan: Double? = null,
    val pph21: Double? = null,
    val neto: Double? = null,
    val dibayar: Double? = null,
    val tanggal: String? = null,
    val isDeleted: Int = 0,
)
