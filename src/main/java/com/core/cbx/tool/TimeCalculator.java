package com.core.cbx.tool;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * This utility class calculate the running time of a list of Tasks.
 * 
 * 
 */
public class TimeCalculator extends Task {
	private final Log log = LogFactory.getLog(TimeCalculator.class);

	private final List<Task> tasks = new ArrayList<Task>();

	private String subject;

	private String outputFile;

	/**
	 * add a task.
	 * 
	 * @param task
	 */
	public void add(Task task) {
		// A task already in the list is not added again, so it runs once per execute.
		if (!tasks.contains(task)) {
			tasks.add(task);
		}
	}

	@Override
	public void execute() {
		long start = System.currentTimeMillis();

		// run all the tasks.
		if (!tasks.isEmpty()) {
			for (Task task : tasks) {
				// An exception from any task ends the loop here, so no timing line is logged or
				// written.
				task.execute();
			}
		}

		long end = System.currentTimeMillis();

		// Wall-clock time for all tasks together; start 1000 and end 3500 give "2500".
		BigDecimal cost = new BigDecimal(end - start);

		String title = getTaskName();
		if (StringUtils.isNotBlank(subject)) {
			title = subject;
		}
		StringBuilder sb = new StringBuilder(String.valueOf(title));
		sb.append(" cost ");
		sb.append(cost);
		sb.append(" ms\r\n");
		String msg = sb.toString();

		// ant log.
		getProject().log(this, msg, Project.MSG_INFO);
		// file log.
		writeMessageToFile(msg);
	}


	/**
	 * @param outputFile the outputFile to set
	 */
	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Write the output message to a file.
	 * 
	 * @param msg
	 */
	private void writeMessageToFile(String msg) {
		if (StringUtils.isNotBlank(outputFile)) {
			FileOutputStream fos = null;
			try {
				File file = new File(outputFile);
				File dir = file.getParentFile();
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}

				// Opened in append mode, so each run adds one CRLF-terminated line to the file.
				fos = new FileOutputStream(file, true);
				IOUtils.write(msg, fos);
			} catch (Exception e) {
				e.printStackTrace();
				// Write failures are only logged; they never fail the build.
				log.error("Cannot write the message [" + msg + "] to the file [" + outputFile + "]!", e);
			} finally {
				IOUtils.closeQuietly(fos);
			}
		}
	}
}
