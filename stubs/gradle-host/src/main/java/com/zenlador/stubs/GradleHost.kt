// Stand-in for the gradle launcher: builds the project with Gradle's own ProjectBuilder, applies its
// build.gradle, fires afterEvaluate and runs the named tasks with what they depend on.
package com.zenlador.stubs

import org.gradle.api.Task
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.internal.snapshot.ValueSnapshotter
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    var dir = File(".")
    val properties = mutableMapOf<String, String>()
    val names = mutableListOf<String>()
    var i = 0
    while (i < args.size) {
        val arg = args[i++]
        when {
            arg == "-p" -> dir = File(args[i++])
            arg.startsWith("-P") -> arg.substring(2).split("=", limit = 2).let { properties[it[0]] = it.getOrElse(1) { "" } }
            else -> names.add(arg)
        }
    }
    dir = dir.canonicalFile
    try {
        val project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name).build() as ProjectInternal
        properties.forEach { (name, value) -> project.extensions.extraProperties.set(name, value) }
        project.apply(mapOf("from" to File(dir, "build.gradle")))
        project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)

        val scheduled = mutableSetOf<Task>()
        fun schedule(task: Task) {
            if (scheduled.add(task)) task.taskDependencies.getDependencies(task).forEach(::schedule)
        }
        names.forEach { schedule(project.tasks.getByName(it)) }
        val ordered = linkedSetOf<Task>()
        val visiting = mutableSetOf<Task>()
        fun order(task: Task) {
            // A dependency cycle is cut short here without error, unlike Gradle, which fails the
            // build on a circular dependency.
            if (task in ordered || !visiting.add(task)) return
            task.taskDependencies.getDependencies(task).forEach(::order)
            task.mustRunAfter.getDependencies(task).filter { it in scheduled }.forEach(::order)
            ordered.add(task)
        }
        scheduled.toList().forEach(::order)

        val snapshotter = project.services.get(ValueSnapshotter::class.java)
        // Every ordered task runs its actions with no up-to-date check and no finalizedBy tasks,
        // whereas Gradle skips up-to-date tasks and runs finalizers.
        for (task in ordered) {
            task.inputs.properties.values.forEach { snapshotter.snapshot(it) }
            task.outputs.files.forEach { it.parentFile?.mkdirs() }
            println("> Task ${task.path}")
            val state = (task as TaskInternal).state
            state.setExecuting(true)
            try {
                task.actions.forEach { it.execute(task) }
            } finally {
                state.setExecuting(false)
            }
        }
        println("BUILD SUCCESSFUL")
        exitProcess(0)
    } catch (e: Throwable) {
        println("BUILD FAILED")
        generateSequence(e) { it.cause }.forEach { println("  ${it.message}") }
        exitProcess(1)
    }
}
