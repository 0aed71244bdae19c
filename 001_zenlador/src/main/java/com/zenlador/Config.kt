/*
 * Abstract base class that holds a mutable workDir string, which defaults to /workspace.
 */
package com.zenlador

abstract class Config(){


    var workDir:String = "/workspace"

}
