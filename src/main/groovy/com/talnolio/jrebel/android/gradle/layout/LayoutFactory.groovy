/*
 * Assembles the layout for one app variant as a chain of wrappers around a base layout.
 */
package com.talnolio.jrebel.android.gradle.layout

import com.android.build.gradle.AppPlugin
import com.android.build.gradle.api.ApplicationVariant
import org.gradle.api.Project

class LayoutFactory {

  /**
   * Order matters: the result is the aar wrapper around the jar wrapper around the base layout.
   */
  Layout getLayout(Project prj, AppPlugin plugin, ApplicationVariant variant) {
    // Create other layouts here

    // Base layout
    def layout = new BaseAndroidAppLayout(prj, plugin, variant)

    // Jar expander layout
    layout = new JarExpanderLayout(layout, prj, variant)

    // Aar expander layout
    layout = new AarExpanderLayout(layout, prj, variant)

    // Weave in your layout here...

    return layout
  }

}
