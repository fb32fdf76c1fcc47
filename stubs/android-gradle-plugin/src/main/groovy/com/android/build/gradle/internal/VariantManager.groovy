/*
 * Stand-in of the Android Gradle plug-in 2.1.0 variant manager: after evaluation it makes one
 * variant per build type with its tasks (prepare libraries, merge and process resources, javac,
 * one transform task per transform, package or bundle, assemble), then adds it to the variant set.
 */
package com.android.build.gradle.internal

import com.android.build.api.transform.Transform
import com.android.build.gradle.AppExtension
import com.android.build.gradle.BaseExtension
import com.android.build.gradle.BuildType
import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.api.LibraryVariant
import com.android.build.gradle.api.VariantOutput
import com.android.build.gradle.internal.pipeline.TransformManager
import com.android.build.gradle.internal.pipeline.TransformStream
import com.android.build.gradle.internal.pipeline.TransformTask
import com.android.build.gradle.internal.tasks.PrepareLibraryTask
import com.android.build.gradle.internal.transforms.DexTransform
import com.android.build.gradle.internal.transforms.ProGuardTransform
import com.android.build.gradle.tasks.MergeResources
import com.android.build.gradle.tasks.PackageApplication
import com.android.build.gradle.tasks.ProcessAndroidResources
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.tasks.bundling.Jar
import org.gradle.api.tasks.bundling.Zip
import org.gradle.api.tasks.compile.JavaCompile

/**
 * After evaluation, builds each variant as a chain of tasks wired with dependsOn. Library projects
 * on the compile configuration are evaluated first, and their release bundle is unpacked by one
 * prepare task shared across variants. Registered transforms, then ProGuard when minifying, then
 * dex, each get a task that reads the previous task's output folder. Unlike the real plug-in,
 * there are no product flavors and no test variants.
 */
class VariantManager {
    final Project project
    final BaseExtension android

    VariantManager(Project project, BaseExtension android) {
        this.project = project
        this.android = android
    }

    void createVariants() {
        android.buildTypes.each { BuildType buildType ->
            if (android instanceof AppExtension) {
                android.applicationVariants.add(createAppVariant(buildType))
            } else {
                android.libraryVariants.add(createLibraryVariant(buildType))
            }
        }
    }

    private LibraryVariant createLibraryVariant(BuildType buildType) {
        LibraryVariant variant = new LibraryVariant(name: buildType.name, sourceSets: sourceSets(buildType))
        String suffix = buildType.name.capitalize()
        variant.javaCompile = createJavaCompile(variant, [], [])
        Jar classesJar = project.tasks.create("package${suffix}JarArtifact", Jar) {
            from(variant.javaCompile.destinationDir)
            dependsOn(variant.javaCompile)
            destinationDir = project.file("$project.buildDir/intermediates/bundles/$variant.dirName")
            archiveName = 'classes.jar'
        }
        Zip bundle = project.tasks.create("bundle$suffix", Zip) {
            from(variant.sourceSets[0].manifest.srcFile)
            from(variant.sourceSets.res.srcDirs.flatten()) { into 'res' }
            from(classesJar) { into 'jars' }
            destinationDir = project.file("$project.buildDir/outputs/aar")
            archiveName = "${project.name}-${variant.name}.aar"
        }
        variant.outputs = [new VariantOutput(packageLibTask: bundle)]
        project.tasks.create("assemble$suffix").dependsOn(bundle)
        project.tasks.assemble.dependsOn("assemble$suffix")
        variant
    }

