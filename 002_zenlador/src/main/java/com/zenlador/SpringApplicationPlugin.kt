/*
 * Applies a fixed list of Kotlin, Spring, publishing and signing plugins to a Gradle project, each
 * tried on its own so a failure only prints a message. After evaluation, it installs a rule on
 * every configuration that swaps requested versions for those the dependency-management extension
 * manages.
 */
package com.zenlador

import io.spring.gradle.dependencymanagement.internal.dsl.StandardDependencyManagementExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

class SpringApplicationPlugin : Plugin<Project> {
    private fun applyPlugin(pluginName: String, project: Project) {
        // Catching every Throwable, such as an unknown plugin id, lets the remaining plugins still
        // be applied.
        try {
            project.pluginManager.apply(pluginName)
        } catch (e: Throwable) {
            println("apply plugin failure: [$pluginName]: ${e.message}")
        }
    }

    override fun apply(target: Project) {
        applyPlugin("org.gradle.signing", target)
        applyPlugin("org.gradle.maven-publish", target)
        applyPlugin("org.jetbrains.kotlin.jvm", target)
        applyPlugin("org.jetbrains.kotlin.plugin.spring", target)
        applyPlugin("org.jetbrains.kotlin.plugin.jpa", target)
        applyPlugin("org.springframework.boot", target)
        applyPlugin("io.spring.dependency-management", target)
        applyPlugin("top.52helper.maven-central-publish-jar", target)
        applyPlugin("top.52helper.docker-publish-image", target)

        // Once the project is evaluated, force every dependency to the version managed by the BOM
        target.afterEvaluate {
            try {
                // getByType throws if the extension is absent, for example when the
                // dependency-management plugin failed to apply; the catch then prints it and no
                // rule is installed.
                val managedVersions = target.extensions.getByType(StandardDependencyManagementExtension::class.java)
                    .managedVersions
                target.configurations.all { configuration ->
                    configuration.resolutionStrategy.eachDependency { details ->
                        val dependencyString = details.requested.group + ":" + details.requested.name
                        // Keys omit the version: requesting org.example:lib:1.0 with
                        // org.example:lib mapped to 2.0 resolves 2.0, while unmatched requests
                        // stay unchanged.
                        val hit = managedVersions[dependencyString]
                        hit?.let { version ->
                            details.useVersion(version)
                        }
                    }
                }
            } catch (e: Throwable) {
                println("resolution dependency failure: ${e.message}")
            }
        }
    }
}
