/*
 * Declares the read-only values a build layout exposes: versions, project and tool locations,
 * marker files, application identity, manifests and APKs, SDK levels, source, class and resource
 * paths, and signing settings. Every member is a no-argument getter, and most paths come back as
 * strings or lists of strings rather than File objects.
 */
package com.talnolio.jrebel.android.gradle.layout

public interface Layout {
  int getLayoutVersion()

  String getType()

  String getModuleRoot()

  String getProjectRoot()

  String getGradleJavaHome()

  String getBuildSystemVersion()

  String getAndroidPluginVersion()

  String getRebelPluginVersion()

  String getSdkDir()

  String getBuildToolsDir()

  String getTimingsFile()

  List<String> getGradleFiles()

  /**
   * File to announce gradle build in progress
   **/
  String getGradleLock()

  /**
   * File to stop gradle build (for preheat)
   **/
  String getGradleStopFile()

  String getPreheatTask()

  String getRebelDataDir()

  String getApplicationId()

  String getOriginalApplicationId()

  String getApplicationVariant()

  /**
   * application AndroidManifest.xml files location
   */
  List<String> getAndroidManifest()

  String getApk()

  /**
   * Unlike getApk, each entry is an untyped Map, so which keys it holds is decided by the
   * implementation.
   */
  List<Map> getApks()

  List<String> getBootClassPath()

  String getCompileSdkVersion()

  /**
   * application min SDK version
   */
  int getMinSdkVersion()

  /**
   * Both SDK levels are ints, while getCompileSdkVersion is a String.
   */
  int getTargetSdkVersion()

  /**
   * aapt generated java sources dirs
   */
  List<String> getGeneratedJavaSourcePath()

  /**
   * application source path
   */
  List<String> getSourcePath()

  /**
   * application class path
   */
  List<String> getClassPath()

  List<String> getAssetPath()

  List<String> getResourcePath()

  /**
   * path to jrebel dir with packages
   */
  String getResourcePackagePath()

  /**
   * Untyped maps, like getApks; their keys depend on the implementation.
   */
  List<Map> getResourcePackages()

  List<String> getExplodedLibsResources()

  String getMergedResources()

  boolean isMultiDexEnabled()

  /**
   * Signing settings: store file, store type, passwords and key alias are each a plain String.
   */
  String getStoreFile()

  String getStoreType()

  String getStorePassword()

  String getKeyAlias()

  String getKeyPassword()
  
}
