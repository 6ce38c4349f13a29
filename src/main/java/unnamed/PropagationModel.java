package unnamed;

/**
 * Combines the values of a lower and an upper site into one attenuation factor. modelName labels
 * the variant.
 */
public abstract class PropagationModel {

    public abstract double attenuation(final DataSourceXmlParser lowerSite, final DataSourceXmlParser upperSite);

    public abstract String modelName();

}
