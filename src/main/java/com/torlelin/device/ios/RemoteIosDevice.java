/*
 * Drives one remote iOS device through two RPC clients that reach the agent at its host:port
 * address. The device service (xcService) checks, opens and closes the connection, and the
 * automation service carries the gesture, text, dump and app commands. The constructor builds both
 * clients and then calls restartConnection, which asks the cloud server to initialize the device
 * when the connection is down. Nearly every method forwards to one client with the stored serial
 * number. Dump-related calls build a DumpBuilder from the caller's options, add size limits from
 * the user or default DumpSettings, and send it as JSON; some calls do this only when versionCheck
 * accepts (11, 3).
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosAutomationService;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.config.Settings;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.dump.DumpBuilder;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.ios.base.DumpSettings;
import com.torlelin.device.ios.base.IosDeviceApi;
import com.torlelin.image.agent.cloudserver.CloudServer;
import com.torlelin.image.agent.commands.CommandParams;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.log4j.Logger;

public class RemoteIosDevice implements IosDeviceApi {
    private static final Logger log = Logger.getLogger(RemoteIosDevice.class);
    /**
     * Device-service client, assigned in the constructor and closed by close(), by a failed
     * isAlive() or by a failed constructor.
     */
    private IosDevicesService xcService = null;
    /**
     * Automation-service client with the same lifecycle as xcService.
     */
    private IosAutomationService automationService = null;

    protected DeviceInfo deviceInfo;
    private final String serialNumber;
    private final double modelFactor;
    /**
     * Called with (11, 3) to choose whether the select, picker and alert calls send dump options;
     * what it tests is decided by the caller.
     */
    private final BiFunction<Integer, Integer, Boolean> versionCheck;
    /**
     * Default dump limits, reloaded before every use in applyDumpSettings.
     */
    private DumpSettings dumpSettings = new DumpSettings();
    /**
     * Limits filled by setParameters; once configured they are used instead of dumpSettings.
     */
    private DumpSettings userSettings = new DumpSettings();

    RemoteIosDevice(DeviceInfo deviceInfo, BiFunction<Integer, Integer, Boolean> versionCheck) {
        this.deviceInfo = deviceInfo;
        this.versionCheck = versionCheck;
        this.serialNumber = deviceInfo.getSerialNumber();
        modelFactor = calculateModelFactor(deviceInfo.getModel());

        try {
            log.info("Starting PaltielX process...");

            // The agent address must be host:port; for example name:4000 gives host name and port
            // 4000. A missing port throws ArrayIndexOutOfBoundsException and a non-numeric one
            // throws NumberFormatException, and both land in the generic catch.
            String[] s = deviceInfo.getAgentAddress().split(":");
            String host = s[0];
            int port = Integer.parseInt(s[1]);
            xcService = AgentManagementClientFactory.createIosService(host, port, 60000, deviceInfo.isAgentSecured());
            automationService = AgentManagementClientFactory.createIosAutomationService(host, port, 60000, deviceInfo.isAgentSecured());
            // Runs only after both clients exist, because it calls xcService.
            restartConnection();
        } catch (DeviceNeedsRecoveryException e) {
            // Recovery signals reach the caller unchanged.
            throw e;
        } catch (Exception e) {
            // Any other failure is logged and the clients are closed, but construction still
            // completes without rethrowing.
            log.warn("could not create remote XC connection to device: " + deviceInfo.getSerialNumber(), e);
            if (xcService != null) {
                AgentManagementClientFactory.closeClient(xcService);
            }
            if (automationService != null) {
                AgentManagementClientFactory.closeClient(automationService);
            }
        }
    }

    @Override
    public void ensureDeviceStable() {
        xcService.verifyDeviceStable(serialNumber);
    }

    @Override
    public String restartConnection() {
        log.info("Starting restart PaltielX process...");
        // The agent side is asked first; only a lost connection triggers device initialization
        // through the cloud server service for this server's id.
        boolean xcConnectionAvailable = xcService.isXCConnectionAvailable(deviceInfo.getSerialNumber());
        log.info("Is remote XC Connection alive: " + xcConnectionAvailable);
        if (!xcConnectionAvailable) {
            String servId = CloudServer.getInstance().getServerId();
            CloudServer.getInstance().getService(servId).makeSureIosDeviceInitialized(deviceInfo.getSerialNumber());
            log.info("Created remote XC connection to device: " + deviceInfo.getSerialNumber());
        }
        // Always returns null, so callers get no status string.
        return null;
    }

    @Override
    public double getModelFactor() {
        return modelFactor;
    }

    @Override
    public String getDeviceSerialNumber() {
        return serialNumber;
    }

    @Override
    public boolean isAlive() {
        try {
            // Any exception here counts as a dead connection: both clients are closed and false is
            // returned.
            return xcService.isXCConnectionAvailable(serialNumber);
        } catch (Exception e) {
            log.warn("Could not close remote XC connection to device: " + deviceInfo.getSerialNumber(), e);
            if (xcService != null) {
                AgentManagementClientFactory.closeClient(xcService);
            }
            if (automationService != null) {
                AgentManagementClientFactory.closeClient(automationService);
            }
            return false;
        }
    }

    @Override
    public String getFrontMostApp() {
        return xcService.getCurrentFrontMostApp(serialNumber);
    }

    @Override
    public void close() {
        // Both clients are closed whether or not the remote close throws; a later call connects
        // them again.
        try {
            xcService.closeXCConnection(serialNumber);
        } catch (Exception e) {
            log.warn("Could not close remote XC connection to device: " + deviceInfo.getSerialNumber(), e);
        } finally {
            if (xcService != null) {
                AgentManagementClientFactory.closeClient(xcService);
            }
            if (automationService != null) {
                AgentManagementClientFactory.closeClient(automationService);
            }
        }
    }


    @Override
    public boolean relaunchApp() {
        return automationService.launchPaltielAgain(serialNumber);
    }

    @Override
    public String getVersion() {
        return automationService.getVersion(serialNumber);
    }

    @Override
    public void click(int x, int y, boolean longTap) {
        automationService.click(serialNumber, x, y, longTap);
    }

    @Override
    public void repeatedClick(int x, int y, boolean addLocationOffset, int count, int frequency, int longTapEveryNClicks) {
        automationService.repeatedClick(serialNumber, x, y, addLocationOffset, count, frequency, longTapEveryNClicks);
    }

    @Override
    public void type(String text) {
        automationService.type(serialNumber, text);
    }

    @Override
    public void clearText(Point count) {
        automationService.clearText(serialNumber, count);
    }

    @Override
    public void closeKeyboard() {
        automationService.closeKeyboard(serialNumber);
    }

    @Override
    public void toggleKeyboard() {
        automationService.toggleKeyboardConnection(serialNumber);
    }

    @Override
    public void clearSafariCache() {
        automationService.clearSafariCache(serialNumber);
    }

    @Override
    public String dump(DumpOptions options) {
        DumpBuilder builder = options.builderFromDumpOptions();
        applyDumpSettings(builder);
        // Only the exact value "false" turns type output off; a missing property or any other
        // value leaves the builder's own choice.
        if ("false".equals(Settings.getInstance().getProperty("xcelement.type.include"))){
            builder.includeType(false);
        }
        // The finished builder is sent as JSON together with the serial number.
        return automationService.dump(serialNumber,builder.build().getAsJson());
    }

    @Override
    public void sendSwipe(int fromX, int fromY, int toX, int toY, long swipeTime, boolean extractText, int jaggedFactor) {
        automationService.sendSwipe(serialNumber, fromX, fromY, toX, toY, swipeTime, extractText, jaggedFactor);
    }

    @Override
    public void longClick(int x, int y, long duration) {
        automationService.longClick(serialNumber, x, y, duration);
    }

    @Override
    public void changeOrientation(boolean landscape) {
        automationService.changeOrientation(serialNumber, landscape);
    }

    @Override
    public String getOrientation(boolean landscape) {
        return automationService.getOrientation(serialNumber, landscape);
    }

    @Override
    public void pinch(Point c11, Point c12, Point c21, Point c22, long duration) {
        automationService.pinch(serialNumber, c11, c21, c12, c22, duration);
    }

    @Override
    public void select(String name, int x, int y, int w, int h, String subElementName, String automationType, boolean multiSelect, boolean extractText, DumpOptions options) {
        // When versionCheck accepts (11, 3), the dump options, including any limits, travel with
        // the request; otherwise the shorter call without them is used.
        if (versionCheck.apply(11, 3)) {
            DumpBuilder builder = options.builderFromDumpOptions();
            applyDumpSettings(builder);
            automationService.select(serialNumber, name, x, y, w, h, subElementName, automationType, multiSelect, extractText, builder.build().getAsJson());
        } else {
            automationService.select(serialNumber, name, x, y, w, h, subElementName, automationType, multiSelect, extractText);
        }
    }

    @Override
    public void movePickerWheelBy(String name, int x, int y, int w, int h, String subElementName, int count, String automationType, DumpOptions options) {
        // Same version split as select: dump options are sent only when versionCheck accepts (11,
        // 3).
        if (versionCheck.apply(11, 3)) {
            DumpBuilder builder = options.builderFromDumpOptions();
            applyDumpSettings(builder);
            automationService.movePickerWheelBy(serialNumber, name, x, y, w, h, subElementName, count, automationType, builder.build().getAsJson());
        } else {
            automationService.movePickerWheelBy(serialNumber, name, x, y, w, h, subElementName, count, automationType);
        }
    }

    @Override
    public String[] getPickerValues(String name, int x, int y, int w, int h, int maxValues, DumpOptions options) {
        // Same version split as select; the returned values come straight from the service.
        if (versionCheck.apply(11, 3)) {
            DumpBuilder builder = options.builderFromDumpOptions();
            applyDumpSettings(builder);
            return automationService.getPickerValues(serialNumber, name, x, y, w, h, maxValues, builder.build().getAsJson());
        } else {
            return automationService.getPickerValues(serialNumber, name, x, y, w, h, maxValues);
        }
    }

    @Override
    public void setQuality(int quality) {
        automationService.setImageQuality(serialNumber, quality);
    }

    @Override
    public String getDeviceTime() {
        return automationService.getDeviceTime(serialNumber);
    }

    @Override
    public void handleAllAlerts(Map<String, Object> options) {
        automationService.handleAllAlerts(serialNumber, options);
    }

    @Override
    public boolean didHandleAllAlerts(Map<String, Object> options, DumpOptions dumpOptions) {
        // Same version split as select; only the newer form carries the dump options.
        if (versionCheck.apply(11, 3)) {
            DumpBuilder builder = dumpOptions.builderFromDumpOptions();
            applyDumpSettings(builder);
            return automationService.didHandleAllAlerts(serialNumber, options, builder.build().getAsJson());
        } else {
            return automationService.didHandleAllAlerts(serialNumber, options);
        }
    }

    @Override
    public void setAlertsHandlingRules(Map<String, Object> options) {
        automationService.setAlertsHandlingRules(serialNumber, options);
    }

    @Override
    public void activateVoiceAssistance(String cmd) {
        automationService.activateVoiceAssistance(serialNumber, cmd);
    }

    @Override
    public void setImageRate(long rate) {
        // The long rate is narrowed to int; values above Integer.MAX_VALUE wrap around, for
        // example 2147483648 becomes -2147483648.
        automationService.setImageRate(serialNumber, (int) rate);
    }


    @Override
    public void clickVolume(boolean up){
        automationService.clickVolume(serialNumber, up);
    }

    @Override
    public void clickPower(){
        automationService.clickPower(serialNumber);
    }

    @Override
    public Dimension getScreenSize() {
        return automationService.getScreenSize(serialNumber);
    }

    /**
     * False when the first attempt (useDumpData) fails; a failure of the last attempt is thrown.
     */
    private boolean tryLaunch(String bcid, long timeoutSeconds, Map<String, Object> options,
                           boolean bringToFront, boolean useDumpData) {
        try {
            // The bringToFront argument carries the caller's relaunch flag, while useDumpData is
            // the retry marker chosen by launch.
            automationService.launch(serialNumber, bcid, timeoutSeconds, options,bringToFront,useDumpData);
        } catch (RuntimeException e) {
            if (!useDumpData) {
                throw e;
            }
            return false;
        }
        return true;
    }

    @Override
    public void launch(String bcid, long timeoutSeconds, CommandParams params) {
        // The "relaunch" parameter is passed on as the bringToFront argument of tryLaunch, not as
        // useDumpData.
        boolean useDumpData = params.getBoolean("relaunch");
        // At most two attempts; only the first one passes 'true' as the last flag
        int attemptThreshold = 0;
        // attemptCount runs 1, then 0. A failed first attempt returns false, so the second one
        // runs, and its failure is thrown.
        for (int attemptCount = attemptThreshold + 1; attemptCount >= 0; attemptCount--) {
            // On the first pass attemptCount is 1, so useDumpData is true and a failure yields
            // false. On the second pass it is 0, so a failure is thrown, and the loop ends only by
            // success or exception.
            boolean success = tryLaunch(bcid, timeoutSeconds, params.toMap(), useDumpData, attemptCount > 0);
            if (success) {
                return;
            }
        }
    }

    @Override
    public String getFrontMostAppDisplayName() {
        return automationService.getFrontMostAppDisplayName(serialNumber);
    }

    @Override
    public void setImageScaleFactor(int factor) {
        automationService.setImageScaleFactor(serialNumber, factor);
    }

    @Override
    public void performGesture(String name, int duration) {
        automationService.performGesture(serialNumber, name, duration);
    }


    @Override
    public void home() {
        automationService.home(serialNumber);
    }

    @Override
    public void doubleHome() {
        automationService.doubleHome(serialNumber);
    }

    @Override
    public String getLocalWiFiAddress() {
        return automationService.getLocalWiFiAddress(serialNumber);
    }

    @Override
    public String getDeviceLockStatus() {
        return automationService.getDeviceLockStatus(serialNumber);
    }


    @Override
    public boolean ping() {
        // Same check as isAlive, but failures propagate instead of closing the clients.
        return xcService.isXCConnectionAvailable(serialNumber);
    }

    @Override
    public void setParameters(String paramsStr) {
        // The parsed values land in userSettings, which applyDumpSettings then prefers on every
        // dump-related call.
        this.userSettings.setParameters(paramsStr);
    }

    // User-set dump limits take precedence over the default ones
    private void applyDumpSettings(DumpBuilder builder) {
        // Reloaded on each call, so changes to the default settings take effect without recreating
        // the device; if neither set is configured, no limit options are added.
        dumpSettings.reload();
        if (userSettings.isConfigured()) {
            setDumpLimits(builder, userSettings);
        } else if (dumpSettings.isConfigured()) {
            setDumpLimits(builder, dumpSettings);
        }
    }

    private void setDumpLimits(DumpBuilder builder, DumpSettings settings) {
        // Each limit becomes a string by concatenation, for example a depth of 5 becomes "5".
        builder.addOption("maxDepth", settings.getMaxDepth() + "");
        builder.addOption("maxArrayCount", settings.getMaxArrayCount() + "");
        builder.addOption("maxChildren", settings.getMaxChildren() + "");

        builder.addOption("traverseFromParentsToChildren", settings.getTraverseFromParentsToChildren() + "");
    }
}
