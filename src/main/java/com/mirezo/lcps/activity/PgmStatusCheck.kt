/*
 * Decides whether a rectangle given by x, y, width and height touches the scene spanning 0 until
 * sceneWidth and 0 until sceneHeight. PvmPgmStatusCallback uses it to test a stream's program and
 * preview rectangles.
 */
package com.mirezo.lcps.activity

object PgmStatusCheck: (Int, Int, Int, Int, Int, Int) -> Boolean {
    override fun invoke(x: Int, y: Int, w: Int, h: Int, sceneWidth: Int, sceneHeight: Int): Boolean {
        return overlapsScene(x, y, w, h, sceneWidth, sceneHeight)
    }

    private fun overlapsScene(
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        sceneWidth: Int,
        sceneHeight: Int
    ): Boolean {
        val right = x + w
        val bottom = y + h
        var verticalOverlap = false
        var horizontalOverlap = false
        if (y in 0 until sceneHeight || bottom in 0 until sceneHeight) {
            verticalOverlap = true
        }
        if (x in 0 until sceneWidth || right in 0 until sceneWidth) {
            horizontalOverlap = true
        }
        // A rectangle also counts when it spans the whole scene on one axis or both axes, e.g.
        // x=-10 and w=2000 with sceneWidth 1920 has no horizontal edge inside the scene but still
        // overlaps it.
        return verticalOverlap && horizontalOverlap ||
                (verticalOverlap && x < 0 && right >= sceneWidth) ||
                (horizontalOverlap && y < 0 && bottom >= sceneHeight) ||
                (x < 0 && right >= sceneWidth && y < 0 && bottom >= sceneHeight)
    }
}
