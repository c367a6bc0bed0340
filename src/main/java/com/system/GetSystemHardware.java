/*
 * Prints hardware identifiers to standard output for a command-line query. The "info" output is
 * firmware and baseboard fields as one comma-separated line; the "mac" output is the MAC addresses
 * of interfaces as a semicolon-terminated list; a null type prints both.
 */
package com.system;

import java.util.Arrays;

import oshi.SystemInfo;
import oshi.hardware.Baseboard;
import oshi.hardware.Firmware;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;

public class GetSystemHardware {
	SystemInfo si = null;
	public GetSystemHardware(SystemInfo si) {
		this.si = si;
	}
	
	public void run(String type) {
        StringBuilder sb = new StringBuilder();
        HardwareAbstractionLayer hal = si.getHardware();
        // A null type includes both sections; an unrecognised type prints an empty line.
        if (type == null || "info".equalsIgnoreCase(type)) {
        	Firmware firmware = hal.getComputerSystem().getFirmware();
        	sb.append(firmware.getManufacturer()).append(",").append(firmware.getName()).append(",");
    		Baseboard baseboard = hal.getComputerSystem().getBaseboard();
    		sb.append(baseboard.getManufacturer()).append(",").append(baseboard.getVersion()).append(",").append(baseboard.getSerialNumber());
        }
		
        if (type == null || "mac".equalsIgnoreCase(type)) {
        	if (sb.length() > 0) {
        		sb.append("\n");
        	}
    		for (NetworkIF net : hal.getNetworkIFs()) {
    			// Interfaces with no IPv4 address print as "[]" and are skipped.
    			if ("[]".equalsIgnoreCase(Arrays.toString(net.getIPv4addr()))) {
    				continue;
    			}
    			// Colons become hyphens, and every address is followed by a semicolon.
    			sb.append(net.getMacaddr().replaceAll(":", "-")).append(";");
    		}
        }
        System.out.println(sb.toString());
	}
}
