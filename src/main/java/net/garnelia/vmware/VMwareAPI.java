/*
 * Builds SOAP requests in the urn:vim25 namespace as JDOM trees, posts them to the server's /sdk
 * endpoint and returns the parsed reply elements. Each operation gets an envelope body from
 * createSoapDoc, adds a request element whose _this child names the target managed object, and
 * hands it to sendSoap or apiSendSoap. retrieveServiceContent fills the manager references
 * (propertyCollector, rootFolder, sessionManager and others) that later requests put into _this,
 * so it has to run before them. apiSendSoap connects lazily, keeps the session cookie and logs in
 * again when the reply reports NotAuthenticated. Operations that start server tasks watch them
 * through createFilter and waitForUpdates.
 */
package net.garnelia.vmware;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.SneakyThrows;

import net.garnelia.agents.TunnelManager;
import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

/**
 * One instance holds the state of one server connection: address and credentials, manager
 * references read from the service content, session cookies and the tunnel port. Every request
 * method reads these shared fields.
 */
public class VMwareAPI implements Serializable{
	public static final String VMWARE_LOG_TAG = "Vmware";
	/**
	 * When this service has an "Agent" property, connect, httpGet and createScreenshot route
	 * traffic through a local tunnel from TunnelManager instead of reaching host directly.
	 */
	public Service serverInfo;
	/**
	 * name is overwritten by retrieveServiceContent with the server's about name. login and
	 * password are sent as-is by login().
	 */
	public String host, name, login, password;
	/**
	 * cookies holds only the name=value part of the last vmware_soap_session Set-Cookie header.
	 * oldCookies records the cookie from the first session and from the last re-login, and
	 * apiSendSoap compares the two to spot a new session. The manager reference strings are filled
	 * by retrieveServiceContent.
	 */
	public String apiVersion, cookies, oldCookies, rootFolder, sessionManager, propertyCollector, alarmManager, taskManager, viewManager, vmProvisioningChecker;
	/**
	 * Zero means no tunnel yet. A non-zero port is reused while TunnelManager.isActive reports it
	 * live and is replaced otherwise.
	 */
	public int tunnelPort = 0;
	public boolean savedPassword, isVCenter;
	/**
	 * Change this only through setPost5dot0API, which keeps the two tag fields below in step with
	 * it.
	 */
	private boolean isPost5dot0API = true;
	/**
	 * Only retrieveHostHealth and retrieveVirtualMachines use these tags. The response tag is
	 * passed to apiSendSoap as the expected reply name for its empty-reply session check.
	 */
	public String apiPropertiesTag = "RetrievePropertiesEx";
	public String apiPropertiesResponseTag = "RetrievePropertiesExResponse";

	/**
	 * connect builds serverUrl once and sets connected. sendSoap clears connected after an
	 * IOException, so the next call rebuilds the URL and, if needed, the tunnel.
	 */
	private String serverUrl;
	private boolean connected = false;


	/**
	 * Same query as the three-argument form, without the systemResources.config property.
	 */
	public Element retrieveHostSystems(String folderId, String viewId) throws VMwareException{
		return retrieveHostSystems(folderId,viewId,false);
	}

