package net.garnelia.windows.powershell;

import com.google.gson.JsonArray;

import java.io.IOException;
import java.util.ArrayList;

import net.garnelia.GarneLiaApp;
import net.garnelia.agents.TunnelManager;
import net.garnelia.services.Service;
import net.garnelia.terminal.TerminalConnection;
import net.garnelia.terminal.TerminalConnectionListener;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WinRM;
import net.garnelia.windows.WinRMException;


import org.jdom2.Element;

public class PowerShellConnection extends TerminalConnection {
    private WinRM winRM;
    private int cursorx, cursory;
    private String lastCommandId;
    private final StringBuffer input = new StringBuffer();

    private final ArrayList<String> commandHistory = new ArrayList<>();
    private int commandHistoryIndex = 0;
    private int commandCursor = 0;
    private boolean inputMode = false;
    private boolean insertMode = true;
    private final StringBuffer extraCommandsBuffer = new StringBuffer();

    private final Service serverInfo;

    @Override
    public synchronized void write(byte[] buffer) {
        String s = new String(buffer);

        // if user hit Ctrl-C, clean up the running command
        if (buffer[0] == 3) {
            if (!inputMode) {
                try {
                    if (lastCommandId != null && winRM != null) {
                        winRM.cleanup_command(lastCommandId);
                    }
                } catch (IOException e) {
                    listener.error(e.toString());
                }
            }
            else {
                eraseCurrentCommand();
            }
        }
        else if (!inputMode) {
            extraCommandsBuffer.append(s);

            System.out.println("Text: " + extraCommandsBuffer);
            return;
        }

        else if (s.equals("\u001b")) { // escape key
            eraseCurrentCommand();
        }

        else if (s.equals("｣")) { // toggle insert mode
            insertMode = !insertMode;
        }

        // up arrow: scroll back through history
        else if (s.equals("\u001b[A")) {
            if (commandHistoryIndex > 0) {
                eraseCurrentCommand();
                commandHistoryIndex--;
                this.input.setLength(0);
                this.input.append(commandHistory.get(commandHistoryIndex));
                commandCursor = this.input.length();

                // print the command from history
                byte[] historyBytes = this.input.toString().getBytes();
                listener.received(historyBytes, 0, historyBytes.length);
            }
        }

        // down arrow
        else if (s.equals("\u001b[B")) {
            if (commandHistoryIndex < commandHistory.size() - 1) {
                eraseCurrentCommand();
                commandHistoryIndex++;
                this.input.setLength(0);
                this.input.append(commandHistory.get(commandHistoryIndex));
                commandCursor = this.input.length();

                // print the command from history
                byte[] historyBytes = this.input.toString().getBytes();
                listener.received(historyBytes, 0, historyBytes.length);
            }
        }

        // left arrow
        else if (s.equals("\u001b[D")) {
            if (commandCursor > 0) {
                    listener.received(buffer, 0, buffer.length);
                commandCursor--;
            }
            return;
        }

        // right arrow
        else if (s.equals("\u001b[C")) {
            if (commandCursor < this.input.length()) {
                listener.received(buffer, 0, buffer.length);
                commandCursor++;
            }
            return;
        }

        // ctrl-A
        else if (s.equals("\u0001")) {
            while (commandCursor > 0) {
                listener.received("\u001b[D".getBytes(), 0, 3);
                commandCursor--;
            }
            return;
        }

        // ctrl-E
        else if (s.equals("\u0005")) {
            cursorEnd();
            return;
        }

        // backspace
        else if (s.equals("\b") || s.equals("\u007f")) {
            // in the middle of the command
            if (commandCursor < this.input.length()) {
                // nothing to delete before the cursor
                if (commandCursor == 0) return;

                String before = this.input.substring(0, commandCursor - 1);
                String after = this.input.substring(commandCursor);
                listener.received(buffer, 0, buffer.length);
                listener.received((after + " ").getBytes(), 0, after.length() + 1);

                for (int i = 0; i < after.length() + 1; i++) listener.received("\u001b[D".getBytes(), 0, 3);

                this.input.setLength(0);
                this.input.append(before + after);
                commandCursor--;
                return;
            }
            else if (this.input.length() > 0) {
                listener.received("\b \b".getBytes(), 0, 3);
                this.input.deleteCharAt(this.input.length() - 1);
            }
        }

        // ignore newline chars
        else if (s.equals("\n")) {
        }

        // enter key
        else if (s.endsWith("\r")) {
            byte[] pasted = s.substring(0, s.length() - 1).getBytes();
            listener.received(pasted, 0, pasted.length);
            this.input.append(s, 0, s.length() - 1);
            String command = this.input.toString().trim();

            commandHistory.add(this.input.toString());
            commandHistoryIndex = commandHistory.size();
            this.input.setLength(0);
            inputMode = false;

            // print \r\n
            listener.received("\r\n".getBytes(), 0, 2);

            ITmanUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        lastCommandId = winRM.run_command(command + " | Out-String -Stream");
                        Element root = WinRM.parseXML(("<Doc>" + winRM.get_full_command_output(lastCommandId) + "</Doc>").getBytes());

                        for (int i = 0; i < root.getChildren().size(); i++) {
                            byte[] b = ("\u001b[38;5;15m" + root.getChildren().get(i).getValue() + "\r\n").getBytes();
                            listener.received(b, 0, b.length);
                        }

                        winRM.cleanup_command(lastCommandId);

                        sendPWD();

                        // if we queued up commands typed while commands were running, run them
                        synchronized (PowerShellConnection.this) {
                            if (extraCommandsBuffer.length() > 0) {
                                boolean endOfCommand = false;

                                while (extraCommandsBuffer.length() > 0 && !endOfCommand) {
                                    if (extraCommandsBuffer.charAt(0) == '\r') endOfCommand = true;
                                    write(extraCommandsBuffer.substring(0, 1).getBytes());
                                    extraCommandsBuffer.deleteCharAt(0);
                                }
                            }
                        }
                    }
                    catch (IOException e) {
                        byte[] b = ("\u001b[38;5;9m\u001b[48;5;0m" + e.getMessage() + "\r\n\u001b[49m").getBytes();
                        listener.received(b, 0, b.length);
                        try {
                            winRM.cleanup_command(lastCommandId);
                            sendPWD();
                        }
                        catch (IOException ex) {
                            listener.error(ex.toString());
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        GarneLiaApp.currentActivity.showMessageAndFinish("Error: " + e);
                    }
                }
            });
        }

        // not a special character, just add it to the buffer
        else {
            // we're in the middle of the command
            if (commandCursor < this.input.length()) {
                if (insertMode) {
                    String before = this.input.substring(0, commandCursor);
                    String after = new StringBuilder(s).append(this.input.substring(commandCursor)).toString();
                    listener.received(after.getBytes(), 0, after.length());

                    for (int i = 0; i < after.length() - 1; i++) listener.received("\u001b[D".getBytes(), 0, 3);

                    this.input.setLength(0);
                    this.input.append(before + after);
                }
                else {
                    String before = this.input.substring(0, commandCursor);
                    String after = new StringBuilder(s).append(this.input.substring(Math.min(commandCursor + s.length(), this.input.length()))).toString();

                    listener.received(after.getBytes(), 0, after.length());

                    for (int i = 0; i < after.length() - 1; i++) listener.received("\u001b[D".getBytes(), 0, 3);

                    this.input.setLength(0);
                    this.input.append(before + after);
                }
                commandCursor += s.length();
                return;
            }

            listener.received(buffer, 0, buffer.length);
            this.input.append(s);
        }

        commandCursor = this.input.length();
    }

    public PowerShellConnection(Service serverInfo) {
        this.serverInfo = serverInfo;
    }

    @Override
    public void close() {
        super.close();
        try {
            winRM.close_shell();
        } catch (Exception ignored) {}
    }

    @Override
    public void connect() {
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String host = serverInfo.getStringProperty("hostname");

                    if (serverInfo != null && serverInfo.hasProperty("Agent")) {
                        host = "localhost:" + TunnelManager.createTunnel(serverInfo.getStringProperty("Agent"), host, 5985, "tcp");
                    }
                    else {
                        host = host + ":5985";
                    }

                    winRM = new WinRM();
                    winRM.login = serverInfo.getSessionProperty("login", "");
                    winRM.password = serverInfo.getSessionProperty("password", "");
                    winRM.domain = serverInfo.getSessionProperty("domain", "");
                    winRM.host = host;
                    winRM.originalHost = serverInfo.getStringProperty("hostname");
                    winRM.shellWidth = width;
                    winRM.shellHeight = height;
                    winRM.do_login();
                    winRM.get_config();
                    winRM.open_shell();

                    listener.connected();

                    sendPWD();

                } catch (WinRMException e) {
                    e.printStackTrace();
                    if (e.httpStatusCode == 401) {
                        listener.error("Invalid username/password, ensure that the credentials are correct and you have permissions on this server.");
                    }
                    else {
                        listener.error(String.valueOf(e));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.error(String.valueOf(e));
                }
            }
        });
    }

    public void cursorEnd() {
        while (commandCursor < this.input.length()) {
            listener.received("\u001b[C".getBytes(), 0, 3);
            commandCursor++;
        }
    }

    public void eraseCurrentCommand() {
        cursorEnd();
        while (this.input.length() > 0) {
            listener.received("\b \b".getBytes(), 0, 3);
            this.input.deleteCharAt(this.input.length() - 1);
        }
        commandCursor = 0;
    }

    public JsonArray sendCmd(String cmd) {
        try {
            long startTime = System.currentTimeMillis();
            JsonArray response = winRM.run(cmd);
            System.out.println("Repsonse: " + response);
            long endTime = System.currentTimeMillis();
            System.out.println("Time: " + (endTime - startTime) + " ms.");

            return response;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void sendPWD() {
        byte[] b = ("\u001b[38;5;15mPS " + winRM.run_command_output_json("pwd").get(0).getAsJsonObject().get("ToString").getAsString() + "> \u001b[38;5;11m").getBytes();
        listener.received(b, 0, b.length);
        inputMode = true;
    }
}
