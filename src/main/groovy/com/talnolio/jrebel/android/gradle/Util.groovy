/*
 * Gathers static helpers for a Gradle plugin: finding the agent jar from a configured home
 * directory, reading the Android Gradle plugin version from its jar manifest, and naming
 * per-variant files and tasks under build/jrebel. The manifest lookup feeds the transform-API
 * version check. The per-variant helpers build names from the capitalized variant name, so the
 * lock file, stop file and preheat task stay paired.
 */
package com.talnolio.jrebel.android.gradle

import com.android.build.gradle.BasePlugin
import com.android.build.gradle.api.ApplicationVariant
import org.gradle.api.Project

import java.util.jar.Attributes
import java.util.jar.Manifest

class Util {

    /**
     * Prefers a locally built service jar under the home directory when it exists, else returns
     * jr-android.jar there even if absent; null only when no home is configured.
     */
    static File getJrebelDist(Project project) {
        def jrebelHome = getJrebelHome(project)
        if (!jrebelHome) {
            return null
        }
        def debugJar = new File([jrebelHome,
                                  'jr-android-service',
                                  'target',
                                  'jr-android-service.jar'].join(File.separator))
        def distJar = new File(new File(jrebelHome), 'jr-android.jar')
        return debugJar.exists() ? debugJar : distJar
    }

    /**
     * A jrebel.dir entry in the root project's local.properties wins over a Gradle project
     * property of that name; with neither, null.
     */
    private static String getJrebelHome(Project project) {
        def props = new Properties()
        File localProps = project.rootProject.file('local.properties')
        if (localProps.exists()) {
            localProps.withReader { reader ->
                props.load(reader)
            }
        }
        return props.getProperty('jrebel.dir', project.getProperties().get('jrebel.dir', null))
    }

    static String getAndroidPluginVersion() {
        return getManifestProp(BasePlugin.class, 'Plugin-Version')
    }

    /**
     * Only major and minor are parsed: 2.0.0 passes on major, 1.5.0 via minor 5, 1.3.1 fails, and
     * 1.4.0-beta1 is excluded by name.
     */
    static boolean isNewTransformApisSupported() {
        def pluginVersion = androidPluginVersion
        def verComponents = pluginVersion.split(/\./, 3)
        verComponents[0].toInteger() >= 2 || (
                verComponents[0].toInteger() >= 1
                        && verComponents[1].toInteger() >= 4
                        && (pluginVersion != "1.4.0-beta1")
        )
    }

    static String getRebelPluginVersion() {
        return Util.getPackage().specificationVersion + " " + Util.getPackage().implementationVersion
    }


    static File getTimingsFile(Project project) {
        return new File(new File(project.rootProject.buildDir, "jrebel"), "timings.json")
    }

    static List<String> getGradleFiles(Project project) {
        return project.rootProject.allprojects.collect { it.buildFile.toString() }
    }

    /**
     * For variant debug this gives gradleDebug.lock, matching gradleDebug.preheat.stop and
     * jrebelPreheatDebug.
     */
    static File getGradleLockFile(Project project, ApplicationVariant variant) {
        return new File(new File(project.buildDir, "jrebel"), "gradle${variant.name.capitalize()}.lock")
    }

    static File getGradleStopFile(Project project, ApplicationVariant variant) {
        return new File(new File(project.buildDir, "jrebel"), "gradle${variant.name.capitalize()}.preheat.stop")
    }

    static String getGradlePreheatTask(ApplicationVariant variant) {
        return "jrebelPreheat${variant.name.capitalize()}"
    }

    private static String getManifestProp(Class clazz, String property) {
        try {
            String className = clazz.getSimpleName() + ".class"
            String classPath = clazz.getResource(className).toString()
            if (!classPath.startsWith("jar")) {
                // Class not from JAR
                return null
            }
            // Keeps the jar URL through its '!' separator and appends the manifest entry, so the
            // manifest of the class's own jar is read.
            String manifestPath = classPath.substring(0, classPath.lastIndexOf('!') + 1) + "/META-INF/MANIFEST.MF"
            URLConnection jarConnection = new URL(manifestPath).openConnection()
            jarConnection.setUseCaches(false)
            InputStream jarInputStream = jarConnection.getInputStream()
            Attributes attr = new Manifest(jarInputStream).getMainAttributes()
            jarInputStream.close()
            return attr.getValue(property)
        }
        catch (Throwable t) {
            return null
        }
    }
}
