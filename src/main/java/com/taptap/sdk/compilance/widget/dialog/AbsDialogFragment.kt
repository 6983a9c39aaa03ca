/*
 * Gives subclasses a fixed order of setup. First the layout is inflated, then arguments are handed
 * over, then views are bound.
 */
package com.taptap.sdk.compilance.widget.dialog

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * A dialog built from one layout: the arguments are read before the view is set up.
 */
@Suppress("DEPRECATION")
abstract class AbsDialogFragment : DialogFragment() {
    abstract fun getLayoutResId(): Int

    abstract fun initView(view: View?)

    abstract fun handleArgumentsData(bundle: Bundle)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme 0 keeps the default dialog theme and only removes the title bar.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(getLayoutResId(), container, false)
        // Runs before initView so argument values are ready while views are bound; without
        // arguments it is skipped.
        arguments?.let { handleArgumentsData(it) }
        initView(view)
        return view
    }
}
