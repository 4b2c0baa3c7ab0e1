package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton

/** A ImageButton in the app's colours (the theme's). */
open class ThemedImageButton @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) : ImageButton(context, attrs)
