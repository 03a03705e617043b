/*
 * Wraps one Windows server reached over WinRM on port 5985 and builds PowerShell scripts for it:
 * service control, WMI and CIM queries, Active Directory, Exchange and Remote Desktop commands,
 * and Hyper-V thumbnails. Most requests go through sendPowershellCommandRaw, which picks the host
 * (directly or through an agent tunnel), reuses or creates a cached WinRM session, runs the script
 * and stores the session back. Credentials are copied from the service's session properties at
 * construction, while domain, localPort and useCredSPP change as retries and tunnels happen.
 * Static helpers quote values for PowerShell, WMI, MySQL and SQL Server text so callers can splice
 * them into scripts.
 */
package net.garnelia.windows;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import net.garnelia.agents.TunnelManager;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;

public class WindowsAPI implements Serializable
{
	public static final String WIN_LOG_TAG="Windows";
	/**
	 * Copied once in the constructor and read by createWinRMConnection and the scheduled-task
	 * methods; sendADCommand and sendExchangeCommand read the session properties again instead.
	 * domain can be replaced after a 401 reply.
	 */
	public String login,password,domain;
	public Service serverInfo;
	public String rootDSE=null;
	public String configurationNamingContext=null;
	public long lockoutDuration=0;
	public long lockoutTime=1;
	/**
	 * Set by sendADCommand once a plain module import fails with the Active Directory message, so
	 * later AD calls go straight to the credential session.
	 */
	public boolean useCredSPP=false;
	/**
	 * Agent tunnel port; 0 means no tunnel has been created yet. It is reused while TunnelManager
	 * reports it active.
	 */
	public int localPort=0;
	/**
	 * Chooses which member names getVMStateName, getVMComputerName and getVMId read.
	 */
	public boolean hyperv2008=false;
	public String hypervNamespace="root\\virtualization\\v2";
	/**
	 * In seconds; copied onto each WinRM connection before it runs, and used as the polling
	 * deadline in wmiWaitForServiceState (60 gives 60000 ms).
	 */
	public int timeout=60;
	
