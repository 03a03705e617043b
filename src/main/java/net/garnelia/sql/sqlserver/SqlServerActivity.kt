/*
 * Shows one SQL Server instance on a remote Windows host and lets the user start, stop, pause,
 * resume or restart its service. onCreate unpacks the serialized intentData into instanceData and
 * seeds instanceModel, whose LiveData fields drive the views through setupObservers. On each
 * onResume, refresh runs a PowerShell get-sqlinstance query and then a WMI agent query on an IO
 * coroutine, but only while the service state is "Running"; in any other state it clears the
 * detail fields. If the SqlServer cmdlets are missing, the user is offered the chain
 * installNuGetModule, then installSQLModule, then refresh. The navigation methods forward
 * intentData, with the instance root directory added, to child activities.
 */
package net.garnelia.sql.sqlserver

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.sql.SqlServerSession
import net.garnelia.windows.WinRM
import net.garnelia.windows.WindowsAPI

class SqlServerActivity : BaseActivity() {
    /**
     * Background code writes to this model with postValue, and main-thread code assigns value
     * directly; the observers in setupObservers turn each change into view updates.
     */
    val instanceModel: SqlServiceViewModel = SqlServiceViewModel()
	lateinit var windowsAPI: WindowsAPI
	/**
	 * Holds the service JSON, the agent JSON (or null) and the instance name; getSqlAgent replaces
	 * its agentService with fresher WMI data.
	 */
	lateinit var instanceData: SqlInstanceData
	/**
	 * The same serialized bag is changed through set() and then passed on to every child activity,
	 * so entries such as "agent" and "directory" reach later screens.
	 */
	private lateinit var intentData: IntentDataModel

    /**
     * Switches to Main because confirm shows a dialog; declining calls finish, which also destroys
     * the SqlServerSession.
     */
    private suspend fun promptInstallModule() {
        withContext(Dispatchers.Main) {
            confirm("The SQL Server Powershell module was not detected on on this server, would you like to install it?",
                {
                    installNuGetModule()
                },
                {
                    finish()
                }
            )
        }
    }

	/**
	 * Runs on an IO coroutine and needs instanceModel.name to have been set by onCreate. Values
	 * are posted because this thread is not the main thread. On success it chains into getSqlAgent
	 * in the same coroutine, and that call is responsible for hiding the status indicator.
	 */
	private fun getSQLInstance() { CoroutineScope(Dispatchers.IO).launch {
        try {
            val instCommand = "get-sqlinstance -serverinstance "+ WindowsAPI.escapePSArg(instanceModel.name.value as String)+" | select Version,RootDirectory,PhysicalMemory,Processors,DisplayName,Status"

            val psInstOutput = windowsAPI.sendPowershellCommand(instCommand)
            // Only the first returned object is read; an empty result throws here and falls into
            // the catch below.
            val psInst = psInstOutput[0].asJsonObject
            Log.d("SQLDebug", psInst.toString())
            instanceModel.displayName.postValue(psInst.asJsonObject.get("DisplayName").asString)
            instanceModel.version.postValue(psInst.asJsonObject.get("Version").asString)
            // Status comes back as a nested object, and its ToString member holds the readable
            // state text.
            instanceModel.displayStatus.postValue(psInst.asJsonObject.get("Status").asJsonObject.get("ToString").asString)
            instanceModel.memory.postValue(psInst.asJsonObject.get("PhysicalMemory").asString)
            instanceModel.processors.postValue(psInst.asJsonObject.get("Processors").asString)
            instanceModel.directory.postValue(psInst.asJsonObject.get("RootDirectory").asString)
            getSqlAgent()
        } catch (e: Exception) {
            Log.d("SQLDebug",e.toString())
            // A missing SqlServer module shows up as an unknown cmdlet or parameter
            if (e.localizedMessage != null && (e.localizedMessage!!.contains("is not recognized") || e.localizedMessage!!.contains("parameter cannot be found"))) {
                Log.d("SQLDebug","Caught Module Error")
                // Any other error shows the message and closes the activity.
                promptInstallModule()
            } else {
                showMessageAndFinish("Error getting sql instance info: "+e)
            }
        }
    } }

