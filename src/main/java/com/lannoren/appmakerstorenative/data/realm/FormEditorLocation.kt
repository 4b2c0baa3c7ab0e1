package com.lannoren.appmakerstorenative.data.realm

/** A place picked in a form's location field. */
class FormEditorLocation(val name: String, val address: String?, val latitude: String, val longitude: String)