	/**
	 * Starts the traversal at a container view when viewId is non-null, otherwise at folderId or,
	 * when that is null, at rootFolder, and collects HostSystem properties. viewId wins when both
	 * ids are given. The whole response element is returned, not just its returnval entries.
	 */
	public Element retrieveHostSystems(String folderId, String viewId, boolean includeConfig) throws VMwareException{
		try{
			Element specSet, propSet;
			Element soapBody = createSoapDoc();
			Element req = new Element("RetrieveProperties","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);

			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(propertyCollector);
			_this.setAttribute("type", "PropertyCollector");
			req.addContent(_this);

			specSet = new Element("specSet",req.getNamespace());

			// Under a view, Folder names and ComputeResource name, host list and summary are
			// requested too, so the reply mixes those objects with the hosts.
			if(viewId != null){
				propSet = new Element("propSet",specSet.getNamespace());
				addTextNode(propSet, "type", "Folder");
				addTextNode(propSet, "all", "false");
				addTextNode(propSet, "pathSet", "name");
				specSet.addContent(propSet);

				propSet = new Element("propSet",specSet.getNamespace());
				addTextNode(propSet, "type", "ComputeResource");
				addTextNode(propSet, "all", "false");
				addTextNode(propSet, "pathSet", "name");
				addTextNode(propSet, "pathSet", "host");
				addTextNode(propSet, "pathSet", "summary");
				specSet.addContent(propSet);
			}

			propSet = new Element("propSet",specSet.getNamespace());

			addTextNode(propSet, "type", "HostSystem");
			addTextNode(propSet, "all", "false");
			addTextNode(propSet, "pathSet", "name");
			addTextNode(propSet, "pathSet", "summary.runtime.connectionState");
			addTextNode(propSet, "pathSet", "vm");
			addTextNode(propSet, "pathSet", "triggeredAlarmState");
			// Adds the host's resource configuration only on request, which keeps the default
			// reply smaller.
			if(includeConfig)
				addTextNode(propSet, "pathSet", "systemResources.config");
			specSet.addContent(propSet);

			Element objectSet = new Element("objectSet",specSet.getNamespace());

			Element selectSet = new Element("selectSet",objectSet.getNamespace());
			// The xsi:type attribute marks this selectSet as a TraversalSpec. The xsi prefix is
			// declared on the element itself so the attribute resolves wherever the element ends
			// up.
			selectSet.addNamespaceDeclaration(Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
			selectSet.setAttribute("type", "TraversalSpec", Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
						
			// A view already lists its members, so a single spec following the view property is
			// enough.
			if(viewId != null){ // Using containerView
				Element obj = new Element("obj",objectSet.getNamespace());
				obj.addContent(viewId);
				obj.setAttribute("type", "ContainerView");
				objectSet.addContent(obj);
				addTextNode(objectSet, "skip", "false");
				
				addTextNode(selectSet, "name", "traverseEntities");
				addTextNode(selectSet, "type", "ContainerView");
				addTextNode(selectSet, "path", "view");
				addTextNode(selectSet, "skip", "false");				
			}else{ // Using folder
				Element obj = new Element("obj",objectSet.getNamespace());
				obj.addContent(folderId != null ? folderId : rootFolder);
				obj.setAttribute("type", "Folder");
				objectSet.addContent(obj);
				addTextNode(objectSet, "skip", "false");

				addTextNode(selectSet, "name", "folderTraversalSpec");
				addTextNode(selectSet, "type", "Folder");
				addTextNode(selectSet, "path", "childEntity");
				addTextNode(selectSet, "skip", "false");
				
				// This nested selectSet only names folderTraversalSpec. Pointing the spec at
				// itself by name is what lets the traversal descend through any depth of nested
				// folders.
				Element selectSet2 = new Element("selectSet",objectSet.getNamespace());
				addTextNode(selectSet2, "name", "folderTraversalSpec");
				selectSet.addContent(selectSet2);
				
				selectSet.addContent(createTraversalSpec("datacenterHostTraversalSpec", "Datacenter", "hostFolder", "folderTraversalSpec"));
				selectSet.addContent(createTraversalSpec("computeResourceHostTraversalSpec", "ComputeResource", "host", null));
			}
			objectSet.addContent(selectSet);
			
			specSet.addContent(objectSet);
			req.addContent(specSet);

			return sendSoap(req);
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * The numeric sensors of one host.
	 */
	public Element[] retrieveHostHealth(String hostId) throws VMwareException{
		// Uses apiPropertiesTag, so the request is either the paged Ex form or the plain form,
		// depending on setPost5dot0API.
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element(apiPropertiesTag,"urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(propertyCollector);
			_this.setAttribute("type", "PropertyCollector");
			req.addContent(_this);
			
			Element specSet = new Element("specSet",req.getNamespace());
			Element propSet = new Element("propSet",specSet.getNamespace());

			addTextNode(propSet, "type", "HostSystem");
			addTextNode(propSet, "all", "false");
			addTextNode(propSet, "pathSet", "runtime.healthSystemRuntime.systemHealthInfo.numericSensorInfo");
			specSet.addContent(propSet);

			Element objectSet = new Element("objectSet",specSet.getNamespace());
			
			Element obj = new Element("obj",objectSet.getNamespace());
			obj.addContent(hostId);
			obj.setAttribute("type", "HostSystem");
			objectSet.addContent(obj);
			addTextNode(objectSet, "skip", "false");
			
			specSet.addContent(objectSet);
			req.addContent(specSet);

			// The Ex form of the request carries an options element. The plain form gets none.
			if(isPost5dot0API){
				req.addContent(new Element("options",req.getNamespace()));
			}
			
			// Passing the matching response tag keeps the empty-reply session check in apiSendSoap
			// aligned with the request form in use.
			Element result = apiSendSoap(req, apiPropertiesResponseTag);
			// The one host comes back as the objects of the Ex call's returnval, or as the
			// returnval itself before the Ex call existed; its sensors are the
			// HostNumericSensorInfo entries under the val of its propSet.
			Element host = isPost5dot0API ? elementForName(elementForName(result, "returnval"), "objects") : elementForName(result, "returnval");
			// If any level is missing, the chain yields null instead of throwing, because
			// elementForName and elementsForName return null for a null parent.
			return elementsForName(elementForName(elementForName(host,"propSet"),"val"), "HostNumericSensorInfo");
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * SneakyThrows lets checked exceptions escape without wrapping. includeMostProps adds recent
	 * tasks, the datastore browser, the VM list and the mounting hosts. The full response element
	 * is returned, so callers read returnval themselves.
	 */
	@SneakyThrows
	public Element retrieveDatastore(String id, boolean includeMostProps) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("RetrieveProperties","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);

			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(propertyCollector);
			_this.setAttribute("type", "PropertyCollector");
			req.addContent(_this);
			
			Element specSet = new Element("specSet",req.getNamespace());
			Element propSet = new Element("propSet",specSet.getNamespace());

			addTextNode(propSet, "type", "Datastore");
			addTextNode(propSet, "all", "false");
			addTextNode(propSet, "pathSet", "name");
			addTextNode(propSet, "pathSet", "summary");
			addTextNode(propSet, "pathSet", "triggeredAlarmState");
			if(includeMostProps){
				addTextNode(propSet, "pathSet", "recentTask");
				addTextNode(propSet, "pathSet", "browser"); // HostDatastoreBrowser
				addTextNode(propSet, "pathSet", "vm"); // VirtualMachine list
				addTextNode(propSet, "pathSet", "host");
			}
			specSet.addContent(propSet);

			Element objectSet = new Element("objectSet",specSet.getNamespace());
			Element obj = new Element("obj",objectSet.getNamespace());
			obj.addContent(id);
			obj.setAttribute("type", "Datastore");
			objectSet.addContent(obj);
			addTextNode(objectSet, "skip", "false");
			
			specSet.addContent(objectSet);
			req.addContent(specSet);

			Element results = sendSoap(req);
			elementForName(results,"returnval");
			return results;
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * Adds one specSet per host reference, using the element's text as the object id, so all hosts
	 * are read in one round trip. The result holds one returnval per object the server reports. An
	 * empty list sends a request with no specSet at all.
	 */
	public Element[] retrieveHosts(List<Element> hosts) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("RetrieveProperties","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);

			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(propertyCollector);
			_this.setAttribute("type", "PropertyCollector");
			req.addContent(_this);

			for(Element host : hosts){
				Element specSet = new Element("specSet",req.getNamespace());
				Element propSet = new Element("propSet",specSet.getNamespace());
				Element objectSet = new Element("objectSet",specSet.getNamespace());
				
				Element obj = new Element("obj",objectSet.getNamespace());
				obj.addContent(host.getValue());
				obj.setAttribute("type", "HostSystem");				
	
				addTextNode(propSet, "type", "HostSystem");
				addTextNode(propSet, "all", "false");
				addTextNode(propSet, "pathSet", "name");
				addTextNode(propSet, "pathSet", "datastore");
				
				specSet.addContent(propSet);
				objectSet.addContent(obj);	 
						
				addTextNode(objectSet, "skip", "false");
	
				specSet.addContent(objectSet);
				req.addContent(specSet);
			}

			return elementsForName(sendSoap(req), "returnval");
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}
	
	/**
	 * Starts at rootFolder and walks folders recursively and into each Datacenter's vmFolder,
	 * collecting Datacenter properties. When datastoresOnly is set, only each datacenter's
	 * datastore list is requested.
	 */
	public Element[] retrieveDatacenters(boolean datastoresOnly) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("RetrieveProperties","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);

			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(propertyCollector);
			_this.setAttribute("type", "PropertyCollector");
			req.addContent(_this);

			Element specSet = new Element("specSet",req.getNamespace());
			Element propSet = new Element("propSet",specSet.getNamespace());

			addTextNode(propSet, "type", "Datacenter");
			addTextNode(propSet, "all", "false");
			// The two branches request disjoint property sets, so callers must read only the
			// properties that match the flag they passed.
			if(datastoresOnly)
				addTextNode(propSet, "pathSet", "datastore");
			else{
				addTextNode(propSet, "pathSet", "name");
				addTextNode(propSet, "pathSet", "hostFolder");
				addTextNode(propSet, "pathSet", "vmFolder");
				addTextNode(propSet, "pathSet", "triggeredAlarmState");
				addTextNode(propSet, "pathSet", "recentTask");
			}
			specSet.addContent(propSet);

			Element objectSet = new Element("objectSet",specSet.getNamespace());
			Element obj = new Element("obj",objectSet.getNamespace());
			obj.addContent(rootFolder);
			obj.setAttribute("type", "Folder");
			objectSet.addContent(obj);
			addTextNode(objectSet, "skip", "false");

			Element selectSet = new Element("selectSet",objectSet.getNamespace());
			selectSet.addNamespaceDeclaration(Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
			selectSet.setAttribute("type", "TraversalSpec", Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
			addTextNode(selectSet, "name", "folderTraversalSpec");
			addTextNode(selectSet, "type", "Folder");
			addTextNode(selectSet, "path", "childEntity");
			addTextNode(selectSet, "skip", "false");
			
			Element selectSet2 = new Element("selectSet",objectSet.getNamespace());
			addTextNode(selectSet2, "name", "folderTraversalSpec");
			selectSet.addContent(selectSet2);
			
			// The spec named datacenterVmTraversalSpec steps from a Datacenter into vmFolder and
			// then hands back to folderTraversalSpec.
			selectSet.addContent(createTraversalSpec("datacenterVmTraversalSpec", "Datacenter", "vmFolder", "folderTraversalSpec"));
			objectSet.addContent(selectSet);
			
			specSet.addContent(objectSet);
			req.addContent(specSet);

			return elementsForName(sendSoap(req), "returnval");
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * With no throws clause, SneakyThrows lets the VMwareException from the catch block escape
	 * undeclared. Datastores are reached from rootFolder through nested folders and each
	 * Datacenter's datastore property.
	 */
	@SneakyThrows
	public Element[] retrieveDataStores(){
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("RetrieveProperties","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(propertyCollector);
			_this.setAttribute("type", "PropertyCollector");
			req.addContent(_this);
			
			Element specSet = new Element("specSet",req.getNamespace());
			Element propSet = new Element("propSet",specSet.getNamespace());

			addTextNode(propSet, "type", "Datastore");
			addTextNode(propSet, "all", "false");
			addTextNode(propSet, "pathSet", "name");
			addTextNode(propSet, "pathSet", "summary");
			addTextNode(propSet, "pathSet", "triggeredAlarmState");
			addTextNode(propSet, "pathSet", "recentTask");
			addTextNode(propSet, "pathSet", "browser"); // HostDatastoreBrowser
			addTextNode(propSet, "pathSet", "vm"); // VirtualMachine list
			addTextNode(propSet, "pathSet", "host");
			specSet.addContent(propSet);

			Element objectSet = new Element("objectSet",specSet.getNamespace());
			Element obj = new Element("obj",objectSet.getNamespace());
			obj.addContent(rootFolder);
			obj.setAttribute("type", "Folder");
			objectSet.addContent(obj);
			addTextNode(objectSet, "skip", "false");

			Element selectSet = new Element("selectSet",objectSet.getNamespace());
			selectSet.addNamespaceDeclaration(Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
			selectSet.setAttribute("type", "TraversalSpec", Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
			addTextNode(selectSet, "name", "folderTraversalSpec");
			addTextNode(selectSet, "type", "Folder");
			addTextNode(selectSet, "path", "childEntity");
			addTextNode(selectSet, "skip", "false");
			
			Element selectSet2 = new Element("selectSet",objectSet.getNamespace());
			addTextNode(selectSet2, "name", "folderTraversalSpec");
			selectSet.addContent(selectSet2);
			
			// The name datacenterVmTraversalSpec is reused here, but the path followed is the
			// datacenter's datastore property.
			selectSet.addContent(createTraversalSpec("datacenterVmTraversalSpec", "Datacenter", "datastore", "folderTraversalSpec"));
			objectSet.addContent(selectSet);
			
			specSet.addContent(objectSet);
			req.addContent(specSet);

			return elementsForName(sendSoap(req), "returnval");
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * Like retrieveHosts, but reads only the name of each referenced datastore, one specSet per
	 * entry, in a single request.
	 */
	public Element[] retrieveDatastores(List<Element> datastores) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("RetrieveProperties","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);

			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(propertyCollector);
			_this.setAttribute("type", "PropertyCollector");
			req.addContent(_this);

			for(Element datastore : datastores){
				Element specSet = new Element("specSet",req.getNamespace());
				Element propSet = new Element("propSet",specSet.getNamespace());
				Element objectSet = new Element("objectSet",specSet.getNamespace());
				
				Element obj = new Element("obj",objectSet.getNamespace());
				obj.addContent(datastore.getValue());
				obj.setAttribute("type", "Datastore");				
	
				addTextNode(propSet, "type", "Datastore");
				addTextNode(propSet, "all", "false");
				addTextNode(propSet, "pathSet", "name");

				specSet.addContent(propSet);				
				objectSet.addContent(obj);
				
				addTextNode(objectSet, "skip", "false");
	
				specSet.addContent(objectSet);
				req.addContent(specSet);			
			}
			return elementsForName(sendSoap(req), "returnval");
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * The boolean is written as the text "true" or "false" into the all flag. The pathSet list is
	 * sent either way. The full response is returned.
	 */
	public Element retrieveVirtualMachine(String id, boolean all) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("RetrieveProperties","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(propertyCollector);
			_this.setAttribute("type", "PropertyCollector");
			req.addContent(_this);
			
			Element specSet = new Element("specSet",req.getNamespace());
			Element propSet = new Element("propSet",specSet.getNamespace());
			
			addTextNode(propSet, "type", "VirtualMachine");
			addTextNode(propSet, "all", all + "");
			addTextNode(propSet, "pathSet", "name");
			addTextNode(propSet, "pathSet", "runtime.powerState");
			addTextNode(propSet, "pathSet", "runtime.maxCpuUsage");
			addTextNode(propSet, "pathSet", "runtime.maxMemoryUsage");
			addTextNode(propSet, "pathSet", "summary");
			addTextNode(propSet, "pathSet", "triggeredAlarmState");
			addTextNode(propSet, "pathSet", "storage");
			addTextNode(propSet, "pathSet", "recentTask");
			
			specSet.addContent(propSet);
			
			Element objectSet = new Element("objectSet",specSet.getNamespace());

			Element obj = new Element("obj",objectSet.getNamespace());
			obj.addContent(id);
			obj.setAttribute("type", "VirtualMachine");
			
			objectSet.addContent(obj);
			addTextNode(objectSet, "skip", "false");
			
			specSet.addContent(objectSet);
			req.addContent(specSet);
			
			Element result = sendSoap(req);
			elementForName(result, "returnval");
			return result;
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}
	/**
	 * Collects VM properties from a container view (viewId) or from a folder tree (folderId, else
	 * rootFolder). When the paged Ex form is in use, it follows continuation tokens so the caller
	 * gets every object in one array.
	 */
	public Element[] retrieveVirtualMachines(String folderId, String viewId) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element(apiPropertiesTag,"urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(propertyCollector);
			_this.setAttribute("type", "PropertyCollector");
			req.addContent(_this);
			
			Element specSet = new Element("specSet",req.getNamespace());

			// Under a view, Folder names are requested as well, so Folder objects can appear in
			// the result beside the VMs.
			if(viewId != null){
				Element propSet = new Element("propSet",specSet.getNamespace());
				addTextNode(propSet, "type", "Folder");
				addTextNode(propSet, "all", "false");
				addTextNode(propSet, "pathSet", "name");
				specSet.addContent(propSet);
			}
			
			Element propSet = new Element("propSet",specSet.getNamespace());

			addTextNode(propSet, "type", "VirtualMachine");
			addTextNode(propSet, "all", "false");
			addTextNode(propSet, "pathSet", "name");
			// parent is requested so each VM can be placed under its folder or vApp by the caller.
			addTextNode(propSet, "pathSet", "parent");
			addTextNode(propSet, "pathSet", "runtime.powerState");
			addTextNode(propSet, "pathSet", "runtime.maxCpuUsage");
			addTextNode(propSet, "pathSet", "runtime.maxMemoryUsage");
			addTextNode(propSet, "pathSet", "summary");
			addTextNode(propSet, "pathSet", "triggeredAlarmState");
			addTextNode(propSet, "pathSet", "storage");
			
			specSet.addContent(propSet);

			Element objectSet = new Element("objectSet",specSet.getNamespace());
			Element selectSet = new Element("selectSet",objectSet.getNamespace());
			selectSet.addNamespaceDeclaration(Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
			selectSet.setAttribute("type", "TraversalSpec", Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
			
			Element obj = new Element("obj",objectSet.getNamespace());
			if(viewId != null){ // Using containerView
				obj.addContent(viewId);
				obj.setAttribute("type", "ContainerView");
				objectSet.addContent(obj);
				addTextNode(objectSet, "skip", "false");

				addTextNode(selectSet, "name", "traverseEntities");
				addTextNode(selectSet, "type", "ContainerView");
				addTextNode(selectSet, "path", "view");
				addTextNode(selectSet, "skip", "false");
			}else{ // Using Folder
				obj.addContent(folderId != null ? folderId : rootFolder);
				obj.setAttribute("type", "Folder");
				objectSet.addContent(obj);
				addTextNode(objectSet, "skip", "false");

				addTextNode(selectSet, "name", "folderTraversalSpec");
				addTextNode(selectSet, "type", "Folder");
				addTextNode(selectSet, "path", "childEntity");
				addTextNode(selectSet, "skip", "false");
				Element selectSet2 = new Element("selectSet",objectSet.getNamespace());
				addTextNode(selectSet2, "name", "folderTraversalSpec");
				selectSet.addContent(selectSet2);
				// From each Datacenter the traversal continues through vmFolder and back into
				// folderTraversalSpec, reaching VMs in nested folders.
				selectSet.addContent(createTraversalSpec("datacenterVmTraversalSpec", "Datacenter", "vmFolder", "folderTraversalSpec"));
			}
			objectSet.addContent(selectSet);
			specSet.addContent(objectSet);
			req.addContent(specSet);

			if(isPost5dot0API){
				req.addContent(new Element("options",req.getNamespace()));
			}
			
			Element result = apiSendSoap(req, apiPropertiesResponseTag);
			if(isPost5dot0API){
				// valueForName returns an empty string, never null, when no token is present, so
				// the length test decides whether more pages follow.
				Element returnVal = elementForName(result, "returnval");
				String token = valueForName(returnVal, "token");
				if(token != null && token.length() > 0){
					// Example: a first page of 100 objects and 40 more from
					// continueRetrieveProperties give a 140-element array, with the first page's
					// objects first.
					Element[] pageObjects = elementsForName(returnVal, "objects");
					Element[] laterObjects = continueRetrieveProperties(token);
					Element[] els = new Element[pageObjects.length + laterObjects.length];
					System.arraycopy(pageObjects, 0, els, 0, pageObjects.length);
					System.arraycopy(laterObjects, 0, els, pageObjects.length, laterObjects.length);
					return els;
				}
				return elementsForName(returnVal, "objects");
			}else{
				// The plain form has no paging, so each returnval is already one object.
				return elementsForName(result, "returnval");
			}
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * Reads only the name of one object. The same type string is used for the propSet type and the
	 * obj reference, so the two must agree.
	 */
	public Element retrieveEntity(String type, String id) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("RetrieveProperties","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(propertyCollector);
			_this.setAttribute("type", "PropertyCollector");
			req.addContent(_this);
			
			Element specSet = new Element("specSet",req.getNamespace());
			Element propSet = new Element("propSet",specSet.getNamespace());
			
			addTextNode(propSet, "type", type);
			addTextNode(propSet, "all", "false");
			addTextNode(propSet, "pathSet", "name");
			
			specSet.addContent(propSet);
			
			Element objectSet = new Element("objectSet",specSet.getNamespace());
			Element obj = new Element("obj",objectSet.getNamespace());
			obj.addContent(id);
			obj.setAttribute("type", type);
			objectSet.addContent(obj);
			addTextNode(objectSet, "skip", "false");
			
			specSet.addContent(objectSet);
			req.addContent(specSet);
			
			return sendSoap(req);
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * all=true with no pathSet asks for every property of the alarm. The whole response is
	 * returned.
	 */
	public Element retrieveAlarm(String id) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("RetrieveProperties","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(propertyCollector);
			_this.setAttribute("type", "PropertyCollector");
			req.addContent(_this);
			
			Element specSet = new Element("specSet",req.getNamespace());
			Element propSet = new Element("propSet",specSet.getNamespace());
			
			addTextNode(propSet, "type", "Alarm");
			addTextNode(propSet, "all", "true");
			
			specSet.addContent(propSet);

			Element objectSet = new Element("objectSet",specSet.getNamespace());
			Element obj = new Element("obj",objectSet.getNamespace());
			obj.addContent(id);
			obj.setAttribute("type", "Alarm");
			objectSet.addContent(obj);
			addTextNode(objectSet, "skip", "false");
			
			specSet.addContent(objectSet);
			req.addContent(specSet);

			Element result = sendSoap(req);
			elementForName(result,"returnval");
			return result;
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * Generic all-properties read of any object. The argument order is id then type, the reverse
	 * of retrieveEntity.
	 */
	public Element retrieveObject(String id, String type) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("RetrieveProperties","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(propertyCollector);
			_this.setAttribute("type", "PropertyCollector");
			req.addContent(_this);
			
			Element specSet = new Element("specSet",req.getNamespace());
			Element propSet = new Element("propSet",specSet.getNamespace());
			
			addTextNode(propSet, "type", type);
			addTextNode(propSet, "all", "true");
			
			specSet.addContent(propSet);

			Element objectSet = new Element("objectSet",specSet.getNamespace());
			Element obj = new Element("obj",objectSet.getNamespace());
			obj.addContent(id);
			obj.setAttribute("type", type);
			objectSet.addContent(obj);
			addTextNode(objectSet, "skip", "false");
			
			specSet.addContent(objectSet);
			req.addContent(specSet);

			Element result = sendSoap(req);
			elementForName(result,"returnval");
			return result;
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * Returns the child elements of the first returnval, i.e. the TaskManager's object entry and
	 * its recentTask propSet. A reply without returnval makes getChildren throw, which surfaces as
	 * a VMwareException.
	 */
	public List<Element> retrieveTasks() throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("RetrieveProperties","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);

			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(propertyCollector);
			_this.setAttribute("type", "PropertyCollector");
			req.addContent(_this);

			Element specSet = new Element("specSet",req.getNamespace());
			Element propSet = new Element("propSet",specSet.getNamespace());
			
			addTextNode(propSet, "type", "TaskManager");
			addTextNode(propSet, "all", "false");
			addTextNode(propSet, "pathSet", "recentTask");
			
			specSet.addContent(propSet);
			
			Element objectSet = new Element("objectSet",specSet.getNamespace());
			Element obj = new Element("obj",objectSet.getNamespace());
			obj.addContent(taskManager);
			obj.setAttribute("type", "TaskManager");
			
			objectSet.addContent(obj);
			addTextNode(objectSet, "skip", "false");
			
			specSet.addContent(objectSet);
			req.addContent(specSet);

			Element result = sendSoap(req);
			Element returnVal = elementForName(result,"returnval");

			return returnVal.getChildren();
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * Sends RetrieveServiceContent to the fixed ServiceInstance reference, then copies the manager
	 * references and about data into this instance's fields. Most other request methods need those
	 * fields, so this call comes first.
	 */
	@SneakyThrows
	public Element retrieveServiceContent(){
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("RetrieveServiceContent","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);

			Element _this = new Element("_this",req.getNamespace());
			_this.addContent("ServiceInstance");
			_this.setAttribute("type", "ServiceInstance");
			req.addContent(_this);

			Element result = sendSoap(req);
			Element returnVal = result.getChild("returnval",result.getNamespace());
			
			// Each missing value becomes an empty string, not null, because valueForName never
			// returns null.
			name = valueForName(elementForName(returnVal,"about"),"name");
			sessionManager = valueForName(returnVal,"sessionManager");
			propertyCollector = valueForName(returnVal,"propertyCollector");
			alarmManager = valueForName(returnVal,"alarmManager");
			viewManager = valueForName(returnVal,"viewManager");
			rootFolder = valueForName(returnVal,"rootFolder");
			taskManager = valueForName(returnVal,"taskManager");
			vmProvisioningChecker = valueForName(returnVal,"vmProvisioningChecker");
			apiVersion = valueForName(elementForName(returnVal,"about"),"apiVersion");

			return result;
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}
	
	/**
	 * Unlike most readers here, this returns the returnval element itself, holding the folder's
	 * childEntity list.
	 */
	public Element retrieveFolder(String folderId) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("RetrieveProperties","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(propertyCollector);
			_this.setAttribute("type", "PropertyCollector");
			req.addContent(_this);
			
			Element specSet = new Element("specSet",req.getNamespace());
			Element propSet = new Element("propSet",specSet.getNamespace());
			
			addTextNode(propSet, "type", "Folder");
			addTextNode(propSet, "all", "false");
			addTextNode(propSet, "pathSet", "childEntity");
			
			specSet.addContent(propSet);
			
			Element objectSet = new Element("objectSet",specSet.getNamespace());
			Element obj = new Element("obj",objectSet.getNamespace());
			obj.addContent(folderId);
			obj.setAttribute("type", "Folder");
			
			objectSet.addContent(obj);
			addTextNode(objectSet, "skip", "false");
			
			specSet.addContent(objectSet);
			req.addContent(specSet);
			
			Element results = sendSoap(req);
			return elementForName(results,"returnval");
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * Reads only the root folder's triggered alarms and returns the full response.
	 */
	public Element retrieveRootFolder() throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("RetrieveProperties","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(propertyCollector);
			_this.setAttribute("type", "PropertyCollector");
			req.addContent(_this);

			Element specSet = new Element("specSet",req.getNamespace());
			Element propSet = new Element("propSet",specSet.getNamespace());
			
			addTextNode(propSet, "type", "Folder");
			addTextNode(propSet, "all", "false");
			addTextNode(propSet, "pathSet", "triggeredAlarmState");
			
			specSet.addContent(propSet);
			
			Element objectSet = new Element("objectSet",specSet.getNamespace());
			
			Element obj = new Element("obj",objectSet.getNamespace());
			obj.addContent(rootFolder);
			obj.setAttribute("type", "Folder");
			
			objectSet.addContent(obj);
			addTextNode(objectSet, "skip", "false");
			
			specSet.addContent(objectSet);
			req.addContent(specSet);

			Element results = sendSoap(req);
			elementForName(results,"returnval");

			return results;
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * Each element's type attribute picks both the propSet type and the extra paths. Datacenter
	 * adds hostFolder, ClusterComputeResource adds host and resourcePool, ComputeResource adds
	 * datastore, resourcePool and host. Any other type gets only name. An element without a type
	 * attribute makes the string switch throw a NullPointerException, reported as a
	 * VMwareException.
	 */
	public Element[] retrieveComputeResources(List<Element> compRes) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("RetrieveProperties","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);

			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(propertyCollector);
			_this.setAttribute("type", "PropertyCollector");
			req.addContent(_this);

			for(Element comp : compRes){
				String targetType = comp.getAttributeValue("type");

				Element specSet = new Element("specSet",req.getNamespace());
				Element propSet = new Element("propSet",specSet.getNamespace());
				Element objectSet = new Element("objectSet",specSet.getNamespace());

				Element obj = new Element("obj",objectSet.getNamespace());
				obj.addContent(comp.getValue());

				addTextNode(propSet, "type", targetType);
				addTextNode(propSet, "all", "false");
				addTextNode(propSet, "pathSet", "name");
				
				switch(targetType){
				case "Datacenter":
					addTextNode(propSet, "pathSet", "hostFolder");
					break;
				case "ClusterComputeResource":
					addTextNode(propSet, "pathSet", "host");
					addTextNode(propSet, "pathSet", "resourcePool");
					break;
				case "ComputeResource":
					addTextNode(propSet, "pathSet", "datastore");
					addTextNode(propSet, "pathSet", "resourcePool");
					addTextNode(propSet, "pathSet", "host");
					break;
				}
				
				specSet.addContent(propSet);
		
				obj.setAttribute("type", targetType);
				objectSet.addContent(obj);
				addTextNode(objectSet, "skip", "false");
		
				specSet.addContent(objectSet);
				req.addContent(specSet);
			}
			return elementsForName(sendSoap(req), "returnval");
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * Single-host read that also includes datastores, VMs, alarms and recent tasks. The full
	 * response is returned.
	 */
	public Element retrieveHostSystem(String host) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("RetrieveProperties","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);

			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(propertyCollector);
			_this.setAttribute("type", "PropertyCollector");
			req.addContent(_this);

			Element specSet = new Element("specSet",req.getNamespace());
			Element propSet = new Element("propSet",specSet.getNamespace());
			
			addTextNode(propSet, "type", "HostSystem");
			addTextNode(propSet, "all", "false");
			addTextNode(propSet, "pathSet", "name");
			addTextNode(propSet, "pathSet", "summary");
			addTextNode(propSet, "pathSet", "datastore");
			addTextNode(propSet, "pathSet", "vm");
			addTextNode(propSet, "pathSet", "triggeredAlarmState");
			addTextNode(propSet, "pathSet", "recentTask");
			
			specSet.addContent(propSet);
			
			Element objectSet = new Element("objectSet",specSet.getNamespace());
			Element obj = new Element("obj",objectSet.getNamespace());
			obj.addContent(host);
			
			obj.setAttribute("type", "HostSystem");
			objectSet.addContent(obj);
			addTextNode(objectSet, "skip", "false");
			
			specSet.addContent(objectSet);
			req.addContent(specSet);
			
			Element results = sendSoap(req);
			elementForName(results,"returnval");
			return results;
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}
	
	
	/**
	 * Logs in against sessionManager. The reply body is ignored. The session cookie it sets is
	 * picked up by apiSendSoap from the Set-Cookie header.
	 */
	public void login() throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("Login","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);

			Element _this = new Element("_this","urn:vim25");
			_this.addContent(sessionManager);
			_this.setAttribute("type", "SessionManager");
			req.addContent(_this);

			addTextNode(req, "userName", login);
			addTextNode(req, "password", password);
			
			sendSoap(req);
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}
	
	/**
	 * Creates a property filter on one Task object for info.state, info.result and info.error. The
	 * filter id is in the reply's returnval, and callers pass it to waitForUpdates.
	 */
	public Element createFilter(String taskManObj) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("CreateFilter","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
	
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(propertyCollector);
			_this.setAttribute("type", "PropertyCollector");
			req.addContent(_this);

			Element spec = new Element("spec",req.getNamespace());
			Element propSet = new Element("propSet",spec.getNamespace());

			addTextNode(propSet, "type", "Task");
			addTextNode(propSet, "pathSet", "info.state");
			addTextNode(propSet, "pathSet", "info.result");
			addTextNode(propSet, "pathSet", "info.error");
			spec.addContent(propSet);
			
			Element objectSet = new Element("objectSet",spec.getNamespace());
			Element obj = new Element("obj",objectSet.getNamespace());
			obj.addContent(taskManObj);
			obj.setAttribute("type", "Task");
			objectSet.addContent(obj);
			addTextNode(objectSet, "skip", "false");
			spec.addContent(objectSet);
			
			req.addContent(spec);
			addTextNode(req, "partialUpdates", "true");
			
			return sendSoap(req);
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}
	
	/**
	 * Releases a filter made by createFilter. waitForUpdates calls this itself once its loop ends.
	 */
	public void destroyFilter(String filterId) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("DestroyPropertyFilter","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
	
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(filterId);
			_this.setAttribute("type", "PropertyFilter");
			req.addContent(_this);
	
			sendSoap(req);
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}
	
	/**
	 * -1 only moves further from zero as it is decremented, so the round limit does not end the
	 * wait in practice.
	 */
	public Element waitForUpdates(String filterId) throws VMwareException{
		return waitForUpdates(filterId, -1);
	}
	
	/**
	 * Blocks until the watched task is neither queued nor running, or until maxWaits round trips are
	 * used up. Returns the info.result changeSet, or null if none arrived. An info.error message
	 * is thrown as a VMwareException.
	 */
	public Element waitForUpdates(String filterId, int maxWaits) throws VMwareException{
		// The request is built once and resent unchanged on every round of the loop below.
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("WaitForUpdates","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);

			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(propertyCollector);
			_this.setAttribute("type", "PropertyCollector");
			req.addContent(_this);

			addTextNode(req, "version", "");
			boolean changed = false;
			Element result = null;
			String errStr = null;
			// Each round sends one WaitForUpdates and reads only filterSets for this filterId.
			// maxWaits drops by one per round whether or not anything matched. With 5, at most
			// five requests are sent.
			while(!changed && maxWaits != 0){	
				Element soapResponse = sendSoap(req);
				soapResponse = elementForName(soapResponse,"returnval");
				Element[] filterSets = elementsForName(soapResponse,"filterSet");
				for(int i=0; i < filterSets.length; i++){
					if(valueForName(filterSets[i],"filter").equals(filterId)){
						Element objectSet = elementForName(filterSets[i],"objectSet");
					
						Element[] changes = elementsForName(objectSet,"changeSet");
						for(int j=0; j < changes.length; j++){
							// Only queued and running keep the loop going. Every other reported
							// state ends it after this reply is processed.
							if(valueForName(changes[j],"name").equals("info.state")){
								String state = valueForName(changes[j],"val");
								if(state.equals("running") || state.equals("queued")){
									Log.i(VMWARE_LOG_TAG,"waiting again");
									// Pausing a second between polls keeps a running task from
									// driving back-to-back requests.
									Thread.sleep(1000);
								}else
									changed = true;
							}else if(valueForName(changes[j],"name").equals("info.result")){
								// If several info.result changes arrive, the last one seen is
								// kept.
								result = changes[j];
							}else if(valueForName(changes[j],"name").equals("info.error")){
								errStr = valueForName(elementForName(changes[j],"val"),"localizedMessage");
							}
						}
					}
				}
				maxWaits--;
			}
			// The filter is destroyed before the error check, so it is released on both the error
			// path and the normal path.
			destroyFilter(filterId);
			// This exception is caught by the catch below and wrapped again in a new
			// VMwareException.
			if(errStr != null && errStr.length() > 0)
				throw new VMwareException(errStr);
			return result;
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}
	
	/**
	 * Fetches the next page for token and recurses while each reply carries a new non-empty token,
	 * one call level per page. Example: pages of 100, 100 and 30 objects come back as one
	 * 230-element array in page order.
	 */
	public Element[] continueRetrieveProperties(String token) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("ContinueRetrievePropertiesEx","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
	
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(propertyCollector);
			_this.setAttribute("type", "PropertyCollector");
			req.addContent(_this);
	
			addTextNode(req, "token", token);
			
			Element result = sendSoap(req);
			Element rv = elementForName(result,"returnval");
			String nextToken = valueForName(rv,"token");
			if(nextToken != null && nextToken.length() > 0){
				Element[] pageObjects = elementsForName(rv, "objects");
				Element[] laterObjects = continueRetrieveProperties(nextToken);
				Element[] els = new Element[pageObjects.length + laterObjects.length];
				System.arraycopy(pageObjects, 0, els, 0, pageObjects.length);
				System.arraycopy(laterObjects, 0, els, pageObjects.length, laterObjects.length);
				return els;
			}else
				return elementsForName(rv, "objects");
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * _this is always typed VirtualMachine, so id must name a VM. type fills ticketType.
	 */
	public Element acquireTicket(String id, String type) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("AcquireTicket","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
	
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(id);
			_this.setAttribute("type", "VirtualMachine");
			req.addContent(_this);

			addTextNode(req, "ticketType", type);
			
			Element result = sendSoap(req);
			elementForName(result, "returnval");
			return result;
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}
	
	/**
	 * Creates a non-recursive view over folders, VMs, compute resources and hosts directly inside
	 * the container, and returns its id. That id is the viewId taken by retrieveHostSystems and
	 * retrieveVirtualMachines. destroyContainerView releases it.
	 */
	public String createContainerView(String targetType, String targetId) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("CreateContainerView","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
	
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(viewManager);
			_this.setAttribute("type", "ViewManager");
			req.addContent(_this);

			Element container = new Element("container",req.getNamespace());
			container.setAttribute("type", targetType);
			container.addContent(targetId);
			req.addContent(container);

			addTextNode(req, "type", "Folder");
			addTextNode(req, "type", "VirtualMachine");
			addTextNode(req, "type", "ComputeResource");
			addTextNode(req, "type", "HostSystem");
			addTextNode(req, "recursive", "false");
			
			return elementForName(sendSoap(req), "returnval").getValue();
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}
	
	/**
	 * Creates a recursive view holding only HostSystem objects anywhere under the container, and
	 * returns its id.
	 */
	public String createContainerViewHost(String targetType, String targetId) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("CreateContainerView","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
	
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(viewManager);
			_this.setAttribute("type", "ViewManager");
			req.addContent(_this);

			Element container = new Element("container",req.getNamespace());
			container.setAttribute("type", targetType);
			container.addContent(targetId);
			req.addContent(container);

			addTextNode(req, "type", "HostSystem");
			addTextNode(req, "recursive", "true");
			
			return elementForName(sendSoap(req), "returnval").getValue();
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}
	
	/**
	 * Releases a view created by either createContainerView method.
	 */
	public void destroyContainerView(String viewId) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("DestroyView", "urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);

			Element _this = new Element("_this", req.getNamespace());
			_this.addContent(viewId);
			_this.setAttribute("type", "ContainerView");
			req.addContent(_this);

			sendSoap(req);
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * alarm is an alarm-state element: its alarm child holds the alarm id, and its entity child
	 * holds the entity id with a type attribute. Fresh elements are built in the request namespace
	 * instead of reusing the input's children. A missing entity child throws, which surfaces as a
	 * VMwareException.
	 */
	public void setAlarmStatus(Element alarm, String status) throws VMwareException{
		try{
			String alarmId = valueForName(alarm,"alarm");
			Element entityEl = elementForName(alarm,"entity");
			String entityId = entityEl.getText();
			String entityType = entityEl.getAttributeValue("type");
			
			Element soapBody = createSoapDoc();
			Element req = new Element("SetAlarmStatus","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(alarmManager);
			_this.setAttribute("type", "AlarmManager");
			req.addContent(_this);

                        Element alarmEl = new Element("alarm", req.getNamespace());
                        alarmEl.addContent(alarmId);
                        alarmEl.setAttribute("type", "Alarm");
			req.addContent(alarmEl);

                        Element entityRef = new Element("entity", req.getNamespace());
                        entityRef.addContent(entityId);
                        entityRef.setAttribute("type", entityType);
                        req.addContent(entityRef);
			
			addTextNode(req, "status", status);
			sendSoap(req);
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * Reads the same alarm-state shape as setAlarmStatus and sends AcknowledgeAlarm. The call does
	 * not wait on any task.
	 */
	public void ackAlarm(Element alarm) throws VMwareException{
		try{
			String alarmId = valueForName(alarm,"alarm");
			Element entityEl = elementForName(alarm,"entity");
			String entityId = entityEl.getText();
			String entityType = entityEl.getAttributeValue("type");
			
			Element soapBody = createSoapDoc();
			Element req = new Element("AcknowledgeAlarm","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(alarmManager);
			_this.setAttribute("type", "AlarmManager");
			req.addContent(_this);

                        Element alarmEl = new Element("alarm", req.getNamespace());
                        alarmEl.addContent(alarmId);
                        alarmEl.setAttribute("type", "Alarm");
			req.addContent(alarmEl);

                        Element entityRef = new Element("entity", req.getNamespace());
                        entityRef.addContent(entityId);
                        entityRef.setAttribute("type", entityType);
                        req.addContent(entityRef);

			sendSoap(req);
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * Starts the snapshot task, then blocks in waitForUpdates until the task leaves queued or
	 * running. If the reply holds no task id, the wait is skipped.
	 */
	public void takeSnapshot(String vmId, String name, String desc, boolean memory, boolean quiesce) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("CreateSnapshot_Task","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(vmId);
			_this.setAttribute("type", "VirtualMachine");
			req.addContent(_this);
			
			addTextNode(req, "name", name);
			addTextNode(req, "description", desc);
			// Booleans are written as explicit "true" or "false" text nodes.
			addTextNode(req, "memory", memory ? "true" : "false");
			addTextNode(req, "quiesce", quiesce ? "true" : "false");
			
			String taskId = valueForName(sendSoap(req),"returnval");
			if(taskId != null && taskId.length() > 0){
				Element filter = createFilter(taskId);
				waitForUpdates(valueForName(filter, "returnval"));
			}
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}
	
	/**
	 * Same start-then-wait pattern as takeSnapshot, with no arguments besides the VM.
	 */
	public void revertToCurrentSnapshot(String vmId) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("RevertToCurrentSnapshot_Task","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(vmId);
			_this.setAttribute("type", "VirtualMachine");
			req.addContent(_this);
			
			String taskId = valueForName(sendSoap(req),"returnval");
			if(taskId != null && taskId.length() > 0){
				Element filter = createFilter(taskId);
				waitForUpdates(valueForName(filter, "returnval"));
			}
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}
	
	/**
	 * methodSfx becomes the whole request element name, so callers pass the full task method name.
	 * Completion is awaited the same way as the snapshot calls.
	 */
	public void powerVM(String id, String methodSfx) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element(methodSfx,"urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(id);
			_this.setAttribute("type", "VirtualMachine");
			req.addContent(_this);
			
			String taskId = valueForName(sendSoap(req),"returnval");
			if(taskId != null && taskId.length() > 0){
				Element filter = createFilter(taskId);
				waitForUpdates(valueForName(filter, "returnval"));
			}
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}
	/**
	 * Moves a VM to another datastore and pool. The host element is left out when hostId is empty.
	 * The wait is capped at five rounds, so a relocation still running after that returns without
	 * error once the filter is destroyed.
	 */
	public void relocateVm(String vmid, String dsId, String hostId, String poolId) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("RelocateVM_Task","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(vmid);
			_this.setAttribute("type", "VirtualMachine");
			req.addContent(_this);
			
			Element spec = new Element("spec",req.getNamespace());
			addTextNode(spec, "datastore", dsId);
			addTextNode(spec, "pool", poolId);
			if(!hostId.isEmpty())
				addTextNode(spec, "host", hostId);
			req.addContent(spec);
			
			String taskId = valueForName(sendSoap(req),"returnval");
			if(taskId != null && taskId.length() > 0){
				Element filter = createFilter(taskId);
				waitForUpdates(valueForName(filter, "returnval"), 5);
			}
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * Each inner array supplies a [name, value] pair that becomes one child of spec, in array
	 * order. An inner array shorter than two throws, which surfaces as a VMwareException. The task
	 * is not awaited, and the raw response is returned.
	 */
	public Element reconfigVM(String vmId, String[][] specValues) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("ReconfigVM_Task","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(vmId);
			_this.setAttribute("type", "VirtualMachine");
			req.addContent(_this);
			
			Element spec = new Element("spec",req.getNamespace());
			for(int i=0; i < specValues.length; i++){
				String[] pair = specValues[i];
				addTextNode(spec, pair[0], pair[1]);
			}
			req.addContent(spec);
			
			Element result = sendSoap(req);
			elementForName(result, "returnval");
			return result;
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * Starts a datastore search for file type, size and owner, with folders sorted first. It
	 * returns the info.result change from waitForUpdates, which may be null, or the raw response
	 * when no task id came back.
	 */
	@SneakyThrows
	public Element queryFiles(String browserId, String datastorePath){
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("SearchDatastore_Task","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(browserId);
			_this.setAttribute("type", "HostDatastoreBrowser");
			req.addContent(_this);
			
			addTextNode(req, "datastorePath", datastorePath);
			
			Element searchSpec = new Element("searchSpec",req.getNamespace());
			searchSpec.setAttribute("type", "HostDatastoreBrowserSearchSpec");
			Element details = new Element("details",req.getNamespace());
			details.setAttribute("type", "FileQueryFlags");
			addTextNode(details, "fileType", "true");
			addTextNode(details, "fileSize", "true");
			addTextNode(details, "modification", "false");
			addTextNode(details, "fileOwner", "true");
			searchSpec.addContent(details);
			addTextNode(searchSpec, "sortFoldersFirst", "true");
			req.addContent(searchSpec);
			
			Element result = sendSoap(req);
			String taskId = valueForName(result,"returnval");
			return taskId != null && taskId.length() > 0 ? waitForUpdates(valueForName(createFilter(taskId), "returnval")) : result;
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * Invokes any method named by action on the object (id, type). params are turned into child
	 * elements by addElements. Task results are awaited like queryFiles, and the same
	 * result-or-raw-response rule applies.
	 */
	@SneakyThrows
	public Element method(String action, String id, String type, Map<String, Object> params){
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element(action,"urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(id);
			_this.setAttribute("type", type);
			req.addContent(_this);
			
			addElements(req, params);
			
			Element result = sendSoap(req);
			String taskId = valueForName(result,"returnval");
			return taskId != null && taskId.length() > 0 ? waitForUpdates(valueForName(createFilter(taskId), "returnval")) : result;
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * Sends the task, builds a filter on the returned task id and waits with no round limit.
	 */
	public void disconnectHost(String hostId) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("DisconnectHost_Task","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(hostId);
			_this.setAttribute("type", "HostSystem");
			req.addContent(_this);
			
			waitForUpdates(valueForName(createFilter(valueForName(sendSoap(req),"returnval")), "returnval"));
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	public void reconnectHost(String hostId) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("ReconnectHost_Task","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(hostId);
			_this.setAttribute("type", "HostSystem");
			req.addContent(_this);
			
			waitForUpdates(valueForName(createFilter(valueForName(sendSoap(req),"returnval")), "returnval"));
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * Sends the request with timeout 0 and returns right away without awaiting the task.
	 */
	public void enterMaintenanceMode(String hostId) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("EnterMaintenanceMode_Task","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(hostId);
			_this.setAttribute("type", "HostSystem");
			req.addContent(_this);
			
			addTextNode(req, "timeout", "0");
			sendSoap(req);
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * Unlike enterMaintenanceMode, this one waits for the task to finish, using a timeout of 30.
	 */
	public void exitMaintenanceMode(String hostId) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("ExitMaintenanceMode_Task","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(hostId);
			_this.setAttribute("type", "HostSystem");
			req.addContent(_this);
			
			addTextNode(req, "timeout", "30");
			waitForUpdates(valueForName(createFilter(valueForName(sendSoap(req),"returnval")), "returnval"));
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * force is always true here. The wait has no round limit.
	 */
	public void rebootHostSystem(String hostId) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("RebootHost_Task","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(hostId);
			_this.setAttribute("type", "HostSystem");
			req.addContent(_this);
			
			addTextNode(req, "force", "true");
			waitForUpdates(valueForName(createFilter(valueForName(sendSoap(req),"returnval")), "returnval"));
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * The force flag is passed as "true" or "false" text. The wait has no round limit.
	 */
	public void shutdownHost(String hostId, boolean force) throws VMwareException{
		try{
			Element soapBody = createSoapDoc();
			Element req = new Element("ShutdownHost_Task","urn:vim25");
			req.setNamespace(Namespace.getNamespace("urn:vim25"));
			soapBody.addContent(req);
			
			Element _this = new Element("_this",req.getNamespace());
			_this.addContent(hostId);
			_this.setAttribute("type", "HostSystem");
			req.addContent(_this);
			
			addTextNode(req, "force", force + "");
			waitForUpdates(valueForName(createFilter(valueForName(sendSoap(req),"returnval")), "returnval"));
		}catch(Exception e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * Keeps the flag and both tag fields in step. Example: false selects RetrieveProperties and
	 * RetrievePropertiesResponse.
	 */
	public void setPost5dot0API(boolean post5dot0API) {
		isPost5dot0API = post5dot0API;
		apiPropertiesTag = post5dot0API ? "RetrievePropertiesEx" : "RetrieveProperties";
		apiPropertiesResponseTag = post5dot0API ? "RetrievePropertiesExResponse" : "RetrievePropertiesResponse";
	}

	public boolean isPost5dot0API() {
		return isPost5dot0API;
	}

	/**
	 * Converts a map into child elements by value type. A String becomes a text child. A Map
	 * becomes a nested element. A Map[] becomes one repeated element per map under the same key. A
	 * Pair becomes an attribute on anElem itself, and an Element is cloned in. For Pair and
	 * Element, the key is ignored. Other values, including null, are skipped. Example: {"spec":
	 * {"name": "x"}} yields <spec><name>x</name></spec>. Child order follows the map's key
	 * iteration order.
	 */
	public void addElements(Element anElem, Map<String, Object> data) {
		Object obj;
		for(String key : data.keySet()) {
			if((obj = data.get(key)) instanceof String)
				addTextNode(anElem, key, (String)obj);
			else if(obj instanceof Map) {
				Element newE = new Element(key, anElem.getNamespace());
				addElements(newE, (Map)obj);
				anElem.addContent(newE);
			} else if(obj instanceof Map[]) {
				for(Map<String, Object> map : (Map[])obj) {
					Element newE = new Element(key, anElem.getNamespace());
					addElements(newE, map);
					anElem.addContent(newE);
				}
			} else if(obj instanceof Pair) {
				anElem.setAttribute((String)((Pair)obj).first, (String)((Pair)obj).second);
			} else if(obj instanceof Element) {
				anElem.addContent(((Element)obj).clone());
			}
		}
	}

	/**
	 * Fetches a VM screen image from host/screen?id=vmId and decodes it. inSampleSize is handed to
	 * BitmapFactory, so 2 returns half the width and height.
	 */
	public Bitmap createScreenshot(String vmId, int inSampleSize) throws VMwareException {
		String host = this.host;
		if (!host.startsWith("http"))
			host = "https://".concat(host);
		// With an agent, the request goes to the local tunnel port, and the tunnel target is the
		// raw host field.
		if (serverInfo.hasProperty("Agent")) {
			try {
				if (tunnelPort == 0 || !TunnelManager.isActive(tunnelPort))
					tunnelPort = TunnelManager.createTunnel(serverInfo.getStringProperty("Agent"), this.host, 443, "tcp");
				host = "https://localhost:" + tunnelPort;
			} catch (Exception e) {
				// only a tunnel I/O failure falls back to the direct host
				if (!(e instanceof IOException))
					throw e;
			}
		}
		String urlStr = host + "/screen?id=" + vmId;
		try {
			InputStream stream = httpGet(urlStr);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = inSampleSize;
			// BitmapFactory returns null when the bytes are not a decodable image, so callers may
			// get null here.
			Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
			stream.close();
			return bitmap;
		} catch (IOException e) {
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			throw new VMwareException(e);
		}
	}

	/**
	 * Opens a GET with the SOAP-style headers and the current session cookie, and makes sure a
	 * live tunnel exists when an agent is configured. It returns the response body stream, which
	 * the caller must close.
	 */
	public InputStream httpGet(String urlStr) throws IOException {
		int port = 443;
		if (serverInfo != null && serverInfo.hasProperty("Agent")) {
			if (tunnelPort == 0 || !TunnelManager.isActive(tunnelPort))
				tunnelPort = TunnelManager.createTunnel(serverInfo.getStringProperty("Agent"), host, 443, "tcp");
			port = tunnelPort;
		}

		Log.d(VMWARE_LOG_TAG, "port:"+port+" "+urlStr);
		HttpURLConnection conn = ITmanUtils.createHTTPConnection(urlStr, true);
        conn.setRequestProperty("Content-type", "text/xml;charset=\"utf-8\"");
        conn.setRequestProperty("Soapaction", "\"urn:vim25/5.1\"");
        conn.setRequestProperty("Accept", "text/xml, multipart/related, text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2");
        conn.setRequestProperty("User-Agent", "JAX-WS RI 2.1.6 in JDK 6");
        if (cookies != null)
        	conn.setRequestProperty("Cookie", cookies);
        
        ITmanUtils.log(conn);
        // Only the part before the first ';' is kept. Example: "vmware_soap_session=abc; Path=/"
        // stores "vmware_soap_session=abc".
        String cookie = conn.getHeaderField("Set-Cookie");
        if (cookie != null && cookie.length() > 0 && cookie.contains("vmware_soap_session"))
        	cookies = cookie.substring(0, cookie.indexOf(";"));
		return conn.getInputStream();
	}

	public void connect(){
		if(!connected){
			if(serverInfo != null && serverInfo.hasProperty("Agent")){
				int port;
				if(tunnelPort == 0 || !TunnelManager.isActive(tunnelPort)){
					port = TunnelManager.createTunnel(serverInfo.getStringProperty("Agent"), host, 443, "tcp");
					tunnelPort = port;
				}else
					port = tunnelPort;
				Log.d(VMWARE_LOG_TAG, "port:"+port);
				serverUrl = "https://localhost:"+port;
			}else if(!host.startsWith("http"))
				serverUrl = "https://"+host;
			else
				serverUrl = host;
			connected = true;
		}
	}
	
	/**
	 * On an IOException, clears connected and retries once, so connect rebuilds the URL and the
	 * tunnel. A second failure propagates. RetrievePropertiesResponse is passed as the expected
	 * reply name in both attempts.
	 */
	public Element sendSoap(Element req) throws IOException, VMwareException{
		try{
			return apiSendSoap(req, "RetrievePropertiesResponse");
		}catch(IOException e){
			Log.e(VMWARE_LOG_TAG, Log.getStackTraceString(e));
			connected = false;
			return apiSendSoap(req, "RetrievePropertiesResponse");
		}
	}
	
	/**
	 * Posts the whole envelope, reads the reply and returns the first element inside the SOAP
	 * Body. Faults throw, except NotAuthenticated, which triggers a login and a resend. respName
	 * is the reply name used to detect an empty reply after a session change.
	 */
	public Element apiSendSoap(Element req, String respName) throws IOException, VMwareException{		
		connect();
		HttpURLConnection conn = ITmanUtils.createHTTPConnection(serverUrl + "/sdk", true);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
        conn.setRequestProperty("Content-type", "text/xml;charset=\"utf-8\"");
        conn.setRequestProperty("Soapaction", "\"urn:vim25/5.1\"");
        conn.setRequestProperty("Accept", "text/xml, multipart/related, text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2");
        conn.setRequestProperty("User-Agent", "JAX-WS RI 2.1.6 in JDK 6");
        if (cookies != null)
        	conn.setRequestProperty("Cookie", cookies);
        
        Document returnXML = new Document();
        // req must already sit inside a body from createSoapDoc, because getDocument is what
        // reaches the full envelope to serialize.
        Document doc = req.getDocument();
        XMLOutputter outputter = new XMLOutputter();
        outputter.outputString(doc);
        conn.getOutputStream().write(outputter.outputString(doc).getBytes());

        int statusCode = conn.getResponseCode();
        Log.d("Vmware", "Status code: " + statusCode);
        // A 404 is reported directly, before any attempt to parse a body.
        if (statusCode == 404)
        	throw new VMwareException("VMware server not found!");
        
        String cookie = conn.getHeaderField("Set-Cookie");
        // The first session cookie ever seen also becomes oldCookies, giving the re-login check a
        // baseline.
        if (cookie != null && cookie.length() > 0 && cookie.contains("vmware_soap_session")) {
        	cookies = cookie.substring(0, cookie.indexOf(";"));
        	if (oldCookies == null)
        		oldCookies = cookies;
        }
        
		SAXBuilder builder = new SAXBuilder();
		// Entity references in the reply are left unexpanded, and whitespace between elements is
		// dropped, so getChildren sees only real elements.
		builder.setExpandEntities(false);
		builder.setIgnoringBoundaryWhitespace(true);
		InputStream inStream;
		// An error status makes getInputStream throw, so the body, typically a SOAP fault, is read
		// from the error stream instead.
		try {
			inStream = conn.getInputStream();
		}catch(Exception e) {
			inStream = conn.getErrorStream();
		}
		if (inStream != null) {
			try {
				returnXML = builder.build(new InputStreamReader(inStream));
			} catch (org.jdom2.JDOMException e) {
				throw new VMwareException(e);
			} finally {
		 		// The stream is closed and the connection dropped even when parsing fails.
		 		inStream.close();
		 		conn.disconnect();
			}
			if (returnXML != null) {
				String stringXML = new XMLOutputter().outputString(returnXML);
				Element bodyElem = returnXML.getRootElement().getChild("Body", Namespace.getNamespace("http://schemas.xmlsoap.org/soap/envelope/"));
				if (bodyElem != null) {
					Element respElem = bodyElem.getChildren().get(0);
					String respElemName = respElem.getName();
					
					// The check searches the serialized reply text, so NotAuthenticated anywhere
					// in it counts.
					boolean notAuthenticated = stringXML.contains("NotAuthenticated");
					// Check for errors.
					if (respElemName.equals("Fault") && !notAuthenticated)
						throw new VMwareException(respElem.getChildText("faultstring"));
					boolean isChlgResp = respElemName.equals(respName);
					// A re-login happens on NotAuthenticated, or when the reply is an empty
					// respName element while the cookie differs from oldCookies. Example: cookies
					// "s=A", oldCookies "s=B" and an empty RetrievePropertiesResponse clear the
					// cookie, log in again, record the new cookie as oldCookies and resend the
					// request through sendSoap.
					if (notAuthenticated || (respElem.getChildren().size() == 0 && isChlgResp && cookies != null && !cookies.equals(oldCookies))) {
						// an empty reply with a new session cookie drops that cookie before logging in again
						if (!notAuthenticated)
							cookies = null;
						login();
						oldCookies = cookies;
						return sendSoap(req);
					}
					return respElem;
				}
			}
		}
		// Reached when there is no response stream or no SOAP Body in the reply.
		throw new VMwareException("Error: " + conn.getResponseMessage());
	}
	
	/**
	 * Creates the Envelope and attaches it to a new Document, which later lets apiSendSoap find it
	 * through getDocument. Callers get the Body element and add their request to it.
	 */
	public Element createSoapDoc(){
		Element envelope = new Element("Envelope","soap","http://schemas.xmlsoap.org/soap/envelope/");
		new Document(envelope);
		Element soapBody = new Element("Body","soap","http://schemas.xmlsoap.org/soap/envelope/");
		envelope.addContent(soapBody);
		return soapBody;
	}

	
	/**
	 * Builds a TraversalSpec selectSet that steps from spmObj objects along propPath. When
	 * sselName is given, a nested selectSet names another spec to continue with, which is how
	 * specs chain into each other. A null name leaves the spec unnamed.
	 */
	private Element createTraversalSpec(String name, String spmObj, String propPath, String sselName){
		Element specNode = new Element("selectSet", "urn:vim25");
		specNode.setAttribute("type", "TraversalSpec", Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
		if(name != null)
			addTextNode(specNode, "name", name);
		addTextNode(specNode, "type", spmObj);
		addTextNode(specNode, "path", propPath);
		addTextNode(specNode, "skip", "false");
		if(sselName != null){
			Element selXML = new Element("selectSet", specNode.getNamespace());
			addTextNode(selXML, "name", sselName);
			specNode.addContent(selXML);
		}
		return specNode;
	}

	/**
	 * The child takes the parent's namespace. Repeated calls with the same name add repeated
	 * siblings, as the multiple pathSet entries rely on.
	 */
	public void addTextNode(Element parent, String name, String text){
		Element el = new Element(name,parent.getNamespace());
		el.addContent(text);
		parent.addContent(el);
	}
	
	/**
	 * Returns the first child with this name in the parent's namespace, or null when there is none
	 * or the parent is null.
	 */
	public static Element elementForName(Element parent, String name){
		if(parent != null)
			return parent.getChild(name,parent.getNamespace());
		return null;
	}
	
	/**
	 * Returns an empty array when nothing matches, and null only when the parent itself is null.
	 */
	public static Element[] elementsForName(Element parent, String name){
		if(parent != null)
			return parent.getChildren(name,parent.getNamespace()).toArray(new Element[0]);
		return null;
	}

	/**
	 * Never returns null: a missing parent or child gives an empty string, so callers can call
	 * equals or length on the result directly.
	 */
	public static String valueForName(Element parent, String name){
		if(parent != null){
			String rv = parent.getChildText(name,parent.getNamespace());
			if(rv != null)
				return rv;
		}
		return "";
	}
	
	/**
	 * Scans the propSet entries of an object set and returns the val of the one whose name
	 * matches. Example: propSetValue("summary", obj) returns the summary val element. It returns
	 * null when the name is absent or objSet is null.
	 */
	public static Element propSetValue(String name, Element objSet){
		Element[] propSets = elementsForName(objSet,"propSet");
		if(propSets != null){
			for(int i=0; i < propSets.length; i++){
				if(valueForName(propSets[i],"name").equals(name))
					return elementForName(propSets[i],"val");
			}
		}
		return null;
	}
	
	/**
	 * Uses binary steps of 1024 and rounds to whole units. Example: 1536 prints "2 KB" because
	 * %.0f rounds 1.5 half-up, and 5368709120 prints "5 GB". Digit formatting follows the default
	 * locale.
	 */
	public static String formatMem(double size){
		if(size < 1024)
			return String.format(Locale.getDefault(), "%.0f b", size);
		else if(size < 1048576)
			return String.format(Locale.getDefault(), "%.0f KB", size / 1024);
		else if(size < 1073741824)
			return String.format(Locale.getDefault(), "%.0f MB", size / 1048576);
		else
			return String.format(Locale.getDefault(), "%.0f GB", size / 1073741824);
	}
}
