/*
 * Tells the user there is no internet, using a long toast in the given context.
 */
package util

import android.content.Context
import android.view.View
import android.widget.Toast

object ConnectivityNotice {
    fun show(view: View, context: Context) {
        Toast.makeText(context, "No internet connection", Toast.LENGTH_LONG).show()
    }
}
