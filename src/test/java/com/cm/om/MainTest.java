/*
 * Checks that the Spring application starts with six scheduled workers, and that the lock-file
 * helpers on Main mark a name as running until its file is removed.
 */
package com.cm.om;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor;

class MainTest {

	@Test
	void startsWithItsSixWorkersScheduled() {
		// no API here: the workers skip their runs
		System.setProperty("api.url", "http://localhost:9");
		// The context is closed at the end of the block, which stops its scheduler.
		try (ConfigurableApplicationContext context = SpringApplication.run(Main.class)) {
			assertEquals(6, context.getBean(ScheduledAnnotationBeanPostProcessor.class).getScheduledTasks().size());
		}
	}

	@Test
	void lockFileMarksARunUntilRemoved() {
		// isRunning must follow the file exactly: true after createFile and false after
		// removeFile.
		Main.createFile("test");
		assertTrue(Main.isRunning("test"));
		Main.removeFile("test");
		assertFalse(Main.isRunning("test"));
	}
}
