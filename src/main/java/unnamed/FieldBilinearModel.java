package unnamed;

final class FieldBilinearModel extends PropagationModel {

    @Override
    public final double attenuation(final DataSourceXmlParser lowerSite, final DataSourceXmlParser upperSite) {
        // Each corner passes its dB sum divided by 20 through pow2. The corners are blended with
        // the same weight pairing as the other bilinear models, and the blend is squared on
        // return.
        final double n = AppUtils.pow2((lowerSite.firstValue + upperSite.firstValue) / 20.0);
        final double n2 = AppUtils.pow2((lowerSite.firstValue + upperSite.secondValue) / 20.0);
        final double n3 = AppUtils.pow2((lowerSite.secondValue + upperSite.firstValue) / 20.0);
        final double n4 = AppUtils.pow2((lowerSite.secondValue + upperSite.secondValue) / 20.0);
        final double field = n * lowerSite.second * upperSite.second + n3 * lowerSite.first * upperSite.second + n2 * lowerSite.second * upperSite.first + n4 * lowerSite.first * upperSite.first;
        return field * field;
    }

    @Override
    public final String modelName() {
        return "fieldBilinear";
    }

}
