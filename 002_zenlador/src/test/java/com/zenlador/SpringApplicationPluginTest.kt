/*
 * Applies SpringApplicationPlugin to a fresh project and checks that it brings in a fixed set of
 * eight plugins. It then declares gson 2.8.0 and fires afterEvaluate by hand. The test passes only
 * if dependency management forces the resolved gson version to the managed one and not the
 * declared one.
 */
package com.zenlador

import io.spring.gradle.dependencymanagement.internal.dsl.StandardDependencyManagementExtension
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class SpringApplicationPluginTest {

    @Test
    fun appliesThePluginSetAndForcesManagedVersions(@TempDir dir: File) {
        val project = ProjectBuilder.builder().withProjectDir(dir).build() as ProjectInternal
        // Resolving runtimeClasspath below downloads gson, so the project needs a real repository.
        project.repositories.mavenCentral()
        project.pluginManager.apply(SpringApplicationPlugin::class.java)
        listOf(
            "org.gradle.signing", "org.gradle.maven-publish", "org.jetbrains.kotlin.jvm",
            "org.jetbrains.kotlin.plugin.spring", "org.jetbrains.kotlin.plugin.jpa", "org.springframework.boot",
            "io.spring.dependency-management", "top.52helper.docker-publish-image"
        ).forEach { assertTrue(project.pluginManager.hasPlugin(it), it) }
        project.dependencies.add("implementation", "com.google.code.gson:gson:2.8.0")

        // ProjectBuilder does not evaluate the project, so afterEvaluate is fired here to run the
        // plugin's deferred configuration.
        project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)

        val managed = project.extensions.getByType(StandardDependencyManagementExtension::class.java)
            .managedVersions["com.google.code.gson:gson"]
        val resolved = project.configurations.getByName("runtimeClasspath").resolvedConfiguration.resolvedArtifacts
            .single { it.moduleVersion.id.name == "gson" }.moduleVersion.id.version
        // If the declared version survived resolution, the managed version had not been forced.
        assertNotEquals("2.8.0", resolved)
        assertEquals(managed, resolved)
    }
}
