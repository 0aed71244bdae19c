package com.zenlador

/**
 * Username and password are abstract and have no defaults, so they must be set before publishImage
 * reads them.
 */
abstract class PublishImageConfig {
    /**
    基础镜像，默认使用 openjdk:21
     */
    var from: String = "openjdk:21"

    /**
    指定是否使用镜像
     */
    var useMirror: Boolean = true

    /**
    使用的镜像地址，默认目前使用 daoCloud 的镜像
     */
    var mirrorURL: String = DockerMirror.daoCloud()

    /**
    拷贝的文件或目录列表
     */
    var files: List<String>? = null

    /**
    镜像中的工作目录，默认 /home/workspace
     */
    var workDir: String = "/home/workspace"

    /**
    镜像启动的入口命令，默认：[java -jar {project.name}-{project.version}.jar]
     */
    var entrypoint: List<String>? = null

    /**
    完整的镜像地址
     */
    var to: String? = null

    /**
    镜像地址授权用户名
     */
    abstract  var username: String

    /**
    镜像地址授权密码
     */
    abstract var password: String
}
