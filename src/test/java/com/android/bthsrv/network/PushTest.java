/*
 * Queues a CommandSendPref that sets kiosk_title as command r1, then publishes a command
 * announcement naming r1 and device command dr1 to a RabbitMQ queue named after the device id. It
 * expects the agent to post a status for dr1 and to store the pref.
 */
package com.android.bthsrv.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandSendPref;
import com.belrorel.stubserver.MdmServerStub;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A push sent to the device's RabbitMQ queue reaches the agent: here a command announcement,
 * which the agent fetches, runs and reports.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void commandPushedThroughRabbitRunsAndIsReported() throws Exception {
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        MdmServerStub server = StubServerApplication.server;
        CommandSendPref sendPref = new CommandSendPref();
        HashMap<String, Object> prefs = new HashMap<>();
        prefs.put("kiosk_title", "Foyer");
        sendPref.setPrefsMap(prefs);
        Command command = new Command(sendPref);
        command.setId("r1");
        // The command is queued before publishing, so it is already there whenever the
        // announcement is handled.
        server.queueCommand("r1", command);

        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(StubServerApplication.PUSH_HOST);
        factory.setUsername("guest");
        factory.setPassword("guest");
        try (Connection connection = factory.newConnection()) {
            Channel channel = connection.createChannel();
            String queue = ConfigManager.get().getID();
            // Declaring is idempotent when the arguments match an existing queue (durable, not
            // exclusive, not auto-delete); RabbitMQ refuses a redeclaration with other flags by
            // closing the channel with an error.
            channel.queueDeclare(queue, true, false, false, null);
            // Publishing to the default exchange, whose name is empty, routes by queue name, so
            // the message lands in the queue named by the device id.
            channel.basicPublish("", queue, null,
                    "command:{\"commandid\":\"r1\",\"devicecommandid\":\"dr1\"}".getBytes(StandardCharsets.UTF_8));
        }

        MdmServerStub.Request status = server.await("POST", "/device2/command/updatedevicecommandstatus/dr1", 30000);
        assertNotNull("the pushed command was not run", status);
        // The pref is read once the status post has arrived, with no polling.
        assertEquals("Foyer", ConfigManager.get().getString("kiosk_title", ""));
    }
}
