/*
 * When run, passes the extension's settings to Worker in a fixed order, sharing one builder: base
 * image, work directory, each file copy, entrypoint, then destination with credentials. The
 * extension must be assigned before the task runs.
 */
package com.zenlador

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

abstract class PublishImageTask : DefaultTask() {

    @Internal
    var extension: PublishImageExtension? = null

    @TaskAction
    fun action() {
        val ex = extension!!;
        val builder = Worker.from(ex.from, ex.useMirror, ex.mirrorURL)
        Worker.workDir(builder, ex.workDir)

        for (file in ex.files) {
            // 冒号左侧相对于工程根目录，右侧为文件在新镜像中的位置；没有冒号时拷贝至 workDir
            val source = project.file(file.substringBefore(":")).path
            val target = file.substringAfter(":", "")
            if (target.isEmpty()) {
                Worker.copyEntry(builder, source, ex.workDir)
            } else {
                // For a:/home/app/x.jar, this passes directory /home/app and name x.jar.
                Worker.copyEntry(builder, source, target.substringBeforeLast("/"), target.substringAfterLast("/"))
            }
        }

        Worker.entryPoint(builder, ex.entrypoint)
        Worker.to(builder, ex.to, ex.username, ex.password)
    }
}
