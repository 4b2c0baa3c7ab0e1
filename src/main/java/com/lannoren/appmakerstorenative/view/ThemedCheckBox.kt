/*
 * An AppCompatCheckBox, open for subclassing, with overloaded constructors for Java callers and
 * layout inflation.
 */
package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.support.v7.widget.AppCompatCheckBox
import android.util.AttributeSet

open class ThemedCheckBox @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) : AppCompatCheckBox(context, attrs)
