/*
 * Reads both patterns' firstValue as decibels and returns 10^((h+v)/10); for example, -3 and -7
 * give 0.1.
 */
package unnamed;

final class TruncatePower extends PropagationModel {

	@Override
	public final double attenuation(DataSourceXmlParser horizontal, DataSourceXmlParser vertical) {

		return Math.pow(10, (horizontal.firstValue + vertical.firstValue) / 10.0);
	}

	@Override
	public final String modelName() {
		return "truncate";
	}
}
