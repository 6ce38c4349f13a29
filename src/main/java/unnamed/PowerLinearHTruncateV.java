package unnamed;

final class PowerLinearHTruncateV extends PropagationModel {

	/**
	 * Uses only g2's firstValue, adds it to each of g1's two values and weights the results by
	 * g1.first and g1.second.
	 */
	@Override
	public final double attenuation(DataSourceXmlParser g1, DataSourceXmlParser g2) {

		double e1 = Math.pow(10, (g1.firstValue + g2.firstValue) / 10.0);
		double e2 = Math.pow(10, (g1.secondValue + g2.firstValue) / 10.0);

		return e1 * g1.first + e2 * g1.second;
	}

	@Override
	public final String modelName() {
		return "powerLinearHtruncateV";
	}
}
