package com.android.bthsrv.services;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.android.bthsrv.Manager;
import com.android.bthsrv.triggers.CommonTriggerManager;
import com.bellalia.mdmlauncher.LauncherManager;
import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.agent.commons.commands.CommandsManagerBase;
import com.belrorel.agent.commons.services.CommonTriggerManagerBase;
import com.belrorel.agent.commons.tools.JsonTools;
import com.belrorel.agent.commons.tools.ResetEvent;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandData;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.MultiUsersManager;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.UserInfo;

public class CommandsManager extends CommandsManagerBase {
    static Logger log = LoggerFactory.getLogger(CommandsManager.class);

    private final static String COMMAND_INTENT_STATUS_SUCCESS = "success";
    private final static String COMMAND_INTENT_STATUS_FAILURE = "failure";


    private CommandsManager() {

    }

    @Override
    public void init(ManagerBase manager, CommonTriggerManagerBase iTriggerManager) {
        super.init(manager, iTriggerManager);
        MultiUsersManager.get().multiUserManagerInitDone.addObserver((observable, o) -> {
            try {

                CommonTriggerManager.get().checkForPendingUserStopCommands();
            } catch (Exception e) {
                log.error("failed to check for pending user stop commands, reason: " + e);
            }
        });
        MultiUsersManager.get().onGoingToForeground.addObserver((observable, o) -> {
            try {

                CommonTriggerManager.get().checkForPendingUserStopCommands();
            } catch (Exception e) {
                log.error("failed to check for pending user stop commands, reason: " + e);
            }
        });
        LauncherManager.get().onDoCommandEvent.addObserver((observable, o) -> this.handleCommandIntent((Bundle) o));
    }

    public static CommandsManager get() {
        return Holder.INSTANCE;
    }

    @Override
    public void onPreReboot(CommandAndDeviceCommandId aCommandAndDeviceCommandId) throws IOException {
        WorkflowCommandHandler.get().onPreReboot(aCommandAndDeviceCommandId);
    }

    @Override
    public boolean preHandleCommand(CommandAndDeviceCommandId arrivedCommand) throws Exception {
        if (arrivedCommand != null)
            return OEMManager.get().preHandleCommand(arrivedCommand.getDeviceCommandID(), arrivedCommand.getCommand(), false);
        return false;
    }


