/*
 * Records wall-clock timings for a Gradle build and its tasks, then writes them as pretty-printed
 * JSON when the build finishes. beforeExecute starts a clock per task path, and afterExecute
 * removes it and appends a Timing, marked for reporting only when the task's class is in the
 * tracked set. onConfigDone and buildFinished add Configuration and Total entries measured on the
 * build clock. At finish, the reported entries are also converted into the older OldTiming shape
 * and written alongside the full list.
 */
package com.talnolio.jrebel.android.gradle

import groovy.json.JsonOutput

import org.gradle.BuildListener
import org.gradle.BuildResult
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.execution.TaskExecutionListener
import org.gradle.api.initialization.Settings
import org.gradle.api.invocation.Gradle
import org.gradle.api.tasks.TaskState
import org.gradle.initialization.BuildRequestMetaData
import org.gradle.util.Clock

public class JRebelTimingsListener implements TaskExecutionListener, BuildListener {
    /**
     * Simple class names whose task timings get report=true and so appear in the backported list.
     */
    private static final Set<String> TRACKED_CLASS_NAMES
    static {
        TRACKED_CLASS_NAMES = new HashSet<>(Arrays.asList(
            "ProcessAndroidResources",
            "MergeResources",
            "JavaCompile",
            JrebelPinResidsTask.getSimpleName(),
            "UnflagPublicResourcesTask"))
    }

    private Clock buildClock
    /**
     * Keyed by task path; an entry exists only between beforeExecute and afterExecute for that
     * task.
     */
    private Map<String, Clock> taskClocks = new HashMap<>()
    private List<Timing> timings = new ArrayList<>()

    private Project project

    JRebelTimingsListener(Project project) {
        // The root project is kept so the timings file is resolved against it, whichever project
        // created the listener.
        this.project = project.rootProject

        try {
            // The build request's clock makes Total and Configuration measure from when the build
            // was requested rather than from listener creation.
            buildClock = project.gradle.services
                    .get(BuildRequestMetaData).buildTimeClock
        } catch (Exception e) {
            // fall back to a clock started now
            buildClock = new Clock()
        }
    }


    @Override
    void buildStarted(Gradle gradle) {
    }

    @Override
    void settingsEvaluated(Settings settings) {
    }

    @Override
    void projectsLoaded(Gradle gradle) {
    }

    @Override
    void projectsEvaluated(Gradle gradle) {
    }

    @Override
    void buildFinished(BuildResult result) {
        File timingsFile = Util.getTimingsFile(this.project)
        // Parent directories are created so withPrintWriter can open the file on a clean build.
        timingsFile.parentFile.mkdirs()

        // `Configuration` also being reported as part of Total
        addTiming("Total", this.buildClock, true)

        Timings timings = new Timings()
        // timings holds only reported entries, while allTimings keeps every entry.
        timings.timings = backport(this.timings)
        timings.allTimings = this.timings
        timings.capturedAt = System.currentTimeMillis()

        timingsFile.withPrintWriter {
            out -> out.println(JsonOutput.prettyPrint(JsonOutput.toJson(timings)))
        }
    }

    Timing addTiming(String type, Clock clock, boolean report) {
        Timing timing = new Timing()
        timing.type = type
        timing.start = clock.getStartTime()
        // timeInMs is elapsed time at this call, so finish is now; a start of 1000 with 250 ms
        // elapsed gives finish 1250.
        timing.finish = timing.start + clock.timeInMs
        timing.report = report

        this.timings.add(timing)
        return timing
    }

    @Override
    void beforeExecute(Task task) {
        this.taskClocks.put(task.path, new Clock())
    }

    @Override
    void afterExecute(Task task, TaskState state) {
        String className = task.class.simpleName
        // Gradle's generated subclass names carry this suffix; JavaCompile_Decorated becomes
        // JavaCompile, so it matches the tracked set.
        if (className.endsWith("_Decorated")) {
            className = className.substring(0, className.length() - "_Decorated".length())
        }

        Clock clock = this.taskClocks.remove(task.path)
        // The clock is null when beforeExecute saw no such path, and then no timing is added.
        if (clock) {
            Timing timing = addTiming(className, clock, TRACKED_CLASS_NAMES.contains(className))
            timing.project = task.project.path
            timing.name = task.name
        }
    }

    def onConfigDone() {
        addTiming("Configuration", this.buildClock, true)
    }

    List<OldTiming> backport(List<Timing> timings) {
        List<OldTiming> result = new ArrayList<>()
        for (Timing timing : timings) {
            if (timing.report) {
                result.add(backport(timing))
            }
        }
        return result
    }

    OldTiming backport(Timing timing) {
        OldTiming result = new OldTiming(timing.type)
        // A start of 1000 and a finish of 1250 give timeMs 250; count is always 1.
        result.timeMs = timing.finish - timing.start
        result.start = timing.start
        result.finish = timing.finish
        result.count = 1
        return result
    }

    static class Timings {
        List<OldTiming> timings
        List<Timing> allTimings
        long capturedAt
    }

    static class OldTiming {
        final String type
        /** @deprecated kept for older readers; Groovy 2.4 cannot compile the annotation on Java 9+ */
        long timeMs
        /** @deprecated kept for older readers; Groovy 2.4 cannot compile the annotation on Java 9+ */
        int count
        long start
        long finish

        OldTiming(String type) {
            this.type = type
        }
    }

    static class Timing {
        String project
        String name
        String type
        long start
        long finish
        boolean report
    }
}
