/*
 * Drives one SQL Server instance on a Windows host by sending PowerShell commands through
 * windowsAPI and posting the parsed JSON into LiveData fields for observers. getData runs on an IO
 * coroutine in a fixed order: it resolves the instance name, reads the services, loads the
 * instance info once, then lists the databases. The first three steps report failures through
 * onError, while a database failure is only logged. The companion object holds one shared session
 * and also lists the instances installed on a host.
 */
package net.garnelia.sql

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import java.text.SimpleDateFormat

import net.garnelia.utils.ITmanUtils
import net.garnelia.windows.WindowsAPI

class SqlServerSession : SqlSession() {
  /**
   * Must be assigned before getData or insertIntoTable-related calls run, or the lateinit access
   * throws.
   */
  lateinit var windowsAPI: WindowsAPI
  override val defaultDatabase = "master"
  override var port = 1433
  /**
   * instance is the requested name, and instanceName is the path segment that resolveInstanceName
   * derives from it.
   */
  var instance = ""
  var instanceName = ""
  val serverInfo = MutableLiveData<JsonObject>()
  val sqlServerService = MutableLiveData<JsonObject>()
  val sqlAgentService = MutableLiveData<JsonObject>()
  val databases = MutableLiveData<List<JsonObject>>()
  val backupLocations = MutableLiveData<List<String>>()

  /**
   * getDatabases(true) joins this job, so a reload waits for a getData run that is still loading.
   */
  var powershellJob: Job? = null
    private set

  private fun getInstanceInfo() {
    val json = windowsAPI.sendPowershellCommand("Import-Module SqlServer;" +
        "(Get-Item SQLSERVER:\\SQL\\\$env:COMPUTERNAME\\" + instanceName + ") | " +
        "Select Name, Processors, VersionString, PhysicalMemory, RootDirectory, Product")
    // Only the first result row is used, and an empty result throws, which getData catches and
    // passes to onError.
    serverInfo.postValue(json[0].asJsonObject)
  }

  override fun connectToDatabase() {
  }

  fun getData(onError: (String) -> Unit) {
    powershellJob = CoroutineScope(Dispatchers.IO).launch {
      try {
        resolveInstanceName()
        getService()
        // Instance info is fetched only while serverInfo has no value, so it loads once per
        // session.
        if (serverInfo.value == null) {
          getInstanceInfo()
        }
      } catch (e: Exception) {
        Log.w("Sql", Log.getStackTraceString(e))
        onError(e.toString())
      }

      // Kept in its own try so the database list is still attempted after the steps above fail.
      try {
        getDatabases(false)
      } catch (e: Exception) {
        Log.w("Sql", Log.getStackTraceString(e))
      }
    }
  }

  override suspend fun getDatabases(reload: Boolean) {
    if (reload)
      powershellJob?.join()
    // Without reload, a list that is already loaded is kept; with reload, the list is always
    // fetched again.
    if (!reload && databases.value != null) return

    val json = windowsAPI.sendPowershellCommand("Import-Module SqlServer;" +
        "(Get-Item SQLSERVER:\\SQL\\\$env:COMPUTERNAME\\" + instanceName + ").Databases | " +
        "Select-Object Name, Status, Owner, Size, SpaceAvailable, LastBackupDate, LastLogBackupDate")
    // postValue is used because this runs off the main thread.
    databases.postValue(json.map { it.asJsonObject })
  }

  @Throws(Exception::class)
  fun insertIntoTable(databaseName: String, tableName: String, columnList: List<String>, valueList: List<String>) {
    // An empty valueList also throws here, from first().
    if (columnList.isEmpty())
      throw Exception("Can't create an empty object.")

    // Each dot-separated part is bracketed on its own, for example dbo.My]Tab becomes
    // [dbo].[My]]Tab].
    val quotedTableName = tableName.split('.').joinToString(".") { quoteIdentifier(it) }
    val sb = StringBuilder("INSERT INTO $quotedTableName (${quoteIdentifier(columnList.first())}")
    for (i in 1 until columnList.size)
      sb.append(", ${quoteIdentifier(columnList[i])}")
    sb.append(") VALUES (" + escapeArgument(valueList.first()))
    for (i in 1 until valueList.size)
      // Later values equal to NULL in any letter case are written as the bare keyword, but the
      // first value always goes through escapeArgument.
      sb.append(if (valueList[i].equals("NULL", true)) ", NULL" else ", ${escapeArgument(valueList[i])}")
    sb.append(");")
    execute(sb.toString(), databaseName)
  }

