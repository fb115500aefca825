package snr.keikopos.feature.laporan.generator

import java.io.File

/** Folder for written reports: setting `keikopos.reportDir`, default `<user home>/KeikoPOS/laporan`; created when read. */
val defaultReportDir: String
    get() = (System.getProperty("keikopos.reportDir") ?: "${System.getProperty("user.home")}/KeikoPOS/laporan")
        .also { File(it).mkdirs() }
