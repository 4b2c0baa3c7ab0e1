package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox

/** A CheckBox in the app's colours (the theme's). */
open class ThemedCheckBox @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) : CheckBox(context, attrs)
