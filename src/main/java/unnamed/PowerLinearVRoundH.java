package unnamed;

final class PowerLinearVRoundH extends PropagationModel {

	/**
	 * horizontal is reduced to round(), added to each of vertical's two values, and weighted by
	 * vertical.first and vertical.second.
	 */
	@Override
	public final double attenuation(DataSourceXmlParser horizontal, DataSourceXmlParser vertical) {

		double interpolationHPre = horizontal.round();

		// power sum
		double linearPowerLow = Math.pow(10, (interpolationHPre + vertical.firstValue) / 10.0);
		double linearPowerHigh = Math.pow(10, (interpolationHPre + vertical.secondValue) / 10.0);

		return linearPowerLow * vertical.first + linearPowerHigh * vertical.second;
	}

	@Override
	public final String modelName() {
		return "powerLinearVroundH";
	}
}
