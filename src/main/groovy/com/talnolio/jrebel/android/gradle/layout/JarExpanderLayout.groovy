/*
 * Presents another layout with expanded jars substituted: each class path entry listed in the map
 * from ExpandUtil is replaced by its expanded class files, and the matching expanded sources are
 * put in front of the source path.
 */
package com.talnolio.jrebel.android.gradle.layout

import com.android.build.gradle.api.ApplicationVariant
import com.talnolio.jrebel.android.gradle.ExpandUtil
import org.gradle.api.Project

class JarExpanderLayout extends LayoutWrapper {
  private final Project project
  private final ApplicationVariant variant
  /**
   * Keyed by class path entry string; each value maps "classes" and "sources" to file lists.
   */
  private final Map<String, Map<String, List<File>>> jarExpand

  public JarExpanderLayout(Layout wrapped, Project project, ApplicationVariant variant) {
    super(wrapped)
    this.project = project
    this.variant = variant
    this.jarExpand = ExpandUtil.obtainJarExpandMap(variant, project)
  }

  @Override
  public List<String> getSourcePath() {
    // Uses the inherited class path, not the expanded override, so keys still match; entries
    // without sources drop out.
    def expandedSources = super.getClassPath()
                               .collect { jarExpand[it]?.sources }
                               .findAll { it }
    return expandedSources.flatten()
                          .collect { it.toString() } + super.getSourcePath()
  }

  @Override
  public List<String> getClassPath() {
    // An entry with no map, or an empty classes list, stays as is; e.g. [a.jar, b] with
    // a.jar→[dirA] gives [dirA, b].
    return super.getClassPath()
                .collect { jarExpand[it]?.classes ?: it }
                .flatten()
                .collect { it.toString() }
  }
}
