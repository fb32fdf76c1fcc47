/*
 * Tests the JRebel Android plug-in against the Android plug-in imitation by building throwaway
 * projects in a temporary folder, applying both plug-ins, evaluating them so the variants and the
 * JRebel tasks exist, and then executing tasks directly instead of through a real build. The app
 * helper writes a minimal app and sets extra properties and requested task names before the
 * plug-ins are applied. The run helper executes a task after all of its dependencies, each only
 * once. Several tests build a second project on the first one's folder, so the second sees the
 * outputs that the first build left in the build directory.
 */
package com.talnolio.jrebel.android.gradle

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.tooling.BuildException
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipFile

class JrebelAndroidPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    /**
     * Each call gets a fresh folder unless dir is given; passing an earlier project's projectDir
     * reuses its sources and build outputs. The sample has two strings and one layout with an id,
     * so the resource table has entries to pin.
     */
    Project app(Map props = [:], List<String> taskNames = [], File dir = tmp.newFolder()) {
        new File(dir, 'src/main/res/values').mkdirs()
        new File(dir, 'src/main/res/layout').mkdirs()
        new File(dir, 'src/main/java/sample').mkdirs()
        new File(dir, 'src/main/AndroidManifest.xml').text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="sample"/>'
        new File(dir, 'src/main/res/values/strings.xml').text = '<resources><string name="a">A</string><string name="b">B</string></resources>'
        new File(dir, 'src/main/res/layout/main.xml').text = '<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android" android:id="@+id/root"/>'
        new File(dir, 'src/main/java/sample/Main.java').text = 'package sample; public class Main {}'
        Project project = ProjectBuilder.builder().withProjectDir(dir).build()
        // Extra properties are set before either plug-in is applied, so they are already visible
        // while the plug-ins configure the project.
        props.each { k, v -> project.ext.set(k, v) }
        // This imitates tasks requested on the command line, which the prepare test relies on.
        project.gradle.startParameter.taskNames = taskNames
        project.apply plugin: 'com.android.application'
        project.apply plugin: 'com.talnolio.jrebel.android'
        project
    }

    /**
     * Runs dependencies depth-first before the task itself. The done set is shared through the
     * recursion, so a task reached along two paths runs only once.
     */
    static void run(Task task, Set<Task> done = []) {
        // A false result from add means that dependency was already visited.
        task.taskDependencies.getDependencies(task).each { if (done.add(it)) run(it, done) }
        task.execute()
    }

    @Test
    void addsTasksForDebuggableVariantsUnlessDisabled() {
        Project project = app()
        project.evaluate()
        assert project.extensions.findByName('jrebel')
        assert project.tasks.findByName('jrebelPrepareDebug') && !project.tasks.findByName('jrebelPrepareRelease')
        // The value 'true' turns the plug-in off, while '1' below leaves it active, so the check
        // matches that exact text.
        Project disabled = app((JrebelAndroidPlugin.DISABLE_PROP_KEY): 'true')
        disabled.evaluate()
        assert !disabled.extensions.findByName('jrebel') && !disabled.tasks.findByName('jrebelPrepareDebug')
        Project active = app((JrebelAndroidPlugin.DISABLE_PROP_KEY): '1')
        active.evaluate()
        assert active.tasks.findByName('jrebelPrepareDebug')
    }

    @Test
    void layoutTaskWritesJsonWhereThePropertySays() {
        Project project = app()
        File libSources = new File(project.projectDir, 'lib/src/main/java')
        libSources.mkdirs()
        new File(libSources.parentFile, 'AndroidManifest.xml').text = '<manifest package="lib"/>'
        // The library is a child project with its own folder; the compile dependency below makes
        // its Java folder part of the app's layout.
        Project lib = ProjectBuilder.builder().withName('lib').withParent(project).withProjectDir(new File(project.projectDir, 'lib')).build()
        lib.apply plugin: 'com.android.library'
        project.dependencies.add('compile', lib)
        project.evaluate()
        run(project.tasks.generateDebugJrebelLayout)
        def layout = new groovy.json.JsonSlurper().parse(new File(project.buildDir, 'jrebel/debug-layout.json'))
        assert layout.layoutVersion == 12 && layout.applicationVariant == 'debug'
        assert layout.sourcePath.containsAll([project.file('src/main/java').path, libSources.path])
        File other = new File(tmp.root, 'other.json')
        // This property only moves the layout task's output file; the task is not run.
        Project moved = app('com.zt.jrebel.android.layout': other.path)
        moved.evaluate()
        assert moved.tasks.generateDebugJrebelLayout.outputFile == other
    }

    @Test
    void secondBuildPinsIdsAndPostProcessClearsTheirPublicFlag() {
        Project project = app()
        project.evaluate()
        // On the first build there are no earlier resource ids, so the pin task writes no public
        // file.
        run(project.tasks.jrebelPostProcessDebugResids)
        File pub = project.tasks.jrebelPinDebugResids.jrebelPublicFile
        assert !pub.exists()
        // The second project reuses the first one's folder, so pinning can read the ids produced
        // by the first build.
        Project second = app([:], [], project.projectDir)
        second.evaluate()
        Task unflag = second.tasks.jrebelPostProcessDebugResids
        run(unflag)
        assert pub.text.contains('<public type="string" name="a"') && pub.text.contains('<public type="id" name="root"')
        // Pinning marks every entry public in the packaged resources, and post-processing must
        // clear that flag from every one of them.
        assert publicFlags(unflag.resourcePackage).every { it & 0x40000000 }
        assert !publicFlags(unflag.processedResourcePackage).any { it & 0x40000000 }
    }

    /** The entry flags of every type spec chunk of the package's resources.arsc. */
    static List<Integer> publicFlags(File apk) {
        def zip = new ZipFile(apk)
        ByteBuffer table = ByteBuffer.wrap(zip.getInputStream(zip.getEntry('resources.arsc')).bytes).order(ByteOrder.LITTLE_ENDIAN)
        zip.close()
        List<Integer> flags = []
        // The short at offset 2 is the table header's size, so the first chunk starts right after
        // it.
        int pkg = table.getShort(2)
        // Skips chunks by their size until the package chunk; without one, the loop reads past the
        // buffer and throws.
        while (table.getShort(pkg) != 0x0200) pkg += table.getInt(pkg + 4)
        // Walks the chunks inside the package, from the end of its header up to its total size.
        for (int chunk = pkg + table.getShort(pkg + 2); chunk < pkg + table.getInt(pkg + 4); chunk += table.getInt(chunk + 4)) {
            if (table.getShort(chunk) == 0x0202) {
                // The entry flags follow the type spec header; their count is the int at offset
                // 12.
                int start = chunk + table.getShort(chunk + 2)
                (0..<table.getInt(chunk + 12)).each { flags << table.getInt(start + 4 * it) }
            }
        }
        flags
    }

    @Test
    void bugReportIsWritten() {
        Project project = app()
        project.evaluate()
        run(project.tasks.jrebelBugReportDebug)
        assert new File(project.buildDir, 'jrebel/debug-bugreport.txt').text.contains('Name: debug')
    }

    @Test
    void prepareOnTheCommandLineSwitchesOffDexingAndSigning() {
        // Requesting jrebelPrepareDebug as a task name is what makes the plug-in change the build;
        // minifyEnabled adds the ProGuard transform so its switches can be checked.
        Project project = app([:], ['jrebelPrepareDebug'])
        project.android.buildTypes.debug.minifyEnabled = true
        project.evaluate()
        def variant = project.android.applicationVariants.find { it.name == 'debug' }
        assert !project.tasks.transformClassesWithDexForDebug.enabled
        assert variant.variantData.scope.transformManager.transforms.find { it.name == 'proguard' }.switches.size() == 4
        assert variant.variantData.outputs[0].packageApplicationTask.signingConfig == null
        // With only assembleDebug requested, dexing stays enabled.
        Project plain = app([:], ['assembleDebug'])
        plain.evaluate()
        assert plain.tasks.transformClassesWithDexForDebug.enabled
    }

    @Test
    void preheatWaitsForTheLockOrStopFile() {
        Project project = app()
        project.evaluate()
        Task preheat = project.tasks.jrebelPreheatDebug
        File dir = new File(project.buildDir, 'jrebel')
        dir.mkdirs()
        // While the lock file exists, the preheat task returns normally.
        new File(dir, 'gradleDebug.lock').createNewFile()
        run(preheat)
        new File(dir, 'gradleDebug.lock').delete()
        // With the lock gone and the stop file present, the preheat task of a second build must
        // fail.
        new File(dir, 'gradleDebug.preheat.stop').createNewFile()
        Project second = app([:], [], project.projectDir)
        second.evaluate()
        try {
            run(second.tasks.jrebelPreheatDebug)
            // Reached only when no exception is thrown; the AssertionError is not a
            // GradleException, so it escapes the catch and fails the test.
            assert false
        } catch (GradleException e) {
            // Task execution wraps the failure, so the message is checked on its cause.
            assert e.cause.message == 'Stopping preheated Gradle build'
        }
    }

    @Test
    void timingsAreWrittenAtBuildFinish() {
        Project project = app()
        // The listener is driven by hand in build order: configuration done, one task before and
        // after, then build finished. The file then holds three timings in that order.
        def listener = new JRebelTimingsListener(project)
        Task merge = project.tasks.create('mergeSomething')
        listener.onConfigDone()
        listener.beforeExecute(project.tasks.create('processDebugResources', com.android.build.gradle.tasks.ProcessAndroidResources))
        listener.afterExecute(project.tasks.processDebugResources, null)
        listener.buildFinished(null)
        def timings = new groovy.json.JsonSlurper().parse(Util.getTimingsFile(project))
        assert timings.timings*.type == ['Configuration', 'ProcessAndroidResources', 'Total']
    }

    @Test
    void nopTransformCopiesFullAndIncrementalInputs() {
        Project project = app()
        // With retrolambda applied, the test expects the nop transform task to exist and the
        // layout task to depend on it.
        project.apply plugin: 'me.tatarka.retrolambda'
        project.evaluate()
        Task nop = project.tasks.transformClassesWithJrebelNopForDebug
        assert project.tasks.generateDebugJrebelLayout.taskDependencies.getDependencies(null).contains(nop)
        File input = tmp.newFolder(), output = tmp.newFolder()
        new File(input, 'a').mkdirs()
        new File(input, 'a/A.class').text = 'A'
        new File(input, 'B.class').text = 'B'
        def transform = new JRebelNopTransform()
        def provider = new com.android.build.gradle.internal.pipeline.OutputProvider(outputDir: output)
        def stream = new com.android.build.gradle.internal.pipeline.TransformStream(dir: input)
        // A non-incremental call copies the whole input tree into the provider's
        // folders/1/1/jrebelNop folder.
        transform.transform(null, [stream.asNonIncrementalInput()], [], provider, false)
        output = new File(output, 'folders/1/1/jrebelNop')
        assert new File(output, 'a/A.class').text == 'A'
        new File(input, 'a/A.class').text = 'A2'
        new File(input, 'C.class').text = 'C'
        new File(input, 'B.class').delete()
        // Each changed file is mapped to its status: the changed file must be overwritten, the
        // added one copied and the removed one deleted.
        stream.changedFiles = [(new File(input, 'a/A.class')): com.android.build.api.transform.Status.CHANGED,
                               (new File(input, 'C.class')): com.android.build.api.transform.Status.ADDED,
                               (new File(input, 'B.class')): com.android.build.api.transform.Status.REMOVED]
        transform.transform(null, [stream.asNonIncrementalInput()], [], provider, true)
        assert new File(output, 'a/A.class').text == 'A2' && new File(output, 'C.class').exists() && !new File(output, 'B.class').exists()
    }

    @Test
    void runTaskNeedsTheJrebelDistribution() {
        Project project = app()
        JrebelRunTask task = project.tasks.create('runJrebel', JrebelRunTask)
        // No jrebel.dir is set, so the distribution path cannot be resolved and exec must fail
        // with a message naming that property.
        task.jrebelDist(Util.getJrebelDist(project))
        try {
            task.exec()
            assert false
        } catch (BuildException e) {
            assert e.message.contains('jrebel.dir')
        }
    }

    @Test
    void localPropertiesWinOverTheProjectProperty() {
        Project project = app('jrebel.dir': '/from/property')
        // The distribution is jr-android.jar inside jrebel.dir. local.properties is read again on
        // each call, so writing it later overrides the project property.
        assert Util.getJrebelDist(project) == new File('/from/property/jr-android.jar')
        project.file('local.properties').text = 'jrebel.dir=/from/local'
        assert Util.getJrebelDist(project) == new File('/from/local/jr-android.jar')
    }
}
