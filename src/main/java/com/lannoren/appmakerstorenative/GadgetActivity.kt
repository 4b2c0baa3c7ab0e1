/*
 * Adds nothing to ThemedActivity; its own class gives intents a distinct gadget host.
 */
package com.lannoren.appmakerstorenative

import android.content.Context
import android.content.Intent
import android.os.Bundle

/** Hosts a gadget's screen. */
class GadgetActivity : ThemedActivity() {
    companion object {
        /**
         * Builds the same extras as ThemedActivity.getStartIntent, but targets GadgetActivity.
         */
        @JvmStatic
        fun getStartIntent(context: Context, fragmentClassName: String, args: Bundle?): Intent =
                startIntent(context, GadgetActivity::class.java, fragmentClassName, args)
    }
}
