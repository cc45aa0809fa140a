/*
 * A blue arc sweeping 270 degrees that, with toDegrees 360, rotates one full turn as the level
 * runs from 0 to 10000.
 */
package loading

import android.graphics.drawable.RotateDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.ArcShape

/** Loading animation: a three-quarter disc that turns as the ProgressBar steps the level. */
class LoadingDrawable : RotateDrawable() {
    init {
        drawable = ShapeDrawable(ArcShape(0f, 270f)).apply { paint.color = 0xFF1565C0.toInt() }
        toDegrees = 360f
    }
}
