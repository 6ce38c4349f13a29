/*
 * Converts each of the four horizontal-plus-vertical dB corner sums to linear power first, then
 * blends the four powers bilinearly, where AttBilinearModel blends in dB and converts once.
 */
package unnamed;

final class PowerBilinearModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser horizontal, final DataSourceXmlParser vertical) {
        final double linearPower00 = Math.pow(10.0, (horizontal.firstValue + vertical.firstValue) / 10.0);
        final double linearPower01 = Math.pow(10.0, (horizontal.firstValue + vertical.secondValue) / 10.0);
        final double linearPower10 = Math.pow(10.0, (horizontal.secondValue + vertical.firstValue) / 10.0);
        final double linearPower11 = Math.pow(10.0, (horizontal.secondValue + vertical.secondValue) / 10.0);
        // The weight pairing matches AttBilinearModel, but since blending follows conversion,
        // corners of 0 and 10 dB (1 and 10) with weights of 0.5 give 5.5, where blending in dB
        // would give about 3.16.
        return linearPower00 * horizontal.second * vertical.second + linearPower10 * horizontal.first * vertical.second + linearPower01 * horizontal.second * vertical.first + linearPower11 * horizontal.first * vertical.first;
    }

    @Override
    public final String modelName() {
        return "powerBilinear";
    }

}
