/*
 * Acts as a form field holding a start/stop stopwatch. The first tap on the button records the
 * start time and starts a refresh loop, in which run shows the elapsed time and posts itself again
 * after one second. The second tap records the end time, hides the button and removes the pending
 * callback. The state is saved as JSON by getValueToSave and read back by restoreValue, which
 * resumes the ticking if the watch was still running. Button and text changes only take effect
 * once init has bound the views.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.utils.TimeUtils
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StopWatchForm(item: RealmFormEditorItem, context: Context) : BaseForm(item, context), Runnable {
    companion object {
        const val STATE_INIT = 0
        const val STATE_STARTED = 1
        const val STATE_FINISHED = 2
    }

    /**
     * Kept as a plain class so Gson can write and rebuild it. Zero in a time field means that
     * moment has not been recorded yet.
     */
    class StateHolder {
        var state = STATE_INIT
        var startTimeMillis: Long = 0
        var endTimeMillis: Long = 0
    }

    private var tvError: TextView? = null
    private var btnTime: Button? = null
    private var tvMessage: TextView? = null
    private val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
    private val stateHolder = StateHolder()
    /**
     * The no-argument Handler posts to the looper of the thread that builds the form. Once it is
     * set to null, run updates the text once and no longer reschedules itself.
     */
    private var handler: Handler? = Handler()

    override fun init(rootView: View) {
        tvError = rootView.findViewById(R.id.tvError)
        tvMessage = rootView.findViewById(R.id.tvMessage)
        btnTime = rootView.findViewById(R.id.btnTime)

        btnTime?.setOnClickListener { moveToNextState() }
    }

    /**
     * A finished watch has no branch here, so taps after the stop change nothing.
     */
    private fun moveToNextState() {
        when(stateHolder.state) {
            STATE_INIT -> {
                btnTime?.setText(R.string.stop)
                stateHolder.state = STATE_STARTED
                stateHolder.startTimeMillis = System.currentTimeMillis()
                run()
            }
            STATE_STARTED -> {
                btnTime?.visibility = View.GONE
                stateHolder.state = STATE_FINISHED
                stateHolder.endTimeMillis = System.currentTimeMillis()
                setTime(stateHolder.endTimeMillis - stateHolder.startTimeMillis)
                destroyTimer()
            }
        }
    }

    override fun run() {
        setTime(System.currentTimeMillis() - stateHolder.startTimeMillis)
        handler?.postDelayed(this, 1000)
    }

    private fun setTime(millis: Long) {
        val time = TimeUtils.convertMillisToTimerString(millis)
        val stringBuilder = StringBuilder()
        // With a start time but no end time, only the start line and the duration line are shown.
        if (stateHolder.startTimeMillis > 0) {
            stringBuilder.append(context.getString(R.string.start_time)).append(": ").append(dateFormat.format(Date(stateHolder.startTimeMillis))).appendln()
        }
        if (stateHolder.endTimeMillis > 0) {
            stringBuilder.append(context.getString(R.string.completion_time)).append(": ").append(dateFormat.format(Date(stateHolder.endTimeMillis))).appendln()
        }
        stringBuilder.append(context.getString(R.string.calendar_duration)).append(": ").append(time)

        tvMessage?.text = stringBuilder
    }

    override fun restoreValue(value: String) {
        // The parsed values are copied into the existing holder, because stateHolder is a val.
        val holder = Gson().fromJson(value, StateHolder::class.java)

        stateHolder.state = holder.state
        stateHolder.startTimeMillis = holder.startTimeMillis
        stateHolder.endTimeMillis = holder.endTimeMillis

        when(stateHolder.state) {
            STATE_INIT -> {
                btnTime?.visibility = View.VISIBLE
                btnTime?.setText(R.string.start)
            }
            STATE_STARTED -> {
                btnTime?.visibility = View.VISIBLE
                btnTime?.setText(R.string.stop)
                run()
            }
            STATE_FINISHED -> {
                btnTime?.visibility = View.GONE
                setTime(stateHolder.endTimeMillis - stateHolder.startTimeMillis)
            }
        }
    }

    private fun destroyTimer() {
        handler?.removeCallbacks(this)
        handler = null
    }

    /**
     * A watch that has been started counts as filled in, even while it is still running.
     */
    override fun isValid(): Boolean {
        val valid = stateHolder.startTimeMillis > 0
        if (valid) {
            tvError?.visibility = View.GONE
        } else {
            tvError?.visibility = View.VISIBLE
            tvError?.setText(R.string.formvalidations_empty)
        }
        return valid
    }

    override fun getValueToSave(): String? {
        return Gson().toJson(stateHolder)
    }

    override fun destroy() {
        super.destroy()
        destroyTimer()
    }

    /**
     * A running watch is stopped first, so the request always has an end time. Both times are sent
     * as whole seconds through integer division, so a time of 12,345 ms is sent as "12", under
     * keys such as "f[start_at]" for the field "f".
     */
    override fun fillRequestField(fieldString: String, fields: MutableMap<String, String>) {
        if (stateHolder.state == STATE_STARTED) {
            moveToNextState()
        }
        if (stateHolder.startTimeMillis > 0) {
            fields.put(fieldString + "[start_at]", (stateHolder.startTimeMillis / 1000).toString())
            fields.put(fieldString + "[end_at]", (stateHolder.endTimeMillis / 1000).toString())
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_gadget_formeditor_stopwatch
    }
}
