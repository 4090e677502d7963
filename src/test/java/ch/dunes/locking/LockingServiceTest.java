/*
 * Walks one lock through its lifetime. The owning client may lock again and gets the same object
 * back, while another client is refused with the owner's description in the message. A wrong
 * client cannot unlock, and once the lock is released it is gone and a second unlock fails.
 */
package ch.dunes.locking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** An object locked by one client while it edits it. */
public class LockingServiceTest {

	@Test
	public void oneOwnerAtATime() throws Exception {
		ILockingService service = new LockingService();
		LockingInfo lock = service.tryLock("wf1", "client:1", "Locked by Ann", "dunes://service.dunes.ch/Workflow?id='wf1'");
		// A repeated tryLock by the same client returns the existing lock; the new description is
		// not stored, as the description check below shows.
		assertSame(lock, service.tryLock("wf1", "client:1", "again", null));
		LockingException refused = assertThrows(LockingException.class, () -> service.tryLock("wf1", "client:2", "Bob", null));
		assertTrue(refused.getMessage().contains("Locked by Ann"));
		assertEquals("Locked by Ann", service.getLockDescription("wf1"));
		// A new LockingInfo with the same object id but another client is not accepted as the
		// owner.
		assertThrows(LockingException.class, () -> service.unlock(new LockingInfo("wf1", "client:2")));
		service.unlock(lock);
		assertFalse(service.hasLock("wf1"));
		assertEquals(0, service.getAllLockingInfo().length);
		// Unlocking an already released lock throws rather than passing silently.
		assertThrows(LockingException.class, () -> service.unlock(lock));
	}
}
