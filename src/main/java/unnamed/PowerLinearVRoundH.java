package unnamed;

final class PowerLinearVRoundH extends PropagationModel {

	/**
	 * g1 is reduced to round(), added to each of g2's two values, and weighted by g2.first and
	 * g2.second.
	 */
	@Override
	public final double attenuation(DataSourceXmlParser g1, DataSourceXmlParser g2) {

		double v = g1.round();

		// power sum
		double e1 = Math.pow(10, (v + g2.firstValue) / 10.0);
		double e2 = Math.pow(10, (v + g2.secondValue) / 10.0);

		return e1 * g2.first + e2 * g2.second;
	}

	@Override
	public final String modelName() {
		return "powerLinearVroundH";
	}
}
