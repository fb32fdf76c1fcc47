/*
 * Stand-in of the Android Gradle plug-in 2.1.0 'android' extension: SDK place, build types,
 * default config, source sets by convention, registered transforms and the variant sets.
 */
package com.android.build.gradle

import com.android.build.api.transform.Transform
import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.api.LibraryVariant
import com.android.build.gradle.api.TestVariant
import com.android.build.gradle.api.UnitTestVariant
import org.gradle.api.DomainObjectSet
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Project
import org.gradle.api.internal.DefaultDomainObjectSet

/**
 * Holds the 'android' extension's settings; unlike the real plug-in, which needs compileSdkVersion
 * and buildToolsVersion set, both have fixed defaults here. Build types always start with debug
 * and release, and debug gets the usual debug keystore settings.
 */
class BaseExtension {
    final Project project
    String compileSdkVersion = 'android-23'
    String buildToolsVersion = '23.0.3'
    final DefaultConfig defaultConfig = new DefaultConfig()
    final NamedDomainObjectContainer<BuildType> buildTypes
    final List<Transform> transforms = []
    final DomainObjectSet<TestVariant> testVariants = new DefaultDomainObjectSet<>(TestVariant)
    final DomainObjectSet<UnitTestVariant> unitTestVariants = new DefaultDomainObjectSet<>(UnitTestVariant)

    BaseExtension(Project project) {
        this.project = project
        buildTypes = project.container(BuildType)
        buildTypes.create('debug') {
            debuggable = true
            signingConfig = new SigningConfig(storeFile: new File(System.getProperty('user.home'), '.android/debug.keystore'),
                    storePassword: 'android', keyAlias: 'androiddebugkey', keyPassword: 'android')
        }
        buildTypes.create('release')
    }

    void compileSdkVersion(int level) { compileSdkVersion = "android-$level" }

    void defaultConfig(Closure config) { project.configure(defaultConfig, config) }

    void buildTypes(Closure config) { buildTypes.configure(config) }

    /**
     * The dependencies are ignored here, while the real plug-in makes the transform's task depend
     * on them.
     */
    void registerTransform(Transform transform, Object... dependencies) { transforms << transform }

    /** sdk.dir of the root project's local.properties, else Debian's SDK folder. */
    File getSdkDirectory() {
        Properties props = new Properties()
        File local = project.rootProject.file('local.properties')
        if (local.exists()) local.withReader { props.load(it) }
        // The environment variable ANDROID_HOME, which the real plug-in also reads, is ignored
        // here.
        new File(props.getProperty('sdk.dir', '/usr/lib/android-sdk'))
    }

    List<File> getBootClasspath() { [new File(sdkDirectory, "platforms/$compileSdkVersion/android.jar")] }

    AndroidSourceSet sourceSet(String name) { new AndroidSourceSet(project, name) }
}

class AppExtension extends BaseExtension {
    final DomainObjectSet<ApplicationVariant> applicationVariants = new DefaultDomainObjectSet<>(ApplicationVariant)

    AppExtension(Project project) { super(project) }
}

class LibraryExtension extends BaseExtension {
    final DomainObjectSet<LibraryVariant> libraryVariants = new DefaultDomainObjectSet<>(LibraryVariant)

    LibraryExtension(Project project) { super(project) }
}

class DefaultConfig {
    String applicationId
    Map minSdkVersion = [apiLevel: 1]
    Map targetSdkVersion = [apiLevel: 1]

    void applicationId(String id) { applicationId = id }

    void minSdkVersion(int level) { minSdkVersion = [apiLevel: level] }

    void targetSdkVersion(int level) { targetSdkVersion = [apiLevel: level] }
}

class BuildType {
    final String name
    boolean debuggable
    boolean minifyEnabled
    SigningConfig signingConfig

    BuildType(String name) { this.name = name }
}

class SigningConfig {
    File storeFile
    String storePassword
    String keyAlias
    String keyPassword
    String storeType = 'jks'

    boolean isSigningReady() { storeFile && storePassword && keyAlias && keyPassword }
}

/** The folders of one source set, by the plug-in's convention src/<name>/. */
class AndroidSourceSet {
    final SourceDirs java, res, resources, assets, manifest

    AndroidSourceSet(Project project, String name) {
        Closure dirs = { String dir -> new SourceDirs(srcDirs: [project.file("src/$name/$dir")] as Set) }
        java = dirs('java')
        res = dirs('res')
        resources = dirs('resources')
        assets = dirs('assets')
        manifest = new SourceDirs(srcFile: project.file("src/$name/AndroidManifest.xml"))
    }
}

class SourceDirs {
    Set<File> srcDirs
    File srcFile
}
