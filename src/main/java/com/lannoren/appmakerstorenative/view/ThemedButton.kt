/*
 * An AppCompatButton, open for subclassing, with overloaded constructors for Java callers and
 * layout inflation.
 */
package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

open class ThemedButton @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) : AppCompatButton(context, attrs)
