/*
 * Builds full image references for an aliyuncs.com registry in a chosen region.
 */
package com.zenlador

object ToRegistry {
    // [repoHub]/[namespace]/[repoName]:[version]
    fun toAliCloud(namespace: String, repoName: String, version: String, region: String = "cn-hangzhou"): String {
        return "registry.${region}.aliyuncs.com/${namespace}/$repoName:$version"
    }
}
