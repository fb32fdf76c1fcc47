/*
 * Builds a layout object from the project, Android plugin and variant through LayoutFactory, logs
 * each of its properties at debug level, and writes it to the output file as pretty-printed UTF-8
 * JSON. Both appVariant and androidPlugin must be set before the task action runs.
 */
package com.talnolio.jrebel.android.gradle

import com.android.build.gradle.AppPlugin
import com.android.build.gradle.api.ApplicationVariant
import com.talnolio.jrebel.android.gradle.layout.LayoutFactory

import groovy.json.JsonOutput

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

class GenerateLayoutTask extends DefaultTask {
    @OutputFile
    File outputFile

    ApplicationVariant appVariant

    AppPlugin androidPlugin

    @TaskAction
    void generate() {
        def layout = new LayoutFactory().getLayout(project, androidPlugin, appVariant)
        // Any error while reading the properties is only logged, so the JSON below is still
        // written.
        try {
            project.logger.debug("JRebel layout values: ")
            layout.properties.each { k, v ->
                project.logger.debug("$k: ${v}")
            }
        } catch (Throwable t) {
            project.logger.warn("JRebel layout json might be incomplete", t)
            t.printStackTrace()
        }
        outputFile.bytes = JsonOutput.prettyPrint(JsonOutput.toJson(layout)).getBytes("UTF-8")
    }
}
