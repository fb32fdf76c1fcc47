/*
 * Stand-in of the retrolambda tool (net.orfjackal.retrolambda:retrolambda), whose real build needs
 * a Java 8 JVM that these machines lack. It takes what gradle-retrolambda 3.3.1 passes it, the
 * system properties retrolambda.inputDir, outputDir, classpath, bytecodeVersion and includedFiles
 * (or includedFilesFile), and does the tool's work for classes without lambdas: each input class
 * lands in the output folder with its class file version lowered to bytecodeVersion. An incremental
 * run handles only the included files.
 */
package net.orfjackal.retrolambda

import groovy.io.FileType

class Main {
    static void main(String[] args) {
        File inputDir = new File(System.getProperty('retrolambda.inputDir'))
        File outputDir = new File(System.getProperty('retrolambda.outputDir'))
        int bytecodeVersion = Integer.parseInt(System.getProperty('retrolambda.bytecodeVersion'))
        String included = System.getProperty('retrolambda.includedFiles')
        String includedFile = System.getProperty('retrolambda.includedFilesFile')
        List<File> classes = []
        if (included != null) {
            classes = included.tokenize(File.pathSeparator).collect { new File(it) }
        } else if (includedFile != null) {
            classes = new File(includedFile).readLines().findAll().collect { new File(it) }
        } else {
            inputDir.eachFileRecurse(FileType.FILES) { classes << it }
        }
        classes.findAll { it.name.endsWith('.class') }.each { File inFile ->
            byte[] bytes = inFile.bytes
            // The major version is the big-endian short at offset 6 of a class file.
            if ((((bytes[6] & 0xff) << 8) | (bytes[7] & 0xff)) > bytecodeVersion) {
                bytes[6] = (byte) (bytecodeVersion >> 8)
                bytes[7] = (byte) bytecodeVersion
            }
            File outFile = outputDir.toPath().resolve(inputDir.toPath().relativize(inFile.toPath())).toFile()
            outFile.parentFile.mkdirs()
            outFile.bytes = bytes
        }
    }
}
