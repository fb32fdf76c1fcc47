/*
 * Stand-in of the Android Gradle plug-in 2.1.0 resource tasks: merging copies the res folders
 * into one, processing runs Debian's aapt on the merged folder to write the .ap_, R.txt and
 * R.java, and packaging writes the apk from the resource package.
 */
package com.android.build.gradle.tasks

import com.android.build.gradle.SigningConfig
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

class MergeResources extends DefaultTask {
    @InputFiles
    List<File> rawInputFolders

    @OutputDirectory
    File outputDir

    @TaskAction
    void merge() {
        project.copy { from(rawInputFolders.findAll { it.exists() }); into(outputDir) }
    }
}

class ProcessAndroidResources extends DefaultTask {
    @InputFile
    File manifestFile

    /** The merged folder, into which resource id pinning also writes. */
    @InputDirectory
    File resDir

    File androidJar

    @OutputFile
    File packageOutputFile

    @OutputDirectory
    File textSymbolOutputDir

    @OutputDirectory
    File sourceOutputDir

    @TaskAction
    void process() {
        File include = androidJar.exists() ? androidJar : new File('/usr/share/android-framework-res/framework-res.apk')
        project.exec {
            commandLine 'aapt', 'package', '-f', '-M', manifestFile, '-S', resDir, '-I', include, '-F', packageOutputFile,
                    '-J', sourceOutputDir, '--output-text-symbols', textSymbolOutputDir
        }
    }
}

class PackageApplication extends DefaultTask {
    @InputFile
    File resourceFile

    @OutputFile
    File outputFile

    SigningConfig signingConfig

    @TaskAction
    void pack() {
        project.copy { from(resourceFile); into(outputFile.parentFile); rename { outputFile.name } }
    }
}
