/*
 * Registers a Gradle plugin that adds a publishImage task, in group docker, which runs after clean
 * and bootJar and then builds a container image with Jib through Worker and pushes it to a
 * registry. Settings come from the DockerPublish extension. When files, entrypoint or the target
 * image are unset, they default to the project's built jar and a derived image name. clean and
 * bootJar only gain log actions.
 */
package com.zenlador

import org.gradle.api.Plugin
import org.gradle.api.Project

class DockerMain : Plugin<Project> {
    override fun apply(project: Project) {
        clean(project)
        bootJar(project)
        publishTask(project)
    }

    private fun publishTask(project: Project) {
        project.tasks.create("publishImage") {
            val ex = project.extensions.create("DockerPublish", PublishImageConfig::class.java)
            it.group = "docker"
            // dependsOn does not order clean and bootJar against each other; that order comes from
            // mustRunAfter in bootJar().
            it.dependsOn("clean", "bootJar")
            it.doLast {
                println("task[publishImage] started!")
                val builder = Worker.from(ex.from, ex.useMirror, ex.mirrorURL)
                Worker.workDir(builder, ex.workDir)

                // 默认拷贝当前项目打包后的 jar 文件
                val files = ex.files
                    ?: listOf("${project.projectDir}/build/libs/${project.name}-${project.version}.jar")
                // project.file makes each path absolute against the project directory, so
                // Worker.absolutePath only normalizes it.
                files.forEach { file ->
                    Worker.copyEntry(builder, project.file(file).path, ex.workDir)
                }

                // This matches the default copy. For project app, version 1.0, the jar lands at
                // /home/workspace/app-1.0.jar, and the relative name resolves from the working
                // directory.
                val entrypoint = ex.entrypoint ?: listOf("java", "-jar", "${project.name}-${project.version}.jar")
                Worker.entryPoint(builder, entrypoint)

                val to = ex.to ?: run {
                    // For example, -Pprofile=prod gives the tag app_1.0_prod.
                    val profile = project.findProperty("profile") as String? ?: "default"
                    ToRegistry.toAliCloud("sample-team", "adz", "${project.name}_${project.version}_$profile")
                }
                Worker.to(builder, to, ex.username, ex.password)
                println("task[publishImage] finished!")
            }
        }
    }

    private fun clean(project: Project) {
        // findByName returns null when the task is absent, so nothing is attached.
        project.tasks.findByName("clean")?.doLast {
            println("task[clean] finished!")
        }
    }

    private fun bootJar(project: Project) {
        project.tasks.findByName("bootJar")?.also {
            it.mustRunAfter("clean")
            it.doLast {
                println("task[bootJar] finished!")
            }
        }
    }
}
