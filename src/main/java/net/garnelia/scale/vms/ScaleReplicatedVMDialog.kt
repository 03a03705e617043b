/*
 * A no-title dialog for a replicated VM: it shows the VM's name and offers delete and clone
 * actions, with a snapshot fragment embedded below. The shown VM comes from ScaleSession's
 * currentVmForDialog observable. Each new value rebinds the name and the click handlers, so
 * actions always target the latest VM. Delete asks for confirmation, then hands off to the
 * session's scaleActivity. Clone starts ScaleCloneVMActivity and refreshes the session when that
 * returns.
 */
package net.garnelia.scale.vms

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.garnelia.BaseActivity
import net.garnelia.GarneLiaApp
import net.garnelia.R
import net.garnelia.scale.ScaleSession
import net.garnelia.scale.thrift.VirDomain

class ScaleReplicatedVMDialog : DialogFragment() {
    /**
     * A single instance per dialog, placed into R.id.frameLayout by replace each time the view is
     * created.
     */
    private val snapshotFragment = ScaleVMSnapshotFragment()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_scale_replicated_vm, container, false)

        // Tied to viewLifecycleOwner, so updates stop when the dialog's view is destroyed; each
        // emission sets new listeners, which replace the old ones.
        ScaleSession.getInstance().currentVmForDialog.observe(viewLifecycleOwner) { vm ->
            bindViews(view, this, vm)
        }
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.frameLayout, snapshotFragment)
        transaction.commit()
        return view
    }

    companion object {
        /**
         * Kept in the companion object, so the helpers get the view and dialog as arguments
         * instead of using instance state.
         */
        private fun bindViews(view: View, dialog: ScaleReplicatedVMDialog, vm: VirDomain) {
            view.findViewById<TextView>(R.id.textName).text = vm.name
            view.findViewById<ImageView>(R.id.imageDelete).setOnClickListener { confirmDelete(view, dialog, vm) }
            view.findViewById<ImageView>(R.id.imageClone).setOnClickListener { startClone(view, vm) }
        }

        private fun confirmDelete(view: View, dialog: ScaleReplicatedVMDialog, vm: VirDomain) {
            val activity = dialog.activity as BaseActivity
            // The delete runs only if the user confirms in the activity's dialog.
            activity.confirm("Are you sure you want to delete ${vm.name}?") {
                deleteVm(dialog, vm)
            }
        }

        private fun refreshSession() {
            CoroutineScope(Dispatchers.IO).launch {
                ScaleSession.getInstance().refresh()
            }
        }

        /**
         * A null scaleActivity on the session makes the delete do nothing.
         */
        private fun deleteVm(dialog: ScaleReplicatedVMDialog, vm: VirDomain) {
            CoroutineScope(Dispatchers.IO).launch {
                val activity = ScaleSession.getInstance().scaleActivity
                activity?.delete(dialog, vm.uuid.orEmpty())
            }
        }

        /**
         * GarneLiaApp.currentActivity is cast to BaseActivity, so it must be one when the clone
         * icon is tapped; the callback then refreshes the session on IO.
         */
        private fun startClone(view: View, vm: VirDomain) {
            val intent = Intent(view.context, ScaleCloneVMActivity::class.java)
            intent.putExtra("vm", vm)
            (GarneLiaApp.currentActivity as BaseActivity).launchActivity(intent, 99) {
                refreshSession()
            }
        }
    }
}
