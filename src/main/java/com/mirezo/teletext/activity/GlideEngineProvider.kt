/*
 * Returns a new GlideEngine instance each time it is invoked.
 */
package com.mirezo.teletext.activity

import com.zhihu.matisse.engine.impl.GlideEngine

internal val glideEngineProvider:() -> GlideEngine = {
    GlideEngine()
}