    private ApplicationVariant createAppVariant(BuildType buildType) {
        String suffix = buildType.name.capitalize()
        File buildDir = project.buildDir
        ApplicationVariant variant = new ApplicationVariant(name: buildType.name, buildType: buildType,
                sourceSets: sourceSets(buildType), mergedFlavor: android.defaultConfig)
        File manifest = variant.sourceSets[0].manifest.srcFile
        variant.applicationId = android.defaultConfig.applicationId ?: new XmlSlurper().parse(manifest).@package.text()
        VariantScope scope = new VariantScope(variantName: variant.name, transformManager: new TransformManager())
        VariantData data = new VariantData(scope: scope, variantConfiguration: [originalApplicationId: variant.applicationId])
        variant.variantData = data

        data.prepareDependenciesTask = project.tasks.create("prepare${suffix}Dependencies")
        List<PrepareLibraryTask> prepareTasks = []
        List<Zip> bundles = []
        project.configurations.compile.allDependencies.withType(ProjectDependency).each { ProjectDependency dependency ->
            Project library = dependency.dependencyProject
            project.evaluationDependsOn(library.path)
            if (!library.plugins.hasPlugin('com.android.library')) return
            Zip libraryBundle = library.android.libraryVariants.find { it.name == 'release' }.outputs[0].packageLibTask
            bundles << libraryBundle
            // One task per library, shared by the variants.
            String prepareName = "prepare${library.name.capitalize()}Library"
            prepareTasks << (project.tasks.findByName(prepareName) ?: project.tasks.create(prepareName, PrepareLibraryTask) {
                dependsOn(libraryBundle)
                bundle = libraryBundle.archivePath
                explodedDir = new File(buildDir, "intermediates/exploded-aar/${library.name}/unspecified")
            })
        }
        data.prepareDependenciesTask.dependsOn(prepareTasks)

        variant.mergeResources = project.tasks.create("merge${suffix}Resources", MergeResources) {
            dependsOn(data.prepareDependenciesTask)
            rawInputFolders = prepareTasks.collect { new File(it.explodedDir, 'res') } + variant.sourceSets.res.srcDirs.flatten()
            outputDir = new File(buildDir, "intermediates/res/merged/$variant.dirName")
        }
        variant.libraries = { (project.configurations.compile.files as List) + prepareTasks.collect { new File(it.explodedDir, 'jars/classes.jar') } }
        ProcessAndroidResources processResources = project.tasks.create("process${suffix}Resources", ProcessAndroidResources) {
            dependsOn(variant.mergeResources)
            manifestFile = manifest
            resDir = variant.mergeResources.outputDir
            androidJar = android.bootClasspath[0]
            packageOutputFile = new File(buildDir, "intermediates/res/resources-${variant.name}.ap_")
            textSymbolOutputDir = new File(buildDir, "intermediates/symbols/$variant.dirName")
            sourceOutputDir = new File(buildDir, "generated/source/r/$variant.dirName")
        }
        data.sourceGenTask = project.tasks.create("generate${suffix}Sources").dependsOn(processResources)
        variant.javaCompile = createJavaCompile(variant, [data.sourceGenTask, data.prepareDependenciesTask] + bundles, [processResources.sourceOutputDir])
        variant.javaCompile.classpath = project.files(variant.libraries).builtBy(project.configurations.compile)
        data.compileTask = project.tasks.create("compile${suffix}Sources").dependsOn(variant.javaCompile)

        // Registered transforms run first, then ProGuard, then dex.
        List<Transform> transforms = android.transforms + (buildType.minifyEnabled ? [new ProGuardTransform()] : []) + [new DexTransform()]
        TransformStream stream = new TransformStream(dir: variant.javaCompile.destinationDir)
        Task previous = variant.javaCompile
        // Each transform task depends only on the previous one, so dependencies passed to
        // registerTransform have no effect here.
        transforms.each { Transform transform ->
            scope.transformManager.transforms << transform
            TransformTask task = project.tasks.create(scope.getTaskName(scope.transformManager.getTaskNamePrefix(transform)), TransformTask) {
                dependsOn(previous)
                it.transform = transform
                consumedInputStreams = [stream]
                outputDir = new File(buildDir, "intermediates/transforms/${transform.name}/$variant.dirName")
            }
            // The fixed folders/1/1 level is a simplification; the real output provider derives
            // those two folder names from the stream's content types and scopes.
            stream = new TransformStream(dir: new File(task.outputDir, "folders/1/1/${transform.name}"))
            previous = task
        }

        PackageApplication packageApplication = project.tasks.create("package$suffix", PackageApplication) {
            dependsOn(processResources, previous)
            resourceFile = processResources.packageOutputFile
            outputFile = new File(buildDir, "outputs/apk/${project.name}-${variant.name}.apk")
            signingConfig = buildType.signingConfig
        }
        data.outputs = variant.outputs = [new VariantOutput(processResourcesTask: processResources, packageApplicationTask: packageApplication)]
        variant.assemble = project.tasks.create("assemble$suffix").dependsOn(packageApplication)
        project.tasks.assemble.dependsOn(variant.assemble)
        variant
    }

    private List sourceSets(BuildType buildType) {
        [android.sourceSet('main'), android.sourceSet(buildType.name)]
    }

    private JavaCompile createJavaCompile(LibraryVariant variant, List<Task> dependencies, List<File> generated) {
        JavaCompile javac = project.tasks.create("compile${variant.name.capitalize()}JavaWithJavac", JavaCompile) {
            dependsOn(dependencies)
            source(variant.sourceSets.java.srcDirs.flatten() + generated)
            classpath = project.configurations.compile
            destinationDir = new File(project.buildDir, "intermediates/classes/$variant.dirName")
            dependencyCacheDir = new File(project.buildDir, "intermediates/dependency-cache/$variant.dirName")
            sourceCompatibility = targetCompatibility = '1.7'
            // The javac command, as Gradle 2.14 finds no tools.jar in this machine's JDK.
            options.fork = true
            options.forkOptions.executable = 'javac'
        }
        // Transforms read the android boot class path from javac's options. It is set once javac is
        // done or up to date, as this machine's javac needs its own.
        project.gradle.taskGraph.afterTask { if (it == javac) javac.options.bootClasspath = android.bootClasspath.join(File.pathSeparator) }
        javac
    }
}

class VariantData {
    VariantScope scope
    Map variantConfiguration
    List<VariantOutput> outputs
    Task prepareDependenciesTask
    Task sourceGenTask
    Task compileTask
}

class VariantScope {
    String variantName
    TransformManager transformManager

    String getTaskName(String prefix) { prefix + variantName.capitalize() }
}
