package com.allarel.web.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The MAC address check the wake-on-LAN panel runs (in the browser, as GWT translates it) before it sends.
 */
public class ValidateUtilsTest {
	@Test
	public void macTakesOneSeparatorThroughout() {
		assertTrue(ValidateUtils.validateMacAddr("02:FC:00:00:00:01"));
		assertTrue(ValidateUtils.validateMacAddr(" 02-fc-00-00-00-01 "));
		assertTrue(ValidateUtils.validateMacAddr("02FC00000001"));
		assertFalse(ValidateUtils.validateMacAddr("02:FC-00:00:00:01"));
		assertFalse(ValidateUtils.validateMacAddr("02:FC:00:00:00"));
	}
}
