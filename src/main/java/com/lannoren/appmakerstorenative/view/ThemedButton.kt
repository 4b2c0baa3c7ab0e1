package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

/** A Button in the app's colours (the theme's). */
open class ThemedButton @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) : Button(context, attrs)
