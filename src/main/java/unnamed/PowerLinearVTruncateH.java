package unnamed;

final class PowerLinearVTruncateH extends PropagationModel {

	/**
	 * Uses only lowerSite's firstValue, combined with both of upperSite's values and weighted by
	 * upperSite.first and upperSite.second.
	 */
	@Override
	public final double attenuation(DataSourceXmlParser lowerSite, DataSourceXmlParser upperSite) {

		// power sum
		double linearPowerLow = Math.pow(10, (lowerSite.firstValue + upperSite.firstValue) / 10.0);
		double linearPowerHigh = Math.pow(10, (lowerSite.firstValue + upperSite.secondValue) / 10.0);

		return linearPowerLow * upperSite.first + linearPowerHigh * upperSite.second;
	}

	@Override
	public final String modelName() {
		return "powerLinearVtruncateH";
	}
}
