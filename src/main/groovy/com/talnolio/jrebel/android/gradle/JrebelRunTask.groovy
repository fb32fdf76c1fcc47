/*
 * Runs a Java process with the JRebel distribution on its classpath and the layout file path as a
 * system property, and fails the build before launch if that distribution is unset or missing.
 */
package com.talnolio.jrebel.android.gradle

import org.gradle.api.tasks.JavaExec
import org.gradle.tooling.BuildException

class JrebelRunTask extends JavaExec {

    private File jrebelDist

    void projectLayout(File layoutFile) {
        jvmArgs("-DlayoutFile=${layoutFile.absolutePath}")
    }

    void jrebelDist(File distFile) {
        jrebelDist = distFile
        // A null file is still stored, so exec rejects it later.
        if (distFile) classpath(distFile)
    }

    @Override
    void exec() {
        if (!jrebelDist || !jrebelDist.exists()) {
            // The cause carries the missing path, or an empty string when none was set.
            throw new BuildException(String.format('Can\'t run JRebel as I don\'t know where to look. Did you forget to specify jrebel.dir in %s?', project.rootProject.file('local.properties')), new FileNotFoundException(jrebelDist?.absolutePath ?: ''))
        }
        super.exec()
    }
}
