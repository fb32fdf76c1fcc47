/*
 * Adapts one Gradle project, its Android application plugin and a single application variant to
 * the Layout interface, so callers get plain strings, lists and maps describing paths, SDK levels,
 * outputs and signing settings. The three fields are set once in the constructor and every getter
 * reads through them on each call, so answers reflect the build model at query time rather than a
 * snapshot. Most getters are direct reads, while the class path, generated source, exploded
 * library resource and multidex queries combine data from several Android build objects.
 */
package com.talnolio.jrebel.android.gradle.layout

import com.android.build.gradle.AppPlugin
import com.android.build.gradle.api.ApplicationVariant
import com.talnolio.jrebel.android.gradle.JrebelAndroidPlugin
import com.talnolio.jrebel.android.gradle.Util

import com.talnolio.jrebel.android.gradle.JRebelNopTransform
import org.gradle.api.Project
import org.gradle.internal.jvm.Jvm

class BaseAndroidAppLayout implements Layout{

    /**
     * Returned unchanged by getLayoutVersion.
     */
    private final static int VERSION = 12

    private final Project project
    private final AppPlugin plugin
    private final ApplicationVariant variant

    BaseAndroidAppLayout(Project project, AppPlugin androidPlugin, ApplicationVariant variant){
        this.project = project
        this.plugin = androidPlugin
        this.variant = variant
    }

    @Override
    int getLayoutVersion() {
        VERSION
    }

    @Override
    String getType() {
        "Gradle"
    }

    @Override
    String getModuleRoot() {
        project.projectDir.absolutePath
    }

    @Override
    String getProjectRoot() {
        project.rootProject.projectDir.absolutePath
    }

    @Override
    String getGradleJavaHome() {
        Jvm.current().javaHome.absolutePath
    }

    @Override
    String getBuildSystemVersion() {
        project.gradle.gradleVersion
    }

    @Override
    String getAndroidPluginVersion() {
        Util.getAndroidPluginVersion()
    }

    @Override
    String getRebelPluginVersion() {
        Util.getRebelPluginVersion()
    }

    @Override
    String getSdkDir() {
        project.android.sdkDirectory.toString()
    }

    @Override
    String getApplicationId() {
        variant.applicationId.toString()
    }

    @Override
    String getOriginalApplicationId() {
        variant.variantData.variantConfiguration.originalApplicationId
    }

    @Override
    String getApplicationVariant() {
        variant.name
    }

    @Override
    String getApk() {
        // Only the first variant output is reported here; getApks lists every output with its
        // filters.
        variant.outputs.get(0).outputFile.toString()
    }

    @Override
    List<Map> getApks() {
        // Each output becomes a map with its file path and a list of kind/value filter pairs, and
        // an output without filters gets an empty filters list.
        variant.outputs.collect { out ->
            [
                path: out.outputFile.toString(),
                filters: out.outputs.filters.flatten().collect {
                    [
                        kind: it.filterType,
                        value: it.identifier
                    ]
                }
            ]
        }
    }

    @Override
    List<String> getSourcePath() {
        // Source directories are returned in reverse of the source set order, e.g. [main, debug]
        // comes back as [debug, main].
        variant.sourceSets.java.srcDirs.flatten().collect { it.toString() }.reverse()
    }

    @Override
    List<String> getClassPath() {
        // Default class directory is the javac destination, kept unless the retro branch below
        // finds a single replacement directory.
        def javaCompileDestination = variant.javaCompile.destinationDir
        // With retro processing, classes come from the single directory input of the JRebel no-op transform
        if (project.plugins.getPlugin(JrebelAndroidPlugin).withRetro) {
            def scope = variant.variantData.scope
            def tm = scope.transformManager
            // isAssignableFrom is true when the transform's class is JRebelNopTransform or one of
            // its supertypes; find yields the first match, or null when none is registered.
            def nopTransform = tm.transforms.find {
                it.class.isAssignableFrom(JRebelNopTransform)
            }

            if (nopTransform) {
                // Rebuilds the task name the transform manager gave this transform, so the task
                // can be looked up by that name in the project.
                def nopTransformTaskName = scope.getTaskName(tm.getTaskNamePrefix(nopTransform))
                def task = project.tasks[nopTransformTaskName]

                // Collects the directory inputs of every stream the task consumes, as files.
                def files = task.consumedInputStreams
                    .collect {
                        it.asNonIncrementalInput().directoryInputs
                    }
                    .flatten()
                    .collect { it.file }

                // Exactly one directory replaces the javac destination; zero or several leave it
                // in place.
                if (files.size() == 1) {
                    javaCompileDestination = files[0]
                }
            }
        }
        (([javaCompileDestination] + variant.apkLibraries).flatten().collect { it.toString() })
    }

