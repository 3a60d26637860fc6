package com.evmevex.secagent

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class MainActivityExternalSyntheticLambda14(
    @JvmField val activity: MainActivity,
    @JvmField val input1: EditText,
    @JvmField val input2: EditText,
    @JvmField val input3: EditText,
    @JvmField val input4: EditText,
    @JvmField val status: TextView,
) : Function1<Any?, Any?> {
    override fun invoke(layout: Any?): Any? {
        return MainActivity.lambdaHandler(activity, input1, input2, input3, input4, status, layout as LinearLayout)
    }
}
