package unnamed;

final class PowerLinearVTruncateH extends PropagationModel {

	/**
	 * Uses only horizontal's firstValue, combined with both of vertical's values and weighted by
	 * vertical.first and vertical.second.
	 */
	@Override
	public final double attenuation(DataSourceXmlParser horizontal, DataSourceXmlParser vertical) {

		// power sum
		double linearPowerLow = Math.pow(10, (horizontal.firstValue + vertical.firstValue) / 10.0);
		double linearPowerHigh = Math.pow(10, (horizontal.firstValue + vertical.secondValue) / 10.0);

		return linearPowerLow * vertical.first + linearPowerHigh * vertical.second;
	}

	@Override
	public final String modelName() {
		return "powerLinearVtruncateH";
	}
}
