/*
 * Abstract base class whose subclasses must provide imageName, a mutable string property.
 */
package com.zenlador

abstract class FromRegistry() {
    abstract var imageName: String
}
