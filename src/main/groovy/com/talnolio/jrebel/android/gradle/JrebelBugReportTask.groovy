/*
 * Gradle task that writes a plain-text bug report for one Android application variant to
 * outputFile, then prints the report's path. perform writes fixed sections in order: environment
 * versions, variant facts, compile and package libraries, the expand decision for each javaCompile
 * dependency, the aar bundles prepared for the variant, and the jar and aar expansion maps built
 * by ExpandUtil. The two count helpers read files produced by earlier build steps and return 0
 * when those files are missing. appVariant and outputFile must be set before the task runs.
 */
package com.talnolio.jrebel.android.gradle

import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.internal.tasks.PrepareLibraryTask
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.bundling.Jar

class JrebelBugReportTask extends DefaultTask {

  ApplicationVariant appVariant

  /**
   * Besides marking the report as the task output, its parent directory is where the variant's
   * layout json is looked for.
   */
  @OutputFile
  File outputFile

  @TaskAction
  void perform() {
    outputFile.withPrintWriter { out ->
      out.println('JRebel for Android Gradle Plugin Bugreport')
      out.println('==========================================')
      out.println()
      out.println('Environment data')
      out.println('----------------')
      out.println('OS: ' + System.getProperty('os.name', 'unknown') + ' (' + System.getProperty('os.version', 'unknown') + ')')
      out.println('Java version: ' + System.getProperty('java.version', 'unknown'))
      out.println('Gradle version: ' + project.getGradle().gradleVersion)
      out.println('Android plugin version: ' + Util.getAndroidPluginVersion())
      out.println('JRebel plugin version: ' + Util.getRebelPluginVersion())
      out.println()

      out.println('Variant data')
      out.println('------------')
      out.println("Name: " + appVariant.name)
      out.println("Output count: " + appVariant.outputs.size())
      out.println("Signing ready: " + appVariant.signingReady)
      // Only checks that <variantName>-layout.json exists beside the report, e.g.
      // debug-layout.json for variant "debug".
      out.println("Layout exists: " + new File(outputFile.parentFile, appVariant.name + '-layout.json').exists())
      out.println("Number of symbol files: " + getSymbolFileCount())
      out.println("Pinned resId count: " + getPinnedResIdCount())
      out.println()

      out.println('Compile Libraries')
      out.println('-----------------')
      appVariant.compileLibraries.each { out.println(it) }
      out.println()

      out.println('Package Libraries')
      out.println('-----------------')
      appVariant.apkLibraries.each { out.println(it) }
      out.println()

      out.println('Jar Expand Reasons')
      out.println('------------------')
      // A dependency task from this same project is never expanded; one from another project is
      // expanded only if it is a Jar task.
      appVariant.javaCompile.taskDependencies.getDependencies( appVariant.javaCompile )
          .each { dep ->
        def expandReason = 'will expand'
        if (dep.project.path == project.path){
          expandReason = 'won\'t expand, local dep'
        } else if(!(dep instanceof Jar)) {
          expandReason = "won't expand, not a Jar task (actual type: ${dep.class.name})"
        }
        out.println("${dep}: ${expandReason}")
      }
      out.println()

      out.println('Aar Bundles')
      out.println('-----------')
      def prepareTask = appVariant.variantData.prepareDependenciesTask
      Map bundleMap = [:]
      // Only PrepareLibraryTask dependencies are listed, each pairing an aar bundle path with the
      // directory it is exploded into.
      prepareTask.taskDependencies.getDependencies(prepareTask).each { task ->
        if (task in PrepareLibraryTask) {
          bundleMap[task.getBundle().absolutePath] = task.explodedDir
          out.println("${task}: ${task.getBundle().absolutePath} => ${task.explodedDir}")
        }
      }
      out.println()

      out.println('Jar Expansion')
      out.println('-------------')
      ExpandUtil.obtainJarExpandMap(appVariant, project).each { k,v -> out.println("${k}: ${v}")}
      out.println()

      out.println('Aar Expansion')
      out.println('-------------')
      // The writer is passed in as well as used for the returned entries.
      ExpandUtil.obtainAarExpandMap(appVariant, project, out).each { k,v -> out.println("${k}: ${v}")}
      out.println()
    }

    println("Bugreport written to " + outputFile)

  }

  def getSymbolFileCount() {
    // Only the first output of the variant is used, and every entry in its symbol directory is
    // counted.
    File symbolDir = appVariant.variantData.outputs[0].processResourcesTask.textSymbolOutputDir
    if (!symbolDir.exists()) return 0
    return symbolDir.listFiles().size()
  }

  def getPinnedResIdCount() {
    Integer count = 0
    File valuesDir = new File(appVariant.mergeResources.getOutputDir(), "values")
    File pubXml = new File(valuesDir, JrebelPinResidsTask.JREBEL_PUB_FILE)
    if (!pubXml.exists()) return 0
    // each pinned resource id is one <public .../> entry
    pubXml.eachLine {
      if (it.contains("<public")) count++
    }
    return count
  }

}
