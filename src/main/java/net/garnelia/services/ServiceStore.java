/*
 * Keeps the list of services as a shared in-memory JsonArray, mirrored to an encrypted private
 * file and synchronized with a remote API. Readers go through get and getServices, which load the
 * file on first use and, once five minutes have passed, start a background download. That download
 * merges in local entries still flagged isDirty before replacing the cache. Writers flag an entry
 * isDirty, rewrite the file, upload the entry in the background and notify listeners; the flag is
 * cleared only after a successful upload. saveDirtyServices, run after login and after each local
 * load, resends whatever is still flagged, then pushes the order when orderDirty is set and
 * reloads from the server.
 */
package net.garnelia.services;

import android.provider.Settings;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import net.garnelia.GarneLiaApp;
import net.garnelia.keychain.Keychain;
import net.garnelia.monitoring.MonitorUtils;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.LocalSettings;
import net.garnelia.utils.ServerSettings;

public class ServiceStore {
    final private static String SERVICE_STORE_LOG_TAG = "ServiceStore";
    /**
     * The pattern ends in a literal 'Z', so formatting does not convert to UTC; the formatter's
     * own time zone decides the printed fields.
     */
    public static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Each entry is a JsonObject with an int "id". The field is null until loadServicesLocal runs
     * and is replaced wholesale by moveLocal and loadServicesRemote, so a reference taken from
     * getAllServices keeps showing the old array.
     */
    static private JsonArray services = null;
    /**
     * Millisecond time of the last remote refresh start. Because it starts at 0, the first
     * getServices call after the cache is loaded already starts a download.
     */
    static private long lastServerRefresh = 0L;
    /**
     * Vector makes add and remove synchronized; the notify methods walk it by index.
     */
    static private final Vector<ServiceStoreListener> listeners = new Vector<>();

    public static void runPostLoginSetup() {
        postLoginSetup();
    }

    public static void addServiceStoreListener(ServiceStoreListener listener) {
        listeners.add(listener);
    }

    public static void afterLogin() {
        // Runs in the background because saveDirtyServices, and the reload it ends with, do
        // network I/O.
        ITmanUtils.runInBackground(ServiceStore::runPostLoginSetup);
    }

    public static void deleteHc3Monitors(Service server) {
        // Runs on the caller's thread, unlike removeHc3ServiceDependencies, which schedules the
        // same work in the background.
        deleteMonitorsForService(server);
    }

    public static void saveDirty() {
        // Performs the bulk upload, the order upload and the reload on the calling thread.
        saveDirtyServices();
    }

    public static void clear() {
        // Only the file is removed; the in-memory services array stays as it is and is written
        // back by the next saveServicesLocal.
        GarneLiaApp.getAppContext().deleteFile("servers.dat");
    }

    public static void saveRemote(JsonObject obj) {
        saveServiceRemote(obj);
    }

    public static void forceRefresh() {
        // Stamped before the download starts, so getServices won't start a second one within the
        // next five minutes.
        lastServerRefresh = System.currentTimeMillis();
        ITmanUtils.runInBackground(new Runnable() {
            public void run() {
                loadServicesRemote();
            }
        });
    }

    public static synchronized JsonObject get(int id) {
        // Once this load returns, services is non-null.
        if (services == null) {
            loadServicesLocal();
        }

        // A linear scan by id that includes entries flagged deleted; the returned object is the
        // cached one, so changing it changes the cache.
        for (int i = 0; i < services.size(); i++) {
            JsonObject obj = (JsonObject) services.get(i);
            if (obj.get("id").getAsInt() == id) {
                return obj;
            }
        }
        return null;
    }

    public static JsonObject get(String uid) {
        // Unlike get(int), this does not trigger a load; it returns null until the cache exists.
        if (services == null)
            return null;
        for (JsonElement je : services) {
            if (uid.equals(je.getAsJsonObject().get("uid").getAsString())) {
                return je.getAsJsonObject();
            }
        }

        return null;
    }

    public static JsonArray getAllServices() {
        return services;
    }

    public static Service getFolder(Service server) {
        int folderId = server.getIntProperty("parentid");
        // A parentid of 0 marks a top-level entry, the same test that getServices(Service) uses
        // for the root.
        if (folderId == 0) {
            return null;
        }
        for (JsonElement folder : services) {
            if (folder.getAsJsonObject().get("id").getAsInt() == folderId) {
                return new Service(folder.getAsJsonObject());
            }
        }
        return null;
    }

