package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CoverageGrid
{
	private double threshold;
	private double[][] min = null, max = null;		// Risultanti
	private Point2d origin = null;
	private Point2d cellSize = null;

	
	private static int loginUserId(Query datasource, String username, String password)
	{
		try
		{
			try
			{
				String[][] table = datasource.query("userid", new String[][]{{"\\$username", escapeLiteral(username)}, {"\\$password", escapeLiteral(password)}});
				return Integer.parseInt(table[1][0]);
			}
			catch (Exception ex) {throw new Exception("Username/Password errati.\nConfigurare in Configurazione->Personal->[username|password]");}
		}
		catch (Throwable ex) {throw sneakyThrow(ex);}
	}
	
	public static void setSiteState(Query datasource, String username, String password, String ids, ParereState partialState)
	{
		/*	Ricava l'id dell'utente	*/
		final int userid = loginUserId(datasource, username, password);

		/*	Decide quale flag di realizzazione usare	*/
		String state = partialState.getCode();
		String flag2Set = state.equals("A") ? "3" : (state.equals("F") ? "4" : "Flag_realizzato");
		/*	Prepara i parametri	*/
		final String date = today();
		final String[][] params = new String[][]{
				{"\\$state", state}, 			//	Nuovo stato parere
				{"\\$userid", "" + userid}, 	//	UserId 
				{"\\$date", date}, 				//	Data attuale
				{"\\$ids", ids},				//	Elenco degli id siti
				{"\\$id", ids},					//	Id singolo
				{"\\$realiz", flag2Set}			//	Se serve settare il flag di realizzo ad un valore
		};
		datasource.query("setstate_sites", params);
		datasource.query("setstate_cells", params);
	}

	public static void setSiteProto(Query datasource, String username, String password, String ids, String proto, String protodate)
	{
		/*	Ricava l'id dell'utente	*/
		final int userid = loginUserId(datasource, username, password);

		/*	Prepara i parametri	*/
		final String date = today();
		final String[][] params = new String[][]{
				{"\\$userid", "" + userid}, 	//	UserId 
				{"\\$dateproto", escapeLiteral(protodate)},	//	Data del protocollo
				{"\\$date", date}, 				//	Data attuale
				{"\\$ids", ids},				//	Elenco degli id siti
				{"\\$id", ids},					//	Id singolo
				{"\\$proto", escapeLiteral(proto)}				//	Protocollo
		};
		datasource.query("setproto_sites", params);
		datasource.query("setproto_cells", params);
	}

	
	/*	Raddoppia gli apici per l'uso all'interno di una stringa SQL	*/
	private static String escapeLiteral(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	
	private static String today() 
	{
		Date dNow = new Date();
		SimpleDateFormat ft =  new SimpleDateFormat ("yyyyMMdd");
		return ft.format(dNow);
	}
	
	public CoverageGrid(double threshold)
	{
		this.threshold = threshold;
	}

	
	/**
	 * <p>Accumula un altro campo calcolato</p>
	 * @param field Campo da accumulare
	 */
	public synchronized void accumulate(GridField field)
	{
		if (field == null) return;
		//	Controlla le dimensioni
		if (min == null)
		{
			/*	Alla prima griglia con dati alloca min e max con le sue dimensioni
			 * 	e ne memorizza gli angoli	*/	
	    	double[][] data;
			if ((data = field.getValues()) != null)
			{
				origin = field.getOrigin();
				cellSize = field.getCellSize();
				min = new double[data.length][data[0].length];
				max = new double[data.length][data[0].length];

				//	Inizializza al valore sentinella
				for (int i=0;i<min.length;++i)
					for (int j=0;j<min[0].length;++j)
						max[i][j] = min[i][j] = (double)64 * 16384.0;
			}
		}
	
		double[][] data;
		if ((data = field.getValues()) == null) 
			return;
		double height = field.getHeight();
		
		final int minRows = min.length;
		final int minCols = min[0].length;
		
		// Iterate over the values
		for (int i=0;i<minRows;++i)
			for (int j=0;j<minCols;++j) 
			{
				// Supera la soglia
				if (data[i][j] > threshold)
				{
					//	Aggiorna minimo e massimo
					if (min[i][j] == (double)64 * 16384.0 || min[i][j] > height) 	min[i][j] = height;
					if (max[i][j] == (double)64 * 16384.0 || max[i][j] < height) 	max[i][j] = height;
				}
			}	//	Ciclo per il field
	}
	
	public double[][] getMin() {return min;}
	
	public double[][] getMax() {return max;}
	
	public Point2d getOrigin() {return origin;}
	
	
	public Point2d getCellSize() {return cellSize;}
	
	/*	Rilancia l'eccezione senza doverla dichiarare	*/
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
