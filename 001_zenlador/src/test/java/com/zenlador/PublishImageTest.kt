/*
 * Tests a Gradle plugin that builds container images and pushes them to a registry at
 * localhost:5000, then checks the result by reading the image back through the registry's HTTP
 * API. Each publishing test builds a project with project(), configures the extension, runs
 * publishImage through execute(), and fetches the manifest and config blobs with get(), manifest()
 * and config(). The image tag names the repository in the same registry that the readers query.
 * The last test calls the static helpers for base image, path and registry names directly, with no
 * project and no registry.
 */
package com.zenlador

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.internal.snapshot.ValueSnapshotter
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Paths
import java.util.Base64
import java.util.zip.GZIPInputStream

class PublishImageTest {

    private val http = HttpClient.newHttpClient()

    @Test
    fun dockerMainPushesTheProjectJarWithItsDefaults(@TempDir dir: File) {
        val project = project(dir)
        project.pluginManager.apply("top.52helper.docker-publish-image")
        project.extensions.configure(PublishImageConfig::class.java) {
            it.from = "scratch"
            it.useMirror = false
            it.to = "localhost:5000/docker-main:1.0"
            it.username = "zenlador"
            it.password = "zenlador"
        }
        // The expected entrypoint names this file, which matches the project name "app" and
        // version "1.0" set in project().
        File(dir, "build/libs").mkdirs()
        File(dir, "build/libs/app-1.0.jar").writeText("jar")
        val bootJar = project.tasks.getByName("bootJar")
        // If clean ran after bootJar in the same build, it would delete the jar that is about to
        // be pushed.
        assertEquals(setOf(project.tasks.getByName("clean")), bootJar.mustRunAfter.getDependencies(bootJar))

        // publishTask also asserts that publishing depends on both clean and bootJar.
        execute(publishTask(project))

        val config = config("docker-main", "1.0")
        assertEquals("[\"java\",\"-jar\",\"app-1.0.jar\"]", config["Entrypoint"].toString())
        assertEquals("/home/workspace", config["WorkingDir"].asText())
    }

    @Test
    fun entryPointPushesTheListedFilesAndDirectories(@TempDir dir: File) {
        val project = project(dir)
        File(dir, "conf").mkdirs()
        File(dir, "conf/app.yml").writeText("port: 80")
        File(dir, "run.sh").writeText("java -jar app.jar")
        project.pluginManager.apply(PublishImageEntryPoint::class.java)
        // "source:target" copies a file to an explicit path, while a plain "conf" copies the
        // directory under the working directory, which gives home/workspace/conf/app.yml.
        configure(project, listOf("run.sh:/home/workspace/bin/start.sh", "conf"), "1.0", "zenlador")

        execute(publishTask(project))

        val config = config("entry-point", "1.0")
        assertEquals("[\"sh\",\"run.sh\"]", config["Entrypoint"].toString())
        assertEquals("/home/workspace", config["WorkingDir"].asText())
        // Each layer blob is a gzip-compressed tar, and the entry names from all layers are
        // gathered and compared without a leading slash.
        val entries = manifest("entry-point", "1.0")["layers"].flatMap { layer ->
            val tar = TarArchiveInputStream(GZIPInputStream(get("entry-point/blobs/${layer["digest"].asText()}").body().inputStream()))
            generateSequence { tar.nextEntry }.map { it.name }.toList()
        }
        // The message prints every entry found, so a failure shows what the layers actually held.
        assertTrue(entries.containsAll(listOf("home/workspace/bin/start.sh", "home/workspace/conf/app.yml")), "$entries")
    }

    @Test
    fun publishingFailsOnAMissingFileOrAWrongPassword(@TempDir dir: File) {
        val project = project(dir)
        project.pluginManager.apply(PublishImageEntryPoint::class.java)
        // Both failures push to the tag "failed", and the 404 after each one shows that no
        // manifest was written.
        configure(project, listOf("$dir/missing.jar"), "failed", "zenlador")
        val missing = assertThrows(Throwable::class.java) { execute(project.tasks.getByName("publishImage")) }
        assertEquals("file not found: $dir/missing.jar", missing.message)
        assertEquals(404, get("entry-point/manifests/failed").statusCode())

        File(dir, "app.jar").writeText("jar")
        configure(project, listOf("$dir/app.jar"), "failed", "wrong")
        val unauthorized = assertThrows(Throwable::class.java) { execute(project.tasks.getByName("publishImage")) }
        // The authentication error is the cause of the thrown exception, whereas the missing-file
        // error above is the message of the exception itself.
        assertEquals("Unauthorized for localhost:5000/entry-point", unauthorized.cause?.message)
        assertEquals(404, get("entry-point/manifests/failed").statusCode())
    }

