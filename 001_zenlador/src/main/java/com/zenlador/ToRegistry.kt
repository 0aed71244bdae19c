package com.zenlador

object ToRegistry {
    // [repoHub]/[namespace]/[repoName]:[version]
    fun toAliCloud(namespace: String, repoName: String, version: String, regin: String = "cn-hangzhou"): String {
        return "registry.${regin}.aliyuncs.com/${namespace}/$repoName:$version"
    }
}
