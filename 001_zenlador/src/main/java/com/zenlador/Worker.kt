/*
 * Wraps the Jib calls that publishImage makes in the order from, workDir, copyEntry, entryPoint,
 * to. from creates the JibContainerBuilder, the next three steps modify it, and to builds and
 * pushes the image. Relative source paths resolve against the JVM's user.dir, not the project
 * directory.
 */
package com.zenlador

import com.google.cloud.tools.jib.api.Containerizer
import com.google.cloud.tools.jib.api.Jib
import com.google.cloud.tools.jib.api.JibContainerBuilder
import com.google.cloud.tools.jib.api.LogEvent
import com.google.cloud.tools.jib.api.RegistryImage
import com.google.cloud.tools.jib.api.buildplan.AbsoluteUnixPath
import com.google.cloud.tools.jib.api.buildplan.FileEntriesLayer
import com.google.cloud.tools.jib.api.buildplan.FilePermissions

import java.nio.file.Path
import java.nio.file.Paths

object Worker {

    fun from(imageName: String, useMirror: Boolean, mirrorURL: String): JibContainerBuilder {
        if (useMirror) {
            // This is plain concatenation, so the prefix must end in a slash, for example the
            // daoCloud prefix plus openjdk:21.
            return Jib.from(mirrorURL + imageName)
        }
        return Jib.from(imageName)
    }

    fun workDir(builder: JibContainerBuilder, dir: String) {
        val wp = AbsoluteUnixPath.get(dir)
        imageWorkDir = dir
        builder.setWorkingDirectory(wp)
    }

    fun copyEntry(builder: JibContainerBuilder, sourcePathStr: String, targetPathStr: String, targetName: String? = null) {
        val sourceAbsolutePath = absolutePath(sourcePathStr)
        val sourceFile = sourceAbsolutePath.toFile()
        // A missing source fails the task before any layer is added for it.
        if (!sourceFile.exists()) {
            throw RuntimeException("file not found: ${sourceFile.absolutePath}")
        }
        if (sourceFile.isDirectory) {
            // A whole directory becomes one layer placed under the target path.
            builder.addLayer(listOf(sourceAbsolutePath), targetPathStr)
        } else {
            // Without targetName only the last segment is kept, so two sources with the same file
            // name map to the same target path.
            val fileName = targetName ?: sourcePathStr.replace("\\", "/").split("/").last()
            // /home/workspace/app.jar
            val targetAbsolutePath: AbsoluteUnixPath = AbsoluteUnixPath.get("$targetPathStr/$fileName")
            // Octal 755 is rwxr-xr-x for the copied file.
            val permission = FilePermissions.fromOctalString("755") // 设置文件权限

            // 创建 FileEntriesLayer
            val layer = FileEntriesLayer.builder()
                .addEntry(sourceAbsolutePath, targetAbsolutePath, permission)
                .build();

            // Each copied file gets its own layer.
            builder.addFileEntriesLayer(layer)
        }
    }

    fun entryPoint(builder: JibContainerBuilder, cmd: List<String>) {
        builder.setEntrypoint(cmd)
    }

    fun to(builder: JibContainerBuilder, fullImage: String, username: String, password: String) {
        val containerize =
            Containerizer.to(
                RegistryImage.named(fullImage)
                    .addCredential(username, password)
            )
        containerize.addEventHandler(LogEvent::class.java) { e -> println(e.message) }
        // This runs the build and push, and the task fails if it throws.
        builder.containerize(containerize)
        println("image full path: $fullImage")
    }

    private var imageWorkDir: String = "/home/workspace"

    fun findUserDir(): Path {
        return Paths.get(System.getProperty("user.dir"))
    }

    /**
     * The drive-letter form only matches backslashes, so C:/x counts as relative.
     */
    fun isAbsolutePath(path: String): Boolean {
        // 检查是否以 '/' 开头或以盘符开头（Unix 或 Windows 路径）
        return path.startsWith("/") || path.matches(Regex("[a-zA-Z]:\\\\.*"))
    }

    fun absolutePath(filePath: String, workDir: Path = findUserDir()): Path {
        return if (isAbsolutePath(filePath))
            Paths.get(filePath).normalize()
        else
            workDir.resolve(filePath).normalize()
    }
}
