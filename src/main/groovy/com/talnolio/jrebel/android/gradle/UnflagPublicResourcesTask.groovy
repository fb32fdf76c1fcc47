/*
 * Copies the packaged resources (.ap_) entry by entry to processedResourcePackage. In its
 * resources.arsc, every entry pinned in ztPublicXml loses the public flag of its type spec chunk,
 * so the pinned ids stay fixed without making the resources public. Without a pin file the package
 * is copied unchanged.
 */
package com.talnolio.jrebel.android.gradle

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class UnflagPublicResourcesTask extends DefaultTask {
    static final int RES_TABLE_PACKAGE_TYPE = 0x0200
    static final int RES_TABLE_TYPE_SPEC_TYPE = 0x0202
    static final int SPEC_PUBLIC = 0x40000000

    File ztPublicXml

    @InputFile
    File resourcePackage

    @OutputFile
    File processedResourcePackage

    @TaskAction
    void unflag() {
        if (!ztPublicXml?.exists()) {
            Files.copy(resourcePackage.toPath(), processedResourcePackage.toPath(), StandardCopyOption.REPLACE_EXISTING)
            return
        }
        // For example, id="0x7f040002" is entry 2 of type 4 in package 0x7f.
        List<Integer> ids = new XmlSlurper().parse(ztPublicXml).public.collect { Integer.decode(it.@id.text()) }
        new ZipFile(resourcePackage).withCloseable { ZipFile zip ->
            new ZipOutputStream(processedResourcePackage.newOutputStream()).withCloseable { ZipOutputStream out ->
                zip.entries().each { ZipEntry entry ->
                    byte[] bytes = zip.getInputStream(entry).bytes
                    if (entry.name == 'resources.arsc') {
                        clearPublicFlags(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN), ids)
                    }
                    ZipEntry copy = new ZipEntry(entry.name)
                    copy.method = entry.method
                    if (entry.method == ZipEntry.STORED) {
                        // Stored entries need their size and checksum before the data is written.
                        CRC32 crc = new CRC32()
                        crc.update(bytes)
                        copy.size = copy.compressedSize = bytes.length
                        copy.crc = crc.value
                    }
                    out.putNextEntry(copy)
                    out.write(bytes)
                    out.closeEntry()
                }
            }
        }
    }

    /**
     * Walks the package chunks of the table and, inside them, the type spec chunks, whose entry
     * flags follow their header.
     */
    static void clearPublicFlags(ByteBuffer table, List<Integer> ids) {
        int offset = table.getShort(2)
        while (offset < table.limit()) {
            if (table.getShort(offset) == RES_TABLE_PACKAGE_TYPE) {
                int packageId = table.getInt(offset + 8)
                int end = offset + table.getInt(offset + 4)
                int chunk = offset + table.getShort(offset + 2)
                while (chunk < end) {
                    if (table.getShort(chunk) == RES_TABLE_TYPE_SPEC_TYPE) {
                        int typeId = table.get(chunk + 8) & 0xff
                        int entryCount = table.getInt(chunk + 12)
                        int flags = chunk + table.getShort(chunk + 2)
                        ids.findAll { (it >>> 24) == packageId && ((it >> 16) & 0xff) == typeId && (it & 0xffff) < entryCount }.each {
                            int at = flags + 4 * (it & 0xffff)
                            table.putInt(at, table.getInt(at) & ~SPEC_PUBLIC)
                        }
                    }
                    chunk += table.getInt(chunk + 4)
                }
            }
            offset += table.getInt(offset + 4)
        }
    }
}
