package unnamed;

final class AttBilinearModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser lowerSite, final DataSourceXmlParser upperSite) {
        // Sums the dB values for each corner pairing, blends them with the first/second weights,
        // and converts to linear once: 20 dB gives 100.
        final double n = lowerSite.firstValue + upperSite.firstValue;
        final double n2 = lowerSite.firstValue + upperSite.secondValue;
        final double n3 = lowerSite.secondValue + upperSite.firstValue;
        final double n4 = lowerSite.secondValue + upperSite.secondValue;
        return Math.pow(10.0, (n * lowerSite.second * upperSite.second + n3 * lowerSite.first * upperSite.second + n2 * lowerSite.second * upperSite.first + n4 * lowerSite.first * upperSite.first) / 10.0);
    }

    @Override
    public final String modelName() {
        return "attBilinear";
    }

}
