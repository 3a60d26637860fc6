package com.evmevex.secagent

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class FormRow(
    @JvmField val activity: MainActivity,
    @JvmField val url: EditText,
    @JvmField val fingerprint: EditText,
    @JvmField val code: EditText,
    @JvmField val name: EditText,
    @JvmField val status: TextView,
) : Function1<Any?, Any?> {
    override fun invoke(layout: Any?): Any? {
        return MainActivity.fillFormRow(activity, url, fingerprint, code, name, status, layout as LinearLayout)
    }
}
