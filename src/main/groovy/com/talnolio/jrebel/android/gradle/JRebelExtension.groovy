/*
 * Holds the library filter closure, which enableLibraryReloading replaces and
 * getLibReloadingFilter returns; until it is replaced, the default closure returns true for every
 * library.
 */
package com.talnolio.jrebel.android.gradle

/**
* DSL class for jrebel-android-gradle
*/
class JRebelExtension {

    private Closure<Boolean> libFilter = { true }

    /**
     * Configuration method for JRebel Library Reloading
     * @param filter Closure for picking what libraries should Library Reloading be done for
     * @return closure given as parameter
     */
    def enableLibraryReloading(Closure<Boolean> filter) {
        this.libFilter = filter
    }

    protected Closure<Boolean> getLibReloadingFilter() {
        return this.libFilter
    }
}