	public WindowsAPI(Service serverInfo)
	{
		this.serverInfo=serverInfo;
		this.login=serverInfo.getSessionProperty("login", "");
		this.password=serverInfo.getSessionProperty("password", "");
		this.domain=serverInfo.getSessionProperty("domain", "");
	}
	/**
	 * With hyperv2008 set, maps the numeric EnabledState to a label, and a code outside the table
	 * comes back as e.g. "Unknown (32772)"; both 9 and 32768 read "Paused". Otherwise the State
	 * member is returned as text.
	 */
	public String getVMStateName(JsonObject vm)
	{
		if (hyperv2008)
		{
			int state=vm.get("EnabledState").getAsInt();
			if (state==0)
				return "Unknown";
			if (state==1)
				return "Other";
			if (state==2)
				return "Running";
			if (state==3)
				return "Off";
			if (state==4)
				return "Shutting Down";
			if (state==5)
				return "Not Applicable";
			if (state==6)
				return "Enabled but Offline";
			if (state==7)
				return "In Test";
			if (state==8)
				return "Deferred";
			if (state==9)
				return "Paused";
			if (state==10)
				return "Starting";
			if (state==32768)
				return "Paused";
			if (state==32769)
				return "Suspended";
			if (state==32770)
				return "Starting";
			if (state==32771)
				return "Snapshotting";
			if (state==32773)
				return "Saving";
			if (state==32774)
				return "Stopping";
			if (state==32776)
				return "Pausing";
			if (state==32777)
				return "Resuming";
			return "Unknown ("+state+")";
		}
		else
		{
			return vm.get("State").getAsString();
		}
	}
	/**
	 * Runs command after importing the ActiveDirectory module. With useCredSPP set, the command
	 * runs inside Invoke-Command in a new PSSession to the local computer, opened with the stored
	 * credentials as DOMAIN\login when a domain is set.
	 */
	public JsonArray sendADCommand(String command) throws IOException
	{
		JsonArray result;
		if (useCredSPP)
		{
			String login=serverInfo.getSessionProperty("login", "");
			String password=serverInfo.getSessionProperty("password", "");
			String domain=serverInfo.getSessionProperty("domain", "");
			if (!domain.equals(""))
				login=domain+"\\"+login;
			result=sendPowershellCommand("$PWord = ConvertTo-SecureString -String "+escapePSArg(password)+" -AsPlainText -Force; $Credential = New-Object -TypeName \"System.Management.Automation.PSCredential\" -ArgumentList "+escapePSArg(login)+", $PWord ; $session = New-PSSession -ComputerName $env:computername -Credential $Credential -Authentication Default;Invoke-Command -Session $session -ScriptBlock {Import-Module ActiveDirectory;  "+command+" }");
		}
		else
		{
			try
			{
				String adCommand="Import-Module ActiveDirectory;  "+command;
				result=sendPowershellCommand(adCommand);
			}
			catch (Exception e)
			{
				// Retry through a credential session when the module is not available to this session
				if (e instanceof IOException && e.toString().contains("does not have the Active"))
				{
					// The flag is set before the recursive call so the retry takes the credential
					// branch, which does not catch, so there is only one retry.
					useCredSPP=true;
					result=sendADCommand(command);
				}
				else
					throw e;
			}
		}	
		return result;
	}
	/**
	 * Result is discarded. ("Restart-Service","W3SVC",true) sends Restart-Service -Name "W3SVC"
	 * -force.
	 */
	public void runService(String command, String serviceName)
	{
		this.runService(command,serviceName,false);
	}
	public void runService(String command, String serviceName, boolean force)
	{
		sendPowershellCommand(command+" -Name "+WindowsAPI.escapePSArg(serviceName)+(force?" -force":""));
	}
	/**
	 * args become named parameters through convertArg before the Exchange wrapper is added.
	 */
	public JsonArray sendExchangeCommand(String command,JsonObject args)
	{
		return sendExchangeCommand(command+convertArg(args));
	}
	/**
	 * Opens an Exchange session to the local computer's /powershell endpoint with Kerberos and the
	 * stored credentials, imports it, runs command and then removes the session in the same
	 * script.
	 */
	public JsonArray sendExchangeCommand(String command)
	{
		JsonArray result;

		String login=serverInfo.getSessionProperty("login", "");
		String password=serverInfo.getSessionProperty("password", "");
		String domain=serverInfo.getSessionProperty("domain", "");

		if (!domain.equals(""))
			login=domain+"\\"+login;
		String ps="$PWord = ConvertTo-SecureString -String "+escapePSArg(password)+" -AsPlainText -Force; $Credential = New-Object -TypeName \"System.Management.Automation.PSCredential\" -ArgumentList "+escapePSArg(login)+", $PWord ; $sess = New-PSSession -ConfigurationName http://schemas.microsoft.com/powershell/Microsoft.Exchange -ConnectionUri http://$env:computername/powershell?serialization=Full -Authentication Kerberos -Credential $Credential;$imps = Import-PSSession -DisableNameChecking -AllowClobber -Session $sess;"+command+";Remove-PSSession -Session $sess";
		result=sendPowershellCommandRaw(ps,null,null);	
		return result;
	}
	public JsonArray sendPowershellCommand(String command)
	{
		return sendPowershellCommandRaw(command);
	}

	public JsonArray sendPowershellCommandRaw(String command)
	{
		return sendPowershellCommandRaw(command,null,null);
	}

