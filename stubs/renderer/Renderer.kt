// Stand-ins for CameraX's OpenGL processor and renderer (a renderer, not rebuilt here): the
// renderer only records its initialization.
package renderer

import core.DynamicRangeSpec

class GlRenderer {
    var dynamicRange: DynamicRangeSpec? = null
    var initialized = false

    fun init(dynamicRange: DynamicRangeSpec?) {
        check(!initialized) { "OpenGlRenderer is already initialized" }
        this.dynamicRange = dynamicRange
        initialized = true
    }
}

class GlProcessor(val renderer: GlRenderer) {
    var released = false
}
