package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.util.AttributeSet
import android.widget.RadioButton

/** A RadioButton in the app's colours (the theme's). */
open class ThemedRadioButton @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) : RadioButton(context, attrs)
