package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase

/** Item data access; the stock reports take it as a parameter. */
class BarangDao(private val db: KeikoDatabase)
