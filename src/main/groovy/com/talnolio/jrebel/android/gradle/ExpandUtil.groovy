/*
 * Maps dependency artifacts built by other modules of the project back to those modules' source,
 * resource and class directories, for the Java compile task dependencies of one application
 * variant. Both builders skip tasks from the current project and projects rejected by the
 * project's jrebel libReloadingFilter closure. The jar map is keyed by the archive path, while the
 * aar map is keyed by the exploded directory found through the prepare-library tasks. A failure on
 * one task only logs a warning and leaves that artifact out of the map.
 */
package com.talnolio.jrebel.android.gradle

import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.internal.tasks.PrepareLibraryTask
import org.codehaus.groovy.control.io.NullWriter
import org.gradle.api.Project
import org.gradle.api.tasks.SourceSetOutput
import org.gradle.api.tasks.bundling.Jar
import org.gradle.api.tasks.bundling.Zip

class ExpandUtil {
  private static final String ANDROID_LIB_PLUGIN = "com.android.library"

  static Map<String, Map<String, List<File>>> obtainJarExpandMap(ApplicationVariant variant, Project project) {
    // The filter is called with a project path and must return a truthy value for that project to
    // be mapped.
    Closure filter = project.jrebel.libReloadingFilter
    def expand = [:]
    def javaCompileTaskDeps = variant.javaCompile.taskDependencies.getDependencies(variant.javaCompile)
    javaCompileTaskDeps.each {task ->
      if (task.project.path == project.path) {
        return // not interested in current module
      }
      if (!filter(task.project.path)) {
        return
      }
      if (task instanceof Jar) {
        try {
          def outs = task.mainSpec.sourcePaths.findAll {it instanceof SourceSetOutput}
          if (!outs.isEmpty()) {
            // Spreading over the list gathers every matching output's directories, so two
            // SourceSetOutputs give two resource and two class entries.
            expand[task.archivePath.absolutePath] = [sources: outs.resourcesDir.flatten(), classes: outs.classesDir.flatten()]
          }
        }
        catch (Exception e) {
          project.logger.warn("JRebel: expanding jar dependencies failed on task ${task}. Reloading sources producing this artifact will not work.")
        }
      }
    }
    return expand
  }

  static Map<String, Map<String, List<File>>> obtainAarExpandMap(ApplicationVariant variant, Project project) {
    // Diagnostic text is written to a NullWriter and discarded.
    return obtainAarExpandMap(variant, project, new PrintWriter(new NullWriter()))
  }

  static Map<String, Map<String, List<File>>> obtainAarExpandMap(ApplicationVariant variant, Project project, PrintWriter out) {
    def filter = project.jrebel.libReloadingFilter
    out.println("Obtaining aar expand map for ${variant.name}")
    def expand = [:]
    def prepareTask = variant.variantData.prepareDependenciesTask
    def bundleMap = [:]
    prepareTask.taskDependencies.getDependencies(prepareTask).each {task ->
      if (task in PrepareLibraryTask) {
        out.println("Bundle ${task.bundle.absolutePath} => ${task.explodedDir}")
        // Keyed by absolute path so the lookup below can match it against the Zip task's archive
        // path.
        bundleMap[task.bundle.absolutePath] = task.explodedDir
      }
    }
    def javaCompileTaskDeps = variant.javaCompile.taskDependencies.getDependencies(variant.javaCompile)
    javaCompileTaskDeps.each {task ->
      if (task.project.path == project.path) {
        out.println("Ignoring ${task}, local to module")
        return // not interested in current module
      }
      if (!filter(task.project.path)) {
        return
      }
      out.println("Considering ${task}")
      if (task instanceof Zip && task.archivePath.name.endsWith("aar")) {
        try {
          // An aar with no preparing task gives null here and is skipped.
          def explodedDir = bundleMap[task.archivePath.absolutePath]
          out.println("Exploded dir: ${explodedDir}")

          if (explodedDir) {
            // Library variants are read only from projects with the Android library plugin
            // applied.
            if (!task.project.plugins.hasPlugin(ANDROID_LIB_PLUGIN)) {
              out.println("Ignoring, not produced by a library project")
              return
            }
            task.project.android.libraryVariants.each {libVariant ->
              out.println("Considering lib variant ${libVariant.name}")
              libVariant.outputs.each {output ->
                out.println("Considering package ${output.variantOutputData.packageLibTask}")
                // Only the variant output whose package task is this Zip task is mapped, keyed by
                // the exploded directory rather than the aar file.
                if (output.variantOutputData.packageLibTask == task) {
                  out.println("Match found, mapped to ${explodedDir.absolutePath}")
                  expand[explodedDir.absolutePath] = [res: libVariant.sourceSets.res.srcDirs.flatten(),
                                                      sources: libVariant.sourceSets.java.srcDirs.flatten(),
                                                      classes: libVariant.javaCompile.destinationDir]
                }
              }
            }
          }
        }
        catch (Exception e) {
          e.print(out)
          project.logger.warn("JRebel: expanding aar dependencies failed on task ${task}. Reloading sources or resources producing this artifact will not work.")
        }
      }
    }
    out.println("All done")
    return expand
  }
}
