package net.garnelia.windows;

import com.google.gson.JsonObject;

import java.io.IOException;

public class WinRMException extends IOException {

    public int httpStatusCode = 0;
    public String errorMessage = null;
    public JsonObject errorObject = null;

    public WinRMException(int statusCode) {
        super("HTTP Error: " + statusCode);
        this.httpStatusCode = statusCode;

        System.out.println(statusCode);
    }

    /**
     * A message starting with '<' is converted from XML into errorObject. If conversion fails,
     * errorObject stays null. The message is kept as errorMessage, which toString reports.
     */
    public WinRMException(String msg) {
        super(msg);
        errorMessage = msg;

        if (msg.startsWith("<")) {
            try {
                errorObject = WinRM.convertXmlToJson(msg).get(0).getAsJsonObject();
            } catch (Exception e) {
                // ignore: message is not parsable XML.
            }
        }
    }

    /**
     * The cause is not passed to super. Only its toString text is kept, and it is what getMessage
     * returns.
     */
    public WinRMException(Exception e) {
        errorMessage = e.toString();
    }

    @Override
    public String getMessage() {
        return toString();
    }

    @Override
    public String toString() {
        if (errorMessage != null) {
            return errorMessage;
        }

        return "HTTP Error: " + httpStatusCode;
    }
}
