/*
 * Blends the four corner dB sums of the horizontal and vertical samples bilinearly while still in
 * dB, then converts that blend once to a linear factor.
 */
package unnamed;

final class AttBilinearModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser horizontal, final DataSourceXmlParser vertical) {
        final double sum00 = horizontal.firstValue + vertical.firstValue;
        final double sum01 = horizontal.firstValue + vertical.secondValue;
        final double sum10 = horizontal.secondValue + vertical.firstValue;
        final double sum11 = horizontal.secondValue + vertical.secondValue;
        // Each firstValue pairs with the other weight, second, and each secondValue with first;
        // with both first weights 0 and both second weights 1, only sum00 remains, so 30 dB gives
        // 1000.
        return Math.pow(10.0, (sum00 * horizontal.second * vertical.second + sum10 * horizontal.first * vertical.second + sum01 * horizontal.second * vertical.first + sum11 * horizontal.first * vertical.first) / 10.0);
    }

    @Override
    public final String modelName() {
        return "attBilinear";
    }

}
