package com.zenlador

/**
 *编译java的工程文件，生成docker镜像，并上传至镜像仓库;
 *依赖 jib 和 springboot
 */
abstract class PublishImageExtension {

    /**
     * 基础镜像，要求：基层镜像，依赖于自研镜像，如:
     * book-store/java:v01.0.0
     * from dependency images，such as :
     * book-store/java:v01.0.0
     */
    abstract var from: String

    /**
     * 需要copy至新镜像里面的文件集合，如：build/libs/book-store-v01.0.0.jar:/home/workspace/arms/arms.jar
     * 冒号左侧为文件的实际位置，相对于Gradle工程的根目录
     * 冒号右侧为文件在新镜像中的位置
     * collection of file path, containing file from:file located on computer；to:file located on docker container；
     * such as : build/libs/book-store-v01.0.0.jar:/home/workspace/arms/arms.jar
     */
    abstract var files: List<String>

    /**
     * 镜像项应用启动时入口命令，如：java -jar abc.jar
     * command for the docker container running, such as : java -jar abc.jar
     */
    abstract var entrypoint: List<String>

    /**
     * 新镜像描述
     * docker image location: such as : arms-server:v15.0.0
     */
    abstract var to: String

    /**
     * 用户名：docker仓库提交用户名
     */
    abstract var username: String

    /**
     * 密码：docker仓库提交密码
     */
    abstract var password: String

    /**
     * 是否使用镜像仓库
     * whether use a docker mirror or not
     */
    var useMirror: Boolean = false

    /**
     * 镜像仓库地址
     * docker mirror url
     */
    var mirrorURL: String = DockerMirror.atomAmd64Mirror()

    /**
     * 应用临时工作目录
     * app's temporary work directory
     */
    var workDir: String = "/home/workspace"

}
