package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.util.AttributeSet
import com.rengwuxian.materialedittext.MaterialEditText

/** The app's text field: a MaterialEditText, so validators show their errors under it. */
open class ThemedEditText @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) : MaterialEditText(context, attrs)
