/*
 * Stand-in of the JRebel for Android distribution (jr-android.jar), which cannot be had here: the
 * main class that JrebelRunTask runs. It prints its arguments and, from the layout file named by
 * -DlayoutFile, the application id, class path and resource path.
 */
package com.talnolio.stubs.jrandroid

import groovy.json.JsonSlurper

class Main {
    static void main(String[] args) {
        println("jr-android stand-in, arguments: ${args as List}")
        File layoutFile = new File(System.getProperty('layoutFile'))
        println("layoutFile: $layoutFile")
        def layout = new JsonSlurper().parse(layoutFile)
        println("applicationId: $layout.applicationId")
        println("classPath: $layout.classPath")
        println("resourcePath: $layout.resourcePath")
    }
}
