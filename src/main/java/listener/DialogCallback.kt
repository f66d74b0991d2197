/*
 * Dialog confirm and cancel hooks; both default to doing nothing.
 */
package listener

interface DialogCallback {
    fun onConfirm() {}

    fun onCancel() {}
}
