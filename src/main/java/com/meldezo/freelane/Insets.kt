package com.meldezo.freelane

import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

// Pads the view so its content stays clear of the system bars and the display
// cutout. Put this on any view the user needs to tap, including anything
// opened in a dialog.
fun View.padForSystemBars() {
    // Runs on every insets change, so the padding follows the keyboard and rotation rather than
    // being set once.
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, ins ->
        // Pad by the bars, display cutout, and (from Android 15) the keyboard so
        // the focused field is not hidden beneath the IME.
        var types = WindowInsetsCompat.Type.systemBars() or
            WindowInsetsCompat.Type.displayCutout()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) types = types or WindowInsetsCompat.Type.ime()
        val b = ins.getInsets(types)
        v.setPadding(b.left, b.top, b.right, b.bottom)
        // Consuming the insets stops children from padding for the same bars again.
        WindowInsetsCompat.CONSUMED
    }
    // Without this request, a view that is already attached would get no insets until the next
    // layout change.
    ViewCompat.requestApplyInsets(this)
    // Hold focus on the container so no field grabs it (and the keyboard)
    // as soon as the view appears.
    (this as? ViewGroup)?.holdInitialFocus()
}

// Focus the container itself before its children, so initial focus does not
// go to the first field.
fun ViewGroup.holdInitialFocus() {
    isFocusable = true
    isFocusableInTouchMode = true
    // The container asks for focus before its children, so requestFocus() lands on it and not on
    // the first field.
    descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
    requestFocus()
}
