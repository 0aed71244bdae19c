/*
 * Abstract base class holding two mutable string lists, folders and files, both empty at first.
 */
package com.zenlador

abstract class CopyFiles() {
    var folders =  listOf<String>()
    var files   =  listOf<String>()
}
