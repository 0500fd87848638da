package com.lannedor.market.support;

import com.lannedor.util.AppUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.acra.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * Writes ACRA's crash report to crash.log in the application's root directory, the file the
 * crash notification attaches to its mail.
 */
public class MyCrashSender implements ReportSender {

	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		try {
			FileOutputStream out = new FileOutputStream(new File(AppUtil.getRootDirectory(), "crash.log"));
			try {
				report.store(out, "CanDo crash report");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new ReportSenderException("crash.log could not be written", e);
		}
	}
}
