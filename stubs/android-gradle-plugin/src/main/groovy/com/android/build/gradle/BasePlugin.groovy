/*
 * Stand-in of the Android Gradle plug-in 2.1.0 (it cannot run here): the plug-ins
 * com.android.application and com.android.library with only the members the JRebel plug-in and
 * retrolambda call. Applying one adds the 'android' extension; the variants and their tasks are
 * made after evaluation by VariantManager.
 */
package com.android.build.gradle

import com.android.build.gradle.internal.VariantManager
import org.gradle.api.Plugin
import org.gradle.api.Project

abstract class BasePlugin implements Plugin<Project> {
    Project project

    abstract Class<? extends BaseExtension> getExtensionClass()

    @Override
    void apply(Project project) {
        this.project = project
        project.apply plugin: 'base'
        project.configurations.maybeCreate('compile')
        BaseExtension android = project.extensions.create('android', extensionClass, project)
        project.afterEvaluate { new VariantManager(project, android).createVariants() }
    }

    /** Where the build tools of the extension's buildToolsVersion lie in the SDK. */
    Map getAndroidBuilder() {
        BaseExtension android = project.android
        [targetInfo: [buildTools: [location: new File(android.sdkDirectory, "build-tools/${android.buildToolsVersion}")]]]
    }
}

class AppPlugin extends BasePlugin {
    Class<? extends BaseExtension> getExtensionClass() { AppExtension }
}

class LibraryPlugin extends BasePlugin {
    Class<? extends BaseExtension> getExtensionClass() { LibraryExtension }
}