    public static synchronized Service getService(String uid) {
        if (services == null) {
            loadServicesLocal();
        }
        for (int i = 0; i < services.size(); i++) {
            JsonObject child = (JsonObject) services.get(i);
            Service service = new Service(child.get("id").getAsInt());
            // Entries flagged deleted are skipped, so a removed service is not found by its uid.
            if (service.getBooleanProperty("deleted", false))
                continue;
            String u = service.getStringProperty("uid");
            if (u.equals(uid))
                return service;
        }
        return null;
    }

    public static synchronized Service[] getServices() {
        if (services == null) {
            loadServicesLocal();
        } else if (lastServerRefresh + 300000 < System.currentTimeMillis()) {
            lastServerRefresh = System.currentTimeMillis();
            ITmanUtils.runInBackground(ServiceStore::loadServicesRemote);
        }

        Vector<Service> servers = new Vector<Service>();


        for (int i = 0; i < services.size(); i++) {
            JsonObject child = (JsonObject) services.get(i);
            Service service = new Service(child.get("id").getAsInt());
            if (service.getBooleanProperty("deleted", false))
                continue;
            servers.add(service);
        }

        return servers.toArray(new Service[servers.size()]);
    }

    public static synchronized Service[] getServices(Service folder) {
        //check if services are already loaded
        if (services == null) {
            loadServicesLocal();
        } else if (lastServerRefresh + 300000 < System.currentTimeMillis()) {
            lastServerRefresh = System.currentTimeMillis();
            ITmanUtils.runInBackground(ServiceStore::loadServicesRemote);
        }

        Vector<Service> servers = new Vector<>();


        for (int i = 0; i < services.size(); i++) {
            JsonObject child = (JsonObject) services.get(i);
            Service service = new Service(child.get("id").getAsInt());
            if (service.getBooleanProperty("deleted", false)) {
                continue;
            }
            // Because && binds tighter than ||, this means top-level entries (parentid 0) when
            // folder is null, and otherwise entries whose parentid equals folder.id.
            if (folder == null && service.getIntProperty("parentid") == 0 ||
                (folder != null && service.getIntProperty("parentid") == folder.id)) {

                servers.add(service);
            }
        }


        return servers.toArray(new Service[servers.size()]);
    }

    public static boolean isChild(JsonObject child, JsonObject parent) {
        // Works on raw JSON: here a top-level child is one with no parentid key at all, and a null
        // parent matches only those.
        return !child.has("parentid") && parent == null ||
                parent != null && child.has("parentid") && child.get("parentid").getAsInt() == parent.get("id").getAsInt();
    }



    private static void postLoginSetup() {
        ServerSettings.setLocking();
        // saveDirtyServices ends with a reload from the server, so this also refreshes the cache
        // after login.
        saveDirtyServices();
    }

    private static void deleteMonitorsForService(Service service) {
        JsonObject hc3Root = MonitorUtils.Companion.getMonitor(service.getStringProperty("monitorId"));
        // Nothing is deleted when the service's monitorId resolves to no monitor.
        if (hc3Root != null) {
            JsonArray monitors = MonitorUtils.Companion.loadMonitorsFromCache();
            JsonArray moList = MonitorUtils.Companion.getGroupMonitors(hc3Root, monitors);
            // Group members found in the cached monitor list are deleted first, then the root
            // monitor itself.
            for (JsonElement mo : moList) {
                MonitorUtils.Companion.deleteMonitor(mo.getAsJsonObject());
            }
            MonitorUtils.Companion.deleteMonitor(hc3Root);
        }
    }


    public static void loadLogin() {
        ITmanUtils.runInBackground(new Runnable() {
            public void run() {
                try {
                    String token = LocalSettings.getString("login_token", null);
                    HttpURLConnection con = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/login/account", false);
                    con.setRequestProperty("Authorization", "Bearer " + token);
                    ITmanUtils.log(con);


                    // The reply must carry integer loginId and role fields. Any failure, including
                    // a missing key, only logs a warning and leaves the stored values unchanged.
                    JsonObject reply = (JsonObject) JsonParser.parseString(ITmanUtils.readStreamFully(con.getInputStream()));
                    LocalSettings.setInt("loginId", reply.get("loginId").getAsInt());
                    LocalSettings.setInt("role", reply.get("role").getAsInt());
                } catch (Exception e) {
                    Log.w(SERVICE_STORE_LOG_TAG, Log.getStackTraceString(e));
                }
            }
        });
    }

