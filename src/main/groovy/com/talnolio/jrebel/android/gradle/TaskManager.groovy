/*
 * Adds JRebel-specific Gradle tasks to each debuggable Android application variant. Resource ids
 * are pinned before resource processing, and the packaged resources are post-processed into a
 * separate file that packaging then uses. Layout, compile, prepare, bug-report and preheat tasks
 * are also added. The per-variant compile, prepare and layout tasks are stored in
 * jrPlugin.variants under the variant name. An afterEvaluate hook reads them back to attach them
 * to the retrolambda no-op transform task. When the build was started for a variant's prepare
 * task, that variant's dexing and signing are switched off.
 */
package com.talnolio.jrebel.android.gradle

import com.android.build.gradle.AppPlugin
import com.android.build.gradle.api.ApplicationVariant
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Task

import java.io.File

class TaskManager {

  Project project
  AppPlugin plugin
  JrebelAndroidPlugin jrPlugin

  def PROCESSORS = ['butterknife', 'dagger', 'auto-value', 'parceler-api', 'androidannotations-api', 'com.android.databinding', 'lombok']

  TaskManager(Project project, AppPlugin plugin, JrebelAndroidPlugin jrPlugin) {
    this.project = project
    this.plugin = plugin
    this.jrPlugin = jrPlugin
  }

  void createJRebelTasks() {

    // This flag chooses between the transform-based and the dex-task-based way of disabling
    // dexing. It also decides whether the retrolambda hook is installed.
    Boolean newTransformApis = Util.newTransformApisSupported

    if (newTransformApis) {
      // The no-op transform is registered only if retrolambda's transform class loads. A
      // ClassNotFoundException leaves withRetro unset, so the afterEvaluate hook returns at once.
      project.plugins.withId("me.tatarka.retrolambda") {
        try {
          Class.forName('me.tatarka.RetrolambdaTransform')
          jrPlugin.withRetro = true
          project.android.registerTransform(new JRebelNopTransform())
        } catch (ClassNotFoundException cnfe) {}
      }
    }

    // all covers variants that exist now and any added later. Non-debuggable build types get no
    // JRebel tasks and no entry in jrPlugin.variants.
    project.android.applicationVariants.all { ApplicationVariant variant ->
      if (!variant.buildType.isDebuggable()) {
        return
      }

      // The order matters because outputs feed later calls. The layout task goes to the bug-report
      // and compile tasks, the pin task to the unflag task, and the compile task to the prepare
      // task.
      Task generateLayoutTask = createLayoutTask(variant)
      JrebelPinResidsTask pinResIds = createPinResidsTask(variant)
      createUnflagTask(variant, pinResIds)
      createBugReportTask(variant, generateLayoutTask)
      Task compileForJrebelTask = createCompileTask(variant, generateLayoutTask)
      Task prepareJrebelTask = createAssembleTask(variant, compileForJrebelTask)
      createGradlePreheatTask(variant)

      jrPlugin.variants[(variant.name)] = [compileTask: compileForJrebelTask, prepareTask: prepareJrebelTask, layoutTask: generateLayoutTask]

      // Matching is by suffix. Both "jrebelPrepareDebug" and ":app:jrebelPrepareDebug" match the
      // path ":app:jrebelPrepareDebug", while "assembleDebug" does not. The break keeps a second
      // matching name from disabling things twice.
      for (String task : project.gradle.startParameter.taskNames) {
        if (!prepareJrebelTask.path.endsWith(task)) {
          continue
        }
        if (newTransformApis) {
          disableDexingWithTransformApis(variant)
        } else {
          disableDexingWithDexTask(variant)
        }
        disableSigning(variant)
        break
      }
    }

    // This runs after evaluation, when the transform manager lists its transforms and their tasks
    // exist. Variants with no recorded data, the non-debuggable ones, are skipped.
    project.afterEvaluate {
      if (!jrPlugin.withRetro) return

      project.android.applicationVariants.all { ApplicationVariant variant ->
        def jrData = jrPlugin.variants[(variant.name)]
        if (!jrData) return

        def scope = variant.variantData.scope
        def tm = scope.transformManager

        // isAssignableFrom is true when the transform's class is JRebelNopTransform or one of its
        // supertypes.
        def nopTransform = tm.transforms.find { it.class.isAssignableFrom(JRebelNopTransform) }
        if (nopTransform) {
          def nopTransformTaskName = scope.getTaskName(tm.getTaskNamePrefix(nopTransform))
          Task nopTransformTask = project.tasks[nopTransformTaskName]
          // The dependencies are flattened so each single task becomes a dependency of the compile
          // task. The layout task then waits for the no-op transform task itself.
          nopTransformTask.taskDependencies.getDependencies(nopTransformTask).flatten().each {
            jrData['compileTask'].dependsOn(it)
          }
          jrData['layoutTask'].dependsOn(nopTransformTask)
        }
      }

    }
  }

