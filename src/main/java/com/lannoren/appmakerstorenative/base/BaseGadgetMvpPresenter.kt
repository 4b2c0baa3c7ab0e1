package com.lannoren.appmakerstorenative.base

import com.lannoren.appmakerstorenative.data.realm.GadgetSettings

/** A gadget screen's presenter: holds its view while attached, and the gadget the view shows. */
abstract class BaseGadgetMvpPresenter<V : BaseGadgetMvpView> {
    var view: V? = null
        private set
    var gadgetId: Long = 0
        private set
    var parentId: Long = 0
        private set
    var gadgetSettings: GadgetSettings? = null
        private set

    val isViewAttached: Boolean
        get() = view != null

    /**
     * The ids and settings are copied here and kept after detachView; only the view is dropped.
     */
    open fun attachView(view: V) {
        this.view = view
        gadgetId = view.gadgetId
        parentId = view.parentId
        gadgetSettings = view.gadgetSettings
    }

    /**
     * Call after attachView, since it relies on the copied ids.
     */
    abstract fun viewIsReady()

    open fun detachView() {
        view = null
    }
}
