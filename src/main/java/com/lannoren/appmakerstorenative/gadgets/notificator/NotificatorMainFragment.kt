/*
 * Loads the gadget's templates on view creation, showing progress meanwhile, and lists their
 * texts. Tapping a row opens NotificatorSendTemplateFragment with that text and the gadget id.
 * When the request finishes, the listener also calls stopProgress(true).
 */
package com.lannoren.appmakerstorenative.gadgets.notificator

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.NotificatorTemplatesRequest
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.gadgets.notificator.model.NotificatorTemplate
import kotlinx.android.synthetic.main.fragment_gadget_notificator_main.*

/** The gadget's templates; a tap opens the send screen with the template's text. */
class NotificatorMainFragment : BaseRealmGadgetFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_gadget_notificator_main, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDefaultTitle()
        startProgress()
        spiceManager.execute(NotificatorTemplatesRequest(gadgetId), object : BaseErrorRequestListener<List<NotificatorTemplate>>(activity) {
            override fun onRequestSuccess(result: List<NotificatorTemplate>?) {
                val templates = result.orEmpty()
                // Passes whether the result came back empty; a null result counts as empty.
                stopProgress(templates.isEmpty())
                // The view may be gone by the time the reply arrives; then the list is left alone.
                val list = lvTemplates ?: return
                list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1, templates.map { it.text })
                // Positions index the same templates list the adapter shows; a null text is sent
                // as an empty string.
                list.setOnItemClickListener { _, _, position, _ ->
                    NotificatorSendTemplateFragment.show(list.context, templates[position].text ?: "", gadgetId)
                }
            }

            override fun onRequestFinished(success: Boolean) = stopProgress(true)
        })
    }
}
