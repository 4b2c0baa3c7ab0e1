/*
 * A home-list adapter that draws each gadget with item_gadget_tile.
 */
package com.lannoren.appmakerstorenative.adapters.gadget_list

import android.content.Context
import com.lannoren.appmakerstorenative.R

class GadgetListAdapterMonteCarlo(context: Context?) : GadgetListBaseAdapter(context, R.layout.item_gadget_tile)
