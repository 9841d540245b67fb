/*
 * Catches an uncaught throwable and builds a plain-text report: the stack trace, the parent string
 * given at construction, and device and firmware fields read from Build. The report is appended to
 * a new millisecond-stamped file under a folder on external storage. The throwable is then passed
 * on to whichever default handler existed when this object was constructed. The constructor must
 * therefore run before the object is installed as the default handler.
 */
package com.drarivio.wallpaper;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

public class CustomExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {

	private static final String TAG = "Debugger";

	/**
	 * Captured once in the constructor; each crash is passed on to this handler after the report
	 * is written.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;

	/**
	 * Only used to add the "Root:" line to the report.
	 */
	private String parent;

	private final String LINE_SEPARATOR = "\n";

	public CustomExceptionHandler(String parent) {
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		this.parent = parent;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		Log.d(TAG, "Obs\u0142uga wyj\u0105tk\u00f3w");
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		// printStackTrace ends its output with a line break, so this line starts on a new line.
		String root = "Root: " + parent;

		// Crash report: stack trace first, then device and firmware details
		String report = "************ CAUSE OF ERROR ************\n\n";
		report += stacktrace;
		report += root;
		report += "\n";
		report += "************ DEVICE INFORMATION ***********\n";
		report += "Brand: ";
		report += android.os.Build.BRAND;
		report += "\n";
		report += "Device: ";
		report += android.os.Build.DEVICE;
		report += "\n";
		report += "Model: ";
		report += android.os.Build.MODEL;
		report += "\n";
		report += "Id: ";
		report += android.os.Build.ID;
		report += "\n";
		report += "Product: ";
		report += android.os.Build.PRODUCT;
		report += "\n";
		report += "\n************ FIRMWARE ************\n";
		report += "SDK: ";
		// The API level as a string.
		report += android.os.Build.VERSION.SDK;
		report += "\n";
		report += "Release: ";
		report += android.os.Build.VERSION.RELEASE;
		report += "\n";
		report += "Incremental: ";
		report += android.os.Build.VERSION.INCREMENTAL;
		report += "\n";

		// Written before delegating, because the default handler usually ends the process.
		saveToFile(report);

		defaultUEH.uncaughtException(t, e);
	}

	public void saveToFile(String stacktrace) {
    	File sdCard = Environment.getExternalStorageDirectory();
        // mkdirs returns false when the folder already exists; the result is ignored either way.
        File dir = new File (sdCard.getAbsolutePath() + "/drarivio/");
        dir.mkdirs();
        Date now = new Date();
        // The epoch-millisecond stamp gives each crash its own file; two crashes in the same
        // millisecond share a file and are appended.
        File myFile = new File(dir , "error_" + now.getTime() + ".txt");
        Log.d(TAG , "saving..");
        
        if(!myFile.exists())
        {
        	Log.d(TAG , "creating file..");
        	try {
        		// A failure here is only printed; the exists check below then skips writing.
        		myFile.createNewFile();
        	} 
        	catch (IOException e) {
        		e.printStackTrace();
        	}
        }

        if(myFile.exists())
        {
        	// Any error while writing is caught and dropped, so the report is lost without notice.
        	try
        	{
        		Log.d(TAG , "appending..");
        		// Append mode, with the writer using the platform default charset.
        		FileOutputStream fOut = new FileOutputStream(myFile, true);
        		
    			OutputStreamWriter myOutWriter =new OutputStreamWriter(fOut);
        		
        		myOutWriter.append(stacktrace);
        		myOutWriter.append("\r\n");
        		// Closing the writer flushes the text and also closes fOut.
        		myOutWriter.close();
        		fOut.close();
        	}
        	catch(Exception e)
        	{
        		
        	}
        }

	}
}
