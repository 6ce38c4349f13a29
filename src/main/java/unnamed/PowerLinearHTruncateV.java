package unnamed;

final class PowerLinearHTruncateV extends PropagationModel {

	/**
	 * Uses only upperSite's firstValue, adds it to each of lowerSite's two values and weights the
	 * results by lowerSite.first and lowerSite.second.
	 */
	@Override
	public final double attenuation(DataSourceXmlParser lowerSite, DataSourceXmlParser upperSite) {

		double linearPowerLow = Math.pow(10, (lowerSite.firstValue + upperSite.firstValue) / 10.0);
		double linearPowerHigh = Math.pow(10, (lowerSite.secondValue + upperSite.firstValue) / 10.0);

		return linearPowerLow * lowerSite.first + linearPowerHigh * lowerSite.second;
	}

	@Override
	public final String modelName() {
		return "powerLinearHtruncateV";
	}
}
