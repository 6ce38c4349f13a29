package unnamed;

final class PowerBilinearModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser lowerSite, final DataSourceXmlParser upperSite) {
        // Converts each corner to linear before blending, whereas AttBilinearModel blends in dB.
        // For two corners of 0 and 20 dB at weights 0.5 each, this gives 50.5 instead of 10.
        final double linearPower00 = Math.pow(10.0, (lowerSite.firstValue + upperSite.firstValue) / 10.0);
        final double linearPower01 = Math.pow(10.0, (lowerSite.firstValue + upperSite.secondValue) / 10.0);
        final double linearPower10 = Math.pow(10.0, (lowerSite.secondValue + upperSite.firstValue) / 10.0);
        final double linearPower11 = Math.pow(10.0, (lowerSite.secondValue + upperSite.secondValue) / 10.0);
        return linearPower00 * lowerSite.second * upperSite.second + linearPower10 * lowerSite.first * upperSite.second + linearPower01 * lowerSite.second * upperSite.first + linearPower11 * lowerSite.first * upperSite.first;
    }

    @Override
    public final String modelName() {
        return "powerBilinear";
    }

}