  private void disableDexingWithDexTask(ApplicationVariant variant) {
    // The added action creates the dex output folder and, if one is set, an empty main dex list
    // file. This way those paths exist even though the dex task itself is disabled.
    variant.dex.dependsOn(project.tasks.create("jrebelTouchDexDir${variant.name.capitalize()}") << {
      variant.dex.outputFolder.mkdirs()
      if (variant.dex.mainDexListFile != null) {
        variant.dex.mainDexListFile.parentFile.mkdirs()
        variant.dex.mainDexListFile.createNewFile()
      }
    })
    variant.dex.enabled = false
    variant.variantData.preDexTask?.enabled = false
    // For multidex, main-dex-list tasks are disabled, along with their dependencies whose names
    // contain "shrink", and so are jar-merging tasks. All of them are matched by class-name
    // prefix.
    if (variant.dex.multiDexEnabled) {
      def dexDepTasks = variant.dex.taskDependencies.getDependencies(variant.dex)
      dexDepTasks.findAll {
        it.class.name.startsWith('com.android.build.gradle.internal.tasks.multidex.CreateMainDexList')
      }.each {
        it.enabled = false
        it.taskDependencies.getDependencies(it).findAll { it.name.contains('shrink') }.each {
          it.enabled = false
        }
      }
      dexDepTasks.findAll {
        it.class.name.startsWith('com.android.build.gradle.internal.tasks.multidex.JarMergingTask')
      }.each {
        it.enabled = false
      }
    }
    if (variant.buildType.minifyEnabled) {
      variant.obfuscation.dontshrink()
      variant.obfuscation.dontoptimize()
      variant.obfuscation.dontobfuscate()
      variant.obfuscation.dontpreverify()
    }
  }

  private void disableDexingWithTransformApis(ApplicationVariant variant) {
    def scope = variant.variantData.scope
    def tm = scope.transformManager

    // Dex and multidex transforms are matched by class-name prefix. Each task name is rebuilt from
    // the scope and the transform's name prefix and then disabled.
    def dexTransforms = tm.transforms.findAll {
      it.class.name.startsWith('com.android.build.gradle.internal.transforms.DexTransform') ||
        it.class.name.startsWith('com.android.build.gradle.internal.transforms.MultiDexTransform')
    }
    def dexTasks = dexTransforms.collect { scope.getTaskName(tm.getTaskNamePrefix(it)) }
    dexTasks.each { project.tasks[it].enabled = false }

    tm.transforms.findAll {
      it.class.name.startsWith('com.android.build.gradle.internal.transforms.ProGuardTransform')
    }.each {
      it.dontshrink()
      it.dontoptimize()
      it.dontobfuscate()
      it.dontpreverify()
    }
  }

  private JrebelPinResidsTask createPinResidsTask(ApplicationVariant variant) {
    def mergeTask = variant.mergeResources
    // Only the first variant output is wired, both here and in createUnflagTask.
    def processTask = variant.variantData.outputs[0].processResourcesTask

    JrebelPinResidsTask task = project.tasks.create(type: JrebelPinResidsTask, name: "jrebelPin${variant.name.capitalize()}Resids") {
      dependsOn(mergeTask)
      mergedResFolder = mergeTask.outputDir
      previousSymbolDir = processTask.textSymbolOutputDir
    }

    // Resource processing waits for pinning, and pinning waits for the merge, so merge, pin and
    // process run in that order.
    processTask.dependsOn(task)

    task.outputs.upToDateWhen {
      // Only rerun if missing output or mergeTask did work.
      task.jrebelPublicFile.exists() && !mergeTask.didWork
    }

    return task
  }