	public JsonArray sendPowershellCommandRaw(String command, JsonObject args)
	{
		return sendPowershellCommandRaw(command, null,args);
	}
	/**
	 * The host string also keys WinRM.sessions. With an Agent property, a tunnel to hostname:5985
	 * is created whenever localPort is 0 or inactive, and the host becomes localhost:port.
	 */
	public JsonArray sendPowershellCommandRaw(String command, String moduleName, JsonObject args)
	{
		String hostname=serverInfo.getStringProperty("hostname");
		String host;
		if (serverInfo!=null && serverInfo.hasProperty("Agent"))
		{
			if (localPort==0 || !TunnelManager.isActive(localPort))
				localPort=TunnelManager.createTunnel(serverInfo.getStringProperty("Agent"),hostname,5985,"tcp");
			host="localhost:"+localPort;
		}
		else
		{
			host=hostname+":5985";
		}
		WinRM rmConn=WinRM.getSession(host);
		if (rmConn==null)
			rmConn=createWinRMConnection(host);
		// Parameters are appended before the snap-in prefix, so ("Get-Foo","Snap",{"Name":"x"})
		// becomes Add-PSSnapin Snap; Get-Foo -Name "x".
		String ps=command+convertArg(args);
		if (moduleName!=null)
			ps="Add-PSSnapin "+moduleName+"; "+ps;
		try
		{
			
			rmConn.timeout=timeout;
			JsonArray result=rmConn.run(ps);
			// The session is cached on success and also on a failure that is not retried, so the
			// next call reuses it.
			WinRM.sessions.put(host,rmConn);
			return result;
		}
		catch (Exception e)
		{
			// On 401, retry with the domain reported by the server
			if (e.getMessage()!=null && e.getMessage().contains("401") && !domain.equals(rmConn.ntlm.targetInfoDNSDomainName))
			{
				// Takes the domain the server reported during NTLM. The inequality check stops the
				// retry once the domains match, so each new name causes at most one retry.
				domain=rmConn.ntlm.targetInfoDNSDomainName;
				return sendPowershellCommandRaw(command,moduleName,args);
			}
			WinRM.sessions.put(host,rmConn);
			throw e;
		}
	}

	/**
	 * Same host choice, caching and 401 retry as sendPowershellCommandRaw, but it returns the raw
	 * XML text from runForXML and logs it.
	 */
	public String sendPowershellCommandRawForXML(String command, String moduleName, JsonObject args)
	{
		String hostname=serverInfo.getStringProperty("hostname");
		String host;
		if (serverInfo!=null && serverInfo.hasProperty("Agent"))
		{
			if (localPort==0 || !TunnelManager.isActive(localPort))
				localPort=TunnelManager.createTunnel(serverInfo.getStringProperty("Agent"),hostname,5985,"tcp");
			host="localhost:"+localPort;
		}
		else
		{
			host=hostname+":5985";
		}
		WinRM rmConn=WinRM.getSession(host);
		if (rmConn==null)
			rmConn=createWinRMConnection(host);
		String ps=command+convertArg(args);
		if (moduleName!=null)
			ps="Add-PSSnapin "+moduleName+"; "+ps;
		try
		{
			
			rmConn.timeout=timeout;
			String result=rmConn.runForXML(ps);
			WinRM.sessions.put(host,rmConn);
			ITmanUtils.log(result);
			return result;
		}
		catch (Exception e)
		{
			// On 401, retry with the domain reported by the server
			if (e.getMessage()!=null && e.getMessage().contains("401") && !domain.equals(rmConn.ntlm.targetInfoDNSDomainName))
			{
				domain=rmConn.ntlm.targetInfoDNSDomainName;
				return sendPowershellCommandRawForXML(command,moduleName,args);
			}
			WinRM.sessions.put(host,rmConn);
			throw e;
		}
	}

	public JsonArray sendPowershellTask(String command)
	{
		return sendPowershellTask(command,null);
	}

