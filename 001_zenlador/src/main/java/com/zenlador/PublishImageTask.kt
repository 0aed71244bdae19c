package com.zenlador

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

abstract class PublishImageTask : DefaultTask() {

    @Internal
    var extension: PublishImageExtension? = null

    @TaskAction
    fun action() {
        // Throws if the task was not registered by the plugin, since extension starts null.
        val ex = extension!!;
        val builder = Worker.from(ex.from, ex.useMirror, ex.mirrorURL)
        Worker.workDir(builder, ex.workDir)

        for (file in ex.files) {
            Worker.copyEntry(builder, file, ex.workDir)
        }

        Worker.entryPoint(builder, ex.entrypoint)
        Worker.to(builder, ex.to, ex.username, ex.password)
    }
}