  private Task createUnflagTask(ApplicationVariant variant, JrebelPinResidsTask pinTask) {
    def processTask = variant.variantData.outputs[0].processResourcesTask

    // For an output named "resources-debug.ap_", this gives "resources-debug.ap_.jrebel" in the
    // same folder.
    def processedResourceFile = new File(processTask.packageOutputFile.parentFile, processTask.packageOutputFile.name + ".jrebel")

    def unflagTask = project.tasks.create(type: UnflagPublicResourcesTask, name: "jrebelPostProcess${variant.name.capitalize()}Resids") {
      ztPublicXml = pinTask.getJrebelPublicFile()
      resourcePackage = processTask.packageOutputFile
      processedResourcePackage = processedResourceFile
    }
    // Packaging reads the post-processed file instead of the file produced by resource processing.
    variant.variantData.outputs[0].packageApplicationTask.resourceFile = processedResourceFile

    // Together these give the order pin, process, unflag, package.
    unflagTask.dependsOn(pinTask)
    unflagTask.dependsOn(processTask)
    variant.variantData.outputs[0].packageApplicationTask.dependsOn(unflagTask)
    return unflagTask
  }

  private Task createLayoutTask(ApplicationVariant variant) {
    def generateLayoutTask = project.tasks.create(type: GenerateLayoutTask, name: "generate${variant.name.capitalize()}JrebelLayout") {

      appVariant = variant
      androidPlugin = plugin

      // A project property with this name overrides the path. Otherwise the file is
      // build/jrebel/<variant>-layout.json, for example debug-layout.json.
      if (project.hasProperty("com.zt.jrebel.android.layout")) {
        outputFile = new File(project.properties["com.zt.jrebel.android.layout"])
      } else {
        outputFile = new File(new File(project.buildDir, "jrebel"), "${variant.name}-layout.json")
      }
      // Because upToDateWhen always returns false, the layout file is regenerated on every run.
      outputs.upToDateWhen { false }
    }

    // The layout task runs after compilation, and assemble pulls it in.
    generateLayoutTask.dependsOn(variant.variantData.compileTask)
    variant.assemble.dependsOn(generateLayoutTask)
    return generateLayoutTask
  }

  private Task createBugReportTask(ApplicationVariant variant, Task generateLayoutTask) {
    return project.tasks.create(type: JrebelBugReportTask, name: "jrebelBugReport${variant.name.capitalize()}") {
      dependsOn(generateLayoutTask)

      appVariant = variant
      outputFile = new File(new File(project.buildDir, "jrebel"), "${variant.name}-bugreport.txt")
      outputs.upToDateWhen { false }
    }
  }

  private Task createAssembleTask(ApplicationVariant variant, Task compileTask) {
    // This task has no actions and only joins the compile task with assemble.
    return project.tasks.create("jrebelPrepare${variant.name.capitalize()}") {
      dependsOn(compileTask)
      dependsOn(variant.assemble)
    }
  }

  private Task createGradlePreheatTask(ApplicationVariant variant) {
    // The action added with << polls every 50 ms. A stop file fails the build with a
    // GradleException, a lock file lets it continue, and with neither file present it keeps
    // waiting.
    return project.tasks.create(Util.getGradlePreheatTask(variant)) << {

      File lockFile = Util.getGradleLockFile(project, variant)
      File stopFile = Util.getGradleStopFile(project, variant)

      while(true) {
        if (stopFile.exists()) {
          throw new GradleException("Stopping preheated Gradle build")
        }
        if (lockFile.exists()) {
          break
        }
        Thread.sleep(50)
      }
    }
  }

  private Task createCompileTask(ApplicationVariant variant, Task layoutTask) {
    // This task has no actions and only joins the layout task with Java compilation.
    return project.tasks.create("jrebelCompile${variant.name.capitalize()}") {
      dependsOn(layoutTask)
      dependsOn(variant.javaCompile)
    }
  }

  private void disableSigning(ApplicationVariant variant) {
    // The signing config is cleared on the packaging task of every output, not only the first.
    variant.variantData.outputs.each {
      it.packageApplicationTask.signingConfig = null
    }
  }
}
