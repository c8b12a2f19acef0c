package com.torlelin.device.instrumentation.android;

import org.apache.log4j.Logger;

/**
 * Names the product an instrumentation runs for.
 */
public class ProductContext {
	private static Logger log = Logger.getLogger(ProductContext.class);

	public ProductContext(String product) {
		log.debug("Product: " + product);
	}
}
