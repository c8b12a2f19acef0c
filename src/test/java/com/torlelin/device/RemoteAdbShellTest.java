/*
 * Runs RemoteAdbShell through an AgentStandIn that serves AgentManagementService, reached by a
 * connection registered under the name agent-1. Commands must bring back the device's answers: SDK
 * 28, empty output for a push, and the file's digest. Once the connection is removed, execute
 * returns null. try-with-resources closes the agent even when an assertion fails.
 */
package com.torlelin.device;

import static org.junit.Assert.*;

import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.image.agent.remote.RemoteAgentConnection;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import standin.AgentManagementStandIn;
import standin.AgentStandIn;
import standin.DeviceStandIn;

public class RemoteAdbShellTest {

	@Test
	public void runsAdbThroughTheAgentAndPushesToTheDevice() throws Exception {
		System.setProperty("app.dir", new File("stubs").getAbsolutePath());
		String serial = "standin-remote";
		new File(System.getenv("ADB_STANDIN_DIR"), "devices/" + serial).mkdirs();
		try (AgentStandIn agent = new AgentStandIn()) {
			agent.register(AgentManagementService.class, new AgentManagementStandIn());
			RemoteAgentConnections.getInstance().addConnection("agent-1",
					new RemoteAgentConnection(agent.getHost(), agent.getPort(), false));
			RemoteAdbShell shell = new RemoteAdbShell(serial, "agent-1", new AndroidDevice(DeviceStandIn.create(serial)));
			assertEquals("28", shell.execute("shell", "getprop", "ro.build.version.sdk").trim());

			File file = File.createTempFile("pushed", ".txt");
			Files.write(file.toPath(), "data".getBytes());
			assertEquals("", shell.execute("push", file.getPath(), "/sdcard"));
			// The digest must appear in what md5 prints on the device, so the pushed bytes arrived
			// unchanged.
			assertTrue(shell.execute("shell", "md5", "/sdcard/" + file.getName()).contains("8d777f385d3dfec8815d20f7496026dc"));
			RemoteAgentConnections.getInstance().removeConnection("agent-1");
			assertNull(shell.execute("shell", "getprop"));
		}
	}
}