  private fun quoteIdentifier(name: String): String {
    // Closing brackets are doubled so the name stays inside one bracket pair, for example a]b
    // becomes [a]]b].
    return "[" + name.replace("]", "]]") + "]"
  }

  private fun resolveInstanceName() {
    val json = windowsAPI.sendPowershellCommand("Import-Module SqlServer;" +
        "dir SQLSERVER:\\SQL\\\$env:COMPUTERNAME | select InstanceName")
    var foundDefaultInstance = false;
    // Only a non-null InstanceName equal to instance counts as a match.
    for (instance in json) {
      if (!instance.asJsonObject["InstanceName"].isJsonNull &&
         instance.asJsonObject["InstanceName"].asString == this.instance) {
        foundDefaultInstance = true
        break
      }
    }
    if (foundDefaultInstance)
      // With no match, the path segment falls back to DEFAULT.
      instanceName = this.instance
    else
      instanceName = "DEFAULT"
  }

  fun getService() {
    val powershellCommand = "Get-Service | Where {\$_.DisplayName -like " +
        WindowsAPI.escapePSArg("*(" + instance + ")*") +
        "} | Select ServiceName, Status"
    for (service in windowsAPI.sendPowershellCommand(powershellCommand)) {
      var serviceName = service.asJsonObject["ServiceName"].asString
      // For example, SQLAgent$X with instance X becomes SQLAgent, and MSSQL$X becomes MSSQL.
      serviceName = serviceName.substringBefore("\$" + instance) // drop the "$instance" suffix of named instances
      if (ITmanUtils.containsStringIgnoreCase(serviceName, "Agent"))
        sqlAgentService.postValue(service.asJsonObject)
      else if (ITmanUtils.containsStringIgnoreCase(serviceName, "MSSQL") &&
          !ITmanUtils.containsStringIgnoreCase(serviceName, "MSSQLFDLauncher"))
        // If several services match, the last one posted is the one observers keep.
        sqlServerService.postValue(service.asJsonObject)
    }
  }

  companion object {
    val dateFormat = SimpleDateFormat("MM/dd/yyyy hh:mm:ss a")
    private var ourInstance: SqlServerSession? = null

    fun getInstance(): SqlServerSession {
      Log.d("SQLDebug", "Uh oh")
      return ourInstance ?: SqlServerSession().also { ourInstance = it }
    }

    fun isCreated() = ourInstance != null

    fun getSqlInstances(windowsAPI: WindowsAPI): List<SqlInstance> {
      val command = "[reflection.assembly]::LoadWithPartialName(\"Microsoft.SqlServer.Smo\") | out-null;" +
          "[reflection.assembly]::LoadWithPartialName(\"Microsoft.SqlServer.SqlWmiManagement\") | out-null;" +
          "\$mc = new-object Microsoft.SqlServer.Management.Smo.Wmi.ManagedComputer;" +
          "\$instances = \$mc.ServerInstances;" +
          "\$instances | Select Name, @{N='Server'; E={\$_.Urn.Value}}, @{N='Port'; E={\$_.ServerProtocols['Tcp'].IPAddresses['IPAll'].IPAddressProperties['TcpPort'].Value}}"
      val json = windowsAPI.sendPowershellCommand(command)
      return json.map {
        val instanceName = it.asJsonObject["Name"].asString
        val port = getPort(it.asJsonObject)
        // the server name is the first single-quoted value of the URN
        val server = it.asJsonObject["Server"].asString.substringAfter('\'').substringBefore('\'')
        SqlInstance(instanceName, port, server)
      }
    }

    private fun getPort(sqlObject: JsonObject): Int {
      // A missing or non-numeric port gives -1.
      return try { sqlObject.get("Port").asString.toInt() } catch (e: Exception) { -1 }
    }

    fun destroy() {
      ourInstance?.destroy()
      // After clearing, the next getInstance call builds a new session.
      ourInstance = null
    }
  }

  data class SqlInstance(val name: String, val port: Int, val server: String,
                         var version: String? = null, var status: String? = null)
}
