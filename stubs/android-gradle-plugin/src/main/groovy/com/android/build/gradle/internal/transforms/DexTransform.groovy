/*
 * Stand-in of the Android Gradle plug-in 2.1.0 dex and ProGuard transforms: they take a place in
 * the pipeline under their real class names; dexing and shrinking are not done here. ProGuard
 * records the switches it was given.
 */
package com.android.build.gradle.internal.transforms

import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform

abstract class StandInTransform extends Transform {
    Set<QualifiedContent.ContentType> getInputTypes() { [QualifiedContent.DefaultContentType.CLASSES] as Set }

    Set<QualifiedContent.Scope> getScopes() { [QualifiedContent.Scope.PROJECT] as Set }

    boolean isIncremental() { false }
}

class DexTransform extends StandInTransform {
    boolean multiDex

    String getName() { 'dex' }
}

class ProGuardTransform extends StandInTransform {
    final List<String> switches = []

    String getName() { 'proguard' }

    void dontshrink() { switches << 'dontshrink' }

    void dontoptimize() { switches << 'dontoptimize' }

    void dontobfuscate() { switches << 'dontobfuscate' }

    void dontpreverify() { switches << 'dontpreverify' }
}
