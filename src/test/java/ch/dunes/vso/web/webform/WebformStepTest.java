package ch.dunes.vso.web.webform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The parameters of a web form's step, in its groups and loose.
 */
class WebformStepTest {

	@Test
	void looseParameterAddedAfterTheGroupsWereReadIsAmongTheParameters() {
		WebformStep step = new WebformStep("step");
		assertTrue(step.getParameters().isEmpty());
		WebformParameter name = new WebformParameter("name", "string");
		step.add(name);
		assertEquals(List.of(name), step.getParameters());
	}
}
