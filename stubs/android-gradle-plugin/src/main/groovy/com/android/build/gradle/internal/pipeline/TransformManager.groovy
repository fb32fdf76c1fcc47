/*
 * Stand-in of the Android Gradle plug-in 2.1.0 transform pipeline: the manager that lists a
 * variant's transforms and names their tasks, the class streams between them, and the task that
 * runs one transform on its input stream, fully or with the changed files only.
 */
package com.android.build.gradle.internal.pipeline

import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformOutputProvider
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.incremental.IncrementalTaskInputs

class TransformManager {
    final List<Transform> transforms = []

    String getTaskNamePrefix(Transform transform) {
        "transformClassesWith${transform.name.capitalize()}For"
    }
}

/** A folder of classes that one task writes and the next transform reads. */
class TransformStream {
    File dir
    Map<File, Status> changedFiles = [:]

    TransformInput asNonIncrementalInput() { new StreamInput(stream: this) }
}

/** The stream as the one folder of classes a transform reads. */
class StreamInput implements TransformInput, DirectoryInput {
    TransformStream stream

    Collection<DirectoryInput> getDirectoryInputs() { [this] }

    Collection<JarInput> getJarInputs() { [] }

    File getFile() { stream.dir }

    String getName() { stream.dir.name }

    Map<File, Status> getChangedFiles() { stream.changedFiles }

    Set<QualifiedContent.ContentType> getContentTypes() { [QualifiedContent.DefaultContentType.CLASSES] as Set }

    Set<QualifiedContent.Scope> getScopes() { [QualifiedContent.Scope.PROJECT] as Set }
}

/** Gives each transform output a folder under the task's output folder. */
class OutputProvider implements TransformOutputProvider {
    File outputDir

    void deleteAll() { outputDir.deleteDir() }

    File getContentLocation(String name, Set<QualifiedContent.ContentType> types, Set<QualifiedContent.Scope> scopes, Format format) {
        new File(outputDir, "folders/1/1/$name")
    }
}

/** The task is also the transform's Context: its logging, temporary folder and path. */
class TransformTask extends DefaultTask implements Context {
    Transform transform
    List<TransformStream> consumedInputStreams

    @OutputDirectory
    File outputDir

    @InputFiles
    List<File> getInputDirs() { consumedInputStreams*.dir }

    @TaskAction
    void transform(IncrementalTaskInputs inputs) {
        boolean incremental = inputs.incremental && transform.incremental
        consumedInputStreams*.changedFiles*.clear()
        if (incremental) {
            inputs.outOfDate { change -> streamOf(change.file).changedFiles[change.file] = change.added ? Status.ADDED : Status.CHANGED }
            inputs.removed { change -> streamOf(change.file).changedFiles[change.file] = Status.REMOVED }
        }
        TransformOutputProvider output = new OutputProvider(outputDir: outputDir)
        if (!incremental) output.deleteAll()
        transform.transform(this, consumedInputStreams*.asNonIncrementalInput(), [], output, incremental)
    }

    // Not private: the closures above run on Gradle's decorated subclass of this task.
    TransformStream streamOf(File file) {
        consumedInputStreams.find { file.path.startsWith(it.dir.path) }
    }
}
