/*
 * Shows a support screen whose six text views each open a web page outside the app. onCreate binds
 * each view's click to one of the open methods. Every open method parses a fixed address into a
 * Uri and starts an ACTION_VIEW intent, which leaves it to an app on the device that handles web
 * links to display the page.
 */
package net.garnelia.scale.controlcenter

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import net.garnelia.BaseActivity
import net.garnelia.R

class ScaleSupportActivity : BaseActivity()
{
	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_scale_support)
		// The view-to-page pairing is set only in these lines and does not follow the view names,
		// for example textCustomer opens openCommunityPage and textCommunity opens openLegionPage.
		findViewById<TextView>(R.id.textContact).setOnClickListener { openContactPage(it) }
		findViewById<TextView>(R.id.textCustomer).setOnClickListener { openCommunityPage(it) }
		findViewById<TextView>(R.id.textRoleHelp).setOnClickListener { openInfoPage(it) }
		findViewById<TextView>(R.id.textCommunity).setOnClickListener { openLegionPage(it) }
		findViewById<TextView>(R.id.textDocumentation).setOnClickListener { openDocumentationPage(it) }
		findViewById<TextView>(R.id.textMatrix).setOnClickListener { openSupportMatrix(it) }
	}

    fun openSupportMatrix(view: View) {
        val uri = Uri.parse("https://www.scalecomputing.com/documents/Data-Sheets/support_matrix_hc3_software.pdf")
        // All six open methods use this same two-step pattern; only the address differs.
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    fun openInfoPage(view: View) {
        val uri = Uri.parse("https://info.scalecomputing.com/l/46782/2018-07-09/5rbcyn")
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    fun openLegionPage(view: View) {
        val uri = Uri.parse("https://scalelegion.community")
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    fun openDocumentationPage(view: View) {
        val uri = Uri.parse("https://www.scalecomputing.com/support/documentation")
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    fun openCommunityPage(view: View) {
        val uri = Uri.parse("https://community.scalecomputing.com/s/")
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    fun openContactPage(view: View) {
        val uri = Uri.parse("https://www.scalecomputing.com/connect/contact")
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
