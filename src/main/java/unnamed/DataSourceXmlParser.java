/*
 * Reads an XML configuration into a list of data source objects. parseFile parses the document
 * with external entity and DTD loading switched off and requires the root element to be named
 * datasources. parseDataSources then calls parseDataSource for each direct datasource child. That
 * method picks a class by the type attribute and attaches one query per direct query child via
 * parseQuery. Any exception, checked or not, reaches the caller of parseFile unchanged through
 * sneakyThrow. The class also carries public numbers used by round to choose between two values.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataSourceXmlParser {
  static public List parseFile( String fileName ) {
    try {
      // Get DataSource configuration document
      File file = new File( fileName );
      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      // do not resolve external entities or DTDs
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder       docBuilder        = docBuilderFactory.newDocumentBuilder();
      Document              doc               = docBuilder.parse(file);
      // normalize merges adjacent text nodes and drops empty ones across the whole tree before any
      // text is read.
      doc.getDocumentElement().normalize();
      // Get root node and get the <datasources> element
      Node root = doc.getDocumentElement();
      if ( root.getNodeType()!=Node.ELEMENT_NODE ||
        !root.getNodeName().equals("datasources") )
        throw new Exception("Could not find the datasources element");
      return parseDataSources(root);
    } catch ( Exception e ) {
      throw sneakyThrow(e);
    }
  }

  static private List parseDataSources( Node node ) {
    java.util.List<DataSource>result = new ArrayList<>();
    // Only direct children are scanned, so a datasource element nested deeper is ignored, as are
    // text nodes and other element names.
    NodeList list = node.getChildNodes();
    for ( int i=0; i<list.getLength(); i++ )
      if ( list.item(i).getNodeType()==Node.ELEMENT_NODE && list.item(i).getNodeName().equals("datasource") )
        result.add(parseDataSource(list.item(i)));
    return result;
  }

  static private DataSource parseDataSource( Node node ) {
    try {
      NamedNodeMap attributes = node.getAttributes();
      Attr attr;
      String id = "";
      String type = "";
      String name;
      String connectionString = "";
      // These defaults apply when an attribute is absent; id and type must end up non-empty or
      // parsing fails. Attributes other than the four named ones are ignored.
      String separator = ";";
      String value;
      for ( int i=0; i<attributes.getLength(); i++ ) {
        attr = (Attr)attributes.item(i);
        value = attr.getValue();
        name  = attr.getName();
        if ( name.equals("id") )
          id = value;
        else if ( name.equals("type") )
          type = value;
        else if ( name.equals("connection_string") )
          connectionString = value;
        else if ( name.equals("separator") )
          separator = value;
      }
      if ( id.isEmpty() ) 
        throw new Exception("DataSource::id not specified");
      if ( type.isEmpty() ) 
        throw new Exception("DataSource::type not specified");
      
      DataSource ds;
      // The separator attribute is passed only to the csv type. The type equal to
      // NullDataSource.NULL.name returns that existing static instance rather than a new object,
      // so its queries are added to that one instance.
      if ( type.equals("csv") )
        ds = new CsvDataSource( id, connectionString, separator );
      else if ( type.equals("mssql" ) )
        ds = new MssqlDataSource( id, connectionString );
      else if ( type.equals("arpafvg") )
        ds = new SqlDataSource( id, connectionString );
      else if ( type.equals("exe") )
        ds = new ExeDataSource(id, connectionString );
      else if ( type.equals(NullDataSource.NULL.name ) )
        ds = NullDataSource.NULL;
      else
        throw new Exception("Unknown datasource type: "+type);
      
      NodeList list = node.getChildNodes();
      for ( int i=0; i<list.getLength(); i++ )
        if ( list.item(i).getNodeType()==Node.ELEMENT_NODE && list.item(i).getNodeName().equals("query") )
          ds.addQuery( parseQuery(list.item(i)) );
      return ds;
    } catch ( Exception e ) {
      throw sneakyThrow(e);
    }
  }

  /**
   * The id attribute must be present but may be empty, and type defaults to "select". Without an
   * sql child the sql text stays empty; a later sql child replaces an earlier one.
   */
  static private DataSourceQuery parseQuery( Node node ) {
    try {
      String id = null;
      String queryType = "select";
      NamedNodeMap attributes = node.getAttributes();
      Attr attr;
      String value;
      String attributeName;
      for ( int i=0; i<attributes.getLength(); i++ ) {
        attr = (Attr)attributes.item(i);
        value = attr.getValue();
        attributeName = attr.getName();
        if ( attributeName.equals("id") )
          id = value;
        else if ( attributeName.equals("type") )
          queryType = value;
      }
      if ( id==null )
        throw new Exception("DataSourceQuery with no ID tag");
      DataSourceQuery result = new DataSourceQuery( id , "", queryType );
      NodeList list = node.getChildNodes();
      Node item;
      String name;
      for ( int i=0; i<list.getLength(); i++ ) {
        item = list.item(i);
        if ( item.getNodeType()==Node.ELEMENT_NODE ) {
          name = item.getNodeName();
          if ( name.equals("sql") ) {
            result.sql = Cli.textOf(item);
          } else if ( name.equals("field") ) {
            attributes = list.item(i).getAttributes();
            String innerName, innerValue;
            String fieldId = "";
            String mapto = "";
            for ( int j=0; j<attributes.getLength(); j++ ) {
              attr = (Attr)attributes.item(j);
              innerValue = attr.getValue();
              innerName = attr.getName();
              if ( innerName.equals("id") )
                fieldId = innerValue;
              else if ( innerName.equals("mapto") )
                mapto = innerValue;
            }
            // Unlike the query's own id, a field's id and mapto must both be present and
            // non-empty.
            if ( fieldId.isEmpty() )
              throw new Exception("DataSourceQuery has a field with empty/no id");
            if ( mapto.isEmpty() )
              throw new Exception("DataSourceQuery has a field with empty/no mapto");
            result.columnRoles.put( fieldId, mapto );
          }
        }
      }
      return result;
    } catch ( Exception e ) {
      throw sneakyThrow(e);
    }
  }

  public double first, second;
  public double scale;
  public double firstValue, secondValue;

  // first <= second ? firstValue : secondValue
  public double round() {
    // Ties go to firstValue: first 3.0 and second 3.0 return firstValue, while first 3.1 returns
    // secondValue.
    return first <= second ? firstValue : secondValue;
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable t ) throws T {
    // The cast to T is erased, so the original exception object is thrown as is without a throws
    // clause. Callers write throw sneakyThrow(e) so the compiler sees that branch end.
    throw (T) t;
  }
}
