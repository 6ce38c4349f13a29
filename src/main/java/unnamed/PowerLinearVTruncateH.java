package unnamed;

final class PowerLinearVTruncateH extends PropagationModel {

	/**
	 * Uses only g1's firstValue, combined with both of g2's values and weighted by g2.first and
	 * g2.second.
	 */
	@Override
	public final double attenuation(DataSourceXmlParser g1, DataSourceXmlParser g2) {

		// power sum
		double e1 = Math.pow(10, (g1.firstValue + g2.firstValue) / 10.0);
		double e2 = Math.pow(10, (g1.firstValue + g2.secondValue) / 10.0);

		return e1 * g2.first + e2 * g2.second;
	}

	@Override
	public final String modelName() {
		return "powerLinearVtruncateH";
	}
}
