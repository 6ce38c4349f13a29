/*
 * Lets the user pick municipalities and an output folder, then runs a fixed sequence of named
 * queries on the given Query source. loadMunicipalities fills the selection list from the
 * "listmunicipalities" query. Before each export query, buildParams puts the quoted names, the
 * GDAL path and the folder into the placeholder pairs. Instances only hold propagation settings
 * fixed at construction and expose them through getters; the static export path does not use them.
 */
package unnamed;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

public class MunicipalityExport
{
	private final PropagationModel interpolation;
	private final boolean gainFromAntenna;
	private final int minCellPositionGrouping;
	private final String attenuation;
	private final double wallAttenuation;
	private final double minField;
	private String frequencyAttenuation;
	
	
	private static List loadMunicipalities(Query datasource, Settings config)
	{
		final List list = new ArrayList();
		try
		{
			// Only the GDAL entry matters here, because the municipality list and the folder are
			// passed as empty strings.
			String[][] table = datasource.query("listmunicipalities", buildParams("", "", config));
			if (table != null)
			{
				// Rows up to and including the first one whose first cell starts with "--" are
				// skipped: rows ["x", "--", "A", "B"] give [A, B].
				boolean foundHeader = false;
				for (String[] row : table)
				{
					if (foundHeader)
						list.add(row[0].trim());
					else //	First, search for start comment
						if (row[0].startsWith("--"))
							foundHeader = true;
				}
				/* Se non lo trova mette tutto	*/
				if (!foundHeader)
					for (String[] row : table)
						list.add(row[0].trim());
			}
		}
		catch (Exception ex) {AppUtils.showMessage(ex.toString(), "ERROR Get Municipalities List");}
		return list;
	}
	
	public static void exportMunicipalities(Query datasource, Settings config)
	{
		final List municipalities = loadMunicipalities(datasource, config);
		if (municipalities.size() == 0)
			return;
		
		/*	Mostra la lista dei comuni da selezionare	*/
		JList list = new JList(municipalities.toArray(new String[0]));
		// JList allows multi-interval selection by default, so any set of names can be chosen.
		int choice = JOptionPane.showConfirmDialog(null, new JScrollPane(list), "Choose municipalities", JOptionPane.OK_CANCEL_OPTION);
		if (choice != JOptionPane.OK_OPTION)
			return;
		final List selected = selectedValues(list);
		if (selected == null || selected.isEmpty())
			return;
		
		/*	Prende la cartella di output	*/
		String folder = AppUtils.chooseSaveDirectory("Select output folder", (Component) null);
		if (folder.isEmpty())
			return;
		
		try
		{
			// The names go into the queries as one comma-separated SQL list of quoted strings.
			final String quotedNames = joinQuoted(selected);
			String[][] params = buildParams(quotedNames, folder, config);
			// The queries run in this order with the same parameters, and an exception at any step
			// stops all later ones, so dtm_convert only runs after municipality_dtm has succeeded.
			Grid.deleteDataFiles(folder);
			datasource.query("municipality_buildings", params);
			datasource.query("municipality_catasto", params);
			datasource.query("municipality_lines", params);
			datasource.query("municipality_gronde", params);
			datasource.query("municipality_points", params);
			datasource.query("municipality_text", params);
			datasource.query("municipality_dtm", params);
			datasource.query("dtm_convert", params);
		}
		catch(Exception ex)
		{
			AppUtils.showMessage("Error executing Municipality Query:\n" + ex.toString(), "ERROR");
		}
	}
		

	/**
	 * Doubles each single quote inside a name: ["Roma", "L'Aquila"] gives 'Roma','L''Aquila', and
	 * an empty list gives "".
	 */
	private static String joinQuoted(List list)
	{
		final StringBuilder sb = new StringBuilder();
		for (int i=0,count=list.size();i<count;++i)
		{
			if (i > 0) sb.append(",");
			sb.append("'").append(((String)list.get(i)).replace("'","''")).append("'");
		}
		return sb.toString();
	}
	
	/**
	 * The GDAL path always ends with the separator, and every backslash in it and in the folder is
	 * doubled: C:\gdal becomes C:\\gdal\\.
	 */
	private static String[][] buildParams(String municipalities, String folder, Settings config)
	{
		/*	Prepara il path di GDAL terminato dal separatore	*/
		String gdal = (config.gdalPath.endsWith(AppUtils.fileSeparator) ? config.gdalPath : config.gdalPath + AppUtils.fileSeparator);
		return new String[][]{
				{"\\$municipalities", municipalities}, 
				{"\\$gdal", gdal.replace("\\", "\\\\")}, 
				{"\\$path", folder.replace("\\", "\\\\")}
		};
	}
	
	
	/**
	 * Scans only from the lowest to the highest selected index, testing each one: a selection of 1
	 * and 3 checks 1, 2 and 3 and returns the items at 1 and 3; with no selection it returns an
	 * empty list.
	 */
	private static List selectedValues(JList list)
	{
		/*	Raccoglie gli elementi selezionati tra l'indice minimo e quello massimo	*/
		final ListSelectionModel selectionModel = list.getSelectionModel();
		final ListModel model = list.getModel();
		final int iMin = selectionModel.getMinSelectionIndex();
		final int iMax = selectionModel.getMaxSelectionIndex();
    if ((iMin < 0) || (iMax < 0))
    	return Collections.emptyList();
    final List selectedItems = new ArrayList();
    for (int i=iMin; i<=iMax; i++)
    	if (selectionModel.isSelectedIndex(i)) 
    		selectedItems.add((String)model.getElementAt(i));
    return selectedItems;
	}
	
	
	
	
	/**
	 * minCellPositionGrouping is copied from config here, so later changes to config do not reach
	 * this instance.
	 */
	public MunicipalityExport(Settings config, PropagationModel interpolation, boolean gainFromAntenna, boolean simForCell, String attenuation, double minField, String frequencyAttenuation, double wallAttenuation)
	{
		this.interpolation = interpolation;
		this.gainFromAntenna = gainFromAntenna;
		this.minCellPositionGrouping = config.minCellPositionGrouping;
		this.attenuation = attenuation;
		this.wallAttenuation = wallAttenuation;
		this.minField = minField;
		this.frequencyAttenuation = frequencyAttenuation;
	}

	/**
	 * @return the interpolation
	 */
	public PropagationModel getInterpolation() {return interpolation;}


	/**
	 * @return the gainFromAntenna
	 */
	public boolean isGainFromAntenna() {return gainFromAntenna;}

	/**
	 * @return the minCellPositionGrouping
	 */
	public int getMinCellPositionGrouping() {return minCellPositionGrouping;}

	/**
	 * @return the attenuation
	 */
	public String getAttenuation() {return attenuation;}

	/**
	 * @return the wallAttenuation
	 */
	public double getWallAttenuation() {return wallAttenuation;}

	/**
	 * @return the minField
	 */
	public double getMinField() {return minField;}
	
	/**
	 * Only a strictly positive minField counts; zero or a negative value means none is set.
	 */
	public boolean hasMinField()
	{
		return this.minField > 0 ? true : false;
	}

	/**
	 * @return the frequencyAttenuation
	 */
	public String getFrequencyAttenuation() {return frequencyAttenuation;}
}
