package com.torlelin.device.block;

import java.util.List;

/**
 * The apps the device must not open, sent to the device as JSON.
 */
public class BlockInstractions {
	private final List<String> blockedPackages;

	public BlockInstractions(List<String> blockedPackages) {
		this.blockedPackages = blockedPackages;
	}
}
