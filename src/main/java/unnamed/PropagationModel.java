package unnamed;

/**
 * Combines the horizontal and the vertical pattern samples into one attenuation factor. modelName
 * labels the variant.
 */
public abstract class PropagationModel {

    public abstract double attenuation(final DataSourceXmlParser horizontal, final DataSourceXmlParser vertical);

    public abstract String modelName();

}