    @Override
    List<String> getResourcePath() {
        variant.sourceSets.res.srcDirs.flatten().collect { it.toString() }.reverse()
    }

    @Override
    String getResourcePackagePath() {
        // Reads the package file of the first output only; getResourcePackages covers all outputs.
        variant.variantData.outputs[0].processResourcesTask.packageOutputFile
    }

    @Override
    List<Map> getResourcePackages() {
        variant.outputs.collect { out ->
            [
                path: out.processResources.packageOutputFile.toString(),
                filters: out.outputs.filters.flatten().collect {
                    [
                        kind: it.filterType,
                        value: it.identifier
                    ]
                }
            ]
        }
    }

    @Override
    List<String> getBootClassPath() {
        project.android.bootClasspath.collect { it.toString() }
    }

    @Override
    String getCompileSdkVersion() {
        project.android.compileSdkVersion.toString()
    }

    @Override
    int getMinSdkVersion() {
        variant.mergedFlavor.minSdkVersion.apiLevel
    }

    @Override
    int getTargetSdkVersion() {
        variant.mergedFlavor.targetSdkVersion.apiLevel
    }

    @Override
    List<String> getGeneratedJavaSourcePath() {
        def genTask = variant.variantData.sourceGenTask
        // Source generation is traced through the tasks that the generation task depends on.
        def genTaskDeps = genTask.taskDependencies.getDependencies(genTask)
        return genTaskDeps.collect { dep ->
            dep.properties["sourceOutputDir"]?.toString() ?: dep.outputs.files.asPath?.split(File.pathSeparator)
        }.flatten().findAll { it }
    }

    @Override
    List<String> getAssetPath() {
        variant.sourceSets.assets.srcDirs.flatten().collect { it.toString() }.reverse()
    }

    @Override
    String getBuildToolsDir() {
        plugin.androidBuilder.targetInfo.buildTools.location.toString()
    }

    @Override
    String getTimingsFile() {
        Util.getTimingsFile(project)
    }

    @Override
    List<String> getGradleFiles() {
        Util.getGradleFiles(project)
    }

    @Override
    String getGradleLock() {
        Util.getGradleLockFile(project, variant)
    }

    @Override
    String getGradleStopFile() {
        Util.getGradleStopFile(project, variant)
    }

    @Override
    String getPreheatTask() {
        project.tasks[Util.getGradlePreheatTask(variant)].path
    }

    @Override
    String getRebelDataDir() {
        // Resolves to build/jrebel/data/<variant name> under the project's build directory.
        new File(new File(new File(project.buildDir, "jrebel"), "data"), variant.name).toString()
    }

    @Override
    List<String> getAndroidManifest() {
        variant.sourceSets.manifest.srcFile.collect { it.toString() }.reverse()
    }

    @Override
    List<String> getExplodedLibsResources() {
        // Library resources are the merge inputs minus the project's own resource dirs, e.g.
        // [lib1, lib2, res] minus [res] gives [lib1, lib2], returned reversed as [lib2, lib1].
        def allRes = variant.mergeResources.rawInputFolders.flatten().collect { it.toString() }
        def reloadableRes = getResourcePath().collect { it.toString() }
        return (allRes - reloadableRes).reverse()
    }

    @Override
    String getMergedResources() {
        variant.mergeResources.outputDir.toString()
    }

    @Override
    boolean isMultiDexEnabled() {
        // With the transform API, multidex is true when any registered transform whose class name
        // starts with the DexTransform prefix has multiDex set, and false when no such transform
        // exists.
        if (Util.newTransformApisSupported) {
            def scope = variant.variantData.scope
            def tm = scope.transformManager
            def dexTransforms = tm.transforms.findAll {
                it.class.name.startsWith("com.android.build.gradle.internal.transforms.DexTransform")
            }
            return dexTransforms.any{ it.multiDex }
        } else {
            // Without the transform API, the flag is read from the variant's dex task.
            return variant.dex.multiDexEnabled
        }
    }

    @Override
    String getStoreFile() {
        // This and the following signing getters return null whenever the variant is not
        // signing-ready, so callers must handle a missing keystore.
        variant.signingReady ? variant.signingConfig.storeFile.absolutePath : null
    }

    @Override
    String getStoreType() {
        variant.signingReady ? variant.signingConfig.storeType : null
    }
    
    @Override
    String getStorePassword() {
        variant.signingReady ? variant.signingConfig.storePassword : null
    }

    @Override
    String getKeyAlias() {
        variant.signingReady ? variant.signingConfig.keyAlias : null
    }

    @Override
    String getKeyPassword() {
        variant.signingReady ? variant.signingConfig.keyPassword : null
    }

}
