/*
 * Loads cluster, registration, DNS, time source and time zone settings on a background IO
 * coroutine and fills a settings screen with them. onCreate shows a loading status and then
 * launches updateUI in the activity's own scope, and onDestroy cancels that scope so a pending
 * load stops with the screen. updateUI does every read and the XML parsing off the main thread,
 * and switches to the main dispatcher only to set the text views and hide the status.
 */
package net.garnelia.scale.controlcenter

import android.os.Bundle
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.scale.ScaleSession
import org.jdom2.input.SAXBuilder
import java.io.StringReader

class ScaleSettingsActivity : BaseActivity()
{
	private val scope = CoroutineScope(Dispatchers.IO)

	override fun onDestroy()
	{
		scope.cancel()
		super.onDestroy()
	}

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_scale_settings)
		showStatus(getString(R.string.loading))
		scope.launch { updateUI() }
	}

	private suspend fun updateUI()
	{
		try
		{
			val clusters = ScaleSession.getInstance().readCluster()
			val reg = ScaleSession.getInstance().readClusterRegistrationData()
			val dns = ScaleSession.getInstance().readDNSConfigRead()
			val timeSource = ScaleSession.getInstance().readTimeSource()
			val timeZone = ScaleSession.getInstance().readTimeZone()
			// The registration XML is taken from the first registration record only; an empty list
			// throws here and ends up in the generic error handler below.
			val data = reg[0].xmlToSubmit

			//this might throw an exception
			val builder = SAXBuilder()
			// Turning expansion off keeps entity references in the submitted XML from being
			// substituted by the parser.
			builder.expandEntities = false
			val response = builder.build(StringReader(data))
			val rootNode = response.rootElement

			withContext(Dispatchers.Main) {
				setText(R.id.textClusterName, clusters[0].clusterName)
				// Only true shows enabled; both false and null show disabled.
				setText(R.id.textAPI, if (clusters[0].isRESTAPIEnabled == true) "enabled" else "disabled")
				setText(R.id.textCompany, rootNode.getChild("companyName").value)
				// JDOM's getChild returns null for a missing element, so a registration without
				// contactList or item fails this chain and reaches the catch.
				setText(R.id.textName, rootNode.getChild("contactList").getChild("item").getChildText("name"))
				setText(R.id.textPhone, rootNode.getChild("contactList").getChild("item").getChildText("phone"))
				setText(R.id.textEmail, rootNode.getChild("contactList").getChild("item").getChildText("email"))
				setText(R.id.textDnsHostName, dns[0].serverIPs?.joinToString{it})
				setText(R.id.textSearch, dns[0].searchDomains?.joinToString{it})
				// An empty time source or time zone list leaves that field as the layout set it.
				if (!timeSource.isEmpty()) setText(R.id.textServer, timeSource[0].host)
				if (!timeZone.isEmpty()) setText(R.id.textZone, timeZone[0].timeZone)
				hideStatus()
			}
		}
		catch (ex: CancellationException)
		{
			// Cancellation is rethrown so that destroying the activity ends the coroutine instead
			// of being reported as an error.
			throw ex
		}
		catch (ex: Exception)
		{
			Log.e("Scale", Log.getStackTraceString(ex))
			showMessage(getString(R.string.error, ScaleSession.getErrorMessage(ex)))
		}
	}
}
