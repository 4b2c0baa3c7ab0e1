/*
 * Shows the tags as a multi-choice list and hands the choice back through the target fragment's
 * onActivityResult. Toggles only change a boolean array; a button copies it into the tags and
 * sends them with the any/all flag, and cancel sends nothing.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import com.lannoren.appmakerstorenative.R

/** Checks tags to filter by; items must have any of them or all of them, as the user picks. */
class InformationDialogTagsFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val tags = arguments!!.getParcelableArrayList<InfoTag>(ARG_TAGS)!!
        // Passed to setMultiChoiceItems below, which starts from it and updates it on each toggle.
        val checked = tags.map { it.isChecked }.toBooleanArray()
        // Shared by the two buttons: "any" passes true and "all" passes false. With no target
        // fragment the result is dropped.
        val answer = { or: Boolean ->
            tags.forEachIndexed { i, tag -> tag.isChecked = checked[i] }
            val data = Intent().putExtra(ARG_OR, or).putParcelableArrayListExtra(ARG_TAGS, tags)
            targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, data)
        }
        return AlertDialog.Builder(activity!!)
                .setTitle(R.string.info_filter_tags)
                .setMultiChoiceItems(tags.map { it.title }.toTypedArray(), checked) { _, which, isChecked -> checked[which] = isChecked }
                .setPositiveButton(R.string.info_tags_any) { _, _ -> answer(true) }
                .setNeutralButton(R.string.info_tags_all) { _, _ -> answer(false) }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
    }

    companion object {
        private const val ARG_TAGS = "arg_array_list_tags"
        private const val ARG_OR = "arg_selected_or_condition"

        fun newInstance(tags: ArrayList<InfoTag>, selectedOrCondition: Boolean) = InformationDialogTagsFragment().apply {
            arguments = Bundle().apply {
                // Copies each tag, so toggles in the dialog never alter the caller's objects
                // before a result arrives.
                putParcelableArrayList(ARG_TAGS, ArrayList(tags.map { InfoTag(it.title, it.isChecked) }))
                putBoolean(ARG_OR, selectedOrCondition)
            }
        }
    }
}
