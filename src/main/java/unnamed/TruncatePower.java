package unnamed;

final class TruncatePower extends PropagationModel {

	/**
	 * Converts the summed first values from dB to linear. For example, -3 and -7 give -10 dB,
	 * which is 0.1.
	 */
	@Override
	public final double attenuation(DataSourceXmlParser lowerSite, DataSourceXmlParser upperSite) {

		return Math.pow(10, (lowerSite.firstValue + upperSite.firstValue) / 10.0);
	}

	@Override
	public final String modelName() {
		return "truncate";
	}
}