	// Runs the command as a scheduled task under the stored credentials and waits for its output
	public JsonArray sendPowershellTask(String command, JsonObject args)
	{
		// Builds parameters like convertArg, except that every non-boolean value is quoted, even
		// one starting with $. A value that is not a JSON primitive makes getAsJsonPrimitive
		// throw.
		if (args!=null)
		{
			StringBuilder argString=new StringBuilder(command);
			for (Map.Entry<String,JsonElement> arg : args.entrySet())
			{
				argString.append(" -");
				if (arg.getValue().getAsJsonPrimitive().isBoolean())
					argString.append(arg.getKey()).append(" ").append(arg.getValue().getAsBoolean() ? "$true" : "$false");
				else
					argString.append(arg.getKey()).append(" ").append(WindowsAPI.escapePSArg(arg.getValue().getAsString()));
			}
			command=argString.toString();
		}
		JsonArray result;
		// Math.floor returns a double, so the name looks like GarneLiaApp1234.0. The same name is
		// used for the task, the .ps1 script and the .txt output file.
		String taskName="GarneLiaApp"+Math.floor(Math.random()*10000);
		StringBuilder cmd=new StringBuilder("$tp = [environment]::GetEnvironmentVariable(\"temp\",\"machine\");");
		cmd.append(command);
		// Inner script: its output goes to CLIXML in the machine temp folder. If errors occurred
		// and no file was written, $error is exported instead. The task then deletes itself.
		cmd.append(" | export-clixml -path $tp\\").append(taskName).append(".txt;").append("if ($error -and !(Test-Path $tp\\").append(taskName).append(".txt)) {").append("export-clixml -path $tp\\").append(taskName).append(".txt -InputObject $error};").append("schtasks /Delete /F /TN ").append(taskName);
		String commandStr=cmd.toString();
		String login=this.login;
		String password=this.password;
		String domain=this.domain;
		if (domain!=null && domain.length()>0)
			login=this.domain+"\\"+this.login;
		cmd=new StringBuilder("$tp = [environment]::GetEnvironmentVariable(\"temp\",\"machine\");");
		cmd.append("Set-ExecutionPolicy RemoteSigned;");
		// escapePSArg keeps the inner script's $ and quotes literal, so they are written to the
		// file rather than expanded by the outer script.
		cmd.append("Set-Content -Path $tp\\").append(taskName).append(".ps1 -Value ").append(WindowsAPI.escapePSArg(commandStr)).append(";");
		// schtasks needs a start time with /SC once. The task actually starts right away through
		// the following /Run, at the highest run level under the stored account.
		cmd.append("schtasks /Create /TN ").append(taskName).append(" /TR \"powershell.exe $tp\\").append(taskName).append(".ps1\" /RL HIGHEST /RU ").append(WindowsAPI.escapePSArg(login)).append(" /RP ").append(WindowsAPI.escapePSArg(password)).append(" /SC once /ST 23:59 > $null;");
		cmd.append("schtasks /Run /TN ").append(taskName).append(" > $null;");
		// Busy-waits until the task disappears, which the inner script does as its last step. It
		// then reads the output and deletes both files.
		cmd.append("while ((schtasks /query /tn ").append(taskName).append(" 2>$null).Count -ne 0) {");
		cmd.append("};");
		cmd.append("$items = Import-Clixml -path $tp\\").append(taskName).append(".txt;");
		cmd.append("Remove-Item -path $tp\\").append(taskName).append(".txt;");
		cmd.append("Remove-Item -path $tp\\").append(taskName).append(".ps1;");
		cmd.append("$items");
		result=sendPowershellCommand(cmd.toString());	
		// A first item with an Exception member is treated as the exported $error. Its ToString
		// text is thrown as an IOException without being declared.
		if (result.size()>0 && result.get(0).getAsJsonObject().has("Exception"))
		{
			String msg=result.get(0).getAsJsonObject().get("ToString").getAsString();
			throw sneakyThrow(new IOException(msg));
		}
		return result;
	}

	// Starts the command as a scheduled task without waiting; returns the task name
	public String sendPowershellTaskNoWait(String command, JsonObject args)
	{
		if (args!=null)
		{
			StringBuilder argString=new StringBuilder(command);
			for (Map.Entry<String,JsonElement> arg : args.entrySet())
			{
				argString.append(" -");
				if (arg.getValue().getAsJsonPrimitive().isBoolean())
					argString.append(arg.getKey()).append(" ").append(arg.getValue().getAsBoolean() ? "$true" : "$false");
				else
					argString.append(arg.getKey()).append(" ").append(WindowsAPI.escapePSArg(arg.getValue().getAsString()));
			}
			command=argString.toString();
		}
		String taskName="GarneLiaApp"+Math.floor(Math.random()*10000);
		StringBuilder cmd=new StringBuilder("$tp = [environment]::GetEnvironmentVariable(\"temp\",\"machine\");");
		cmd.append(command);
		cmd.append(";schtasks /Delete /F /TN ").append(taskName).append(";Remove-Item -path $tp\\").append(taskName).append(".ps1;");

		String commandStr=cmd.toString();
		String login=this.login;
		String password=this.password;
		String domain=this.domain;
		if (domain!=null && domain.length()>0)
			login=this.domain+"\\"+this.login;
		cmd=new StringBuilder("$tp = [environment]::GetEnvironmentVariable(\"temp\",\"machine\");");
		cmd.append("Set-ExecutionPolicy RemoteSigned;");
		cmd.append("Set-Content -Path $tp\\").append(taskName).append(".ps1 -Value ").append(WindowsAPI.escapePSArg(commandStr)).append(";");
		cmd.append("schtasks /Create /TN ").append(taskName).append(" /TR \"powershell.exe $tp\\").append(taskName).append(".ps1\" /RL HIGHEST /RU ").append(WindowsAPI.escapePSArg(login)).append(" /RP ").append(WindowsAPI.escapePSArg(password)).append(" /SC once /ST 23:59 > $null;");
		cmd.append("schtasks /Run /TN ").append(taskName).append(" > $null;");
		sendPowershellCommand(cmd.toString());	
		
		return taskName;
	}

