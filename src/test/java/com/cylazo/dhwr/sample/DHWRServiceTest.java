/*
 * Tests DHWRService against the DHWR stub engine, which names each stroke by its shape, so each
 * expected result can be worked out by hand from the points given.
 */
package com.cylazo.dhwr.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DHWRServiceTest {
	/**
	 * A new service with English as its only language.
	 */
	private static DHWRService english() {
		DHWRService service = new DHWRService();
		service.setMode(new ArrayList<Language>(List.of(Language.TYPE_ENGLISH)));
		return service;
	}

	@Test
	public void recognizesEachStrokeOfTheInk() {
		DHWRService service = english();
		// The argument 1 is passed through unchanged; the stub accepts it because a language is
		// set.
		assertTrue(service.setAttribute(1));
		service.addPoint((short) 0, (short) 40);
		service.addPoint((short) 40, (short) 0);
		// A stroke rising to the right from (0,40) to (40,0): dx is 40 and dy is -40, so the stub
		// names it "/"; the falling stroke below gives "\".
		service.endStroke();
		service.addPoint(0, 0);
		service.addPoint(40, 40);
		service.endStroke();
		assertEquals(2, service.getInkCounter());
		assertEquals("/ \\ , ", service.recognize());
		service.clearInk();
		assertEquals(0, service.getInkCounter());
	}

	@Test
	public void recognizeGivesNothingWithoutInkOrAttribute() {
		DHWRService service = english();
		// With no ink the stub returns its no-ink code, so the result is empty; after close() it
		// has no setting, so a stroke still gives nothing.
		service.setAttribute(1);
		assertEquals("", service.recognize());

		service.close();
		service.addPoint(5, 5);
		service.endStroke();
		assertEquals("", service.recognize());
	}

	@Test
	public void setAttributeRefusesNoLanguage() {
		DHWRService service = new DHWRService();
		service.setMode(new ArrayList<Language>());
		// With no language added, the stub's SetAttribute refuses, so this is false.
		assertFalse(service.setAttribute(1));
	}

	@Test
	public void convertGestureNamesKnownCodesOnly() {
		DHWRService service = new DHWRService();
		assertEquals("Gesture Return", service.convertGesture((byte) 5));
		assertEquals("", service.convertGesture((byte) 4));
	}
}
