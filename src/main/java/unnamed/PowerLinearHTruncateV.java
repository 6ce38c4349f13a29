package unnamed;

final class PowerLinearHTruncateV extends PropagationModel {

	/**
	 * Uses only vertical's firstValue, adds it to each of horizontal's two values and weights the
	 * results by horizontal.first and horizontal.second.
	 */
	@Override
	public final double attenuation(DataSourceXmlParser horizontal, DataSourceXmlParser vertical) {

		double linearPowerLow = Math.pow(10, (horizontal.firstValue + vertical.firstValue) / 10.0);
		double linearPowerHigh = Math.pow(10, (horizontal.secondValue + vertical.firstValue) / 10.0);

		return linearPowerLow * horizontal.first + linearPowerHigh * horizontal.second;
	}

	@Override
	public final String modelName() {
		return "powerLinearHtruncateV";
	}
}
