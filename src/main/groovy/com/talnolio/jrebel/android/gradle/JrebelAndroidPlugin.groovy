/*
 * Hooks JRebel into an Android application build: unless a project property disables it, it
 * registers a timings listener, creates the JRebel tasks once the Android application plugin is
 * present, adds a 'jrebel' extension, and marks configuration done after evaluation.
 */
package com.talnolio.jrebel.android.gradle

import com.android.build.gradle.AppPlugin
import org.gradle.api.Plugin
import org.gradle.api.Project

class JrebelAndroidPlugin implements Plugin<Project> {
	public static final String ANDROID_APP_PLUGIN = 'com.android.application'
	public static final String DISABLE_PROP_KEY = 'com.zt.jrebel.android.disable'

	public boolean transformApis = false
	public boolean withRetro = false
	def variants = [:]

	@Override
	void apply(Project project) {
		// checking for a property disabling this plugin
		if (this.class.name.startsWith('com.talnolio.jrebel.android') && project.hasProperty(DISABLE_PROP_KEY)) {
			String disabled = project.properties.get(DISABLE_PROP_KEY)
			// Boolean.valueOf is true only for "true" in any case, so a value like "1" leaves the
			// plugin active.
			if (disabled && Boolean.valueOf(disabled)) {
				return
			}
		}

		def timingsListener = new JRebelTimingsListener(project)
		project.gradle.addListener(timingsListener)
		// withId also fires if the Android plugin is applied later, and transformApis is set
		// before TaskManager receives this plugin.
		project.plugins.withId(ANDROID_APP_PLUGIN) { AppPlugin androidPlugin ->
			transformApis = Util.newTransformApisSupported
			new TaskManager(project, androidPlugin, this).createJRebelTasks()
		}
		project.extensions.create('jrebel', JRebelExtension)
		project.afterEvaluate {
			timingsListener.onConfigDone()
		}
	}
}
