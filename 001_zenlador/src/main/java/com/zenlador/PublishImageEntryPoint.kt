/*
 * Creates the publishImage extension and a same-named docker task, giving the task that extension
 * object to read.
 */
package com.zenlador

import org.gradle.api.Plugin
import org.gradle.api.Project

class PublishImageEntryPoint : Plugin<Project> {
    override fun apply(target: Project) {
        val ex = target.extensions.create("publishImage", PublishImageExtension::class.java)
        target.tasks.register("publishImage", PublishImageTask::class.java) {
            it.group = "docker"
            // Makes clean and bootJar run first.
            it.dependsOn("clean", "bootJar")
            it.extension = ex
        }
    }
}
