/*
 * Abstract base class whose subclasses must provide cmd, a mutable list of strings.
 */
package com.zenlador

abstract  class EntryPoint(){
    abstract var cmd :List<String>
}
