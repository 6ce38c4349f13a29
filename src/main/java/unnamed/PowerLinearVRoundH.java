package unnamed;

final class PowerLinearVRoundH extends PropagationModel {

	/**
	 * lowerSite is reduced to round(), added to each of upperSite's two values, and weighted by
	 * upperSite.first and upperSite.second.
	 */
	@Override
	public final double attenuation(DataSourceXmlParser lowerSite, DataSourceXmlParser upperSite) {

		double interpolationHPre = lowerSite.round();

		// power sum
		double linearPowerLow = Math.pow(10, (interpolationHPre + upperSite.firstValue) / 10.0);
		double linearPowerHigh = Math.pow(10, (interpolationHPre + upperSite.secondValue) / 10.0);

		return linearPowerLow * upperSite.first + linearPowerHigh * upperSite.second;
	}

	@Override
	public final String modelName() {
		return "powerLinearVroundH";
	}
}
