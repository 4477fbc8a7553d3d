/*
 * Packs several unrelated roles into one class, and which role applies depends on the constructor
 * that ran. `_storage` holds a character reference, a fixed-size object pool, dialog parameters, a
 * one-element list or a caller's list. `_size` holds the matching length, pool count or theme id.
 * Only the pool constructor makes `release` and `acquire` usable, and only the Context constructor
 * makes `create` usable; on any other instance the cast on their first line fails. The pool
 * behaves as a stack: `release` pushes onto the end and `acquire` pops from the end.
 */
package app.dialog

import alert.AlertDialog
import alert.AlertParams
import alert.ItemAdapter
import alert.ListItemClickHandler
import android.content.Context
import android.content.DialogInterface
import android.os.Message
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ListAdapter
import android.widget.ListView
import androidx.appcompat.app.AlertController.RecycleListView
import java.util.ArrayList
import java.util.Collections
import text.CharAtReference

class AlertDialogBuilder {
    @JvmField
    val _storage: Any

    @JvmField
    var _size: Int = 0

    public constructor(charSequence: CharSequence) {
        val count = charSequence.length
        this._storage = CharAtReference(1, charSequence, CharSequence::class.java, "get", "charAt(I)C", 0, 0)
        this._size = count
    }

    public constructor(maxPoolSize: Int) {
        if (maxPoolSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        // Slots start null and _size stays 0, so a new pool is empty with capacity maxPoolSize.
        this._storage = arrayOfNulls<Any>(maxPoolSize)
    }

    public constructor(context: Context) {
        // The theme is resolved with 0 and then again with that result for the wrapper, but the
        // first result is the one kept in _size for create.
        val themeId = AlertDialog.resolveTheme(context, 0)
        this._storage = AlertParams(ContextThemeWrapper(context, AlertDialog.resolveTheme(context, themeId)))
        this._size = themeId
    }

    public constructor() {
        this._storage = Collections.singletonList<Any?>(null)
        this._size = 1
    }

    public constructor(list: ArrayList<*>) {
        this._storage = list
        this._size = 0
    }

    public fun release(`object`: Any?): Boolean {
        val pool = this._storage as Array<Any?>
        val size = this._size
        // A linear identity scan makes a double release throw instead of letting two later
        // acquires return the same object; it costs O(size) per release.
        for (i in 0 until size) {
            if (pool[i] === `object`) throw IllegalStateException("Already in the pool!")
        }
        val poolSize = this._size
        // When the pool is full the object is dropped and false is returned; for example, with
        // capacity 2 and two pooled items, a third release leaves _size at 2.
        if (poolSize < pool.size) {
            pool[poolSize] = `object`
            this._size = poolSize + 1
            return true
        }
        return false
    }

    public fun acquire(): Any? {
        val pool = this._storage as Array<Any?>
        var size = this._size
        // An empty pool returns null rather than throwing.
        if (size > 0) {
            size--
            val result = pool[size] as Any
            // Clearing the vacated slot stops the pool from keeping a reference to an object it
            // has handed out.
            pool[size] = null
            this._size--
            return result
        }
        return null
    }

    public fun create(): AlertDialog {
        val b = this._storage as AlertParams
        val dialog = AlertDialog(b._activity, this._size)
        val dialogParams = dialog.controller
        // A custom title view takes the place of both the title text and the icon, which are only
        // applied when no such view is set.
        if (b._view != null) {
            dialogParams.customTitleView = b._view
        } else {
            if (b._title != null) {
                dialogParams.title = b._title
                // The title and icon are recorded on the controller even when their views do not
                // exist yet.
                if (dialogParams.titleView != null) {
                    dialogParams.titleView.setText(b._title)
                }
            }
            if (b._icon != null) {
                dialogParams.icon = b._icon
                if (dialogParams.iconView != null) {
                    dialogParams.iconView.setVisibility(View.VISIBLE)
                    dialogParams.iconView.setImageDrawable(b._icon)
                }
            }
        }
        if (b._positiveText != null) {
            // The listener travels inside a Message obtained from the controller's handler;
            // without a listener the button text is still set, with a null message.
            var message: Message? = null
            if (b._positiveListener != null) {
                message = dialogParams.handler.obtainMessage(
                    DialogInterface.BUTTON_POSITIVE,
                    b._positiveListener
                )
            }
            dialogParams.buttonText = b._positiveText
            dialogParams.buttonMessage = message
        }
        if (b._listAdapter != null) {
            val listView =
                b._inflater.inflate(dialogParams.listLayout, null) as RecycleListView
            var layout: Int
            val adapter: ListAdapter
            // Single-choice lists use the single-choice item layout and also switch the ListView
            // to CHOICE_MODE_SINGLE further down.
            if (b._isSingleChoice) {
                layout = dialogParams.singleChoiceItemLayout
            } else {
                layout = dialogParams.listItemLayout
            }
            if (b._listAdapter != null) {
                adapter = b._listAdapter as ListAdapter
            } else {
                adapter = ItemAdapter(
                    b._activity,
                    layout,
                    android.R.id.text1,
                    null
                )
            }
            dialogParams.adapter = adapter
            dialogParams.checkedItem = b._listClicker
            if (b._onListItemClickListener != null) {
                // The click handler is given both the parameters and the controller, so it can
                // reach the stored listener and the dialog state.
                listView.setOnItemClickListener(ListItemClickHandler(b, dialogParams))
            }
            if (b._isSingleChoice) {
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE)
            }
            dialogParams.listView = listView
        }
        if (b._view2 != null) {
            dialogParams.view = b._view2
            dialogParams.viewSpacingSpecified = false
        }
        // Every dialog built here can be cancelled, including by a touch outside, and any cancel
        // or dismiss listener is cleared.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnCancelListener(null)
        dialog.setOnDismissListener(null)
        if (b._onKeyListener != null) {
            dialog.setOnKeyListener(b._onKeyListener)
        }
        return dialog
    }
}