    private static void loadServicesLocal() {
        try {
            // the file key is derived from the device's Android ID
            String devId = Settings.Secure.getString(GarneLiaApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID) + "873";
            devId = "" + devId.hashCode();
            // Example: a hashCode of -123456789 gives the text "-123456789", whose last 8
            // characters "23456789" become the 8-byte key that DES requires. A hash whose text has
            // fewer than 8 characters makes substring throw, which the catch below turns into an
            // empty list.
            devId = devId.substring(devId.length() - 8);

            // This must match the derivation in saveServicesLocal exactly, or the file cannot be
            // read back.
            SecretKeySpec key = new SecretKeySpec(devId.getBytes(), "DES");
            Cipher cipher = Cipher.getInstance("DES");

            cipher.init(Cipher.DECRYPT_MODE, key);

            try (FileInputStream fis = GarneLiaApp.getAppContext().openFileInput("servers.dat");
                 CipherInputStream cis = new CipherInputStream(fis, cipher)) {
                ByteArrayOutputStream sb = new ByteArrayOutputStream();
                byte[] b = new byte[1000];

                int noOfBytes;

                // read returns -1 at end of stream; the bytes are gathered in 1000-byte chunks and
                // decoded as one string only at the end.
                while ((noOfBytes = cis.read(b)) > 0) {
                    sb.write(b, 0, noOfBytes);
                }
                // The file must hold a JSON array; anything else throws ClassCastException into
                // the catch.
                services = (JsonArray) JsonParser.parseString(new String(sb.toByteArray()));
            }
            // After every successful load, edits still flagged isDirty are uploaded in the
            // background.
            ITmanUtils.runInBackground(ServiceStore::saveDirty);


        } catch (Exception e) {
            Log.w(SERVICE_STORE_LOG_TAG, Log.getStackTraceString(e));
        }
        // A missing file on first run, a wrong key or bad JSON all end here with an empty list, so
        // callers can count on services being non-null.
        if (services == null)
            services = new JsonArray();
    }

    private static void loadServicesRemote() {
        try {
            String token = LocalSettings.getString("login_token", null);
            // Without a token nothing is fetched and listeners get no callback.
            if (token != null) {
                // Listeners hear servicesLoading before the request; on a non-200 reply or an
                // exception they never get servicesChanged.
                notifyListenersLoading();
                HttpURLConnection con = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/service2", false);
                con.setRequestProperty("Authorization", "Bearer " + token);
                con.setRequestProperty("Content-Type", "application/json");
                ITmanUtils.log(con);

                int response = con.getResponseCode();
                if (response != HttpURLConnection.HTTP_OK) {
                    //not logged in or an error
                    Log.i(SERVICE_STORE_LOG_TAG, "URL Response: " + con.getResponseMessage());
                    con.disconnect();
                    return;
                }

                JsonArray loaded = (JsonArray) JsonParser.parseString(ITmanUtils.readStreamFully(con.getInputStream()));
                // The merge and the swap hold the same class lock as the synchronized readers and
                // save methods.
                synchronized (ServiceStore.class) {
                    // edits saved while the list loaded, not uploaded yet, stay in place of the server's copy
                    for (int i = 0; services != null && i < services.size(); i++) {
                        JsonObject local = services.get(i).getAsJsonObject();
                        if (!local.has("isDirty") || !local.get("isDirty").getAsBoolean()) continue;
                        int j = 0;
                        while (j < loaded.size() && loaded.get(j).getAsJsonObject().get("id").getAsInt() != local.get("id").getAsInt()) j++;
                        if (j < loaded.size()) loaded.set(j, local); else loaded.add(local);
                    }
                    services = loaded;
                }
                for (int i = 0; i < services.size(); i++) {
                    // Entries without a uid get a fresh random one and are flagged dirty, so the
                    // next saveDirtyServices sends the uid to the server.
                    if (!services.get(i).getAsJsonObject().has("uid")) {
                        services.get(i).getAsJsonObject().addProperty("uid", UUID.randomUUID().toString());
                        services.get(i).getAsJsonObject().addProperty("isDirty", true);
                    }
                    if (!services.get(i).getAsJsonObject().has("LoginID")) {
                    }
                }
                // The merged list is written to the file before listeners are told, and only after
                // that are keychain and settings reloaded.
                saveServicesLocal();
                notifyListeners();
                Keychain.forceLoadKeychain();
                ServerSettings.loadSettings();

                ITmanUtils.checkToken();
            }
        } catch (Exception e) {
            Log.w(SERVICE_STORE_LOG_TAG, Log.getStackTraceString(e));
        }
    }

