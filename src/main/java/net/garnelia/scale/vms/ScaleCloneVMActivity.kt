/*
 * Lets the user clone a VM. onCreate takes the VirDomain passed in the intent under "vm" and
 * pre-fills the name, description and tags fields. The CLONE action calls cloneVm, which checks
 * the name and then, on an IO coroutine, sends the edited copy through ScaleSession. On success it
 * sets result 99 and finishes; on failure it logs the error and shows a message.
 */
package net.garnelia.scale.vms

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.scale.ScaleSession
import net.garnelia.scale.thrift.VirDomain

class ScaleCloneVMActivity : BaseActivity() {

    /**
     * Set in onCreate before any menu action can run; cloneVm uses it both for the name check and
     * as the base of the clone.
     */
    private lateinit var oldVm: VirDomain

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_scale_clone_vm)

        // A missing extra, or one of another type, makes this cast throw.
        oldVm = intent.getSerializableExtra("vm") as VirDomain

        // For example, a VM named "web" gets the default "web-clone", which passes both checks in
        // cloneVm.
        setText(R.id.editName, "${oldVm.name}-clone")
        setText(R.id.editDescription, oldVm.description)
        setText(R.id.editTags, oldVm.tags)
    }

    /** Creates an action bar button  */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.add(0, R.id.action_save, 0, "CLONE")?.setShowAsAction(
            MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    /** Handle action bar item clicks here.  */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_save -> { cloneVm(); }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun cloneVm() {
        val text = findViewById<EditText>(R.id.editName)
        // Empty and whitespace-only names are rejected here, before any network call.
        if (text.text.isBlank()) {
            text.error = "You must enter a name!"
            text.requestFocus()
            return
        }

        // The comparison is exact and case-sensitive, so "Web" passes against "web".
        if (text.text.toString() == oldVm.name) {
            text.error = "You must enter a name different from original VM!"
            text.requestFocus()
            return
        }

        // The clone call is a network call, so it runs off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            showStatus("Cloning...")
            try {
                // vm is a copy of oldVm, so the fields set below leave oldVm as it was; the clone
                // keeps the original's other settings.
                val vm = oldVm.copy()
                vm.name = text.text.toString()
                vm.description = findViewById<EditText>(R.id.editDescription).text.toString()
                vm.tags = findViewById<EditText>(R.id.editTags).text.toString()
                ScaleSession.getInstance().cloneVirDomain(vm)
                // This runs only if cloneVirDomain returned without throwing.
                setResult(99)
                showMessageAndFinish("VM cloned.")
            }
            catch (ex: Exception) {
                // Any exception inside the try lands here, and the activity stays open so the user
                // can edit the fields and retry.
                Log.e("Scale", Log.getStackTraceString(ex))
                showMessage(getString(R.string.error, ScaleSession.getErrorMessage(ex)))
            }
        }
    }
}
