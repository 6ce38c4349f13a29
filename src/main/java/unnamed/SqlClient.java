package unnamed;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class SqlClient 
{
	private Connection connection = null;		//	Variabile di connessione al database
	
	
	/**
	 * <p>Esegue una query.</p>
	 * @param url Stringa di connessione JDBC
	 * @param query Testo della query
	 */
	public static String[][] query(String url, String query)
	{
		try
		{
			SqlClient client = null;
			try
			{
				client = new SqlClient(url);
				Statement statement;
				ResultSet resultSet;
				if ((statement = client.connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)).execute(query))
					resultSet = statement.getResultSet();
				else
				{
					client.connection.close(); 
					resultSet = null;
				}
				
				return resultSet == null ? null : toArray(resultSet);
			}
			catch(SQLException ex)			{throw new Exception("SQLException: " + ex.toString());}
			catch (ClassNotFoundException ex){throw new Exception("ClassNotFoundException: " + ex.toString());}
			finally
			{
				if (client != null) client.close();}
		}
		catch (Throwable ex) {throw sneakyThrow(ex);}
	}
	
	public static int executeUpdate(String url, String query)
	{	
		try
		{
			SqlClient client = null;
			try
			{
				client = new SqlClient(url);
				Statement statement;
				int affected = (statement = client.connection.createStatement()).executeUpdate(query);
				client.connection.close();
				return affected;
			}
			catch(SQLException ex)			{throw new Exception("SQLException: " + ex.toString());}
			catch (ClassNotFoundException ex){throw new Exception("ClassNotFoundException: " + ex.toString());}
			finally
			{
				if (client != null) client.close();
			}
		}
		catch (Throwable ex) {throw sneakyThrow(ex);}
	}
	
	private SqlClient(String connectionString) throws ClassNotFoundException, SQLException
	{		
		Class.forName("net.sourceforge.jtds.jdbc.Driver");
		connection = DriverManager.getConnection(connectionString);
	}
	
	private void close() throws SQLException
	{
		if (!connection.isClosed()) 
			connection.close();
	}
	
	private static String[] readColumnNames(ResultSet rs) throws SQLException 
	{
		if (rs == null) return null;
		ResultSetMetaData md = rs.getMetaData();
		String[] columnNames = new String[md.getColumnCount()];
		for (int i=0;i<columnNames.length;++i) columnNames[i] = md.getColumnName(i+1);
		return columnNames;
	}
	
	/**
	 * <p>Converte tutta la tabella, con intestazione, in un array di righe di stringhe</p>
	 * @param rs Tabella di dati
	 * @return Array di array di stringhe dove il primo array rappresenta le righe e ogni elemento rappresenta l'array di colonne che a sua volta
	 * e' un array di stringhe
	 */
	private static String[][] toArray(ResultSet rs) throws SQLException
	{		
		if (rs == null) return null;

		String value;										//	Valore della stringa
		List<String[]> list = new ArrayList<String[]>();	//	Lista per memorizzare le righe che saranno convertite in un array	
		String[] columnNames = readColumnNames(rs);		//	Nomi delle colonne
		list.add(columnNames);
		/* 	Memorizza adesso i valori	*/
		while (rs.next())
		{
			String[] row = new String[columnNames.length];
			for (int i=0;i<row.length;++i)
			{
				/*	Preleva la stringa di valore	*/
				value = rs.getString(i+1);
				if (value == null) value = "";
				row[i] = value.replace("\r", "").replace("\n", " - ").trim();
			}
			
			list.add(row);
		}
		
		return list.toArray(new String[list.size()][]);
	}
	
	private static boolean writeCsv(String filePath, String[][] table, String separator)
	{
		try (BufferedWriter out = new BufferedWriter(new FileWriter(filePath)))
		{
			/* Scrive le righe; i valori con separatore o virgolette vanno tra virgolette	*/
			for (String[] row : table)
				for (int column=0;column<row.length;++column)
					out.write((row[column].contains(separator) || row[column].contains("\"") ? "\"" + row[column].replace("\"", "\"\"") + "\"" : row[column])
							+ (column != row.length - 1 ? separator : "\n"));
			
		}
		catch (Exception ex)
		{
			AppUtils.showMessage("Errore scrivendo il file dei risultati:\n" + ex.toString(), "ERRORE");
			return false;
		}
		
		return true;
	}
	
	public static boolean exportQuery(String connectionString, String query, String fileName)
	{
		try
		{
			final String[][] table = query(connectionString, query);
    	return writeCsv(fileName, table, ",");
		}
		catch(Exception ex) {AppUtils.showMessage("Errore nell'esecuzione della query:\nQuery: " + query + "\nException: " + ex.toString(), "SQL Error");}
		return false;
	}
	
	/*	Rilancia l'eccezione senza doverla dichiarare	*/
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