    @Override
    protected void afterStartStopCommand(String command, boolean state) {
        try {
            super.afterStartStopCommand(command, state);
            if (ProcessTools.system) {
                List<UserInfo> userList = MultiUsersManager.getUserList();
                if (userList.size() > 1) {
                    for (UserInfo userInfo : userList) {
                        try {
                            if (userInfo.getId() == ProcessTools.currentUserID) {
                                continue;
                            }
                            String key = "stop_command_d_" + userInfo.getId() + "_d_" + command;
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext);
                            prefs.edit().putBoolean(key, !state).commit();

                        } catch (Exception e) {
                            log.error("failed to call StartStopCommand on other users", e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("failed to call StartStopCommand on other users", e);
        }
    }

    @Override
    public void handleArrivedCommand(String deviceCommandID, Command command, boolean isTriggerMode, HashMap commandPushMap) throws IOException {
        boolean handled;
        try {
            handled = OEMManager.get().preHandleCommand(deviceCommandID, command, isTriggerMode);
        } catch (Exception e) {
            reportFailure(deviceCommandID, e);
            return;
        }
        if (handled)
            return;
        super.handleArrivedCommand(deviceCommandID, command, isTriggerMode, commandPushMap);

    }

    public HashMap handleInternalCommandIntentSync(Bundle intent) {
        ResetEvent resetEvent = new ResetEvent(false);
        CommandIntentSyncRunner commandIntentSyncRunner = new CommandIntentSyncRunner(intent, resetEvent);
        long waitTime = 25000;
        if (intent != null) {
            if (intent.containsKey("waitTime")) {
                try {
                    String waitStr = intent.getString("waitTime", "25000");
                    if (StringUtils.isNotEmpty(waitStr)) {
                        waitTime = Long.parseLong(waitStr);
                    }
                } catch (Exception e) {
                    log.error("", e);
                }
            }

        }
        Manager.get().threadExecutor.execute(commandIntentSyncRunner);
        try {
            boolean wait = resetEvent.waitOne(waitTime);
            log.debug("after process command intent, wait =  " + wait);
        } catch (Exception e) {
            log.error("", e);
        } finally {
            HashMap result = commandIntentSyncRunner.getResult();
            if (result == null) {
                result = new HashMap();
                result.put("status", COMMAND_INTENT_STATUS_FAILURE);
                result.put("reason", "command failed");
            }
        }
        HashMap result = commandIntentSyncRunner.getResult();
        if (result == null) {
            result = new HashMap();
            result.put("status", COMMAND_INTENT_STATUS_FAILURE);
            result.put("reason", "command failed");
        }
        return result;
    }

    private CommandAndDeviceCommandId getCommandAndDeviceCommandId(Command command, String deviceCommandId) {
        CommandAndDeviceCommandId commandAndDeviceCommandId = new CommandAndDeviceCommandId();
        commandAndDeviceCommandId.setCommand(command);
        commandAndDeviceCommandId.setDeviceCommandID(deviceCommandId);
        return commandAndDeviceCommandId;
    }

    class CommandIntentSyncRunner implements Runnable {
        private Bundle commandBundle;
        private ResetEvent resetEvent;
        private HashMap result;

        public CommandIntentSyncRunner(Bundle commandBundle, ResetEvent resetEvent) {
            this.commandBundle = commandBundle;
            this.resetEvent = resetEvent;
        }

        @Override
        public void run() {

            try {
                result = handleCommandSync(commandBundle);

            } catch (Exception e) {
                String reason = String.format("failed handle command, reason: %s", e.getMessage());
                log.error("command action failed, reason: " + reason);
                result = new HashMap();
                result.put("status", COMMAND_INTENT_STATUS_FAILURE);
                result.put("reason", reason);
            } finally {
                if (resetEvent != null)
                    resetEvent.set();
            }
        }

        public HashMap getResult() {
            return result;
        }


    }

    private HashMap handleCommandSync(Bundle commandBundle) {
        HashMap result = new HashMap();
        if (commandBundle == null) {
            log.warn("command bundle is null");
            result.put("status", COMMAND_INTENT_STATUS_FAILURE);
            result.put("reason", "extra data is empty");
            return result;
        }
        String commandData = commandBundle.getString("commandData", null);
        if (StringUtils.isEmpty(commandData)) {
            log.warn("command data is empty");
            result.put("status", COMMAND_INTENT_STATUS_FAILURE);
            result.put("reason", "command is empty");
            return result;
        }
        Command command = new Command();
        command.setId("agent_internal_command");
        CommandData parsedCommandData;
        try {
            parsedCommandData = JsonTools.get().StrToObj(commandData, CommandData.class);
            command.setCommandData(parsedCommandData);
        } catch (Exception e) {
            log.error("", e);
            result.put("status", COMMAND_INTENT_STATUS_FAILURE);
            result.put("reason", "failed to parse command data");
            return result;
        }
        try {
            boolean handled = OEMManager.get().preHandleCommand(command.getId(), command, false);
            if (handled) {
                result.put("status", COMMAND_INTENT_STATUS_SUCCESS);
                return result;
            }
        } catch (Exception e) {
            String reason = String.format("failed handle command, reason: %s", e.getMessage());
            log.error("", reason);
            result.put("status", COMMAND_INTENT_STATUS_FAILURE);
            result.put("reason", reason);
            return result;
        }
        CommandAndDeviceCommandId arrivedCommand = getCommandAndDeviceCommandId(command, command.getId());
        if (command.getTrigger() != null) {
            try {
                handleTriggeredCommand(command, false, arrivedCommand);
                if (arrivedCommand.reportedFailure != null) {
                    String reason = String.format("failed handle command, reason: %s", arrivedCommand.reportedFailure.getMessage());
                    log.error("", reason);
                    result.put("status", COMMAND_INTENT_STATUS_FAILURE);
                    result.put("reason", reason);
                } else {
                    result.put("status", COMMAND_INTENT_STATUS_SUCCESS);
                }
                return result;
            } catch (Exception e) {
                String reason = String.format("failed handle command, reason: %s", e.getMessage());
                log.error("", reason);
                result.put("status", COMMAND_INTENT_STATUS_FAILURE);
                result.put("reason", reason);
            }
        }
        try {
            log.debug("do command");
            notifyDoCommand(arrivedCommand);
        } finally {
            if (arrivedCommand.reportedFailure == null) {
                log.debug("command success");
                result.put("status", COMMAND_INTENT_STATUS_SUCCESS);
            } else {
                String reason = arrivedCommand.reportedFailure.getMessage();
                log.debug("command failed, reason: " + reason);
                result.put("status", COMMAND_INTENT_STATUS_FAILURE);
                result.put("reason", reason);
            }
        }
        return result;
    }

    public void handleCommandIntent(Bundle intent) {

        try {
            String commandData = intent.getString("commandData", null);
            if (StringUtils.isEmpty(commandData)) {
                log.warn("command data is empty");
                return;
            }
            Manager.get().threadExecutor.execute(new CommandIntentRunner(commandData));
        } catch (Exception e) {
            log.error("failed handle command intent");
        }
    }

    public static class CommandIntentRunner implements Runnable {
        private String commandDataStr;

        public CommandIntentRunner(String commandDataStr) {
            this.commandDataStr = commandDataStr;
        }

        @Override
        public void run() {


            try {
                Command command = new Command();
                command.setId("agent_internal_command");
                CommandData commandData = JsonTools.get().StrToObj(commandDataStr, CommandData.class);
                command.setCommandData(commandData);
                CommandsManager.get().handleArrivedCommand("agent_internal_command", command, false);
            } catch (Exception e) {
                log.error("receive command action failed, reason: " + e);
            }
        }

    }

    public static class Holder {
        static final CommandsManager INSTANCE = new CommandsManager();
    }

}