	/**
	 * Wraps arg in double quotes and backtick-escapes it. The backtick is escaped first so later
	 * escapes are not doubled, then #, ', $, ASCII and typographic double quotes, and CR, LF and
	 * tab become `r `n `t. Example: a$b"c becomes "a`$b`"c". A null arg throws
	 * NullPointerException.
	 */
	public static String escapePSArg(String arg)
	{
		return "\""+arg.replace("`","``").replace("#","`#").replace("'","`'").replace("$", "`$").replace("\"","`\"").replace("”","`”").replace("“","`“").replace("„","`„").replace("\n", "`n").replace("\r", "`r").replace("\t","`t")+"\"";
	}
	/**
	 * Each member becomes " -Key value": booleans as $true/$false, and empty strings or strings
	 * starting with $ are left unquoted so a variable such as $cred can be referenced.
	 * {"Force":true,"Cred":"$c","P":"a b"} gives " -Force $true -Cred $c -P "a b"". Null args give
	 * "".
	 */
	public static String convertArg(JsonObject args)
	{
		StringBuilder argString=new StringBuilder();
		if (args!=null)
		{
			for (Map.Entry<String,JsonElement> arg : args.entrySet())
			{
				argString.append(" -");
				if (arg.getValue().getAsJsonPrimitive().isBoolean())
					argString.append(arg.getKey()).append(" ").append(arg.getValue().getAsBoolean() ? "$true" : "$false");
				else
					argString.append(arg.getKey()).append(" ").append(arg.getValue().getAsString().isEmpty() || arg.getValue().getAsString().charAt(0)=='$'?arg.getValue().getAsString():WindowsAPI.escapePSArg(arg.getValue().getAsString()));
			}
		}
		return argString.toString();
	}
	/**
	 * originalHost keeps the configured hostname even when host is a tunnel address such as
	 * localhost:port.
	 */
	public WinRM createWinRMConnection(String host)
	{
		WinRM rmConn=new WinRM();
		rmConn.login=this.login;
		rmConn.password=this.password;
		rmConn.domain=this.domain;
		rmConn.host=host;
		rmConn.originalHost=serverInfo.getStringProperty("hostname");
		return rmConn;
	}
	// Converts base64 RGB565 little-endian pixel data to an ARGB_8888 bitmap
	public Bitmap decodeScreenshot(String hexData,int width,int height)
	{
		// The data is decoded as base64 despite the parameter name. It needs at least
		// 2*width*height bytes, or the loop goes out of bounds.
		byte b[]=Base64.decode(hexData,Base64.NO_WRAP);
		int pixels[]=new int[width*height];
		for (int i=0;i<pixels.length;i++)
		{
			int color;
			// Each pixel takes two bytes with the low byte first, so bytes 0x00,0xF8 give 0xF800,
			// pure red.
			color=(((int)b[i*2+1]<<8)&0xff00) | (0xff&((int)b[i*2]));
			// Each channel is scaled to 0..255 with *255/31 or *255/63, and alpha is forced
			// opaque. Red 31 gives 255; green 32 gives 8160/63 = 129.
			pixels[i]=0xff000000|(((0xff&(((color>>11)&0x1f)*255)/31)<<16)&0xff0000)|(((0xff&((((color&0x7e0)>>5)*255)/63))<<8)&0xff00)|(0xff&((color&0x1f)*255)/31);
		}
		Bitmap bmp;
		bmp=Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
		bmp.setPixels(pixels,0,width,0,0,width,height);
		return bmp;
	}
	public String getVMComputerName(JsonObject vm)
	{
		return vm.get(hyperv2008 ? "PSComputerName" : "ComputerName").getAsString();
	}
	public String getVMId(JsonObject vm)
	{
		return vm.get(hyperv2008 ? "Name" : "Id").getAsString();
	}
	/**
	 * Looks up the VM's settings data by InstanceID Microsoft:<id>, then calls
	 * GetVirtualSystemThumbnailImage on the management service at the requested size. Returns null
	 * when no ImageData comes back.
	 */
	public Bitmap loadHyperVScreenshot(JsonObject vm,int width, int height)
	{
		String cmd="$arg1 = Get-CimInstance -ComputerName "+escapePSArg(getVMComputerName(vm))+" -Namespace "+escapePSArg(hypervNamespace)+" -ClassName Msvm_VirtualSystemSettingData -Filter \"InstanceID='Microsoft:"+getVMId(vm)+"'\" ; $c = Get-CimInstance -ComputerName "+escapePSArg(getVMComputerName(vm))+" -Namespace "+escapePSArg(hypervNamespace)+" -Query \"select * from Msvm_VirtualSystemManagementService\";Invoke-CimMethod -ComputerName "+escapePSArg(getVMComputerName(vm))+" -InputObject $c -MethodName GetVirtualSystemThumbnailImage -Arguments @{  WidthPixels = "+width+"; HeightPixels = "+height+" ; "+
			"TargetSystem = [CimInstance]$arg1;}";
		JsonObject result=sendPowershellCommand(cmd).get(0).getAsJsonObject();
		if (!result.has("ImageData") || result.get("ImageData").isJsonNull())
			return null;
		return decodeScreenshot(result.get("ImageData").getAsString(),width,height);
	}
	/**
	 * An unknown name yields an empty array, and get(0) then throws IndexOutOfBoundsException.
	 */
	public JsonObject loadService(String name)
	{
		return wmiQuery("SELECT Name,DisplayName,State,Description,PathName,StartMode,State,AcceptStop,AcceptPause,StartName FROM Win32_Service WHERE Name="+escapeWMIarg(name),"root\\cimv2").get(0).getAsJsonObject();
	}
	public JsonArray loadServices()
	{
		return wmiQuery("SELECT Name,DisplayName,State,Description,PathName,StartMode,State,AcceptStop,AcceptPause,StartName FROM Win32_Service","root\\cimv2");
	}
	/**
	 * Runs through a scheduled task under the stored account rather than the WinRM session
	 * directly.
	 */
	public JsonArray sendRDSCommand(String command)
	{
		return sendPowershellTask("Import-Module RemoteDesktop;"+command);
	}
	public JsonArray sendRDSCommand(String command, JsonObject args)
	{
		return sendPowershellTask("Import-Module RemoteDesktop;"+command,args);
	}
	/**
	 * Does nothing unless ensureSubscribed returns true. The audit entry is written after the stop
	 * command returns.
	 */
	public void stopProcess(int processID, String processName)
	{
		if (ITmanUtils.ensureSubscribed())
		{
			sendPowershellCommand("Stop-Process -Id "+processID);
			AuditLog.logAction("Ended Process",processName,"Windows Task Manager",serverInfo);
		}
	}
	/**
	 * params are passed by position in member order, and their names are ignored.
	 * {"a":true,"b":null,"c":"x"} gives -ArgumentList @($true,$null,"x"). Only the first result
	 * item is returned, and an empty result throws.
	 */
	public JsonObject wmiCall(String query, String method, JsonObject params, String namespace)
	{
		String cmd="$c = Get-WmiObject -Namespace "+escapePSArg(namespace)+" -Query "+escapePSArg(query)+";Invoke-WmiMethod -InputObject $c -Name "+method;
		StringBuilder args=new StringBuilder();
		if (params!=null)
		{
			for (Map.Entry<String,JsonElement> param : params.entrySet())
			{
				if (param.getValue().isJsonPrimitive() && param.getValue().getAsJsonPrimitive().isBoolean())
				{
					args.append(args.length()>0?",":"");
					args.append(param.getValue().getAsBoolean()?"$true":"$false");
				}
				else if (!param.getValue().isJsonNull())
				{
					args.append(args.length()>0?",":"");
					args.append(escapePSArg(param.getValue().getAsString()));
				}
				else
				{
					args.append(args.length()>0?",":"");
					args.append("$null");
				}
			}
		}
		if (args.length()>0)
		{
			cmd+=" -ArgumentList @("+args+")";
		}
		return sendPowershellCommand(cmd).get(0).getAsJsonObject();
	}
	/**
	 * Same script as wmiCall, but an empty result is logged and returned as null.
	 */
	public JsonObject wmiCallCanReturnNull(String query, String method, JsonObject params, String namespace)
	{
		String cmd="$c = Get-WmiObject -Namespace "+escapePSArg(namespace)+" -Query "+escapePSArg(query)+";Invoke-WmiMethod -InputObject $c -Name "+method;
		StringBuilder args=new StringBuilder();
		if (params!=null)
		{
			for (Map.Entry<String,JsonElement> param : params.entrySet())
			{
				if (param.getValue().isJsonPrimitive() && param.getValue().getAsJsonPrimitive().isBoolean())
				{
					args.append(args.length()>0?",":"");
					args.append(param.getValue().getAsBoolean()?"$true":"$false");
				}
				else if (!param.getValue().isJsonNull())
				{
					args.append(args.length()>0?",":"");
					args.append(escapePSArg(param.getValue().getAsString()));
				}
				else
				{
					args.append(args.length()>0?",":"");
					args.append("$null");
				}
			}
		}
		if (args.length()>0)
		{
			cmd+=" -ArgumentList @("+args+")";
		}
		JsonArray result=sendPowershellCommand(cmd);
		if (result.size()==0)
		{
			Log.d("Error","Result array is empty");
			return null;
		}
		else
			return result.get(0).getAsJsonObject();
	}
	/**
	 * Lists the services that depend on serviceName, that is, those for which it is the
	 * antecedent.
	 */
	public JsonArray wmiLoadDependentServices(String serviceName)
	{
		return wmiQuery("ASSOCIATORS OF {Win32_Service.Name="+escapeWMIarg(serviceName)+"} WHERE AssocClass=Win32_DependentService Role=Antecedent","root\\cimv2");
	}
	public JsonArray wmiQuery(String query, String namespace)
	{
		// The cast holds because wmiRequest returns sendPowershellCommand's JsonArray.
		return (JsonArray)wmiRequest(query,"GET",namespace);
	}
	public JsonElement wmiRequest(String query, String method, String namespace)
	{
		String cmd="Get-WmiObject -Namespace "+escapePSArg(namespace)+" -Query "+escapePSArg(query);
		// TaskScheduler namespaces are queried with Get-CIMInstance instead of Get-WmiObject.
		if (namespace.contains("TaskScheduler"))
			cmd="Get-CIMInstance -Namespace "+escapePSArg(namespace)+" -Query "+escapePSArg(query);
		// DELETE removes the objects the query finds.
		if (method.equals("DELETE"))
			cmd+=" | Remove-WmiObject";
		return sendPowershellCommand(cmd);
	}
	/**
	 * Refuses a Disabled service, starts it and waits for Running, ignoring whether the wait timed
	 * out. It then starts its dependents recursively, as deep as the dependency chain goes.
	 */
	public void wmiStartService(JsonObject service)
	{
		String mode=service.get("StartMode").getAsString();
		String serviceName=service.get("Name").getAsString();
		if (mode!=null && mode.equals("Disabled"))
		{
			throw sneakyThrow(new IOException("Cannot start a disabled service: "+serviceName));
		}
		wmiCall("SELECT * FROM Win32_Service WHERE Name="+escapeWMIarg(serviceName), "StartService", null, "root\\cimv2");
		wmiWaitForServiceState(service,"Running");
		wmiStartServices(wmiLoadDependentServices(serviceName));
	}
	public void wmiStartServices(JsonArray services)
	{
		for (int i=0;i<services.size();i++)
		{
			wmiStartService(services.get(i).getAsJsonObject());
		}
	}
	/**
	 * Dependents are stopped first, depth-first, so no service is stopped while another that
	 * relies on it still runs. The method then waits for Stopped.
	 */
	public void wmiStopService(JsonObject service)
	{
		String serviceName=service.get("Name").getAsString();
		wmiStopServices(wmiLoadDependentServices(serviceName));
		wmiCall("SELECT * FROM Win32_Service WHERE Name="+escapeWMIarg(serviceName), "StopService", null, "root\\cimv2");
		wmiWaitForServiceState(service,"Stopped");
	}
	public void wmiStopServices(JsonArray services)
	{
		for (int i=0;i<services.size();i++)
		{
			wmiStopService(services.get(i).getAsJsonObject());
		}
	}
	// Polls the service until its state matches the desired one or the timeout passes
	public Boolean wmiWaitForServiceState(JsonObject service, String desiredState)
	{
		long deadline=System.currentTimeMillis()+timeout*1000L;
		JsonObject info=loadService(service.get("Name").getAsString());
		// The loop also ends, returning true, when the row has no State member.
		while (info.get("State")!=null && !info.get("State").getAsString().equals(desiredState))
		{
			if (System.currentTimeMillis()>=deadline)
			{
				Log.d("SQLDebug","State not updated before timeout");
				return false;
			}
			Log.d("SQLDebug","State not updated yet...");
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag so callers can still see it.
				Thread.currentThread().interrupt();
				return false;
			}
			info=loadService(service.get("Name").getAsString());
		}
		Log.d("SQLDebug","State updated!");
		return true;
	}
	public static String escapeMySQLString(String str)
	{
		// The backslash is escaped first so the backslashes added later are not doubled. _ and %
		// are escaped too, for LIKE patterns.
		return str.replace("\\", "\\\\").replace("_","\\_").replace("%","\\%").replace("'", "\\'").replace("\"", "\\\"");
	}
	public static String unEscapeMySQLString(String str)
	{
		// Reverses escapeMySQLString, with the doubled backslash handled last so the other escapes
		// are undone first.
		return str.replace("\\%","%").replace("\\'","'").replace("\\\"","\"").replace("\\_","_").replace("\\\\","\\");
	}
	/**
	 * Rejects NUL, '.', '/', '\\', surrogate characters and a trailing space, then backtick-quotes
	 * the name with inner backticks doubled. An empty name throws ArrayIndexOutOfBoundsException
	 * at the trailing-space check.
	 */
	public static String escapeMySQLName(String str)
	{
		char invalid[] = new char[]{'\0','.','/','\\'};
		char chars[]=str.toCharArray();
		for (char c : chars)
		{
			for (char invalidChar : invalid)
			{
				if (invalidChar==c)
					throw sneakyThrow(new Exception("name may not contain: '.', '/', or '\\'"));
				if (Character.isHighSurrogate(c)||Character.isLowSurrogate(c))
					throw sneakyThrow(new Exception("name may not contain unicode supplementary characters"));
			}
		}
		if (chars[str.length()-1]==' ')
			throw sneakyThrow(new Exception("name may not end with a space"));
		return "`"+str.replace("`","``")+"`";
	}
	public static String escapeSQLName(String str)
	{
		// SQL Server bracket quoting: a]b becomes [a]]b].
		return "["+str.replace("]", "]]")+"]";
	}
	public static String escapeSQLString(String str)
	{
		// O'Neil becomes 'O''Neil'.
		return "\'"+str.replace("\'", "\'\'")+"\'";
	}
	public static String escapeWMIarg(String arg)
	{
		return "'"+escapeWMIargNoQuotes(arg)+"'";
	}
	public static String escapeWMIargNoQuotes(String arg)
	{
		// The backslash is escaped before the quote, so it's becomes it\'s and the added backslash
		// is not escaped again.
		return arg.replace("\\", "\\\\").replace("'","\\'");
	}
	public static String unescapePowershellString(String str)
	{
		// Only these three _x...._ sequences are turned back into CR, LF and tab; any other
		// sequence is left unchanged.
		return str.replace("_x000D_","\r").replace("_x000A_","\n").replace("_x0009_","\t");
	}
	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at each call site and the cast is erased, so the
		// checked exception propagates undeclared. The RuntimeException return type lets callers
		// write throw sneakyThrow(...).
		throw (T)thrown;
	}
}
