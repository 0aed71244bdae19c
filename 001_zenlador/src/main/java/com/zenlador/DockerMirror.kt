/*
 * Holds registry prefixes that Worker.from prepends to base image names.
 */
package com.zenlador

object DockerMirror {
    fun daoCloud(): String {
        return "m.daocloud.io/docker.io/library/"
    }

    fun atomAmd64Mirror(): String {
        return "atomhub.openatom.cn/amd64/"
    }
}
