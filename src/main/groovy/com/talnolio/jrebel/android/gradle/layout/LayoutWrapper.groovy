/*
 * Forwards every Layout query unchanged to an inner Layout, so a subclass can override only the
 * properties it changes and inherit the rest. In a chain of such wrappers, each getter is answered
 * by the outermost layer that overrides it, or else passed further inward. The wrapper keeps no
 * state of its own apart from the wrapped reference.
 */
package com.talnolio.jrebel.android.gradle.layout

class LayoutWrapper implements Layout {

  /**
   * Set once in the constructor and never reassigned here; a null value would make every getter
   * throw NullPointerException.
   */
  private Layout wrapped

  LayoutWrapper(Layout wrapped) {
    this.wrapped = wrapped
  }

  @Override
  int getLayoutVersion() {
    // Groovy returns the last expression, so each method here yields the inner layout's value
    // without a return keyword.
    wrapped.getLayoutVersion()
  }

  @Override
  String getType() {
    wrapped.getType()
  }

  @Override
  String getModuleRoot() {
    wrapped.getModuleRoot()
  }

  @Override
  String getProjectRoot() {
    wrapped.getProjectRoot()
  }

  @Override
  String getGradleJavaHome() {
    wrapped.getGradleJavaHome()
  }

  @Override
  String getBuildSystemVersion() {
    wrapped.getBuildSystemVersion()
  }

  @Override
  String getAndroidPluginVersion() {
    wrapped.getAndroidPluginVersion()
  }

  @Override
  String getRebelPluginVersion() {
    wrapped.getRebelPluginVersion()
  }

  @Override
  String getSdkDir() {
    wrapped.getSdkDir()
  }

  @Override
  String getApplicationId() {
    wrapped.getApplicationId()
  }

  @Override
  String getOriginalApplicationId() {
    wrapped.getOriginalApplicationId()
  }

  @Override
  String getApplicationVariant() {
    wrapped.getApplicationVariant()
  }

  @Override
  String getApk() {
    wrapped.getApk()
  }

  @Override
  List<Map> getApks() {
    wrapped.getApks()
  }

  @Override
  List<String> getSourcePath() {
    wrapped.getSourcePath()
  }

  @Override
  List<String> getClassPath() {
    wrapped.getClassPath()
  }

  @Override
  List<String> getBootClassPath() {
    wrapped.getBootClassPath()
  }

  @Override
  String getCompileSdkVersion() {
    wrapped.getCompileSdkVersion()
  }

  /**
   * Primitive results are forwarded as is; no defaulting happens here, so an unset value is
   * whatever the inner layout reports.
   */
  @Override
  int getMinSdkVersion() {
    wrapped.getMinSdkVersion()
  }

  @Override
  int getTargetSdkVersion() {
    wrapped.getTargetSdkVersion()
  }

  @Override
  List<String> getGeneratedJavaSourcePath() {
    wrapped.getGeneratedJavaSourcePath()
  }

  @Override
  List<String> getAssetPath() {
    wrapped.getAssetPath()
  }

  @Override
  List<String> getResourcePath() {
    wrapped.getResourcePath()
  }

  @Override
  String getResourcePackagePath() {
    wrapped.getResourcePackagePath()
  }

  @Override
  List<Map> getResourcePackages() {
    wrapped.getResourcePackages()
  }

  @Override
  String getBuildToolsDir() {
    wrapped.getBuildToolsDir()
  }

  @Override
  String getTimingsFile() {
    wrapped.getTimingsFile()
  }

  @Override
  List<String> getGradleFiles() {
    wrapped.getGradleFiles()
  }

  @Override
  String getGradleLock() {
    wrapped.getGradleLock()
  }

  @Override
  String getGradleStopFile() {
    wrapped.getGradleStopFile()
  }

  @Override
  String getPreheatTask() {
    wrapped.getPreheatTask()
  }

  @Override
  String getRebelDataDir() {
    wrapped.getRebelDataDir()
  }

  @Override
  List<String> getAndroidManifest() {
    wrapped.getAndroidManifest()
  }

  @Override
  List<String> getExplodedLibsResources() {
    wrapped.getExplodedLibsResources()
  }

  @Override
  String getMergedResources() {
    wrapped.getMergedResources()
  }

  @Override
  boolean isMultiDexEnabled() {
    wrapped.isMultiDexEnabled()
  }

  @Override
  String getStoreFile() {
    wrapped.getStoreFile()
  }

  @Override
  String getStoreType() {
    wrapped.getStoreType()
  }

  /**
   * Signing credentials pass through as plain strings; this wrapper neither reads nor alters them.
   */
  @Override
  String getStorePassword() {
    wrapped.getStorePassword()
  }

  @Override
  String getKeyAlias() {
    wrapped.getKeyAlias()
  }

  /**
   * Any method later added to Layout must also be forwarded here, or this class no longer compiles
   * as a Layout implementation.
   */
  @Override
  String getKeyPassword() {
    wrapped.getKeyPassword()
  }
}
