package com.torlelin.device;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.ios.DeviceModel;
import com.torlelin.image.agent.AgentRegistry;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.cache.RemoteDevicesCache;
import com.torlelin.ios.simulator.SimulatorInfo;
import com.torlelin.logging.LogFactory;
import com.torlelin.settings.AgentSettings;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds a "devices" XML document with one "device" element per device. The shared set of serial
 * numbers already written keeps a device from being listed twice across the different sources.
 */
public class DeviceDocumentBuilder {
    
    private static Logger log = LogFactory.getLogger(DeviceDocumentBuilder.class);
    
    /**
     * Serializes as indented UTF-8 XML and keeps the XML declaration. Any transformer failure is
     * rethrown as an InternalException.
     */
    public static String toXmlString(Document document) {
        StringWriter sw;
        try {
            sw = new StringWriter();
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(document), new StreamResult(sw));
        } catch (Exception e) {
            throw new InternalException(e, "Failed to convert document to text", InternalException.INTERNAL_ERROR);
        }
        return sw.toString();
    }

    public static Document buildDevicesDocument() {
        Document document;
        // Serial numbers already written to the document; every source checks it before adding.
        HashSet<String> listedSerials = new HashSet<>();
        // Serial numbers of unreserved devices, skipped when listing local devices
        HashSet<String> keysToExclude = new HashSet<>();
        DocumentBuilder documentBuilder = null;
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        try {
            documentBuilder = builderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
        document = documentBuilder.newDocument();
        Element element = document.createElement("devices");
        document.appendChild(element);
        
        // With localReservedDevicesOnly, only managed devices that are neither offline nor
        // unreserved are listed.
        if (AgentSettings.localReservedDevicesOnly) {
            addNonOfflineDevices(element, listedSerials, keysToExclude);
        } else {
            // Local devices go in first, so a remote device whose id matches an already listed
            // serial is skipped as a duplicate.
            if (!AgentSettings.remoteDevicesOnly) {                
                addLocalDevices(element, listedSerials, keysToExclude);
            }            
           addRemoteDevices(element, listedSerials, keysToExclude);
        }
        return document;
    }

    /**
     * Adds cached cloud server devices not yet listed. It skips status "unreserved offline" (any
     * case) and any status containing "unauthorized" or "error".
     */
    private static void addRemoteDevices(Element element, HashSet<String> listedSerials, HashSet<String> keysToExclude) {
        for (com.torlelin.image.agent.remote.RemoteDevice device : RemoteDevicesCache.CACHE.getCloudServerRemoteDevices()) {
            if (AgentSettings.remoteDevicesOnly) {                
               log.debug("getAllRemoteDevicesDocument: processing device-id " + device.getDeviceId() + " from getCloudServerRemoteDevices()");
            }            
           if (listedSerials.contains(device.getDeviceId()) 
               || device.getDeviceStatus().equalsIgnoreCase("unreserved offline") 
               || device.getDeviceStatus().toLowerCase().contains("unauthorized") 
               || device.getDeviceStatus().toLowerCase().contains("error")) {
                continue;
            }
            Element deviceElement = element.getOwnerDocument().createElement("device");
            // A failure while filling the element drops only this device: the element is never
            // appended, and its id stays out of the set.
            try {
                addRemoteDevice(device, deviceElement, keysToExclude);
            } catch (Exception e) {
                log.warn("The device might be disconnect", e);
                continue;
            }
            // The source object is attached as user data so callers can map the element back to
            // it.
            deviceElement.setUserData("remote-device", device, null);
            listedSerials.add(device.getDeviceId());            
            element.appendChild(deviceElement);
        }        
    }

    /**
     * Managed devices run first, filling the set and collecting unreserved serials into
     * keysToExclude. The Android and iOS loops below skip both. The Windows Phone loop checks only
     * the set, and instead skips devices marked remote.
     */
    private static void addLocalDevices(Element element, HashSet<String> listedSerials, HashSet<String> keysToExclude) {
        addNonOfflineDevices(element, listedSerials, keysToExclude);
        for (AndroidDevice device : PlatformRegistry.getInstance().getAndroidDeviceManager().getDevices()) {
            if (listedSerials.contains(device.getSerialNumber())
                || keysToExclude.contains(device.getSerialNumber())) {
                continue;
            }
            Element deviceElement = element.getOwnerDocument().createElement("device");
            try {
                addAndroidDevice(device, deviceElement);
            } catch (Exception e) {
                log.warn("The device might be disconnect", e);
                continue;
            }
            deviceElement.setUserData("device", device, null);
            deviceElement.setAttribute("emulator", device.isEmulator() ? "true" : "false");
            listedSerials.add(device.getSerialNumber());
            element.appendChild(deviceElement);
        }
        for (com.torlelin.image.agent.iphone.iosbridge.IosBridgeDevice device : com.torlelin.image.agent.iphone.iosbridge.IosBridgeManager.getInstance().getDevices()) {
            if (listedSerials.contains(device.getSerialNumber())
                || keysToExclude.contains(device.getSerialNumber())) {
                continue;
            }
            Element deviceElement = element.getOwnerDocument().createElement("device");
            try {
                addIosDevice(device, deviceElement);
            } catch (Exception e) {
                log.warn("The device might be disconnect", e);
                continue;
            }
            deviceElement.setUserData("device", device, null);
            listedSerials.add(device.getSerialNumber());
            element.appendChild(deviceElement);
        }   
        // Simulators come after physical iOS devices, so a serial that is already listed is not
        // repeated.
        addSimulators(element, listedSerials);
        for (com.torlelin.image.agent.wp.WindowsPhoneDevice device : DeviceManager.getInstance().getWindowsPhoneDevices()) {
            if (listedSerials.contains(device.getDeviceInfo().getSerialNumber()) 
                || device.getDeviceInfo().isRemote()) {
                continue;
            }
            Element deviceElement = element.getOwnerDocument().createElement("device");
            try {
                addWpDevice(device, deviceElement);
            } catch (Exception e) {
                log.warn("The device might be disconnect", e);
                continue;
            }
            deviceElement.setUserData("device", device, null);
            deviceElement.setAttribute("emulator", device.getDeviceInfo().isEmulator() ? "true" : "false");
            listedSerials.add(device.getDeviceInfo().getSerialNumber());
            element.appendChild(deviceElement);
        }        
    }

    /**
     * Offline devices are left out entirely. Unreserved ones are not listed either, but their
     * serials go into keysToExclude so later local loops also skip them.
     */
    public static void addNonOfflineDevices(Element element, HashSet<String> listedSerials, HashSet<String> keysToExclude) {
        for (ManagedDevice device : DeviceManager.getInstance().getDevices()) {
            if (device.getReservationStatus() == ReservationStatus.Offline) {
                continue;
            }
            if (device.getReservationStatus() == ReservationStatus.Unreserved) {
                keysToExclude.add(device.getDeviceInfo().getSerialNumber());
                continue;
            }
            Element deviceElement = element.getOwnerDocument().createElement("device");
            try {
                addDeviceElement(device, deviceElement);
            } catch (Exception e) {
                log.warn("The device might be disconnect", e);
                continue;
            }
            deviceElement.setUserData("device", device, null);
            listedSerials.add(device.getDeviceInfo().getSerialNumber());
            element.appendChild(deviceElement);
        }        
    }
    
    /**
     * "added" is true only when a managed device's serial equals the remote device id exactly,
     * case-sensitive.
     */
    private static void addRemoteDevice(com.torlelin.image.agent.remote.RemoteDevice device, Element element, HashSet<String> keysToExclude) {
        DeviceGenericInfo deviceGenericInfo = DeviceInfoFactory.fromRemoteDevice(device);
        deviceGenericInfo.addToElement(element);
        element.setAttribute("remote", "true");
        boolean contains = false;

        for (ManagedDevice dev : DeviceManager.getInstance().getDevices()) {
            if (dev.getDeviceInfo().getSerialNumber().equals(device.getDeviceId())) {
                contains = true;
                break;
            }
        }
        if (contains) {            
           element.setAttribute("added", "true"); 
        } else {           
           element.setAttribute("added", "false"); 
        }
       element.setAttribute("category", device.getDeviceDetails().getDeviceCategory());
       element.setAttribute("status", device.getDeviceStatus());
       element.setAttribute("reservedtoyou", String.valueOf(device.isReservedToYou()));       
       addCommonAttributes(element, device.getDeviceId(), String.valueOf(device.getAudioSupport()));
    }
    
    /**
     * Remote managed devices get "reservedtoyou". Local ones get "category" and, for simulators,
     * the boot status, with a fixed placeholder when no simulator info is found.
     */
    public static void addDeviceElement(ManagedDevice device, Element element) {
        DeviceGenericInfo deviceGenericInfo = null;
        if (device.getDeviceInfo().isRemote()) {
            deviceGenericInfo = DeviceInfoFactory.fromRemoteManagedDevice(device);
            element.setAttribute("reservedtoyou", String.valueOf(device.isReservedToYou(false)));
            element.setAttribute("remote", "true");
        } else {
            deviceGenericInfo = DeviceInfoFactory.fromLocalManagedDevice(device);
            element.setAttribute("remote", "false");  
            element.setAttribute("category", device.getCategory().toString());
            if (DeviceManager.isSimulator(device)) {
               element.setAttribute("bootStatus", getSimulatorInfo(device).map(info -> info.status).orElse("Unkwown"));
               element.setAttribute("emulator", "true");   
            }
        }
        // Managed devices always carry added="true", unlike the unmanaged local and remote
        // entries.
        element.setAttribute("added", "true");
        deviceGenericInfo.addToElement(element);        
        addCommonAttributes(element, device.getDeviceInfo().getSerialNumber(), String.valueOf(device.getAudioSupport()));        
    }
    
    public static void addAndroidDevice(AndroidDevice device, Element element) {
        DeviceGenericInfo deviceGenericInfo = DeviceInfoFactory.fromAndroidDevice(device);
        deviceGenericInfo.addToElement(element);
        element.setAttribute("remote", "false");
        element.setAttribute("added", "false");
        // Unmanaged Android devices always report audio as "false".
        addCommonAttributes(element, device.getSerialNumber(), Boolean.FALSE.toString());
    }
    
    /**
     * Agent 0 means no agent holds the device, so used="false"; any other value marks it used.
     */
    private static void addCommonAttributes(Element element, String serialnumber, String audio) {
        int agent = AgentRegistry.getInstance().getAgentForDevice(serialnumber);
        element.setAttribute("agent", String.valueOf(agent));
        element.setAttribute("used", (agent == 0) ? "false" : "true");
        element.setAttribute("audio", audio);
    }
    
    public static void addIosDevice(com.torlelin.image.agent.iphone.iosbridge.IosBridgeDevice device, Element element) {
        DeviceGenericInfo deviceGenericInfo = DeviceInfoFactory.fromIosDevice(device);
        deviceGenericInfo.addToElement(element);
        element.setAttribute("remote", "false");
        element.setAttribute("added", "false");
        addCommonAttributes(element, device.getSerialNumber(), Boolean.FALSE.toString());
    }
    
    public static void addWpDevice(com.torlelin.image.agent.wp.WindowsPhoneDevice device, Element element) {
        DeviceGenericInfo deviceGenericInfo = DeviceInfoFactory.fromWindowsPhoneDevice(device);
        deviceGenericInfo.addToElement(element);
        element.setAttribute("remote", "false");
        element.setAttribute("added", "false");
        addCommonAttributes(element, device.getDeviceInfo().getSerialNumber(), Boolean.FALSE.toString());
    }

    /**
     * Matches the serial case-insensitively and requires status "online". If nothing matches, or
     * the lookup fails, the device is marked unavailable under the given serial.
     */
    public static void updateFromCloudServer(String serial, DeviceInfo deviceInfo) {
        try {
            Optional<CloudServerDeviceInfo> refreshedDeviceInfo = 
               CloudServerController.CONTROLLER
                .getCloudServerNonOfflineDevices()
                .stream()
                .filter(d -> deviceInfo.getSerialNumber().equalsIgnoreCase(d.getDeviceId()))
                .filter(d -> "online".equalsIgnoreCase(d.getDeviceStatus()))
                .findFirst();
            if (refreshedDeviceInfo.isPresent()) {
                deviceInfo.applyCloudServerInfo(refreshedDeviceInfo.get());                    
            } else {
                deviceInfo.markUnavailable(serial);
            }            
        } catch (Exception e) {
            deviceInfo.markUnavailable(serial);
        }
    }

    /**
     * False if either device or its info is null, or the first serial is null. Otherwise serials
     * are compared with case-sensitive equals.
     */
    public static boolean isSameDevice(ManagedDevice device1, ManagedDevice device2) {
        if (device1 == null || device2 == null) {
            return false;
        }
        if (device1.getDeviceInfo() == null || device2.getDeviceInfo() == null) {
            return false;
        }
        if (device1.getDeviceInfo().getSerialNumber() == null) {
            return false;
        }
        return device1.getDeviceInfo().getSerialNumber().equals(device2.getDeviceInfo().getSerialNumber());
    }

    /**
     * Returns {"major.minor", "patch.build"}, with missing parts defaulting to "0". Only the first
     * numeric run is used: "iOS 12.4" gives {"12.4", "0.0"} and "10.3.1" gives {"10.3", "1.0"}.
     * Input with no digit makes find() fail, and group(1) then throws IllegalStateException.
     */
    public static String[] parseOsVersion(String osVersion) {
        Pattern p = Pattern.compile("(\\d+)(?:\\.(\\d+)|)\\w*(?:\\.(\\d+)|)\\w*(?:\\.(\\d+)|)");
        Matcher matcher = p.matcher(osVersion);
        matcher.find();

        // Get Major and Minor
        String major = matcher.group(1);
        String minor="0";
        String patch="0";
        String build="0";
        if (matcher.group(2) != null) {
            minor = matcher.group(2);
        }
        
        if (matcher.group(3) != null) {
            patch = matcher.group(3);
        }
        
        if (matcher.group(4) != null) {
            build = matcher.group(4);
        }
        return new String[]{major+"."+minor, patch+"."+build};
    }
    
    /**
     * A lookup exception is logged and becomes an empty Optional, as does a null result.
     */
    private static Optional<SimulatorInfo> getSimulatorInfo(ManagedDevice device) {
        String serialNumber = device.getDeviceInfo().getSerialNumber();
        try {
            return Optional.ofNullable(DeviceManager.getInstance().getSimulatorManager().findSimulator(serialNumber));
        } catch (Exception ex) {
            log.error("Failed to get simulator info for device with Serial number: " + serialNumber, ex);
        }
        return Optional.empty();
    }
    
    /**
     * Nothing is added when simulator support is off; the pair's right side holds the reason that
     * gets logged. An exception stops further simulators, but those already appended stay in the
     * document.
     */
    private static void addSimulators(Element element, HashSet<String> listedSerials) {
        DeviceManager dm = DeviceManager.getInstance();
        Pair<Boolean, String> pair = dm.getSimulatorSupport();
        if (!pair.getLeft()) {
            log.debug("Simulator not supported - won't be added to devices list " + pair.getRight());
            return;
        }

        try {
            dm.getSimulatorManager().getSimulators().stream()
            .filter(simInfo -> !listedSerials.contains(simInfo.getSerialNumber()))
            .forEach(simInfo -> {
                log.debug("Add simulator info to document: " + simInfo.getSerialNumber());
                Element deviceElement = element.getOwnerDocument().createElement("device");
                addSimulatorDevice(simInfo, deviceElement, listedSerials);
                element.appendChild(deviceElement);                
            });
        } catch (Exception ex) {
            log.error("Error encountered while collections simulators info", ex);
        }
    }
 
    
    /**
     * The attribute gets the lower-cased serial, but the set gets the serial as given. Later
     * duplicate checks therefore use the original case.
     */
    private static void addSimulatorDevice(SimulatorInfo simulator, Element element, HashSet<String> listedSerials) {
        element.setAttribute("name", simulator.name);
        element.setAttribute("emulator", "true");
        element.setAttribute("serialnumber", simulator.getSerialNumber().toLowerCase());
        element.setAttribute("os", "ios");
        element.setAttribute("version", simulator.version);
        element.setAttribute("model", DeviceModel.convert(simulator.deviceType).toString());
        element.setAttribute("remote", "false");
        element.setAttribute("added", "false");
        // Set additional info
        element.setAttribute("used", "false");
        element.setAttribute("sessionId", "");
        element.setAttribute("bootStatus", simulator.status);
        listedSerials.add(simulator.getSerialNumber());
    }
    
}
