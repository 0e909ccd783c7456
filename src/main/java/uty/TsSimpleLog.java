package uty;

import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.logging.impl.SimpleLog;

/**
 * The commons-logging Log that DEBUG names: SimpleLog, whose lines go to the log file in TEMPDIR.
 */
public class TsSimpleLog extends SimpleLog 
{
	public TsSimpleLog(String name) 
	{
		super(name);
	}
	protected void write(StringBuffer buffer) 
	{
		try
		{
			FileWriter fw=new FileWriter(Environment.getLogFile(),true);
			fw.write(buffer.toString()+System.lineSeparator());
			fw.close();
		}
		catch (IOException e) { super.write(buffer); }
	}
}
