package com.android.bthsrv.ws;

import com.belrorel.agent.commons.tools.JsonTools;
import com.belrorel.agent.commons.ws.WSConnectionSession;
import com.belrorel.agent.commons.ws.WSTerminalSessionBase;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.bellalia.common.tools.android.ProcessOutput;
import org.bellalia.common.tools.android.ProcessTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The remote terminal of one channel session: the "command" of each terminal message runs in a
 * shell, one after another, as ProcessTools runs commands, and its output goes back to the browser
 * as a map (command, stdout, stderr).
 */
public class WSTerminalSession extends WSTerminalSessionBase {
    static Logger log = LoggerFactory.getLogger(WSTerminalSession.class);

    private final WSConnectionSession session;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // the command running now: close() ends it
    private volatile Process process;

    public WSTerminalSession(WSConnectionSession session) {
        this.session = session;
    }

    @Override
    public void handleTerminalMsg(HashMap hashMap) {
        String command = (String) hashMap.get("command");
        if (StringUtils.isEmpty(command)) {
            return;
        }
        executor.execute(() -> {
            try {
                process = ProcessTools.startAsRoot(command);
                if (executor.isShutdown())
                    process.destroy();
                ProcessOutput output = ProcessTools.getOutput(process);
                HashMap<String, Object> reply = new HashMap<>();
                reply.put("command", command);
                reply.put("stdout", output.stdout);
                reply.put("stderr", output.stderr);
                session.getWs().sendText(JsonTools.get().ObjToString(reply));
            } catch (Exception e) {
                log.error("", e);
            }
        });
    }

    @Override
    public void close() {
        executor.shutdownNow();
        Process running = process;
        if (running != null)
            running.destroy();
    }
}