    /**
     * First step of the install chain: installSQLModule is called only after this command returns
     * without throwing.
     */
    fun installNuGetModule() {
        showStatus("Installing NuGet module...")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // TLS 1.2 is forced for this PowerShell command, and -Force with -Confirm:$False
                // keeps the remote command from waiting on an interactive prompt.
                val command = "[Net.ServicePointManager]::SecurityProtocol = [Net.SecurityProtocolType]::Tls12;Install-PackageProvider NuGet -Confirm:\$False -Force"
                Log.d("SQLDebug","Installing NuGet module...")
                windowsAPI.sendPowershellCommand(command)
                installSQLModule()
            } catch (e: Exception) {
                showMessageAndFinish("Error installing NuGet module: "+e)
            }
        }
    }

    private fun installSQLModule() {
        showStatus("Installing SQL module...")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // -AllowClobber lets the module install even if other modules already expose
                // commands with the same names; -MinimumVersion rejects older releases.
                val command = "[Net.ServicePointManager]::SecurityProtocol = [Net.SecurityProtocolType]::Tls12;Install-Module -Name SqlServer -MinimumVersion 21.1.18245 -AllowClobber -Confirm:\$False -Force"
                Log.d("SQLDebug","Installing SQL module...")
                windowsAPI.sendPowershellCommand(command)
                WinRM.cleanAllSessions()
                // refresh assigns LiveData values directly in its non-running branch, so it must
                // run on Main.
                withContext(Dispatchers.Main) {
                    hideStatus()
                    refresh()
                }
            } catch (e: Exception) {
                showMessageAndFinish("Error installing module: "+e)
            }
        }
    }

	/**
	 * When there is no agent service, this only hides the status. Otherwise it queries
	 * Win32_Service in root\cimv2 by the agent's name, takes the first row, and on Main stores it
	 * in instanceData, serializes it into intentData under "agent" for child screens, updates
	 * agentStatus and rebuilds the menu.
	 */
	private suspend fun getSqlAgent() { try {
        // Without an agent service there is no agent state to load.
        if (instanceData.agentService == null) {
            withContext(Dispatchers.Main) { hideStatus() }
            return
        }
        val query = "SELECT Name,DisplayName,State,Description,PathName,StartMode,State,AcceptStop,AcceptPause FROM Win32_Service WHERE Name="+ WindowsAPI.escapeWMIarg(instanceData.agentService!!.asJsonObject.get("Name").asString)
        val agentJsonArray = windowsAPI.wmiQuery(query,"root\\cimv2")
        val agent = agentJsonArray[0].asJsonObject
        withContext(Dispatchers.Main) {
            instanceData.agentService = agent
            intentData.set("agent",agent.toString())
            instanceModel.agentStatus.value = instanceData.agentService!!.get("State").asString
            hideStatus()
            invalidateOptionsMenu()
        }
    } catch (e: Exception) {
        hideStatus()
        withContext(Dispatchers.Main) {
            showMessage("Error loading agent: $e")
        }
    } }

    /**
     * intentData must carry "windowsAPI", a "service" JSON string and a "name", and may carry an
     * "agent" JSON string. Any failure while reading them shows a message and finishes the
     * activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sql_instance)
		try {
			intentData = intent.getSerializableExtra("intentData") as net.garnelia.sql.sqlserver.IntentDataModel
			windowsAPI = intentData.get("windowsAPI") as net.garnelia.windows.WindowsAPI
			setupObservers()
			val service = JsonParser.parseString(intentData.get("service") as String).asJsonObject
			// An instance without an agent service has no "agent" entry.
			val agent = (intentData.get("agent") as String?)?.let { JsonParser.parseString(it).asJsonObject }
            instanceData = net.garnelia.sql.sqlserver.SqlInstanceData(service, agent, (intentData.get("name") as String))
            instanceModel.name.value = instanceData.name
            instanceModel.displayName.value = instanceData.name
            // The service State, for example "Running", decides in refresh whether instance
            // details are fetched and in onCreateOptionsMenu which actions appear.
            instanceModel.status.value = instanceData.service.get("State").asString
            instanceModel.agentStatus.value = instanceData.agentService?.get("State")?.asString
            // An empty directory marks details as not loaded; the guarded open methods do nothing
            // while it is "".
            instanceModel.directory.value = ""
		} catch (e: Exception) {
			showMessageAndFinish("Error getting sql instance: "+e)
		}
	}

	/**
	 * Every close path goes through here, including cancelling the status indicator and declining
	 * the module install, so the SQL session is destroyed each time.
	 */
	override fun finish() {
		SqlServerSession.destroy()
		super.finish()
	}

	/**
	 * "Running" gives Stop, Pause and Restart with orders 1 to 3, "Stopped" gives Start, and
	 * "Paused" gives Resume. A null status or any other value adds no items. The menu is rebuilt
	 * whenever the status observer or getSqlAgent invalidates it.
	 */
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
        instanceModel.status.value?.let {
            when (instanceModel.status.value as String) {
                "Running" -> {
                    menu.add(Menu.NONE, R.id.action_stop,1,"Stop").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    menu.add(Menu.NONE, R.id.action_pause,2,"Pause").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    menu.add(Menu.NONE, R.id.action_restart,3,"Restart").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                }
                "Stopped" -> {
                    menu.add(Menu.NONE, R.id.action_start,0,"Start").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                }
                "Paused" -> {
                    menu.add(Menu.NONE, R.id.action_resume,0,"Resume").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                }
            }
        }
		return super.onCreateOptionsMenu(menu)
	}

	/**
	 * Each action does its WMI work on an IO coroutine. Then, on Main, it sets result code 400,
	 * writes the expected new status into the model without querying it again, and calls refresh.
	 * Stop, pause and restart ask for confirmation first; start and resume do not.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.action_resume      -> CoroutineScope(Dispatchers.IO).launch {
                try {
                    showStatus("Resuming...")
                    val query = "SELECT * FROM Win32_Service WHERE Name="+WindowsAPI.escapeWMIarg(instanceData.service.asJsonObject.get("Name").asString)
                    windowsAPI.wmiCall(query, "ResumeService",null,"root\\cimv2")
                    // The model is only changed once the service reports Running.
                    windowsAPI.wmiWaitForServiceState(instanceData.service.asJsonObject,"Running")
                    withContext(Dispatchers.Main) {
                        setResult(400)
                        instanceModel.status.value = "Running"
                        refresh()
                    }
                } catch (e: Exception) {
                    showMessageAndFinish("Failed to resume server agent: $e")
                }
            }
			R.id.action_stop        -> confirm("Are you sure you want to stop this server?",{
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        showStatus("Stopping...")
                        windowsAPI.wmiStopService(instanceData.service.asJsonObject)
                        withContext(Dispatchers.Main) {
                            setResult(400)
                            instanceModel.status.value = "Stopped"
                            // The agent status is set to Stopped alongside the instance, with no
                            // query of the agent service.
                            instanceModel.agentStatus.value = "Stopped"
                            refresh()
                        }
                    } catch (e: Exception) {
                        showMessageAndFinish("Failed to stop service: $e")
                    }
                }
            })
			R.id.action_start       -> CoroutineScope(Dispatchers.IO).launch {
                try {
                    showStatus("Starting...")
                    windowsAPI.wmiStartService(instanceData.service.asJsonObject)
                    withContext(Dispatchers.Main) {
                        setResult(400)
                        instanceModel.status.value = "Running"
                        instanceModel.agentStatus.value = "Running"
                        refresh()
                    }
                } catch (e: Exception) {
                    showMessageAndFinish("Failed to restart server agent: $e")
                }
            }
			R.id.action_pause       -> confirm("Are you sure you want to pause this server?",{
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        showStatus("Pausing...")
                        val query = "SELECT * FROM Win32_Service WHERE Name="+WindowsAPI.escapeWMIarg(instanceData.service.asJsonObject.get("Name").asString)
                        windowsAPI.wmiCall(query, "PauseService",null,"root\\cimv2")
                        // Waits for the service to report Paused before the model is updated.
                        windowsAPI.wmiWaitForServiceState(instanceData.service.asJsonObject,"Paused")
                        withContext(Dispatchers.Main) {
                            setResult(400)
                            instanceModel.status.value = "Paused"
                            refresh()
                        }
                    } catch (e: Exception) {
                        showMessageAndFinish("Failed to resume server agent: $e")
                    }
                }
            })
			R.id.action_restart     -> confirm("Are you sure you want to restart this server?",{
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        showStatus("Restarting (Stopping instance) ...")
                        // Stop and start run one after the other in the same coroutine; if
                        // stopping throws, starting is never tried.
                        windowsAPI.wmiStopService(instanceData.service.asJsonObject)
                        showStatus("Restarting (Starting instance) ...")
                        windowsAPI.wmiStartService(instanceData.service.asJsonObject)
                        withContext(Dispatchers.Main) {
                            setResult(400)
                            instanceModel.status.value = "Running"
                            instanceModel.agentStatus.value = "Running"
                            refresh()
                        }
                    } catch (e: Exception) {
                        showMessageAndFinish("Failed to restart server agent: $e")
                    }
                }
            })
		}
		return super.onOptionsItemSelected(item)
	}
    /**
     * Because refresh runs on every resume, returning from a child activity or finishing an action
     * reloads the details.
     */
    override fun onResume() {
        super.onResume()
        refresh()
    }


    /**
     * Example: with status "Stopped", version, memory, processors and directory become "",
     * displayStatus shows "Stopped", the status indicator is hidden, and the guarded open methods
     * stop navigating.
     */
    protected fun refresh() {
        if (instanceModel.status.value == "Running") {
            getSQLInstance()
        } else {
            instanceModel.version.value = ""
            instanceModel.memory.value = ""
            instanceModel.processors.value = ""
            instanceModel.directory.value = ""
            instanceModel.displayStatus.value = instanceModel.status.value
            hideStatus()
        }
    }

    /**
     * Unlike the methods below, this one opens without checking that the directory has been
     * loaded.
     */
    fun openSqlQuery(view: View) {
            val intent = Intent(this, SqlQueryActivity::class.java)
            intent.putExtra("intentData",intentData)
            startActivity(intent)
    }
    /**
     * The root directory from get-sqlinstance is written into intentData before it is forwarded.
     */
    fun openDatabases(view: View) {
        if (instanceModel.directory.value != "") {
            val intent = Intent(this, SqlDatabasesActivity::class.java)
            intentData.set("directory",instanceModel.directory.value)
            intent.putExtra("intentData",intentData)
            startActivity(intent)
        }
    }
    fun openManagement(view: View) {
        if (instanceModel.directory.value != "") {
            val intent = Intent(this, SqlManagementActivity::class.java)
            intentData.set("directory",instanceModel.directory.value)
            intent.putExtra("intentData",intentData)
            startActivity(intent)
        }
    }
    fun openSecurity(view: View) {
        if (instanceModel.directory.value != "") {
            val intent = Intent(this, SqlSecurityTypesActivty::class.java)
            intentData.set("directory",instanceModel.directory.value)
            intent.putExtra("intentData",intentData)
            startActivity(intent)
        }
    }
    fun openServerAgent(view: View) {
        if (instanceModel.directory.value != "") {
            val intent = Intent(this, SqlServerAgentActivity::class.java)
            intentData.set("directory",instanceModel.directory.value)
            intent.putExtra("intentData",intentData)
            startActivity(intent)
        }
    }

	/**
	 * Observers are bound to this activity's lifecycle.
	 */
	private fun setupObservers() {
		instanceModel.displayName.observe(this,
			Observer { findViewById<TextView>(R.id.textName).text = it })

		instanceModel.version.observe(this,
			Observer { findViewById<TextView>(R.id.textVersion).text = it })

		// A status change also invalidates the options menu, so the listed actions follow the new
		// state.
		instanceModel.status.observe(this,
			Observer {
                invalidateOptionsMenu()
                // "Running" and "Paused" get their own icons; every other value, null included,
                // shows the error icon.
                findViewById<ImageView>(R.id.imageStatus).setImageResource(
                    when(it) {
                        "Running" -> R.drawable.sql_start
                        "Paused" -> R.drawable.sql_pause
                        else -> R.drawable.drac_error
                    })
            })

		instanceModel.agentStatus.observe(this,
			Observer {
                findViewById<ImageView>(R.id.imageAgentStatus).setImageResource(
                    when(it) {
                        "Running" -> R.drawable.sql_start
                        "Paused" -> R.drawable.sql_pause
                        else -> R.drawable.drac_error
                    })
            })

		instanceModel.displayStatus.observe(this,
			Observer { findViewById<TextView>(R.id.textStatus).text = it })

		instanceModel.memory.observe(this,
			Observer { findViewById<TextView>(R.id.textMemory).text = it })

		instanceModel.processors.observe(this,
			Observer { findViewById<TextView>(R.id.textProcessor).text = it })

		instanceModel.directory.observe(this,
			Observer { findViewById<TextView>(R.id.textSystemDir).text = it })

	}

    /**
     * Cancelling the status indicator closes the whole activity rather than only stopping the
     * indicator.
     */
    override fun onCancelStatus() {
        super.onCancelStatus()
        finish()
    }
}
