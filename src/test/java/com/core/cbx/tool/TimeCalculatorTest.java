/*
 * Tests a timing Ant task by running targets from build files and matching the captured log and
 * output file against regular expressions. Each test builds its own Project through load, which
 * hands the output path to the build as the user property "out". All console output goes into one
 * in-memory buffer, which log flattens before matching.
 */
package com.core.cbx.tool;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.taskdefs.Echo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TimeCalculatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ByteArrayOutputStream log = new ByteArrayOutputStream();

	/**
	 * init must run before configureProject so the built-in tasks such as echo are defined when
	 * the build file is parsed.
	 */
	private Project load(String buildFile, File out) {
		Project project = new Project();
		project.setUserProperty("out", out.getPath());
		DefaultLogger logger = new DefaultLogger();
		logger.setOutputPrintStream(new PrintStream(log, true));
		logger.setMessageOutputLevel(Project.MSG_INFO);
		project.addBuildListener(logger);
		project.init();
		ProjectHelper.configureProject(project, new File(buildFile));
		return project;
	}

	/**
	 * Collapsing every whitespace run to one space lets one regex span the logger's line breaks
	 * and padding.
	 */
	private String log() {
		return log.toString().replaceAll("\\s+", " ");
	}

	@Test
	public void timesNestedTasksAndAppendsOneLinePerRun() throws Exception {
		File out = new File(tmp.getRoot(), "a/b/times.txt");
		Project project = load("example/build.xml", out);
		project.executeTarget("run");
		project.executeTarget("run");
		// The greeting time must have three or more digits with no leading zero, so "greeting cost
		// 105 ms" matches but "greeting cost 99 ms" fails.
		assertTrue(log(), log().matches(".*run: \\[echo\\] one \\[echo\\] two \\[timecalculator\\] greeting cost [1-9]\\d{2,} ms "
				+ "\\[echo\\] three \\[timecalculator\\] timecalculator cost \\d+ ms "));
		// Each of the two runs adds one CRLF-ended line to the file.
		assertTrue(FileUtils.readFileToString(out, "UTF-8").matches("(greeting cost \\d+ ms\r\n){2}"));
	}

	@Test
	public void blankSubjectUsesTaskNameAndATaskAddedTwiceRunsOnce() {
		Project project = load("src/test/resources/cases.xml", tmp.getRoot());
		project.executeTarget("blank");
		TimeCalculator calculator = (TimeCalculator) project.createTask("timecalculator");
		Echo echo = (Echo) project.createTask("echo");
		echo.setMessage("once");
		calculator.add(echo);
		// The same echo is added twice, yet the expected log shows "once" only one time.
		calculator.add(echo);
		calculator.execute();
		assertTrue(log(), log().matches(" blank: \\[echo\\] x \\[timecalculator\\] timecalculator cost \\d+ ms "
				+ "\\[echo\\] once \\[timecalculator\\] timecalculator cost \\d+ ms "));
	}

	@Test
	public void failingTaskStopsTheBuildButUnwritableFileDoesNot() {
		File out = new File(tmp.getRoot(), "times.txt");
		Project project = load("src/test/resources/cases.xml", out);
		// Only the exception message is checked, after which the file must be absent and no cost
		// line logged.
		assertEquals("boom", assertThrows(BuildException.class, () -> project.executeTarget("fail")).getMessage());
		assertFalse(out.exists());
		assertFalse(log(), log().contains("cost"));
		project.executeTarget("dir");
		assertTrue(log(), log().contains("[timecalculator] timecalculator cost"));
	}
}
