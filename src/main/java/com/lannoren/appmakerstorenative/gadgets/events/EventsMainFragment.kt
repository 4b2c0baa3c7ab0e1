/*
 * Lists the gadget's events from Realm in start order, each shown as its name and start time in a
 * plain ListView. A tap on an event and the add menu entry both replace the container with
 * CreateEventFragment, passing either the event id or 0, and push that change onto the back stack.
 */
package com.lannoren.appmakerstorenative.gadgets.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import java.text.DateFormat
import java.util.Date

/** The gadget's events; the menu creates one, a tap edits it (CreateEventFragment). */
class EventsMainFragment : BaseRealmGadgetFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_events_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Needed so that onCreateOptionsMenu runs and the add entry appears.
        setHasOptionsMenu(true)
        setDefaultTitle()
        // Sorted ascending by startAt, and tap positions index these same results.
        val items = realm.where(RealmEventsItem::class.java).equalTo("gadgetId", gadgetId).sort("startAt").findAll()
        val format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        val listView = view.findViewById<ListView>(R.id.lvEvents)
        // startAt is in seconds, and each row shows the name, a line break, then a medium date and
        // a short time.
        listView.adapter = ArrayAdapter(activity!!, android.R.layout.simple_list_item_1, items.map { it.name + "\n" + format.format(Date(it.startAt * 1000)) })
        // The position maps to the same sorted results, so the matching event's id is opened.
        listView.setOnItemClickListener { _, _, position, _ -> openEvent(items[position].id) }
        stopProgress(items.isEmpty())
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.events_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.menu_item_add) {
            // The add action passes 0 as the item id instead of a real event id.
            openEvent(0)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun openEvent(itemId: Long) {
        // Replaces R.id.container rather than this fragment's own id, and the back-stack entry
        // named events lets Back return to this list.
        fragmentManager!!.beginTransaction()
                .replace(R.id.container, CreateEventFragment.newInstance(gadgetId, itemId))
                .addToBackStack("events").commit()
    }
}