    public static JsonArray loadUsers() {
        try {
            String token = LocalSettings.getString("login_token", null);

            // The request runs on the calling thread, and Android forbids network calls on the
            // main thread, so call this from a background thread.
            HttpURLConnection con = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/customer/logins", false);
            con.setRequestProperty("Authorization", "Bearer " + token);
            ITmanUtils.log(con);

            String json = ITmanUtils.readStreamFully(con.getInputStream());
            // The raw reply is cached under userCache before parsing, so a reply that is not a
            // JSON array is still stored.
            LocalSettings.setString("userCache", json);
            return JsonParser.parseString(json).getAsJsonArray();
        } catch (Throwable e) {
            // Any failure is rethrown unchanged, checked exceptions included, without being
            // declared; the throw keyword only satisfies the compiler.
            throw sneakyThrow(e);
        }
    }

    /**
     * Example: with order [A, B, C], moving A next to C gives [B, A, C] when isChild is false and
     * [B, C, A] when it is true; A's old slot is skipped.
     */
    public static void moveLocal(Service service, Service service2, boolean isChild) {
        int s1id = service.getIntProperty("id");
        int s2id = service2.getIntProperty("id");

        JsonArray newServices = new JsonArray();

        // Fetched before the loop because get also loads the cache when needed.
        JsonObject s1 = ServiceStore.get(s1id);

        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).getAsJsonObject().get("id").getAsInt() == s2id) {
                if (isChild) {
                    newServices.add(services.get(i));
                    newServices.add(s1);
                } else {
                    newServices.add(s1);
                    newServices.add(services.get(i));
                }
            } else if (services.get(i).getAsJsonObject().get("id").getAsInt() == s1id) {

            } else {
                newServices.add(services.get(i));
            }
        }

        services = newServices;
        saveServicesLocal();
        // Set before the upload; if saveOrderRemote fails, the flag stays set and
        // saveDirtyServices retries the upload later.
        LocalSettings.setBoolean("orderDirty", true);
        // Does network I/O on the calling thread.
        saveOrderRemote();
        notifyListeners();
        Log.i(SERVICE_STORE_LOG_TAG, "Finished moving remote");
    }

    public static void moveServerToFolder(Service server, JsonObject folder) {
        if (folder == null) {
            // null clears the folder link; save then flags the entry dirty and uploads it.
            server.setProperty("parentid", null);
        } else {
            server.setProperty("parentid", folder.get("id").getAsInt());
        }

        save(server);
    }

    public static void moveServerToFolder(Service server, Service folder)
    {
        if (folder == null) {
            server.setProperty("parentid", null);
        } else {
            server.setProperty("parentid", folder.getIntProperty("id"));
        }
        save(server);
    }

    public static void notifyListeners() {
        for (int i = 0; i < listeners.size(); i++) {
            // Callbacks run on whatever thread calls this, including the one running
            // loadServicesRemote.
            listeners.elementAt(i).servicesChanged();
        }
    }

    public static void notifyListenersLoading() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.elementAt(i).servicesLoading();
        }
    }

    public static void remove(Service server) {
        // Soft delete: the entry stays in the cache and is uploaded with deleted set, and the
        // listing and uid lookups skip it.
        server.setProperty("deleted", true);
        removeHc3ServiceDependencies(server);
        save(server);
    }

    public static void removeHc3ServiceDependencies(Service server) {
        // Only entries of type "hc3" have monitors to clean up; the deletion runs in the
        // background and only logs failures.
        if ("hc3".equals(server.getStringProperty("type"))) {
            ITmanUtils.runInBackground(new Runnable() {
                public void run() {
                    try {
                        deleteMonitorsForService(server);
                    } catch (Exception e) {
                        Log.w(SERVICE_STORE_LOG_TAG, Log.getStackTraceString(e));
                    }
                }
            });
        }
    }

    public static void removeServiceStoreListener(ServiceStoreListener l) {
        listeners.remove(l);
    }

    public static synchronized void save(JsonObject service) {
        // The object is not added to services here, so only an entry already in the cache reaches
        // the file. The flag stays set until saveServiceRemote succeeds.
        service.addProperty("isDirty", true);
        saveServicesLocal();
        ITmanUtils.runInBackground(new Runnable() {
            public void run() {

                saveServiceRemote(service);
            }
        });
        notifyListeners();
    }

    public static synchronized void save(List<Service> serviceList) {
        for (Service service : serviceList) {
            service.setProperty("isDirty", true);
            // An id not yet in the cache marks a new entry: its JSON is added and the Service's
            // own properties are cleared.
            if (get(service.getIntProperty("id")) == null) {
                services.add(service.createJSON()); //ADDS THINGS TO A LOCAL LIST
                service.properties = null;
            }
        }

        saveServicesLocal();
        ITmanUtils.runInBackground(new Runnable() {
            public void run() {
                // The upload reads each entry back from the cache by id, so it sends the stored
                // copies.
                saveServicesRemote(serviceList);
            }
        });
        notifyListeners();
    }

    public static synchronized void save(Service service) {

        service.setProperty("isDirty", true);
        // Same new-entry rule as the list overload: add the JSON, then clear the Service's
        // properties.
        if (get(service.getIntProperty("id")) == null) {
            services.add(service.createJSON());
            service.properties = null;
        }

        saveServicesLocal();
        ITmanUtils.runInBackground(new Runnable() {
            public void run() {
                // Looked up again when the task runs, so the upload sends the cache copy as it is
                // at that moment.
                saveServiceRemote(ServiceStore.get(service.getIntProperty("id")));
            }
        });

        notifyListeners();
    }

    private static void saveDirtyServices() {
        String token = LocalSettings.getString("login_token", null);
        // Needs a login token and a loaded cache; otherwise nothing is sent and no reload happens.
        if (token == null || services == null) {
            return;
        }

        JsonArray newServices = new JsonArray();
        for (int i = 0; i < services.size(); i++) {
            JsonObject obj = (JsonObject) services.get(i);
            // The selection is every entry flagged dirty plus any without ModifiedDate.
            // {isDirty:false, ModifiedDate:…} is skipped, while {isDirty:false} with no
            // ModifiedDate is sent.
            if (!obj.has("isDirty") || !obj.get("isDirty").getAsBoolean()) {
                if (obj.has("ModifiedDate")) {
                    continue;
                }
            }

            newServices.add(obj);
        }

        // All selected entries go in one POST; an empty selection skips straight to the order
        // upload and the reload.
        if (newServices.size() > 0) {
            //send in bulk
            try {
                HttpURLConnection con = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/service", false);
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Authorization", "Bearer " + token);
                con.setRequestProperty("Content-Type", "application/json");

                String postBody = newServices.toString();

                try (OutputStream os = con.getOutputStream()) {
                    os.write(postBody.getBytes());
                }
                int response = con.getResponseCode();
                // A non-200 reply or an exception returns early, so neither the order upload nor
                // the reload runs.
                if (response != HttpURLConnection.HTTP_OK) {
                    //not logged in or an error
                    con.disconnect();
                    return;
                }
                JsonArray responseList = (JsonArray) JsonParser.parseString(ITmanUtils.readStreamFully(con.getInputStream()));
                con.disconnect();
            } catch (Exception e) {
                Log.w(SERVICE_STORE_LOG_TAG, Log.getStackTraceString(e));
                return;
            }
        }

        if (LocalSettings.getBoolean("orderDirty", false)) {
            saveOrderRemote();
        }

        // The reload replaces the cache with the server's list while keeping entries still flagged
        // dirty.
        loadServicesRemote();
    }

    private static void saveOrderRemote() {
        String token = LocalSettings.getString("login_token", null);
        // services must already be loaded; an empty list sends nothing.
        if (token == null || services.size() == 0)
            return;

        try {
            HttpURLConnection con = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/service/order", false);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Authorization", "Bearer " + token);
            con.setRequestProperty("Content-Type", "application/json");

            // The full array is sent, deleted entries included.
            String postBody = services.toString();
            // Cleared before sending and set again on a non-200 reply or an exception, so the flag
            // stays false only after the server accepted the order.
            LocalSettings.setBoolean("orderDirty", false);
            try (OutputStream os = con.getOutputStream()) {
                os.write(postBody.getBytes());
            }
            int response = con.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                //not logged in or an error
                LocalSettings.setBoolean("orderDirty", true);
                Log.i(SERVICE_STORE_LOG_TAG, "URL Response: " + con.getResponseMessage());
                con.disconnect();
                return;
            }
            con.disconnect();
        } catch (Exception e) {
            LocalSettings.setBoolean("orderDirty", true);
        }
    }

    private static void saveServiceRemote(JsonObject obj) {
        String token = LocalSettings.getString("login_token", null);
        if (token == null) {
            return;
        }

        try {
            HttpURLConnection con = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/service", false);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Authorization", "Bearer " + token);
            con.setRequestProperty("Content-Type", "application/json");

            ITmanUtils.log(obj);
            JsonArray list = new JsonArray();
            // Sent as a one-element array, the same body shape that saveDirtyServices uses for its
            // bulk POST.
            list.add(obj);
            String postBody = list.toString();

            OutputStream os = con.getOutputStream();
            os.write(postBody.getBytes());

            ITmanUtils.log(con);

            // HttpURLConnection.getInputStream throws for HTTP error statuses, so the dirty flag
            // is cleared only after a successful reply. The change lives in memory until the next
            // saveServicesLocal.
            JsonArray resList = (JsonArray) JsonParser.parseString(ITmanUtils.readStreamFully(con.getInputStream()));
            obj.addProperty("isDirty", false);
        } catch (Exception e) {
            Log.w(SERVICE_STORE_LOG_TAG, Log.getStackTraceString(e));

        }
    }

    private static void saveServicesLocal() {
        // Serialized outside the try, so services must be non-null before this is called.
        String data = services.toString();
        try {
            // the file key is derived from the device's Android ID
            String devId = Settings.Secure.getString(GarneLiaApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID) + "873";
            devId = "" + devId.hashCode();
            devId = devId.substring(devId.length() - 8);

            SecretKeySpec key = new SecretKeySpec(devId.getBytes(), "DES");
            Cipher cipher = Cipher.getInstance("DES");

            cipher.init(Cipher.ENCRYPT_MODE, key);

            // MODE_PRIVATE replaces the existing file, so each call writes the whole list.
            try (FileOutputStream fos = GarneLiaApp.getAppContext().openFileOutput("servers.dat", GarneLiaApp.MODE_PRIVATE);
                 CipherOutputStream cos = new CipherOutputStream(fos, cipher)) {
                cos.write(data.getBytes());
                cos.flush();
                cos.close();
                fos.close();
            }

        } catch (Exception e) {
            Log.w(SERVICE_STORE_LOG_TAG, Log.getStackTraceString(e));
        }
    }

    private static void saveServicesRemote(List<Service> serviceList) {
        String token = LocalSettings.getString("login_token", null);
        if (token == null) {
            return;
        }

        try {
            HttpURLConnection con = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/service", false);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Authorization", "Bearer " + token);
            con.setRequestProperty("Content-Type", "application/json");

            ITmanUtils.log(serviceList);
            JsonArray list = new JsonArray();
            for (Service service : serviceList) {
                // The request bodies come from the cache by id, not from the Service objects in
                // the list.
                list.add(get(service.getIntProperty("id")));
            }
            String postBody = list.toString();

            OutputStream os = con.getOutputStream();
            os.write(postBody.getBytes());

            ITmanUtils.log(con);

            // As in saveServiceRemote, reaching this line means the reply succeeded, after which
            // each listed entry's dirty flag is cleared.
            JsonArray resList = (JsonArray) JsonParser.parseString(ITmanUtils.readStreamFully(con.getInputStream()));
            for (Service service : serviceList) {
                get(service.getIntProperty("id")).addProperty("isDirty", false);
            }
        } catch (Exception e) {
            Log.w(SERVICE_STORE_LOG_TAG, Log.getStackTraceString(e));

        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the compiler lets a checked exception pass as unchecked; the
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    /**
     * servicesLoading fires before each remote fetch made with a token; servicesChanged fires
     * after saves, moves and successful downloads.
     */
    public interface ServiceStoreListener {
        public void servicesChanged();

        public void servicesLoading();


    }
}
