/*
 * Holds which table columns carry x, y, height, offset and value data and whether the first row is
 * a header, with -1 marking a column as unset; readMaxValue scans a tab-separated file for its
 * largest third-column value.
 */
package unnamed;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class ColumnConfig
{
	public boolean hasHeader;
	public int xColumn;
	public int yColumn;
	public int heightColumn;
	public int offsetColumn;
	public int measuredColumn;
	public int calculatedColumn;
	public int totalColumn;
	
	public ColumnConfig()
	{
		this.hasHeader = false;
		this.xColumn = -1;
		this.yColumn = -1;
		this.heightColumn = -1;
		// ParsedGrid adds the offset column only when it is 0 or more, so -1 leaves it out.
		this.offsetColumn = -1;
		this.measuredColumn = -1;
		this.calculatedColumn = -1;
		this.totalColumn = -1;
	}
	
	// Returns the largest value of the third tab-separated column, or -1 if none
	public static double readMaxValue(Component parent, String fileName)
	{
		double maxValue = -1.0;
		BufferedReader reader = null; 
		try
		{
			reader = new BufferedReader(new FileReader(fileName));
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (!line.isEmpty() && !line.startsWith(";"))
				{
					try
					{
						// Lines with fewer than three fields or a non-numeric third field throw
						// and are skipped by the empty catch.
						double value = Double.parseDouble(line.split("\t")[2]);
						if (value > maxValue)
						{
							maxValue = value;
						}
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
		catch (Exception ex)
		{
			// A failure opening or reading the file shows a message, and the largest value found
			// so far is still returned.
			AppUtils.showMessage(parent, "Errore leggendo il file del campo: " + ex.toString(), "ERRORE");
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
		
		return maxValue;
	}
}