    @Test
    fun baseImagePathsAndRegistryNames() {
        // With the mirror on, a short Docker Hub name gains docker.io/library/ under the mirror
        // host; with it off, the name passes through unchanged.
        assertEquals("m.daocloud.io/docker.io/library/openjdk:21",
            Worker.from("openjdk:21", true, DockerMirror.daoCloud()).toContainerBuildPlan().baseImage)
        assertEquals("openjdk:21", Worker.from("openjdk:21", false, DockerMirror.daoCloud()).toContainerBuildPlan().baseImage)

        // A relative path resolves against user.dir, and "." and ".." segments are normalized
        // away.
        assertEquals(Paths.get(System.getProperty("user.dir"), "build/app.jar"), Worker.absolutePath("build/./app.jar"))
        assertEquals(Paths.get("/opt/app.jar"), Worker.absolutePath("/opt/lib/../app.jar"))
        // A drive-letter path comes back as the same Path and is not resolved against user.dir.
        assertEquals(Paths.get("C:\\app\\app.jar"), Worker.absolutePath("C:\\app\\app.jar"))

        // With no region given, the region defaults to cn-hangzhou.
        assertEquals("registry.cn-hangzhou.aliyuncs.com/team/app:1.0", ToRegistry.toAliCloud("team", "app", "1.0"))
        assertEquals("registry.cn-beijing.aliyuncs.com/team/app:1.0", ToRegistry.toAliCloud("team", "app", "1.0", "cn-beijing"))
    }

    private fun project(dir: File): Project {
        // The base plugin supplies the clean task, and bootJar is an empty task with no actions,
        // so only the dependency wiring is exercised.
        val project = ProjectBuilder.builder().withProjectDir(dir).withName("app").build()
        project.version = "1.0"
        project.pluginManager.apply("base")
        project.tasks.register("bootJar")
        return project
    }

    /**
     * Each call overwrites every setting, so the second call in the failure test replaces the
     * first one's files and password.
     */
    private fun configure(project: Project, files: List<String>, tag: String, password: String) {
        project.extensions.configure(PublishImageExtension::class.java) {
            it.from = "scratch"
            it.files = files
            it.entrypoint = listOf("sh", "run.sh")
            it.to = "localhost:5000/entry-point:$tag"
            it.username = "zenlador"
            it.password = password
        }
    }

    private fun publishTask(project: Project): Task {
        val task = project.tasks.getByName("publishImage")
        assertEquals(setOf("clean", "bootJar"), task.taskDependencies.getDependencies(task).map { it.name }.toSet())
        return task
    }

    /** Runs a task's actions as Gradle does: its inputs fingerprinted, its state executing. */
    private fun execute(task: Task) {
        val snapshotter = (task.project as ProjectInternal).services.get(ValueSnapshotter::class.java)
        task.inputs.properties.values.forEach { snapshotter.snapshot(it) }
        (task as TaskInternal).state.setExecuting(true)
        try {
            task.actions.forEach { it.execute(task) }
        } finally {
            // Resetting in finally keeps the state right when an action throws, which lets the
            // failure test execute publishImage twice.
            task.state.setExecuting(false)
        }
    }

    private fun get(path: String): HttpResponse<ByteArray> {
        // This uses the registry v2 API with basic auth; the Accept header requests a schema 2
        // manifest, whose "config" and "layers" entries carry the digests that the readers below
        // follow.
        val request = HttpRequest.newBuilder(URI("https://localhost:5000/v2/$path"))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("zenlador:zenlador".toByteArray()))
            .header("Accept", "application/vnd.docker.distribution.manifest.v2+json")
            .build()
        return http.send(request, HttpResponse.BodyHandlers.ofByteArray())
    }

    private fun manifest(repo: String, tag: String): JsonNode = ObjectMapper().readTree(get("$repo/manifests/$tag").body())

    private fun config(repo: String, tag: String): JsonNode =
        ObjectMapper().readTree(get("$repo/blobs/${manifest(repo, tag)["config"]["digest"].asText()}").body())["config"]
}
