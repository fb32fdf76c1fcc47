/*
 * Copies a project's compiled class directories into a single transform output directory without
 * changing any bytes. The Android build calls transform for each run. In a full run, the output is
 * emptied and every regular file under each input directory is copied. In an incremental run, only
 * the reported changes are applied: removed files are deleted from the output and other changed
 * files are recopied. Output paths are rebuilt relative to each input directory, so the output tree
 * mirrors the input tree.
 */
package com.talnolio.jrebel.android.gradle

import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformException
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformOutputProvider

/**
 * Transform that copies the project's class directories to its output unchanged.
 */
class JRebelNopTransform extends Transform {

    @Override
    String getName() {
        'jrebelNop'
    }

    @Override
    Set<QualifiedContent.ContentType> getInputTypes() {
        Collections.singleton(QualifiedContent.DefaultContentType.CLASSES)
    }

    @Override
    Set<QualifiedContent.Scope> getScopes() {
        Collections.singleton(QualifiedContent.Scope.PROJECT)
    }

    @Override
    boolean isIncremental() {
        // Returning true lets the build pass only changed files, but it may still ask for a full
        // run, which the else branch handles.
        true
    }

    @Override
    void transform(Context context, Collection<TransformInput> inputs, Collection<TransformInput> referencedInputs, TransformOutputProvider outputProvider, boolean isIncremental) throws IOException, TransformException, InterruptedException {
        // A full run starts from an empty output, so classes deleted since the last run go too.
        if (!isIncremental) {
            outputProvider.deleteAll()
        }
        // Every input asks for the same fixed-name location, so files from all inputs merge into
        // one output tree.
        inputs.each { TransformInput input ->
            File outDir = outputProvider.getContentLocation('jrebelNop', outputTypes, scopes, Format.DIRECTORY)
            input.directoryInputs.each { DirectoryInput directoryInput ->
                File inDir = directoryInput.file
                if (isIncremental) {
                    directoryInput.changedFiles.each { File inFile, Status s ->
                        // a removed file no longer exists on disk, so it is handled before the file check
                        if (s == Status.REMOVED || inFile.isFile()) {
                            def targetFile = outFile(inFile, inDir, outDir)
                            if (s == Status.REMOVED) {
                                // Only the mirrored file is removed; parent directories left empty
                                // stay in place.
                                targetFile.delete()
                            } else if (s != Status.NOTCHANGED) {
                                copy(inFile, targetFile)
                            }

                        }
                    }
                } else {
                    // Directories are skipped here because copy creates the parent directories
                    // each file needs.
                    directoryInput.file.eachFileRecurse { File inFile ->
                        if (inFile.isFile()) {
                            def targetFile = outFile(inFile, inDir, outDir)
                            copy(inFile, targetFile)
                        }
                    }
                }

            }
        }
    }

    private void copy(File inFile, File outFile) {
        // Missing parent directories must exist before the output stream can open the target file.
        outFile.parentFile.mkdirs()
        inFile.withInputStream { inStream ->
            outFile.withOutputStream { outStream -> outStream << inStream }
        }
    }

    // Maps a file under inDir to the same relative path under outDir.
    private File outFile(File inFile, File inDir, File outDir) {
        // Example: with inDir /a/cls, inFile /a/cls/com/X.class and outDir /o, the +1 drops the
        // separator, giving com/X.class and a result of /o/com/X.class.
        new File(outDir.absolutePath + File.separator + inFile.absolutePath.substring(inDir.absolutePath.length() + 1))
    }
}
