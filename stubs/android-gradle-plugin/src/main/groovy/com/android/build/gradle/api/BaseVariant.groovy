/*
 * Stand-in of the Android Gradle plug-in 2.1.0 variant API: application and library variants and
 * their outputs, with only the members the JRebel plug-in and retrolambda call.
 */
package com.android.build.gradle.api

import com.android.build.gradle.BuildType
import com.android.build.gradle.DefaultConfig
import com.android.build.gradle.AndroidSourceSet
import com.android.build.gradle.SigningConfig
import com.android.build.gradle.internal.VariantData
import com.android.build.gradle.tasks.MergeResources
import com.android.build.gradle.tasks.PackageApplication
import com.android.build.gradle.tasks.ProcessAndroidResources
import org.gradle.api.Task
import org.gradle.api.tasks.bundling.Zip
import org.gradle.api.tasks.compile.JavaCompile

interface BaseVariant {
    String getName()

    String getDirName()

    JavaCompile getJavaCompile()
}

interface TestVariant extends BaseVariant {}

interface UnitTestVariant extends BaseVariant {}

class LibraryVariant implements BaseVariant {
    String name
    JavaCompile javaCompile
    List<AndroidSourceSet> sourceSets
    List<VariantOutput> outputs

    String getDirName() { name }
}

class ApplicationVariant extends LibraryVariant {
    BuildType buildType
    DefaultConfig mergedFlavor
    String applicationId
    VariantData variantData
    MergeResources mergeResources
    Task assemble
    Closure<List<File>> libraries

    SigningConfig getSigningConfig() { buildType.signingConfig }

    boolean isSigningReady() { signingConfig?.signingReady }

    List<File> getCompileLibraries() { libraries() }

    List<File> getApkLibraries() { libraries() }
}

/** One output of a variant, standing for both its public output and its output data. */
class VariantOutput {
    ProcessAndroidResources processResourcesTask
    PackageApplication packageApplicationTask
    Zip packageLibTask
    List filters = []

    File getOutputFile() { packageApplicationTask?.outputFile ?: packageLibTask.archivePath }

    ProcessAndroidResources getProcessResources() { processResourcesTask }

    List<VariantOutput> getOutputs() { [this] }

    VariantOutput getVariantOutputData() { this }
}
