package com.bravario.android.fragments.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.TextUtils
import com.bravario.android.util.AppLog

/**
 * Dialog fragment that shows an alert with the title, message and buttons given in its arguments.
 */
class AlertDialogFragment : DialogFragment() {

    //Receives the dialog's button and cancel events, identified by the fragment's tag.
    interface AlertDialogListener {
        fun onPositiveClick(tag: String?)
        fun onNegativeClick(tag: String?)
        fun onCancelled(tag: String?)
    }

    /**
     * Set either through setListener or, in onAttach, from a host activity that implements
     * AlertDialogListener.
     */
    private var listener: AlertDialogListener? = null
    private var cache: HashMap<*, *>? = null

    override fun onCancel(di: DialogInterface) {
        super.onCancel(di)
        listener?.let {
            if (it is AlertDialogListener)
                it.onCancelled(tag)
        }
    }

    override fun onCreateDialog(bundle: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val args: Bundle? = arguments
        var cancellable = false
        args?.let {
            // Keys left out by newInstanceFromText read back as null, which counts as empty, so
            // that part of the dialog is skipped.
            if (!TextUtils.isEmpty(it.getString(KEY_TITLE)))
                builder.setTitle(it.getString(KEY_TITLE))
            if (!TextUtils.isEmpty(it.getString(KEY_MSG)))
                builder.setMessage(it.getString(KEY_MSG))
            // Without arguments, cancellable stays false. The same flag drives both back-press
            // cancelling here and touch-outside cancelling after create().
            cancellable = it.getBoolean(KEY_CANCELLABLE)
            isCancelable = cancellable
            val positive: CharSequence? = it.getString(KEY_POSITIVE)
            if (!TextUtils.isEmpty(positive)) {
                // The button appears only when its text is non-empty. A click reports the fragment
                // tag so one listener can tell several dialogs apart.
                builder.setPositiveButton(positive) { dialog, which ->
                    if (listener != null && listener is AlertDialogListener)
                        listener!!.onPositiveClick(tag)
                }
            }
            val negative: CharSequence? = it.getString(KEY_NEGATIVE)
            if (!TextUtils.isEmpty(negative)) {
                builder.setNegativeButton(negative) { dialog, which ->
                    if (listener != null && listener is AlertDialogListener)
                        listener!!.onNegativeClick(tag)
                }
            }
        }

        // Create the AlertDialog object and return it
        val alertDialog = builder.create()
        alertDialog.setCanceledOnTouchOutside(cancellable)
        return alertDialog
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            if (context is Activity) {
                // A listener given through setListener that is not an Activity is kept. An
                // Activity listener is replaced by the activity now being attached.
                if (listener == null || listener is Activity)
                    // Throws ClassCastException when the activity does not implement
                    // AlertDialogListener. The listener is then left as it was and only a warning
                    // is logged.
                    listener = context as AlertDialogListener
            }
        }
        catch (e: ClassCastException) {
            AppLog.logWarning(TAG,"You have decided to not implement the '" +
                    AlertDialogListener::class.java.simpleName +
                    "' interface.  You will not be getting the callback.",null)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        //Make sure we clear the cache
        cache?.let {
            it.clear()
        }
    }

    fun setListener(listener: AlertDialogListener) {
        this.listener = listener
    }


    companion object {

        private const val KEY_TITLE = "title"
        private const val KEY_MSG = "msg"
        private const val KEY_CANCELLABLE = "cancellable"
        private const val KEY_POSITIVE = "positiveText"
        private const val KEY_NEGATIVE = "negativeText"
        private val TAG = "SAM" + AlertDialogFragment::class.java.simpleName

        /**
         * Builds an instance of this dialog fragment when passed a context to get strings from its
         * resources
         *
         * @param context
         * @param titleId (optional), if not supplied, no title shown
         * @param msgId (optional), if not supplied, no msg shown
         * @param positiveId (optional), if not supplied, then not shown
         * @param negativeId (optional), if not supplied, then not shown
         * @param cancellable
         * @return the dialog fragment instance
         */
        fun newInstance(context:Context, titleId:Int=0,
                        msgId:Int=0,
                        positiveId:Int=0,
                        negativeId:Int=0,
                        cancellable:Boolean) : AlertDialogFragment {
            // A resource id of 0 (the default) or below means "not supplied", so that part is left
            // out.
            val titleStr:String? = if (titleId > 0) context.getString(titleId) else null
            val msgStr:String? = if (msgId > 0) context.getString(msgId) else null
            val posStr:String? = if (positiveId > 0) context.getString(positiveId) else null
            val negStr:String? = if (negativeId > 0) context.getString(negativeId) else null
            return newInstanceFromText(titleStr, msgStr, posStr, negStr, cancellable)
        }

        /**
         * Builds an instance of this dialog fragment
         * @param title optional
         * @param msg optional
         * @param positive optional, if not supplied, then not shown
         * @param negative optional
         * @param cancellable
         * @return the dialog fragment instance
         */
        fun newInstanceFromText(title:CharSequence?,
                                msg:CharSequence?,
                                positive:CharSequence?,
                                negative:CharSequence?,
                                cancellable:Boolean) : AlertDialogFragment {
            val bundle = Bundle()

            // Null or empty values are never stored, so onCreateDialog finds no key and leaves
            // that part out.
            if (!TextUtils.isEmpty(title))
                bundle.putString(KEY_TITLE, title.toString())
            if (!TextUtils.isEmpty(msg))
                bundle.putString(KEY_MSG, msg.toString())
            if (!TextUtils.isEmpty(positive))
                bundle.putString(KEY_POSITIVE, positive.toString())
            if (!TextUtils.isEmpty(negative))
                bundle.putString(KEY_NEGATIVE, negative.toString())
            // Always stored, so the dialog reads an explicit value even when no text was given.
            bundle.putBoolean(KEY_CANCELLABLE, cancellable)

            val alertDialog = AlertDialogFragment()
            // The settings travel in the arguments bundle, which the fragment framework keeps when
            // the fragment is recreated.
            alertDialog.arguments = bundle

            return alertDialog
        }



    }



}
