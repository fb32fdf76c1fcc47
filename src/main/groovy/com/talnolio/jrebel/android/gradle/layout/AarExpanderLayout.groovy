/*
 * Rewrites a wrapped Layout's paths so that libraries with expanded AAR contents point at those
 * files. A map built once in the constructor, keyed by folder path, drives every override. Classes
 * replace classpath entries, sources extend the source path, and res folders move from exploded
 * library resources into the resource path.
 */
package com.talnolio.jrebel.android.gradle.layout

import com.android.build.gradle.api.ApplicationVariant
import com.talnolio.jrebel.android.gradle.ExpandUtil
import org.gradle.api.Project

class AarExpanderLayout extends LayoutWrapper {

    private final Project project
    private final ApplicationVariant variant
    /**
     * Keys are a library folder's absolute path; each value holds sources, classes and res file
     * lists.
     */
    private final Map<String, Map<String, List<File>>> aarExpand

    AarExpanderLayout(Layout wrapped, Project project, ApplicationVariant variant) {
        super(wrapped)
        this.project = project
        this.variant = variant
        this.aarExpand = ExpandUtil.obtainAarExpandMap(variant, project)
    }


    @Override
    List<String> getSourcePath() {
        // Looks up each classpath entry's parent, with getClassPath's jars adjustment; findAll drops
        // entries that have no sources.
        def expandedSources = super.getClassPath().collect { path ->
            def keyFile = new File(path)
            if (keyFile.absolutePath.contains('exploded-aar') && keyFile.parentFile.name == 'jars') {
                keyFile = keyFile.parentFile
            }
            aarExpand.get(keyFile.parentFile.absolutePath)?.sources
        }.findAll()
        .flatten()
        .collect { it.toString() }

        super.getSourcePath() + expandedSources
    }

    @Override
    List<String> getClassPath() {
        // swap folders with resolved jars

        return super.getClassPath().collect { path ->
            def keyFile = new File(path)
            // jars inside exploded-aar/<package>/jars/ are keyed by the exploded aar folder
            if (keyFile.absolutePath.contains('exploded-aar') && keyFile.parentFile.name == 'jars') {
                // For example, exploded-aar/pkg/jars/classes.jar is looked up under
                // exploded-aar/pkg.
                keyFile = keyFile.parentFile // key directory
            }

            // A missing or empty classes list keeps the original path; flatten splices lists in
            // place.
            return aarExpand.get(keyFile.parentFile.absolutePath)?.classes ?: path
        }.flatten()
        .collect { it.toString() }
    }

    @Override
    List<String> getResourcePath() {
        def expandedLibs = super.getExplodedLibsResources().findAll {
            it.contains("exploded-aar")
        }.collect { path ->
            aarExpand.get(new File(path).parentFile.absolutePath)?.res
        }.findAll()
        .flatten()
        .collect { it.toString() }

        super.getResourcePath() + expandedLibs
    }

    @Override
    List<String> getExplodedLibsResources() {
        // exclude exploded aars that have expanded resources, those are listed in the resource path instead
        def excludeExpandedLibs = super.getExplodedLibsResources().findAll { res ->
            res.contains("exploded-aar") && aarExpand.get(new File(res).parentFile.absolutePath)?.res
        }

        // resourcePath calls the overridden getResourcePath, so expanded res folders are removed
        // as well.
        return super.getExplodedLibsResources() - excludeExpandedLibs - resourcePath
    }
}
