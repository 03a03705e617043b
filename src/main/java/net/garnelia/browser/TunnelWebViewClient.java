package net.garnelia.browser;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.garnelia.agents.TunnelManager;
import net.garnelia.utils.ITmanUtils;

public class TunnelWebViewClient extends WebViewClient {
    public String agentName = null;
    private final Map<String, Integer> tunnelPorts = new TreeMap<String, Integer>();

    public BrowserActivity activity;
    public Interceptor interceptor = new Interceptor();
    private String redirectURL = null;
    public String auth;
    private String authOrigin = null;

    public synchronized String getTunnelUrl(Uri url) {

        String host = url.getHost();

        int port = url.getPort();
        if(port == -1) {
            if(url.getScheme().equals("https")) port = 443;
            else port = 80;
        }
        if(agentName != null && host != null && !host.equals("localhost")) {
            if (tunnelPorts.containsKey(host + ':' + port)) {
                port = tunnelPorts.get(host + ':' + port).intValue();
                host = "localhost";
            } else {
                try {
                    int tunnelPort = TunnelManager.createTunnel(agentName, host, port, "tcp");
                    tunnelPorts.put(host + ':' + port, new Integer(tunnelPort));
                    port = tunnelPort;
                    host = "localhost";
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            String newURL = url.getScheme() + "://" + host + ":" + port;
            String uri = url.toString();
            String path = uri.substring(uri.indexOf(url.getHost()));
            if(path.contains("/")) newURL = newURL + path.substring(path.indexOf("/"));
            ITmanUtils.log("newURL: " + newURL);

            return newURL;
        } else {
            return url.toString();
        }



    }


    public LinkedList<String> postQueue = new LinkedList<String>();
    public Map<String,String> postBodies = Collections.synchronizedMap(new TreeMap<String,String>());
    public class Interceptor {


        @JavascriptInterface
        public void customSubmit(String formDataJson, String type, String formId, String url) {
            ITmanUtils.log("customSubmit:"+type+" "+url);
            ITmanUtils.log(formDataJson);
            if (type.equalsIgnoreCase("POST") || type.equalsIgnoreCase("PUT")) {
                JsonArray params = (JsonArray) JsonParser.parseString(formDataJson);
                StringBuilder formDataString = new StringBuilder();

                for(int i=0;i<params.size();i++) {
                    JsonObject param = (JsonObject)params.get(i);
                    if(param.get("name").getAsString().length()>0) {
                        try {
                            formDataString.append(formDataString.length() > 0 ? "&" : "")
                                    .append(URLEncoder.encode(param.get("name").getAsString(), "utf-8")).append("=").append(URLEncoder.encode(param.get("value").getAsString(),"utf-8"));
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                }


                postQueue.add(formDataString.toString());
                postBodies.put(url,formDataString.toString());
            }
            ITmanUtils.log("PostQueue Size: " + postQueue.size());
        }


        @JavascriptInterface
        public void customAjax(String type, String url, String post_body) {
            ITmanUtils.log("customAjax: "+type+" "+url);
            ITmanUtils.log(post_body);
            if (type.equalsIgnoreCase("POST") || type.equalsIgnoreCase("PUT")) {
                postQueue.add(post_body);
                postBodies.put(url,post_body);
            }
            ITmanUtils.log("PostQueue Size: " + postQueue.size());
        }

    }

    public WebResourceResponse loadURL(String type, final WebResourceRequest webres, Uri url) {
        HttpURLConnection connection = null;
        try {
            ITmanUtils.log("loadURL");
            ITmanUtils.log(type + " " + url);

            if (url.toString().endsWith("interceptheader.js")) {
                WebResourceResponse response = new WebResourceResponse("application/javascript", "UTF-8", activity.getApplicationContext().getAssets().open("interceptheader.js"));
                response.setStatusCodeAndReasonPhrase(200, "OK");
                return response;
            }

            connection = ITmanUtils.createHTTPConnection(getTunnelUrl(url), true);
            connection.setRequestMethod(type);

            if ((type.equalsIgnoreCase("POST") || type.equalsIgnoreCase("PUT"))) connection.setDoOutput(true);

            final Map<String, String> headers = webres.getRequestHeaders();
            ITmanUtils.log(headers);
            for (String name : headers.keySet()) {
                if (!name.equalsIgnoreCase("If-Modified-Since") && !name.equalsIgnoreCase("If-None-Match"))
                    connection.setRequestProperty(name, headers.get(name));
            }
            connection.setRequestProperty("Host", url.getPort() > 0 ? url.getHost() + ":" + url.getPort() : url.getHost());
            if (auth != null && (authOrigin == null || authOrigin.equals(url.getScheme() + "://" + url.getAuthority())))
                connection.setRequestProperty("Authorization", auth);


            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(url.toString());
            if (cookie != null) {
                ITmanUtils.log("Cookie: " + cookie);
                connection.setRequestProperty("Cookie", cookie);
            }


            if (type.equalsIgnoreCase("POST") || type.equalsIgnoreCase("PUT")) {
                String post_body = "";
                if(postBodies.containsKey(url.toString())) post_body = postBodies.get(url.toString());

                byte[] postDataBytes = post_body.getBytes(StandardCharsets.UTF_8);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Length", "" + postDataBytes.length);
                OutputStream os = connection.getOutputStream();
                os.write(postDataBytes);
                os.flush();
                os.close();
                ITmanUtils.log("request headers: " + headers);
                ITmanUtils.log("Content-Length: " + postDataBytes.length);
                ITmanUtils.log("post body: ");
                ITmanUtils.log(post_body);
            } else {
                connection.setDoOutput(false);
                connection.setDoInput(true);
            }


            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            ITmanUtils.log("Connecting");
            connection.connect();
            ITmanUtils.log("Connected");

            InputStream inputStream;

            byte[] content = null;
            int responseCode;
            try {
                responseCode = connection.getResponseCode();
                inputStream = connection.getInputStream();
            } catch (IOException e) {
                responseCode = connection.getResponseCode();
                inputStream = connection.getErrorStream();
            }

            String contentType = "text/plain";
            if (connection.getHeaderField("Content-Type") != null) {
                contentType = connection.getHeaderField("Content-Type");
                if (contentType.indexOf(";") > 0)
                    contentType = contentType.substring(0, contentType.indexOf(";")).trim();
            }

            if (connection.getHeaderField("Content-Length") != null) {
                content = ITmanUtils.readStreamFullyBytes(inputStream, ITmanUtils.parseInt(connection.getHeaderField("Content-Length")));
            } else {
                content = ITmanUtils.readStreamFullyBytes(inputStream);
            }

            ITmanUtils.log("read done");
            ITmanUtils.log(contentType);

            // Inject the interceptor script into HTML pages
            if (contentType.equalsIgnoreCase("text/html")) {
                String contentStr = new String(content);
                if (contentStr.toLowerCase().contains("<html")) {
                    int pos = contentStr.indexOf(">", contentStr.indexOf("<html")) + 1;
                    contentStr = contentStr.substring(0, pos) + "\n" + "<script type=\"text/javascript\" src=\"interceptheader.js\"></script>" + "\n" + contentStr.substring(pos);
                } else if (contentStr.contains("<")) {
                    contentStr = "<script type=\"text/javascript\" src=\"interceptheader.js\"></script>" + "\n" + contentStr;
                }

                ITmanUtils.log(contentStr);

                content = contentStr.getBytes();
            }

            String encoding = "UTF-8";
            String contentTypeHeader = connection.getHeaderField("Content-Type");
            if (!contentType.equalsIgnoreCase("text/html") && contentTypeHeader != null && contentTypeHeader.toLowerCase().contains("charset=")) {
                encoding = contentTypeHeader.substring(contentTypeHeader.toLowerCase().indexOf("charset=") + 8).split(";")[0].replace("\"", "").trim();
            }

            // record cookies;
            Map<String, List<String>> headersMap = connection.getHeaderFields();
            List<String> cookies = headersMap.get("Set-Cookie");
            if (cookies != null) {
                ITmanUtils.log(cookies);
                for (String newCookie : cookies) {
                    cookieManager.setCookie(url.toString(), newCookie);
                }
            }

            connection.disconnect();

            ITmanUtils.log(responseCode + " " + content.length + " " + url);
            connection.getHeaderFields();

            Map rheaders = new TreeMap<String, String>();
            for (int i = 0; connection.getHeaderField(i) != null; i++) {
                // Field 0 is the status line, which has no key.
                if (connection.getHeaderFieldKey(i) != null)
                    rheaders.put(connection.getHeaderFieldKey(i), connection.getHeaderField(i));
            }

            ITmanUtils.log("Response Headers: " + rheaders);
            ITmanUtils.log("Response Body: " + new String(content));
            /*
             * Redirect
             */
            if (responseCode == 301 || responseCode == 302) {
                String location = connection.getHeaderField("Location");

                ITmanUtils.log("New location: " +location);

                if(location.contains("://") == false) {
                    URL currentUrl = new URL(url.toString());
                    URL redirectUrl = new URL(currentUrl,location);
                    ITmanUtils.log(redirectUrl.toString());
                     return loadURL("GET",webres,Uri.parse(redirectUrl.toString()));
                }

                redirectURL = location;
            }

            /*
             * Basic Authentication
             */
            if (responseCode == 401 && connection.getHeaderField("WWW-Authenticate") != null && auth == null) {
                auth = activity.promptAuthentication();
                authOrigin = url.getScheme() + "://" + url.getAuthority();
                if(auth != null) return loadURL(webres.getMethod(), webres, webres.getUrl());
            }

            WebResourceResponse response = new WebResourceResponse(contentType, encoding, new ByteArrayInputStream(content));
            response.setStatusCodeAndReasonPhrase(responseCode, connection.getResponseMessage());
            response.setResponseHeaders(rheaders);
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            if (connection != null) connection.disconnect();
            return null;
        }
    }



    @Override
    public void onLoadResource(WebView view, String url) {
        ITmanUtils.log("onLoadResource:"+url);
        super.onLoadResource(view, getTunnelUrl(Uri.parse(url)));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        ITmanUtils.log("onPageFinished:"+url);
        super.onPageFinished(view, url);

        if(view.getTitle().length() > 0) {
            activity.setTitle(view.getTitle());
        } else {
            activity.setTitle(url);
        }
        activity.loading = false;
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onPageStarted (WebView view,  String url, Bitmap favicon) {
        super.onPageStarted(view,url,favicon);
        ITmanUtils.log("onPageStarted:"+url);
        activity.setTitle("Loading...");
        activity.loading = true;
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        activity.loading = false;
        activity.invalidateOptionsMenu();
        super.onReceivedError(view,request,error);
    }

    @Override
    public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest webres) {
        ITmanUtils.log("shouldInterceptRequest2:"+webres.getUrl());
        if(webres.getUrl().toString().startsWith("http")) return loadURL(webres.getMethod(),webres,webres.getUrl());
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
        ITmanUtils.log("shouldOverrideUrlLoading:"+request.getUrl());

        boolean returnVal = super.shouldOverrideUrlLoading(view,request);
        ITmanUtils.log(returnVal);


        ITmanUtils.log(request.getUrl());
        ITmanUtils.log(redirectURL);

        if(redirectURL != null) {
            redirectURL = null;
            view.loadUrl(request.getUrl().toString());
            return true;
        }

        return returnVal;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        ITmanUtils.log("shouldOverrideUrlLoading:"+url);
        boolean returnVal = super.shouldOverrideUrlLoading(view,url);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            ITmanUtils.log(url);
            ITmanUtils.log(redirectURL);
            if(redirectURL != null) {
                redirectURL = null;
                view.loadUrl(url);
                return true;
            }
        }
        return returnVal;
    }
}
