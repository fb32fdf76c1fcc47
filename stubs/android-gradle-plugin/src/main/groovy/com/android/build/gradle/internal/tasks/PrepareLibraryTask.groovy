/*
 * Stand-in of the Android Gradle plug-in 2.1.0 task that unpacks a library's aar bundle into its
 * exploded folder.
 */
package com.android.build.gradle.internal.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

class PrepareLibraryTask extends DefaultTask {
    @InputFile
    File bundle

    @OutputDirectory
    File explodedDir

    @TaskAction
    void prepare() {
        project.delete(explodedDir.listFiles())
        project.copy { from(project.zipTree(bundle)); into(explodedDir) }
    }
}
