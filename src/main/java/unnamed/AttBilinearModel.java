package unnamed;

final class AttBilinearModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser lowerSite, final DataSourceXmlParser upperSite) {
        // Sums the dB values for each corner pairing, blends them with the first/second weights,
        // and converts to linear once: 20 dB gives 100.
        final double sum00 = lowerSite.firstValue + upperSite.firstValue;
        final double sum01 = lowerSite.firstValue + upperSite.secondValue;
        final double sum10 = lowerSite.secondValue + upperSite.firstValue;
        final double sum11 = lowerSite.secondValue + upperSite.secondValue;
        return Math.pow(10.0, (sum00 * lowerSite.second * upperSite.second + sum10 * lowerSite.first * upperSite.second + sum01 * lowerSite.second * upperSite.first + sum11 * lowerSite.first * upperSite.first) / 10.0);
    }

    @Override
    public final String modelName() {
        return "attBilinear";
    }

}
